// Stand-in for a BLE beacon, because the tests and the start example run on the JVM with no
// radio and no device: one beacon on Robolectric's Bluetooth shadows, with the firmware side of
// the protocol the SDK in com.melrelix.beaconplus.sdk speaks.
package com.teltavik.gem.stubs.beacon;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.melrelix.beaconplus.sdk.Utils.AESTools;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.constants.CommandConstants;
import com.melrelix.beaconplus.sdk.constants.ConfigCharacteristics;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

/**
 * One beacon with six slots. From its factory state slot 1 holds a device info frame and the
 * others nothing; the password is the one given. Its advertisement carries its name, a device info
 * frame with its battery level and, when slot 0 holds an iBeacon frame, that iBeacon (Apple
 * manufacturer data). Events to the phone go through the main looper, as over the air.
 */
public class BeaconDevice {
    private static final int SLOTS = 6;
    private static final byte[] FEATURES = {5, SLOTS, 0, 0, 5, 6, 7, 8, 9, 10,
            (byte) 0xA0, 0, 0x00, 0, 0x10, 0, 0x20, 0, (byte) 0xA1, 0x08, (byte) 0xA1, 0x01, (byte) 0xA1, 0x18};

    public final String mac;
    private final String name;
    private final int battery;
    private final String factoryPassword;
    public String password;
    public boolean passwordRequired;
    public boolean connectable;
    public boolean poweredOn = true;
    public int broadcastRate;
    private int vibrationSensitivity;
    private int vibrationSwitch;
    private final byte[][] alarms = new byte[3][];
    /** Each slot's frame: its type byte (and sub-type byte for 0x20 and 0xA1), then its data. */
    private final byte[][] slots = new byte[SLOTS][];
    private final int[] intervals = new int[SLOTS];
    /** Each slot's trigger, as the set-trigger command carried it. */
    private final byte[][] triggers = new byte[SLOTS][];

    private final BluetoothDevice device;
    private final BluetoothGattService configService = new BluetoothGattService(ConfigCharacteristics.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService commandService = new BluetoothGattService(CommandConstants.COMMAND_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final Handler air = new Handler(Looper.getMainLooper());
    private ScanResult advertisement;
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private byte[] challenge;
    private byte[] sessionKey;
    private boolean unlocked;
    /** Whether the phone has enabled notifications in the command characteristic's descriptor. */
    private boolean notifying;
    private boolean resetArmed;
    private int activeSlot;
    private final ByteArrayOutputStream packets = new ByteArrayOutputStream();

    public BeaconDevice(String mac, String name, int battery, String password) {
        this.mac = mac;
        this.name = name;
        this.battery = battery;
        this.factoryPassword = password;
        for (UUID uuid : new UUID[]{ConfigCharacteristics.ACTIVE_SLOT, ConfigCharacteristics.ADV_INTERVAL, ConfigCharacteristics.RADIO_TX_POWER,
                ConfigCharacteristics.ADV_TX_POWER, ConfigCharacteristics.LOCK_STATE, ConfigCharacteristics.UNLOCK,
                ConfigCharacteristics.ADV_SLOT_DATA, ConfigCharacteristics.FACTORY_RESET}) {
            addCharacteristic(configService, uuid);
        }
        for (UUID uuid : new UUID[]{CommandConstants.COMMAND_CHARACTERISTIC, CommandConstants.FEATURE_CHARACTERISTIC, CommandConstants.TRIGGER_CHARACTERISTIC}) {
            addCharacteristic(commandService, uuid);
        }
        characteristics.get(CommandConstants.COMMAND_CHARACTERISTIC).addDescriptor(new BluetoothGattDescriptor(
                CommandConstants.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        factoryReset();
    }

    /**
     * (Re)publishes the advertisement for scans to come and hands it to every scan running now;
     * powered off, only withdraws it.
     */
    public void advertise() {
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        if (advertisement != null) {
            // The shadow has no API to withdraw a result.
            Set<ScanResult> results = ReflectionHelpers.getField(scanner, "scanResults");
            results.remove(advertisement);
            advertisement = null;
        }
        if (!poweredOn) {
            return;
        }
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), -59, SystemClock.elapsedRealtimeNanos());
        advertisement = result;
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            if (scan.scanCallback() != null && (scan.scanFilters() == null || scan.scanFilters().isEmpty()
                    || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result)))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /**
     * A slot's frame: "iBeacon UUID major M minor N" for an iBeacon frame, else the hex of its type
     * byte(s) and data ("" for an empty slot).
     */
    public String slot(int slot) {
        byte[] f = slots[slot];
        if (f.length == 22 && f[0] == (byte) 0xA0) {
            return String.format("iBeacon %s major %d minor %d", Tools.bytesToHexString(Arrays.copyOfRange(f, 1, 17)),
                    (f[17] & 0xff) << 8 | (f[18] & 0xff), (f[19] & 0xff) << 8 | (f[20] & 0xff));
        }
        return Tools.bytesToHexString(f);
    }

    /**
     * A slot's trigger code (8: button single tap, 255: none).
     */
    public int triggerCode(int slot) {
        return triggers[slot][1] & 0xff;
    }

    private void addCharacteristic(BluetoothGattService service, UUID uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        characteristics.put(uuid, characteristic);
    }

    private void factoryReset() {
        password = factoryPassword;
        passwordRequired = true;
        connectable = true;
        broadcastRate = 0;
        vibrationSensitivity = 0;
        vibrationSwitch = 0;
        Arrays.fill(alarms, new byte[9]);
        for (int i = 0; i < SLOTS; i++) {
            slots[i] = new byte[0];
            intervals[i] = 0;
            triggers[i] = new byte[]{(byte) i, (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0, 0};
        }
        slots[1] = new byte[]{(byte) 0xA1, 0x08};
        intervals[1] = 1000;
        advertise();
    }

    private byte[] scanRecord() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.writeBytes(new byte[]{2, 0x01, 0x06});
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.writeBytes(nameBytes);
        record.writeBytes(new byte[]{6, 0x16, (byte) 0xE1, (byte) 0xFF, (byte) 0xA1, 0x08, (byte) battery});
        if (slots[0].length == 22 && slots[0][0] == (byte) 0xA0) {
            // Apple iBeacon: 0x02 0x15, UUID, major, minor, measured power.
            record.writeBytes(new byte[]{0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
            record.write(slots[0], 1, 21);
        }
        return record.toByteArray();
    }

    /** A phone opened a GATT connection to this device. */
    private void connected(BluetoothGatt newGatt) {
        if (!poweredOn) {
            return;
        }
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        phone = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        shadow.addDiscoverableService(configService);
        shadow.addDiscoverableService(commandService);
        shadow.allowCharacteristicNotification(characteristics.get(CommandConstants.COMMAND_CHARACTERISTIC));
        gatt = newGatt;
        challenge = Tools.ranDomBytes(16);
        unlocked = false;
        notifying = false;
        activeSlot = 0;
        publish();
        air.post(() -> shadow.notifyConnection(mac));
    }

    /** Sees what the phone does on the connection and passes the results back over the air. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt = null;
                unlocked = false;
            }
            air.post(() -> phone.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            air.post(() -> phone.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            air.post(() -> {
                c.setValue(value);
                phone.onCharacteristicRead(g, c, value, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            air.post(() -> phone.onCharacteristicWrite(g, c, status));
            received(c.getUuid(), c.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            air.post(() -> phone.onDescriptorWrite(g, d, status));
        }
    }

    private void received(UUID uuid, byte[] value) {
        if (uuid.equals(ConfigCharacteristics.UNLOCK)) {
            // Session key: the challenge's first half, then the password, or without password the
            // whole challenge.
            byte[] key = challenge.clone();
            if (passwordRequired) {
                System.arraycopy(password.getBytes(StandardCharsets.US_ASCII), 0, key, 8, 8);
            }
            unlocked = Arrays.equals(aes(Cipher.DECRYPT_MODE, key, value), challenge);
            sessionKey = key;
        } else if (!unlocked) {
            return;
        } else if (uuid.equals(CommandConstants.COMMAND_CHARACTERISTIC)) {
            command(aes(Cipher.DECRYPT_MODE, sessionKey, value));
        } else if (uuid.equals(ConfigCharacteristics.ACTIVE_SLOT)) {
            activeSlot = value[0];
        } else if (uuid.equals(ConfigCharacteristics.ADV_INTERVAL)) {
            intervals[activeSlot] = (value[0] & 0xff) << 8 | (value[1] & 0xff);
        } else if (uuid.equals(ConfigCharacteristics.ADV_SLOT_DATA)) {
            slotData(value);
        } else if (uuid.equals(ConfigCharacteristics.FACTORY_RESET) && resetArmed && value[0] == 0x0B) {
            resetArmed = false;
            factoryReset();
            reply(19, 0);
        }
        publish();
    }

    /**
     * Slot data packets: control, data length, frame type, tag, data. A control byte with bit 7 set
     * marks one of several packets (bit 6: the last one; low bits: its index). Type and tag 0xFF
     * empty the slot; for the dynamic types 0x20 and 0xA1 the tag is the sub-type.
     */
    private void slotData(byte[] value) {
        boolean multi = (value[0] & 0x80) != 0;
        if (multi && (value[0] & 0x3F) == 0) {
            packets.reset();
        }
        packets.write(value, 4, value[1]);
        if (multi && (value[0] & 0x40) == 0) {
            return;
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        if (value[2] != (byte) 0xFF) {
            frame.write(value[2]);
            if (value[2] == 0x20 || value[2] == (byte) 0xA1) {
                frame.write(value[3]);
            }
            frame.writeBytes(packets.toByteArray());
        }
        packets.reset();
        slots[activeSlot] = frame.toByteArray();
        advertise();
    }

    /** A decrypted command: 0, length (1 + data length), command, data, padding. */
    private void command(byte[] bytes) {
        int command = bytes[2] & 0xff;
        byte[] data = Arrays.copyOfRange(bytes, 3, 2 + bytes[1]);
        switch (command) {
            case 19: // system: arm a factory reset, or set a new password
                if (data.length == 1 && data[0] == 0x0B) {
                    resetArmed = true;
                } else {
                    password = new String(data, StandardCharsets.US_ASCII);
                    passwordRequired = true;
                }
                reply(command, 0);
                break;
            case 20: // remove the password
                passwordRequired = false;
                reply(command, 0);
                break;
            case 21: // connectable: six slot/code pairs, codes 0 and 6 advertise connectable
                connectable = false;
                for (int i = 4; i < 15; i += 2) {
                    connectable |= bytes[i] == 0 || bytes[i] == 6;
                }
                reply(command, 0);
                break;
            case 23: // trigger of the slot named in its first byte
                triggers[data[0]] = data;
                reply(command, 0);
                break;
            case 27: // power off: answer, stop advertising, drop the connection
                reply(command, 0);
                poweredOn = false;
                advertise();
                BluetoothGatt link = gatt;
                air.post(() -> shadowOf(link).notifyDisconnection(mac));
                break;
            case 54:
                vibrationSensitivity = data[0];
                reply(command, 0);
                break;
            case 55:
                reply(command, new byte[]{(byte) vibrationSensitivity});
                break;
            case 56:
                vibrationSwitch = data[0];
                reply(command, 0);
                break;
            case 57:
                reply(command, new byte[]{(byte) vibrationSwitch});
                break;
            case 59: // alarm periods 1..3: day switch, start and end second of the day
            case 61:
            case 63:
                alarms[(command - 59) / 2] = data;
                reply(command, 0);
                break;
            case 60:
            case 62:
            case 64:
                reply(command, alarms[(command - 60) / 2]);
                break;
            case 65:
                broadcastRate = data[0];
                reply(command, 0);
                break;
            default:
                reply(command, 1);
                break;
        }
    }

    private void reply(int command, int status) {
        reply(command, new byte[]{(byte) status});
    }

    /** Sends 1, length (1 + data length), command, data, random padding, encrypted; only while notifying. */
    private void reply(int command, byte[] data) {
        if (!notifying) {
            return;
        }
        byte[] bytes = Tools.ranDomBytes(16);
        bytes[0] = 1;
        bytes[1] = (byte) (data.length + 1);
        bytes[2] = (byte) command;
        System.arraycopy(data, 0, bytes, 3, data.length);
        byte[] encrypted = aes(Cipher.ENCRYPT_MODE, sessionKey, bytes);
        BluetoothGatt link = gatt;
        BluetoothGattCharacteristic characteristic = characteristics.get(CommandConstants.COMMAND_CHARACTERISTIC);
        air.post(() -> {
            characteristic.setValue(encrypted);
            phone.onCharacteristicChanged(link, characteristic, encrypted);
        });
    }

    /** Puts what the phone may read into the characteristics. */
    private void publish() {
        byte[] features = FEATURES.clone();
        features[2] = (byte) (connectable ? 1 : 0);
        features[3] = (byte) (passwordRequired ? 1 : 0);
        characteristics.get(CommandConstants.FEATURE_CHARACTERISTIC).setValue(features);
        characteristics.get(ConfigCharacteristics.UNLOCK).setValue(challenge);
        characteristics.get(ConfigCharacteristics.LOCK_STATE).setValue(new byte[]{(byte) (unlocked ? 1 : 0)});
        characteristics.get(ConfigCharacteristics.ACTIVE_SLOT).setValue(new byte[]{(byte) activeSlot});
        characteristics.get(ConfigCharacteristics.ADV_SLOT_DATA).setValue(slots[activeSlot]);
        characteristics.get(ConfigCharacteristics.ADV_INTERVAL).setValue(new byte[]{(byte) (intervals[activeSlot] >> 8), (byte) intervals[activeSlot]});
        characteristics.get(CommandConstants.TRIGGER_CHARACTERISTIC).setValue(triggers[activeSlot]);
    }

    private byte[] aes(int mode, byte[] key, byte[] data) {
        try {
            return mode == Cipher.ENCRYPT_MODE ? AESTools.encrypt(key, data) : AESTools.decrypt(key, data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
