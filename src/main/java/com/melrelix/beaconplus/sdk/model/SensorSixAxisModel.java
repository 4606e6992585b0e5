/*
 * Sensor reply that adds a date value and two sets of x, y and z readings to the success flag
 * inherited from MTSensorModel.
 */
package com.melrelix.beaconplus.sdk.model;

public class SensorSixAxisModel extends MTSensorModel {
    private int date;
    /**
     * The a_ fields hold one x, y, z triple and the d_ fields hold the other; each setter writes a
     * single axis.
     */
    private double a_XAxis;
    private double a_YAxis;
    private double a_ZAxis;
    private double d_XAxis;
    private double d_YAxis;
    private double d_ZAxis;

    public void setDate(int date) {
        this.date = date;
    }

    public void setA_XAxis(double a_XAxis) {
        this.a_XAxis = a_XAxis;
    }

    public void setA_YAxis(double a_YAxis) {
        this.a_YAxis = a_YAxis;
    }

    public void setA_ZAxis(double a_ZAxis) {
        this.a_ZAxis = a_ZAxis;
    }

    public void setD_XAxis(double d_XAxis) {
        this.d_XAxis = d_XAxis;
    }

    public void setD_YAxis(double d_YAxis) {
        this.d_YAxis = d_YAxis;
    }

    public void setD_ZAxis(double d_ZAxis) {
        this.d_ZAxis = d_ZAxis;
    }
}
