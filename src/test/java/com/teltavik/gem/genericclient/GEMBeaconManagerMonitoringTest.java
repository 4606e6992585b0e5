/*
 * Checks end to end that waitForBeaconDetection resolves only for a watched iBeacon UUID. The test
 * initializes the module, watches two UUIDs and starts waiting. It then has the module write an
 * iBeacon slot onto one beacon with an unwatched UUID and onto another with a watched UUID,
 * expecting the wait to stay pending after the first and to resolve after the second. The beacon
 * library runs timers on the main looper and parses scans on its own threads, so settle()
 * alternately advances looper time and blocks until a promise settles or its budget runs out.
 */
package com.teltavik.gem.genericclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.melrelix.beaconplus.sdk.MTCentralManager;
import com.melrelix.beaconplus.sdk.base.BaseBleManager;
import com.teltavik.gem.stubs.AndroidHost;
import com.teltavik.gem.stubs.beacon.BeaconDevice;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.BeaconService;
import org.altbeacon.beacon.service.MonitoringStatus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GEMBeaconManagerMonitoringTest {
    private static final String WATCHED = "2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6";
    /**
     * Controller for the library's BeaconService, kept so that tearDown can destroy it.
     */
    private ServiceController<BeaconService> beaconService;

    /** The module, the SDK and the beacon library keep singletons, which outlive each test's application. */
    private static void freshProcess() {
        // Cleared at the start of the test and again in tearDown, so no test sees objects bound to
        // an earlier application.
        ReflectionHelpers.setStaticField(GEMBeaconManager.class, "hasBeenInitialized", false);
        ReflectionHelpers.setStaticField(MTCentralManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BaseBleManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BeaconManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(MonitoringStatus.class, "sInstance", null);
    }

    @After
    public void tearDown() {
        // The service started in the test is destroyed before the statics are cleared.
        beaconService.destroy();
        freshProcess();
    }

    /** Lets the main looper's time run (the library's timers) until the promise settles or the tenths of a second pass. */
    private static PromiseImpl settle(PromiseImpl promise, int tenths) throws InterruptedException {
        // Each round advances looper time by 100 ms and then blocks up to 100 ms of real time, so
        // settle(p, 50) allows at most 5 s of looper time; it stops early once the promise has
        // settled.
        for (int i = 0; i < tenths && !promise.isSettled(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The library parses scan results on its own threads.
            synchronized (promise) {
                promise.wait(100);
            }
        }
        return promise;
    }

    @Test
    public void aWatchedUuidResolvesTheWaitAndAnotherDoesNot() throws InterruptedException {
        freshProcess();
        beaconService = AndroidHost.bluetoothPhone(RuntimeEnvironment.getApplication());
        BeaconDevice watched = new BeaconDevice("C3:00:00:00:00:11", "Beacon W", 80, "minew123");
        BeaconDevice other = new BeaconDevice("C3:00:00:00:00:12", "Beacon O", 70, "minew123");
        GEMBeaconManager module = (GEMBeaconManager) new CustomModulesPackage().createNativeModules(
                new ReactApplicationContext(RuntimeEnvironment.getApplication())).stream()
                .filter(m -> m instanceof GEMBeaconManager).findFirst().get();
        module.initializeIBeaconMonitoring(new PromiseImpl());
        module.initialize(new PromiseImpl());
        WritableNativeArray devices = new WritableNativeArray();
        for (String uuid : new String[]{WATCHED, "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0"}) {
            WritableNativeMap device = new WritableNativeMap();
            device.putString("iBeaconUUID", uuid);
            devices.pushMap(device);
        }
        module.watchDevices(devices, new PromiseImpl());
        PromiseImpl detection = new PromiseImpl();
        module.waitForBeaconDetection(detection);
        // Nothing settles this promise, so it just spends 500 ms of looper time, letting the steps
        // above run their timers before any beacon is set up.
        settle(new PromiseImpl(), 5);

        // attemptToEnableMonitoringForDeviceWithID writes each beacon's iBeacon slot, which it then advertises.
        PromiseImpl setUp = new PromiseImpl();
        // This UUID is not among the watched ones, so the detection wait must still be pending
        // afterwards.
        module.attemptToEnableMonitoringForDeviceWithID(other.mac, "Beacon O", "8F0C1A2B-0000-4000-8000-00805F9B34FB", setUp);
        assertEquals("resolved: Success", settle(setUp, 50).toString());
        assertEquals("pending", settle(detection, 10).toString());

        setUp = new PromiseImpl();
        module.attemptToEnableMonitoringForDeviceWithID(watched.mac, "Beacon W", WATCHED, setUp);
        assertEquals("resolved: Success", settle(setUp, 50).toString());
        // With the watched UUID now advertised, the same wait resolves.
        assertEquals("resolved: Detected", settle(detection, 50).toString());
    }
}
