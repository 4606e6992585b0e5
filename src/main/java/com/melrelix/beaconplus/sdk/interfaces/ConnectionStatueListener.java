package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.exception.MTException;

/**
 * Receives connection status changes, each with a GetPasswordListener, and receives connection
 * errors as MTException.
 */
public interface ConnectionStatueListener {
    void onUpdateConnectionStatus(ConnectionStatus status, GetPasswordListener getPasswordListener);
    void onError(MTException e);
}
