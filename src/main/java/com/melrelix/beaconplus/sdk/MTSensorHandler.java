package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.interfaces.MTSensorOperateCallback;
import com.melrelix.beaconplus.sdk.interfaces.MTWriteOperateCallback;

/**
 * Sensor history operations of a connection: the callback that receives their records and
 * whether one is running.
 */
public class MTSensorHandler {
    private final MTWriteOperateCallback writeCallback;
    /**
     * Starts null, so getOnSensorOperateCallback returns null until a callback is assigned.
     */
    private MTSensorOperateCallback onSensorOperateCallback;
    /**
     * Starts false; setOperate sets it either way.
     */
    private boolean operate;

    MTSensorHandler(MTWriteOperateCallback writeCallback) {
        this.writeCallback = writeCallback;
    }

    public MTSensorOperateCallback getOnSensorOperateCallback() {
        return onSensorOperateCallback;
    }

    public void setOperate(boolean operate) {
        this.operate = operate;
    }
}
