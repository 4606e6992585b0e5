/*
 * Receives the raw bytes of a write operation.
 */
package com.melrelix.beaconplus.sdk.interfaces;

public interface MTWriteOperateCallback {
    void onWrite(byte[] raw);
}
