/*
 * Queues GATT operations, keyed by device address, in one process-wide instance. Each public
 * method is synchronized, adds or drops work, then calls next, which starts queued operations in
 * order until one is under way. Operations whose device, service or characteristic is unknown are
 * skipped silently. The GATT callback code must call onOperationComplete after each result, or the
 * queue stalls.
 */
package com.melrelix.beaconplus.sdk.base;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

/**
 * Runs characteristic reads and writes, and descriptor writes, of the connected devices one at a
 * time, as Android's GATT client allows only one outstanding operation: each waits until the
 * previous one's callback has called {@link #onOperationComplete()}.
 */
public class BaseBleManager {
    private static BaseBleManager instance;
    /**
     * Maps each address to its open GATT; addGatt with the same address replaces the earlier
     * entry.
     */
    private final Map<String, BluetoothGatt> gatts = new HashMap<>();
    private final LinkedList<Operation> queue = new LinkedList<>();
    /** The operation waiting for its callback, if any. */
    private Operation current;

    public static synchronized BaseBleManager getInstance() {
        if (instance == null) {
            instance = new BaseBleManager();
        }
        return instance;
    }

    public synchronized void addGatt(BluetoothGatt gatt) {
        gatts.put(gatt.getDevice().getAddress(), gatt);
    }

    /**
     * Forgets a disconnected device and drops its operations still queued.
     */
    public synchronized void removeGatt(String mac) {
        gatts.remove(mac);
        queue.removeIf(operation -> operation.mac.equals(mac));
        // Clearing current lets other devices' operations start without waiting on the removed
        // device's callback.
        if (current != null && current.mac.equals(mac)) {
            current = null;
        }
        next();
    }

    public synchronized void writeCharacteristic(String mac, UUID service, UUID characteristic, byte[] value) {
        queue.add(new Operation(mac, service, characteristic, null, value));
        next();
    }

    public synchronized void readCharacteristic(String mac, UUID service, UUID characteristic) {
        // A null value marks a read; next tells reads from writes by this alone.
        queue.add(new Operation(mac, service, characteristic, null, null));
        next();
    }

    public synchronized void writeDescriptor(String mac, UUID service, UUID characteristic, UUID descriptor, byte[] value) {
        queue.add(new Operation(mac, service, characteristic, descriptor, value));
        next();
    }

    /**
     * Must be called once per finished operation; when nothing is running it just tries to start
     * the next queued one.
     */
    public synchronized void onOperationComplete() {
        current = null;
        next();
    }

    private void next() {
        // Loops so that a skipped or refused operation lets the following one start at once; stops
        // as soon as one is running.
        while (current == null && !queue.isEmpty()) {
            Operation operation = queue.removeFirst();
            BluetoothGatt gatt = gatts.get(operation.mac);
            BluetoothGattService service = gatt == null ? null : gatt.getService(operation.service);
            BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(operation.characteristic);
            // Unknown device, service or characteristic: the operation is dropped with no callback
            // or error.
            if (characteristic == null) {
                continue;
            }
            current = operation;
            boolean started;
            if (operation.descriptor != null) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(operation.descriptor);
                descriptor.setValue(operation.value);
                started = gatt.writeDescriptor(descriptor);
            } else if (operation.value == null) {
                started = gatt.readCharacteristic(characteristic);
            } else {
                characteristic.setValue(operation.value);
                started = gatt.writeCharacteristic(characteristic);
            }
            // A false return means the platform did not start it and sends no callback, so current
            // is cleared and the loop goes on; that operation is lost.
            if (!started && current == operation) {
                current = null;
            }
        }
    }

    private static class Operation {
        final String mac;
        final UUID service;
        final UUID characteristic;
        final UUID descriptor;
        final byte[] value;

        Operation(String mac, UUID service, UUID characteristic, UUID descriptor, byte[] value) {
            this.mac = mac;
            this.service = service;
            this.characteristic = characteristic;
            this.descriptor = descriptor;
            this.value = value;
        }
    }
}
