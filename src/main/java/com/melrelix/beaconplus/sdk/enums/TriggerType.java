/*
 * Maps trigger events to the numeric codes the device uses, and looks up an event from its code by
 * scanning all values.
 */
package com.melrelix.beaconplus.sdk.enums;

/**
 * Each value carries the code the device uses for it.
 */
public enum TriggerType {
    MOTION_DETECT(0), TEMPERATURE_ABOVE_ALARM(1), TEMPERATURE_BELOW_ALARM(2), HUMIDITY_ABOVE_ALRM(3),
    HUMIDITY_BELOW_ALRM(4), LIGHT_ABOVE_ALRM(5), BTN_PUSH_EVT(6), BTN_RELEASE_EVT(7), BTN_STAP_EVT(8),
    BTN_DTAP_EVT(9), BTN_TTAP_EVT(10), LIGHT_BELOW_ALARM(11), FORCE_ABOVE_ALRM(12), FORCE_BELOW_ALRM(13),
    PIR_DETECT(14), TVOC_ABOVE_ALARM(15), TVOC_BELOW_ALARM(16), VIBRATION_DETECT(17), TRIGGER_SRC_NONE(0xFF);

    private final int value;

    TriggerType(int value) {
        this.value = value;
    }

    public static TriggerType fromValue(int value) {
        for (TriggerType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        // A code with no match, such as 18, gives TRIGGER_SRC_NONE rather than null, so callers
        // need no null check.
        return TRIGGER_SRC_NONE;
    }
}
