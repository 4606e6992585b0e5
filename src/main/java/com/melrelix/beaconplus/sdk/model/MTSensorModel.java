package com.melrelix.beaconplus.sdk.model;

/**
 * A reply of the device to a sensor operation or query.
 */
public class MTSensorModel {
    /**
     * False until setSuccess(true); subclasses add the values.
     */
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
