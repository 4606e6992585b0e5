/*
 * Holds one slot's trigger settings. A new Trigger starts as TRIGGER_SRC_NONE, with slot,
 * condition, interval and power at zero and alwaysAdvertising false, until its setters run.
 */
package com.melrelix.beaconplus.sdk.model;

import com.melrelix.beaconplus.sdk.enums.TriggerType;

/**
 * What makes a slot advertise: the trigger event, its condition (for buttons, how long to
 * advertise in ms), and the interval and radio power used while triggered.
 */
public class Trigger {
    private int curSlot;
    /**
     * Defaulting to TRIGGER_SRC_NONE means an unset Trigger never reads as MOTION_DETECT. That
     * matters because MOTION_DETECT's code 0 is also the int default.
     */
    private TriggerType triggerType = TriggerType.TRIGGER_SRC_NONE;
    private int condition;
    private int advInterval;
    private int radioTxpower;
    private boolean alwaysAdvertising;

    public int getCurSlot() {
        return curSlot;
    }

    public void setCurSlot(int curSlot) {
        this.curSlot = curSlot;
    }

    public TriggerType getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(TriggerType triggerType) {
        this.triggerType = triggerType;
    }

    public int getCondition() {
        return condition;
    }

    /**
     * The value is stored as given, with no range check, so it is up to callers to keep it valid
     * for the chosen trigger type.
     */
    public void setCondition(int condition) {
        this.condition = condition;
    }

    public int getAdvInterval() {
        return advInterval;
    }

    public void setAdvInterval(int advInterval) {
        this.advInterval = advInterval;
    }

    public int getRadioTxpower() {
        return radioTxpower;
    }

    public void setRadioTxpower(int radioTxpower) {
        this.radioTxpower = radioTxpower;
    }

    public boolean isAlwaysAdvertising() {
        return alwaysAdvertising;
    }

    public void setAlwaysAdvertising(boolean alwaysAdvertising) {
        this.alwaysAdvertising = alwaysAdvertising;
    }
}
