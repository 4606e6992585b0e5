/*
 * Connection stages: failed, disconnected, password check under way, completed.
 */
package com.melrelix.beaconplus.sdk.enums;

public enum ConnectionStatus {
    CONNECTFAILED, DISCONNECTED, PASSWORDVALIDATING, COMPLETED
}
