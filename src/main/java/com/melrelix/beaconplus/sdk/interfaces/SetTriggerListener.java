/*
 * Reports whether setting a trigger succeeded, along with any error.
 */
package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.exception.MTException;

public interface SetTriggerListener {
    void onSetTrigger(boolean success, MTException error);
}
