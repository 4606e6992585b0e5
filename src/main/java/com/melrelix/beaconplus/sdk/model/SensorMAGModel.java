/*
 * Sensor reply that adds a date value and a three-axis reading, with x, y and z held as doubles,
 * to the success flag inherited from MTSensorModel.
 */
package com.melrelix.beaconplus.sdk.model;

public class SensorMAGModel extends MTSensorModel {
    private int date;
    private double xAxis;
    private double yAxis;
    private double zAxis;

    public void setDate(int date) {
        this.date = date;
    }

    public void setXAxis(double xAxis) {
        this.xAxis = xAxis;
    }

    public void setYAxis(double yAxis) {
        this.yAxis = yAxis;
    }

    public void setZAxis(double zAxis) {
        this.zAxis = zAxis;
    }
}
