/*
 * Receives the new Bluetooth state each time it changes.
 */
package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.enums.BluetoothState;

public interface OnBluetoothStateChangedListener {
    void onStateChanged(BluetoothState state);
}
