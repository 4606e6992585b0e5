/*
 * Maps protocol version numbers to constants and back. A lookup of a number with no constant, such
 * as 1 or 6, gives VersionUndefined rather than null.
 */
package com.melrelix.beaconplus.sdk.enums;

/**
 * Firmware protocol version as the device reports it.
 */
public enum Version {
    VersionUndefined(0), Version2(2), Version3(3), Version4(4), Version5(5);

    private final int value;

    Version(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static Version fromValue(int value) {
        for (Version version : values()) {
            if (version.value == value) {
                return version;
            }
        }
        return VersionUndefined;
    }
}
