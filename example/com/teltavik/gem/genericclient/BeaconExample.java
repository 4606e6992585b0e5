/*
 * Drives the GEMBeaconManager native module against simulated Bluetooth LE devices and prints each
 * promise together with what a fresh scan sees. run turns Bluetooth LE on through the Robolectric
 * shadows and declares beacons A and B. It then takes the GEMBeaconManager out of the module list
 * and calls its jobs in order: scanner and monitoring setup, the detected-device list, powering A
 * off, and setting up B, C and an unknown mac for monitoring. Every job goes through call, which
 * runs the main looper before the promise is printed.
 */
package com.teltavik.gem.genericclient;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.teltavik.gem.stubs.beacon.BeaconDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Part of the start example: finding beacons, powering one off, setting one up for monitoring.
 */
public class BeaconExample {

    public static void run(ReactApplicationContext ctx, List<NativeModule> modules) {
        // The phone has Bluetooth LE, switched on.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BeaconDevice a = new BeaconDevice("C3:00:00:00:00:01", "Beacon A", 87, "minew123");
        BeaconDevice b = new BeaconDevice("C3:00:00:00:00:02", "Beacon B", 64, "minew123");
        GEMBeaconManager manager = null;
        // When the list holds several GEMBeaconManager modules, the last one wins.
        for (NativeModule module : modules) {
            if (module instanceof GEMBeaconManager) {
                manager = (GEMBeaconManager) module;
            }
        }
        // The lambdas below need a local that is effectively final, and manager is reassigned
        // inside the loop, so it is copied here.
        GEMBeaconManager beacons = manager;

        System.out.println("== find beacons");
        System.out.println("initializeIBeaconMonitoring: " + call(beacons::initializeIBeaconMonitoring));
        System.out.println("initialize: " + call(beacons::initialize));
        System.out.println("getDetectedDevices: " + call(beacons::getDetectedDevices));

        System.out.println("== power a beacon off");
        System.out.println("poweroffDeviceWithId(" + a.mac + "): " + call(p -> beacons.poweroffDeviceWithId(a.mac, p)));
        // Prints the device's own poweredOn flag next to what a new scan reports, so the two can
        // be compared.
        System.out.println("Beacon A powered on: " + a.poweredOn + "; advertising now: " + advertising());

        System.out.println("== set a beacon up for monitoring");
        String uuid = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
        System.out.println("attemptToEnableMonitoringForDeviceWithID(" + b.mac + ", " + uuid + "): "
                + call(p -> beacons.attemptToEnableMonitoringForDeviceWithID(b.mac, "Beacon B", uuid, p)));
        System.out.println("Beacon B slot 0: " + b.slot(0) + "; trigger of slot 0: " + b.triggerCode(0) + " (8 = button single tap)");
        System.out.println("Advertising now: " + advertising());
        // C's password differs from the one A and B use, so the next printout shows how setup
        // reacts to that.
        BeaconDevice c = new BeaconDevice("C3:00:00:00:00:03", "Beacon C", 50, "other123");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Beacon C (password other123): "
                + call(p -> beacons.attemptToEnableMonitoringForDeviceWithID(c.mac, "Beacon C", uuid, p)) + "; slot 0: \"" + c.slot(0) + "\"");
        // No BeaconDevice was created for this mac, so the printout shows the promise for a device
        // that is not present.
        System.out.println("Unknown device C3:00:00:00:00:09: "
                + call(p -> beacons.attemptToEnableMonitoringForDeviceWithID("C3:00:00:00:00:09", "?", uuid, p)));
    }

    /**
     * Hands a new promise to the job, then idles the main looper so that callbacks posted there
     * have settled it before the caller prints it.
     */
    private static PromiseImpl call(Consumer<Promise> method) {
        PromiseImpl promise = new PromiseImpl();
        method.accept(promise);
        shadowOf(Looper.getMainLooper()).idle();
        return promise;
    }

    /** What a fresh scan sees: each mac, with its iBeacon data (Apple manufacturer data) if any. */
    private static List<String> advertising() {
        List<String> macs = new ArrayList<>();
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Manufacturer-specific data under id 0x004C is appended as hex. A result without
                // that data prints as the bare mac.
                byte[] apple = result.getScanRecord().getManufacturerSpecificData(0x004C);
                macs.add(result.getDevice().getAddress() + (apple == null ? "" : " iBeacon " + Tools.bytesToHexString(apple)));
            }
        };
        // Nothing waits between start and stop, so the list holds only the results the scanner
        // delivers during startScan.
        scanner.startScan(callback);
        scanner.stopScan(callback);
        return macs;
    }
}
