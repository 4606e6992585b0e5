/*
 * Sensor reply holding a time value and whether the sensor may trigger repeatedly.
 */
package com.melrelix.beaconplus.sdk.model;

public class SensorPIRModel extends MTSensorModel {
    private int time;
    private boolean repeatTrigger;

    public void setTime(int time) {
        this.time = time;
    }

    public void setRepeatTrigger(boolean repeatTrigger) {
        this.repeatTrigger = repeatTrigger;
    }
}
