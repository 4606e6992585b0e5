/*
 * Receives incoming bytes and the outcome of each data write.
 */
package com.melrelix.beaconplus.sdk.interfaces;

public interface MtConnectionHandlerListener {
    void onReceiveData(byte[] bytes);
    void onWriteData(boolean success);
}
