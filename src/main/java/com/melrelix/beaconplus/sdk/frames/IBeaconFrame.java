/*
 * Holds an iBeacon frame's UUID, major, minor, advertised power and battery. It checks the UUID,
 * major and minor before they are written.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;

public class IBeaconFrame extends MinewFrame {
    private String uuid;
    private int major;
    private int minor;
    private int battery;

    public String getUuid() {
        return uuid;
    }

    /**
     * @param uuid 32 hex digits, with or without the hyphens of the 8-4-4-4-12 form
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    /**
     * The measured power the frame advertises.
     */
    public void setTxPower(int txPower) {
        // Stored in the inherited advtxPower field, so getAdvtxPower reads it back.
        this.advtxPower = txPower;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public boolean checkWriteData() {
        // Hyphens are removed first because checkUuid rejects the hyphenated form, so both forms
        // pass here. checkMajorMinor accepts 0 and 65535 and rejects -1 and 65536.
        return uuid != null && FrameUtils.checkUuid(uuid.replace("-", "")) && FrameUtils.checkMajorMinor(major, minor);
    }
}
