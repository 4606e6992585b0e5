package com.melrelix.beaconplus.sdk.constants;

import java.util.UUID;

/**
 * Characteristics of the Eddystone GATT configuration service. Slot-specific characteristics act
 * on the slot last written to ACTIVE_SLOT.
 */
public class ConfigCharacteristics {
    public static final UUID SERVICE = UUID.fromString("a3c87500-8ed3-4bdf-8a39-a01bebede295");
    /**
     * Write the slot index here before any slot-specific read or write.
     */
    public static final UUID ACTIVE_SLOT = UUID.fromString("a3c87502-8ed3-4bdf-8a39-a01bebede295");
    /** Big-endian milliseconds, two bytes. */
    public static final UUID ADV_INTERVAL = UUID.fromString("a3c87503-8ed3-4bdf-8a39-a01bebede295");
    /**
     * In the Eddystone GATT service this is the transmitter setting, while ADV_TX_POWER is the
     * calibrated power placed in the advertisement.
     */
    public static final UUID RADIO_TX_POWER = UUID.fromString("a3c87504-8ed3-4bdf-8a39-a01bebede295");
    public static final UUID ADV_TX_POWER = UUID.fromString("a3c87505-8ed3-4bdf-8a39-a01bebede295");
    /** 0 locked, 1 unlocked. */
    public static final UUID LOCK_STATE = UUID.fromString("a3c87506-8ed3-4bdf-8a39-a01bebede295");
    /** Read: a 16-byte challenge. Write: the challenge encrypted with the session key. */
    public static final UUID UNLOCK = UUID.fromString("a3c87507-8ed3-4bdf-8a39-a01bebede295");
    /**
     * Acts on the active slot and holds that slot's frame data.
     */
    public static final UUID ADV_SLOT_DATA = UUID.fromString("a3c8750a-8ed3-4bdf-8a39-a01bebede295");
    public static final UUID FACTORY_RESET = UUID.fromString("a3c8750b-8ed3-4bdf-8a39-a01bebede295");
}
