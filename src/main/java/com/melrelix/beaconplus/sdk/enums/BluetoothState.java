/*
 * Names whether the Bluetooth radio is powered on or off.
 */
package com.melrelix.beaconplus.sdk.enums;

public enum BluetoothState {
    BluetoothStatePowerOn, BluetoothStatePowerOff
}
