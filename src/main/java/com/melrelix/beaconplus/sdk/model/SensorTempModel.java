/*
 * Sensor reply that adds a date value and one temperature reading to the success flag.
 */
package com.melrelix.beaconplus.sdk.model;

public class SensorTempModel extends MTSensorModel {
    private int date;
    private float temperature;

    public void setDate(int date) {
        this.date = date;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }
}
