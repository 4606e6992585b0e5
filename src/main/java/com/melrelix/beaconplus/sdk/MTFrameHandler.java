package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * What a device's advertisements tell before connecting.
 */
public class MTFrameHandler {
    private final String mac;
    private String name;
    private int battery;

    MTFrameHandler(String mac) {
        this.mac = mac;
    }

    /**
     * Takes the name and, from a device info frame (service data E1FF A1 08, then the battery
     * percentage), the battery level.
     */
    void onAdvertisement(String name, byte[] scanRecord) {
        // A null name keeps the last known name.
        if (name != null) {
            this.name = name;
        }
        if (FrameUtils.getFrameType(scanRecord) == FrameType.FrameDeviceInfo) {
            String serviceData = Tools.decodeAdvData(scanRecord).optString("serviceData");
            // Hex characters 8 and 9 are the byte after E1FF A1 08, so "E1FFA10864" gives 0x64, a
            // battery level of 100.
            battery = Integer.parseInt(serviceData.substring(8, 10), 16);
        }
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public int getBattery() {
        return battery;
    }
}
