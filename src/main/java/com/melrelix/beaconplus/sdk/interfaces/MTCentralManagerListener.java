/*
 * Receives the list of peripherals a scan has found.
 */
package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.MTPeripheral;

import java.util.List;

public interface MTCentralManagerListener {
    void onScanedPeripheral(List<MTPeripheral> peripherals);
}
