/*
 * Whether a device connection is currently up or down.
 */
package com.melrelix.beaconplus.sdk.enums;

public enum ConnectState {
    ConnectionStateConnected, ConnectionStateDisconnected
}
