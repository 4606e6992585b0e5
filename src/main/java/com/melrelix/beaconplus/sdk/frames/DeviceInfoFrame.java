/*
 * Frame type that adds no fields to those every frame has.
 */
package com.melrelix.beaconplus.sdk.frames;

public class DeviceInfoFrame extends MinewFrame {
}
