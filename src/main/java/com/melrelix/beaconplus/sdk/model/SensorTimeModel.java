/*
 * Holds one alarm period and renders it as its index, start time, end time and switch value.
 */
package com.melrelix.beaconplus.sdk.model;

/**
 * One of the three alarm periods: on/off switch (a day mask), start and end time of day.
 */
public class SensorTimeModel extends MTSensorModel {
    private int timeInterval;
    private byte timeSwitch;
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;

    public void setTimeInterval(int timeInterval) {
        this.timeInterval = timeInterval;
    }

    public void setTimeSwitch(byte timeSwitch) {
        this.timeSwitch = timeSwitch;
    }

    public void setStartTime(int hour, int minute) {
        startHour = hour;
        startMinute = minute;
    }

    public void setEndTime(int hour, int minute) {
        endHour = hour;
        endMinute = minute;
    }

    @Override
    public String toString() {
        // For example, interval 1 from 08:05 to 17:30 with switch 31 gives "1: 08:05-17:30 switch
        // 31". %d prints the switch as a signed byte, so 0xFF shows as -1.
        return String.format("%d: %02d:%02d-%02d:%02d switch %d", timeInterval, startHour, startMinute, endHour, endMinute, timeSwitch);
    }
}
