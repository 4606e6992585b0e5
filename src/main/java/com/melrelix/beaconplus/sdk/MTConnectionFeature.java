/*
 * Holds the features a connected device reports. The version and slot count are fixed when the
 * object is built. The connectable state and password flag can be changed later through setters.
 * Two lists, supported triggers and supported frame types, start empty and are filled through
 * direct access.
 */
package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.enums.Version;

import java.util.ArrayList;
import java.util.List;

/**
 * What a connected device reports about itself when the connection is set up.
 */
public class MTConnectionFeature {
    private final Version version;
    private final int slotAtitude;
    private Connectable connectable;
    private boolean passwordRequired;
    /**
     * Public and mutable with no getter, so code with access adds trigger codes to this list
     * directly.
     */
    public List<TriggerType> supportTriggers = new ArrayList<>();
    private final List<FrameType> supportedSlots = new ArrayList<>();

    MTConnectionFeature(Version version, int slotAtitude, Connectable connectable, boolean passwordRequired) {
        this.version = version;
        this.slotAtitude = slotAtitude;
        this.connectable = connectable;
        this.passwordRequired = passwordRequired;
    }

    public Version getVersion() {
        return version;
    }

    /**
     * Number of slots.
     */
    public int getSlotAtitude() {
        return slotAtitude;
    }

    public Connectable getConnectable() {
        return connectable;
    }

    public void setConnectable(Connectable connectable) {
        this.connectable = connectable;
    }

    public boolean isPasswordRequired() {
        return passwordRequired;
    }

    public void setPasswordRequired(boolean passwordRequired) {
        this.passwordRequired = passwordRequired;
    }

    /**
     * Frame types the device can advertise.
     */
    public List<FrameType> getSupportedSlots() {
        // Returns the live list, not a copy, so anything the caller adds changes this object's
        // state.
        return supportedSlots;
    }
}
