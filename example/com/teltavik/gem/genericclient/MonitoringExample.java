/*
 * Watches two iBeacon UUIDs through GEMBeaconManager and shows when waitForBeaconDetection
 * settles. It starts the beacon library's BeaconService through AndroidHost.bluetoothPhone and
 * registers both UUIDs with watchDevices. It waits for detection while only a beacon with another
 * UUID advertises. It then sets up a new Beacon D with the watched UUID and waits again. Finally
 * it narrows the watch list to one UUID, prints the library's monitored regions and destroys the
 * service.
 */
package com.teltavik.gem.genericclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.teltavik.gem.stubs.AndroidHost;
import com.teltavik.gem.stubs.beacon.BeaconDevice;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.BeaconService;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;

/**
 * Part of the start example: watching iBeacon UUIDs. Runs after BeaconExample, which called
 * initializeIBeaconMonitoring and initialize and gave Beacon B an iBeacon slot.
 */
public class MonitoringExample {

    public static void run(ReactApplicationContext ctx, List<NativeModule> modules) {
        // Kept so the service can be destroyed at the end.
        ServiceController<BeaconService> beaconService = AndroidHost.bluetoothPhone((Application) ctx.getApplicationContext());
        GEMBeaconManager beacons = null;
        for (NativeModule module : modules) {
            if (module instanceof GEMBeaconManager) {
                beacons = (GEMBeaconManager) module;
            }
        }
        String watched = "2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6";
        String second = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";

        System.out.println("== watch iBeacon UUIDs (initializeIBeaconMonitoring and initialize: see above)");
        PromiseImpl watch = new PromiseImpl();
        beacons.watchDevices(uuids(watched, second), watch);
        PromiseImpl detection = new PromiseImpl();
        // This one detection promise is given up to ten steps first and then up to fifty more
        // after Beacon D is set up. Once it has settled, settle returns at once.
        beacons.waitForBeaconDetection(detection);
        System.out.println("watchDevices(" + watched + ", " + second + "): " + watch);
        System.out.println("waitForBeaconDetection while Beacon B advertises iBeacon E2C56DB5-... (not watched): " + settle(detection, 10));

        BeaconDevice d = new BeaconDevice("C3:00:00:00:00:04", "Beacon D", 75, "minew123");
        // A throwaway promise never settles, so this simply lets one 100 ms step of time pass
        // after Beacon D is created.
        settle(new PromiseImpl(), 1);
        PromiseImpl setUp = new PromiseImpl();
        beacons.attemptToEnableMonitoringForDeviceWithID(d.mac, "Beacon D", watched, setUp);
        System.out.println("Beacon D set up with " + watched + ": " + settle(setUp, 50) + "; slot 0: " + d.slot(0));
        System.out.println("waitForBeaconDetection: " + settle(detection, 50));

        watch = new PromiseImpl();
        beacons.watchDevices(uuids(second), watch);
        // Five steps, about half a second of looper time, pass before the monitored regions are
        // printed.
        settle(new PromiseImpl(), 5);
        System.out.println("watchDevices(" + second + "): " + watch + "; monitored now: "
                + BeaconManager.getInstanceForApplication(ctx).getMonitoredRegions());
        beaconService.destroy();
    }

    /**
     * Wraps each UUID in a map under the key iBeaconUUID. For example, uuids(x, y) gives
     * [{iBeaconUUID: x}, {iBeaconUUID: y}].
     */
    private static WritableNativeArray uuids(String... uuids) {
        WritableNativeArray devices = new WritableNativeArray();
        for (String uuid : uuids) {
            WritableNativeMap device = new WritableNativeMap();
            device.putString("iBeaconUUID", uuid);
            devices.pushMap(device);
        }
        return devices;
    }

    /** Lets the main looper's time run until the promise settles or the tenths of a second pass. */
    private static PromiseImpl settle(PromiseImpl promise, int tenths) {
        // Each step costs 100 ms of looper time plus up to 100 ms of real time, and the loop stops
        // early once isSettled is true. With tenths = 50 it allows at most about five seconds of
        // each.
        for (int i = 0; i < tenths && !promise.isSettled(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The beacon library parses scan results on its own threads.
            synchronized (promise) {
                try {
                    // wait gives up the promise's monitor while sleeping. A notify on the same
                    // promise ends the wait early.
                    promise.wait(100);
                } catch (InterruptedException e) {
                    // Rethrown unchecked because run declares no checked exceptions.
                    throw new IllegalStateException(e);
                }
            }
        }
        return promise;
    }
}
