package com.melrelix.beaconplus.sdk.constants;

import java.util.UUID;

/**
 * The vendor command service: encrypted 16-byte commands are written to its command
 * characteristic and the device answers by notifications on the same characteristic.
 */
public class CommandConstants {
    public static final UUID COMMAND_SERVICE = UUID.fromString("7f280001-8204-f393-e0a9-e50e24dcca9e");
    /**
     * The device's answers arrive only after notifications are enabled by writing 01 00 to this
     * characteristic's CLIENT_CHARACTERISTIC_CONFIG descriptor, as the Bluetooth standard defines.
     */
    public static final UUID COMMAND_CHARACTERISTIC = UUID.fromString("7f280002-8204-f393-e0a9-e50e24dcca9e");
    /**
     * Read: version, slot count, connectable (0/1), password required (0/1), number of supported
     * triggers, their trigger codes, then two bytes per supported frame type as a connected slot
     * frame starts (see FrameUtils.getConnectedFrameType).
     */
    public static final UUID FEATURE_CHARACTERISTIC = UUID.fromString("7f280003-8204-f393-e0a9-e50e24dcca9e");
    /**
     * Read: the active slot's trigger, in the layout of the set-trigger command's data.
     */
    public static final UUID TRIGGER_CHARACTERISTIC = UUID.fromString("7f280004-8204-f393-e0a9-e50e24dcca9e");
    /** The command characteristic's Client Characteristic Configuration descriptor. */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * OTA uses its own service, apart from the command service.
     */
    public static final UUID OTA_SERVICE_UUID = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912");
    public static final UUID OTA_CHARACTERISTIC_UUID = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b12");

    public static final String DEVICE_NAME_KEY = "deviceName";

    /** Header of the connectable command (21): 12 data bytes, six slot/code pairs. */
    public static final byte[] CONNECTABLE_COMMAND = {0x00, 0x0D, 0x15};
    /** Header of the OTA command (26) with its one data byte; 12 random bytes follow. */
    public static final byte[] OTA_COMMAND = {0x00, 0x02, 0x1A, 0x01};
    /** Data of system command 19 that arms a factory reset. */
    public static final byte[] FACTORY_RESET_DATA = {0x0B};
}
