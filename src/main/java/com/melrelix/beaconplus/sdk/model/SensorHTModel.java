/*
 * Sensor reply that adds a date value, a temperature reading and a humidity reading to the success
 * flag inherited from MTSensorModel.
 */
package com.melrelix.beaconplus.sdk.model;

public class SensorHTModel extends MTSensorModel {
    private int date;
    private float temperature;
    private float humidity;

    public void setDate(int date) {
        this.date = date;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public void setHumidity(float humidity) {
        this.humidity = humidity;
    }
}
