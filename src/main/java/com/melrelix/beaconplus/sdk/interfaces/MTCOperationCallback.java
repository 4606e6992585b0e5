/*
 * Reports whether an operation succeeded, with an MTException for any failure.
 */
package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.exception.MTException;

public interface MTCOperationCallback {
    void onOperation(boolean success, MTException error);
}
