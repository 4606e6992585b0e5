/*
 * Sensor reply that carries one raw vibration status byte next to the success flag.
 */
package com.melrelix.beaconplus.sdk.model;

public class VibrationStatusModel extends MTSensorModel {
    private byte vibrationStatus;

    public byte getVibrationStatus() {
        return vibrationStatus;
    }

    public void setVibrationStatus(byte vibrationStatus) {
        this.vibrationStatus = vibrationStatus;
    }
}
