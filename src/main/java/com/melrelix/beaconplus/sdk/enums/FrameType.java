/*
 * Kinds of frame a slot can carry, from beacon formats to sensor readings, plus unknown and none.
 */
package com.melrelix.beaconplus.sdk.enums;

public enum FrameType {
    FrameUnknown, FrameNone, FrameConfig, FrameOTA, FrameiBeacon, FrameUID, FrameURL, FrameTLM, FrameLineBeacon, FrameDeviceInfo, FrameAccSensor, FrameHTSensor, FrameTempSensor, FrameLightSensor, FrameForceSensor, FramePIRSensor, FrameTVOCSensor, FrameSixAxis, FrameMAG, FrameAP, FrameVibration, FramePhotoresistance
}
