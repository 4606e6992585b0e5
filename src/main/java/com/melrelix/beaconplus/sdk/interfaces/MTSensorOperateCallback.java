/*
 * Receives the sensor model that a sensor operation produces.
 */
package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.model.MTSensorModel;

public interface MTSensorOperateCallback {
    void onResult(MTSensorModel model);
}
