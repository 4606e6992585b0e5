/*
 * Reports whether an over-the-air firmware write succeeded.
 */
package com.melrelix.beaconplus.sdk.interfaces;

public interface WriteOTAListener {
    void onWriteOTA(boolean success);
}
