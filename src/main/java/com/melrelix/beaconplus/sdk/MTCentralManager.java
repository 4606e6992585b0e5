/*
 * Provides one process-wide scanner and GATT connector for beacons. Scan results are kept per mac
 * as MTPeripheral objects whose frame handler parses each advertisement, and the current list is
 * reported to the listener on the main thread. connect starts a Connection, whose callbacks run a
 * fixed chain: discover services, enable notifications, read the feature data and unlock
 * challenge, wait for a password if one is required, write the unlock token and check the lock
 * state, then read frame, interval and trigger for every slot. Reads and writes are queued through
 * BaseBleManager, which is told after each read, write or descriptor-write callback that the
 * operation is done. Bluetooth on and off changes reach a separate listener through a receiver
 * registered in the constructor.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.melrelix.beaconplus.sdk.Utils.AESTools;
import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.base.BaseBleManager;
import com.melrelix.beaconplus.sdk.constants.CommandConstants;
import com.melrelix.beaconplus.sdk.constants.ConfigCharacteristics;
import com.melrelix.beaconplus.sdk.enums.BluetoothState;
import com.melrelix.beaconplus.sdk.enums.ConnectState;
import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.enums.Version;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.interfaces.ConnectionStatueListener;
import com.melrelix.beaconplus.sdk.interfaces.MTCentralManagerListener;
import com.melrelix.beaconplus.sdk.interfaces.OnBluetoothStateChangedListener;
import com.melrelix.beaconplus.sdk.model.Trigger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Scans for devices and connects to them.
 */
public class MTCentralManager {
    private static final String TAG = "MTCentralManager";
    /**
     * Created by the first getInstance call and then reused. getInstance is synchronized so two
     * threads cannot each create one.
     */
    private static MTCentralManager instance;
    /**
     * Stores the application context, so the singleton keeps no activity alive.
     */
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keeps first-seen order, which the reported list follows. Entries are never removed, so the
     * list grows with every new mac.
     */
    private final Map<String, MTPeripheral> peripherals = new LinkedHashMap<>();
    private MTCentralManagerListener centralManagerListener;
    private OnBluetoothStateChangedListener bluetoothChangedListener;
    /**
     * True from the first result of a burst until the posted report runs, so a whole burst causes
     * one post.
     */
    private boolean reportPending;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String mac = result.getDevice().getAddress();
            // The same MTPeripheral is reused for every result from a mac, so its frame handler
            // sees every advertisement from that device.
            MTPeripheral peripheral = peripherals.get(mac);
            if (peripheral == null) {
                peripheral = new MTPeripheral(result.getDevice());
                peripherals.put(mac, peripheral);
            }
            peripheral.mMTFrameHandler.onAdvertisement(result.getScanRecord().getDeviceName(), result.getScanRecord().getBytes());
            // Results of one burst are reported together, once, from the main thread.
            if (!reportPending) {
                reportPending = true;
                handler.post(() -> {
                    // Cleared before reporting, so results that arrive during the report schedule
                    // a new one.
                    reportPending = false;
                    if (centralManagerListener != null) {
                        // The listener gets a copy, so later scan results do not change the list
                        // it holds.
                        centralManagerListener.onScanedPeripheral(new ArrayList<>(peripherals.values()));
                    }
                });
            }
        }
    };

    private MTCentralManager(Context context) {
        this.context = context.getApplicationContext();
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // Only the on and off states are reported. Turning-on, turning-off and a missing
                // extra (ERROR) are ignored.
                if (bluetoothChangedListener != null && (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF)) {
                    bluetoothChangedListener.onStateChanged(state == BluetoothAdapter.STATE_ON
                            ? BluetoothState.BluetoothStatePowerOn : BluetoothState.BluetoothStatePowerOff);
                }
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Once the instance exists, the context passed on later calls is ignored.
     */
    public static synchronized MTCentralManager getInstance(Context context) {
        if (instance == null) {
            instance = new MTCentralManager(context);
        }
        return instance;
    }

    private BluetoothLeScanner scanner() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
    }

    /**
     * Starts scanning anew (a running scan is stopped first). Every device seen since the first
     * scan is reported to the MTCentralManagerListener.
     */
    public void startScan() {
        BluetoothLeScanner scanner = scanner();
        // Android rejects startScan with a callback that is already scanning, so the running scan
        // is stopped first.
        scanner.stopScan(scanCallback);
        scanner.startScan(scanCallback);
    }

    public void stopScan() {
        scanner().stopScan(scanCallback);
    }

    public void setMTCentralManagerListener(MTCentralManagerListener listener) {
        centralManagerListener = listener;
    }

    public void setBluetoothChangedListener(OnBluetoothStateChangedListener listener) {
        bluetoothChangedListener = listener;
    }

    public void connect(MTPeripheral peripheral, ConnectionStatueListener listener) {
        // Frames and triggers from an earlier connection are dropped. Slot numbers and the
        // completion check below depend on the sizes of these lists, so leftover entries would
        // shift them.
        peripheral.mMTConnectionHandler.allFrames.clear();
        peripheral.mMTConnectionHandler.triggers.clear();
        // autoConnect false asks for a direct connection. The gatt is stored so disconnect can
        // reach it.
        peripheral.gatt = peripheral.device.connectGatt(context, false, new Connection(peripheral, listener));
    }

    public void disconnect(MTPeripheral peripheral) {
        if (peripheral.gatt != null) {
            peripheral.gatt.disconnect();
        }
    }

    /**
     * Sets up one connection: discover services, subscribe to the command characteristic, read the
     * device's features and its unlock challenge, ask for the password if the device requires
     * one, unlock with the challenge encrypted by the session key (challenge's first 8 bytes,
     * then the password's 8 bytes, or the whole challenge without password), then read each
     * slot's frame, interval and trigger. The handler is complete before COMPLETED is reported.
     */
    private class Connection extends BluetoothGattCallback {
        private final MTPeripheral peripheral;
        private final MTConnectionHandler connectionHandler;
        private final ConnectionStatueListener listener;
        private final String mac;
        /**
         * Set by the feature read, which is queued ahead of the unlock read, so it is present when
         * the challenge is handled.
         */
        private MTConnectionFeature feature;
        private byte[] challenge;
        /**
         * Becomes true only after every slot's trigger has been read. It tells an ordinary
         * disconnect apart from a failed setup.
         */
        private boolean completed;

        Connection(MTPeripheral peripheral, ConnectionStatueListener listener) {
            this.peripheral = peripheral;
            this.connectionHandler = peripheral.mMTConnectionHandler;
            this.listener = listener;
            this.mac = peripheral.device.getAddress();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
                return;
            }
            // Removes the gatt from BaseBleManager and closes it. The listener then gets
            // DISCONNECTED if setup had completed and CONNECTFAILED otherwise, including when the
            // wrong-password branch disconnected.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                BaseBleManager.getInstance().removeGatt(mac);
                gatt.close();
                connectionHandler.setConnectState(ConnectState.ConnectionStateDisconnected);
                listener.onUpdateConnectionStatus(completed ? ConnectionStatus.DISCONNECTED : ConnectionStatus.CONNECTFAILED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // setCharacteristicNotification only turns on delivery on the phone's side.
            gatt.setCharacteristicNotification(gatt.getService(CommandConstants.COMMAND_SERVICE)
                    .getCharacteristic(CommandConstants.COMMAND_CHARACTERISTIC), true);
            BaseBleManager manager = BaseBleManager.getInstance();
            // Registered first, since BaseBleManager's operations are addressed by mac.
            manager.addGatt(gatt);
            // The beacon notifies only once its configuration descriptor is enabled.
            manager.writeDescriptor(mac, CommandConstants.COMMAND_SERVICE, CommandConstants.COMMAND_CHARACTERISTIC,
                    CommandConstants.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // Queued in this order: descriptor write, feature read, unlock read. The feature has
            // to be parsed before the challenge handling calls feature.isPasswordRequired.
            manager.readCharacteristic(mac, CommandConstants.COMMAND_SERVICE, CommandConstants.FEATURE_CHARACTERISTIC);
            manager.readCharacteristic(mac, ConfigCharacteristics.SERVICE, ConfigCharacteristics.UNLOCK);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BaseBleManager.getInstance().onOperationComplete();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BaseBleManager.getInstance().onOperationComplete();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Dispatches on the characteristic just read. Every branch falls through to
            // onOperationComplete so BaseBleManager can start the next queued operation.
            byte[] value = characteristic.getValue();
            UUID uuid = characteristic.getUuid();
            if (uuid.equals(CommandConstants.FEATURE_CHARACTERISTIC)) {
                readFeature(value);
            } else if (uuid.equals(ConfigCharacteristics.UNLOCK)) {
                challenge = value;
                // The whole challenge serves as the key unless a password later replaces its upper
                // half.
                connectionHandler.setAesKey(value);
                if (feature.isPasswordRequired()) {
                    // Setup pauses until the listener calls back with the password; nothing more
                    // is queued until then.
                    listener.onUpdateConnectionStatus(ConnectionStatus.PASSWORDVALIDATING, password -> {
                        connectionHandler.setAesKeyUpperHalf(password.getBytes());
                        unlock();
                    });
                } else {
                    unlock();
                }
            } else if (uuid.equals(ConfigCharacteristics.LOCK_STATE)) {
                // 1 means unlocked. Anything else disconnects, and because completed is still
                // false the disconnect is reported as CONNECTFAILED.
                if (value[0] == 1) {
                    readSlots();
                } else {
                    LogUtils.e(TAG, "Wrong password");
                    gatt.disconnect();
                }
            } else if (uuid.equals(ConfigCharacteristics.ADV_SLOT_DATA)) {
                MinewFrame frame = new MinewFrame();
                // An empty value marks an unused slot.
                frame.setFrameType(value.length == 0 ? FrameType.FrameNone : FrameUtils.getConnectedFrameType(value));
                // The slot number is the count of frames read so far, which holds because slots
                // are read in order from 0 and the list is cleared in connect. For example, the
                // third frame read gets slot 2.
                frame.setCurSlot(connectionHandler.allFrames.size());
                connectionHandler.allFrames.add(frame);
            } else if (uuid.equals(ConfigCharacteristics.ADV_INTERVAL)) {
                // The interval belongs to the frame read just before it, which is the last one in
                // the list.
                connectionHandler.allFrames.get(connectionHandler.allFrames.size() - 1).setAdvInterval(Tools.bytesToInt2(value));
            } else if (uuid.equals(CommandConstants.TRIGGER_CHARACTERISTIC)) {
                connectionHandler.triggers.add(readTrigger(value));
                // The last slot's trigger completes setup. With 3 slots, the third trigger read
                // calls complete.
                if (connectionHandler.triggers.size() == feature.getSlotAtitude()) {
                    complete(gatt);
                }
            }
            BaseBleManager.getInstance().onOperationComplete();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] data;
            try {
                // Notifications are decrypted with the session key. If decryption fails, the error
                // is reported and the notification is dropped.
                data = AESTools.decrypt(connectionHandler.getAesKey(), characteristic.getValue());
            } catch (Exception e) {
                listener.onError(new MTException(62010L, "Undecryptable reply"));
                return;
            }
            // System command replies (password, factory reset) settle the oldest queued operation.
            if (data[2] == 19) {
                boolean success = data[3] == 0;
                // pollCallback takes the oldest waiting callback, so replies settle commands in
                // the order the commands were sent.
                connectionHandler.pollCallback().onOperation(success, success ? null : new MTException(62009L, "Failed"));
            } else {
                connectionHandler.getConnectionListener().onReceiveData(data);
            }
        }

        private void readFeature(byte[] value) {
            // Layout: byte 0 is the version, byte 1 the second constructor argument, byte 2 the
            // connectable flag and byte 3 the password flag. Byte 4 is the trigger count n,
            // followed by n trigger codes and then two bytes per supported frame type. For
            // example, with n = 2 the codes are bytes 5 and 6 and the pairs start at byte 7. An
            // odd trailing byte is skipped.
            feature = new MTConnectionFeature(Version.fromValue(value[0]), value[1],
                    value[2] == 1 ? Connectable.CONNECTABLE_YES : Connectable.CONNECTABLE_NO, value[3] == 1);
            int triggerCount = value[4];
            for (int i = 0; i < triggerCount; i++) {
                // & 0xff reads the code as 0 to 255 instead of as a negative byte.
                feature.supportTriggers.add(TriggerType.fromValue(value[5 + i] & 0xff));
            }
            for (int i = 5 + triggerCount; i + 1 < value.length; i += 2) {
                feature.getSupportedSlots().add(FrameUtils.getConnectedFrameType(new byte[]{value[i], value[i + 1]}));
            }
        }

        private void unlock() {
            byte[] token;
            try {
                token = AESTools.encrypt(connectionHandler.getAesKey(), challenge);
            } catch (Exception e) {
                listener.onError(new MTException(62010L, "Unable to encrypt"));
                return;
            }
            BaseBleManager manager = BaseBleManager.getInstance();
            // The lock-state read is queued right after the token write, so it reports the outcome
            // of this unlock.
            manager.writeCharacteristic(mac, ConfigCharacteristics.SERVICE, ConfigCharacteristics.UNLOCK, token);
            manager.readCharacteristic(mac, ConfigCharacteristics.SERVICE, ConfigCharacteristics.LOCK_STATE);
        }

        private void readSlots() {
            BaseBleManager manager = BaseBleManager.getInstance();
            // For each slot, the active slot is selected first so the three reads that follow
            // return that slot's data. BaseBleManager runs the four operations in the order they
            // are queued.
            for (int slot = 0; slot < feature.getSlotAtitude(); slot++) {
                manager.writeCharacteristic(mac, ConfigCharacteristics.SERVICE, ConfigCharacteristics.ACTIVE_SLOT, new byte[]{(byte) slot});
                manager.readCharacteristic(mac, ConfigCharacteristics.SERVICE, ConfigCharacteristics.ADV_SLOT_DATA);
                manager.readCharacteristic(mac, ConfigCharacteristics.SERVICE, ConfigCharacteristics.ADV_INTERVAL);
                manager.readCharacteristic(mac, CommandConstants.COMMAND_SERVICE, CommandConstants.TRIGGER_CHARACTERISTIC);
            }
        }

        /**
         * The trigger layout of the set-trigger command: slot, trigger code, condition (4 bytes,
         * big endian), then from version 5 on the interval (little endian), radio tx power, and 0
         * when the slot also advertises untriggered.
         */
        private Trigger readTrigger(byte[] value) {
            Trigger trigger = new Trigger();
            trigger.setCurSlot(value[0]);
            trigger.setTriggerType(TriggerType.fromValue(value[1] & 0xff));
            // Bytes 2 to 5; the end index of copyOfRange is exclusive.
            trigger.setCondition(Tools.bytesToInt(Arrays.copyOfRange(value, 2, 6)));
            // A value shorter than 10 bytes carries no further fields, so interval, power and
            // always-advertising keep Trigger's defaults.
            if (value.length >= 10) {
                // Low byte first: bytes 0x20 and 0x03 give 0x0320, which is 800.
                trigger.setAdvInterval((value[6] & 0xff) | (value[7] & 0xff) << 8);
                trigger.setRadioTxpower(value[8]);
                trigger.setAlwaysAdvertising(value[9] == 0);
            }
            return trigger;
        }

        private void complete(BluetoothGatt gatt) {
            connectionHandler.mTConnectionFeature = feature;
            // The name comes from the advertisements parsed while scanning.
            connectionHandler.systeminfos.put(CommandConstants.DEVICE_NAME_KEY, peripheral.mMTFrameHandler.getName());
            connectionHandler.setGatt(gatt);
            connectionHandler.setConnectState(ConnectState.ConnectionStateConnected);
            // completed is set before the listener is called, so a disconnect the listener
            // triggers is reported as DISCONNECTED.
            completed = true;
            listener.onUpdateConnectionStatus(ConnectionStatus.COMPLETED, null);
        }
    }
}
