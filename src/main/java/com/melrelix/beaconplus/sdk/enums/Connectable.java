/*
 * Yes or no flag for whether a device accepts connections.
 */
package com.melrelix.beaconplus.sdk.enums;

public enum Connectable {
    CONNECTABLE_YES, CONNECTABLE_NO
}
