/*
 * Receives OTA progress values, then either completion or an MTException.
 */
package com.melrelix.beaconplus.sdk.telinkota;

import com.melrelix.beaconplus.sdk.exception.MTException;

public interface OtaCallback {
    void onProgress(int progress);

    void onComplete();

    void onError(MTException e);
}
