package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * What one slot advertises, with its interval and powers. Used as is for frames that carry no
 * fields of their own (sensors, TLM, none).
 */
public class MinewFrame {
    /**
     * Starts as FrameNone rather than null.
     */
    private FrameType frameType = FrameType.FrameNone;
    private int curSlot;
    private int advInterval;
    /**
     * The radio output power, set apart from the advertised power below.
     */
    private int radiotxPower;
    /**
     * This is protected so that IBeaconFrame.setTxPower can write it. This class has no setter for
     * it.
     */
    protected int advtxPower;
    private int broadcastRate;

    public FrameType getFrameType() {
        return frameType;
    }

    public void setFrameType(FrameType frameType) {
        this.frameType = frameType;
    }

    public int getCurSlot() {
        return curSlot;
    }

    public void setCurSlot(int curSlot) {
        this.curSlot = curSlot;
    }

    public int getAdvInterval() {
        return advInterval;
    }

    public void setAdvInterval(int advInterval) {
        this.advInterval = advInterval;
    }

    public int getRadiotxPower() {
        return radiotxPower;
    }

    public void setRadiotxPower(int radiotxPower) {
        this.radiotxPower = radiotxPower;
    }

    public int getAdvtxPower() {
        return advtxPower;
    }

    public int getBroadcastRate() {
        return broadcastRate;
    }
}
