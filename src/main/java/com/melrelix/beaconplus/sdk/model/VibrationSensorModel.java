/*
 * Sensor reply that carries one raw vibration state byte next to the success flag.
 */
package com.melrelix.beaconplus.sdk.model;

public class VibrationSensorModel extends MTSensorModel {
    private byte vibrationState;

    public byte getVibrationState() {
        return vibrationState;
    }

    public void setVibrationState(byte vibrationState) {
        this.vibrationState = vibrationState;
    }
}
