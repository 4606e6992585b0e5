/*
 * Sensor reply that adds a date value and a pressure reading to the success flag.
 */
package com.melrelix.beaconplus.sdk.model;

public class SensorAPModel extends MTSensorModel {
    private int date;
    private double pressure;

    public void setDate(int date) {
        this.date = date;
    }

    public void setPressure(double pressure) {
        this.pressure = pressure;
    }
}
