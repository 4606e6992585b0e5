package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

/**
 * One scanned device: what it advertises, and the handler for operations once connected.
 */
public class MTPeripheral {
    public final MTFrameHandler mMTFrameHandler;
    public final MTConnectionHandler mMTConnectionHandler = new MTConnectionHandler();
    final BluetoothDevice device;
    /**
     * The constructor does not set it, so it is null until assigned.
     */
    BluetoothGatt gatt;

    MTPeripheral(BluetoothDevice device) {
        this.device = device;
        // The frame handler is keyed by the device's address.
        mMTFrameHandler = new MTFrameHandler(device.getAddress());
    }
}
