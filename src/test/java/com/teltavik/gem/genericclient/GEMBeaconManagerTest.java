/*
 * Exercises GEMBeaconManager through the SDK against BeaconDevice objects: it lists detected
 * beacons, powers one off, and writes the monitoring setup onto one. setUp resets the statics,
 * turns on Bluetooth LE in the shadows, creates two beacons that share a password, and initializes
 * the module with initializeIBeaconMonitoring and then initialize. call() runs a module method
 * with a new promise and idles the main looper before the promise is inspected.
 */
package com.teltavik.gem.genericclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.melrelix.beaconplus.sdk.MTCentralManager;
import com.melrelix.beaconplus.sdk.base.BaseBleManager;
import com.teltavik.gem.stubs.beacon.BeaconDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class GEMBeaconManagerTest {
    private static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    private GEMBeaconManager manager;
    private BeaconDevice first;
    private BeaconDevice second;

    @Before
    public void setUp() {
        // The module and the SDK keep their state in statics, which outlive each test's application.
        ReflectionHelpers.setStaticField(GEMBeaconManager.class, "hasBeenInitialized", false);
        ReflectionHelpers.setStaticField(MTCentralManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BaseBleManager.class, "instance", null);
        // Both are set before the module is created and initialized below.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        first = new BeaconDevice("C3:00:00:00:00:01", "Beacon A", 87, "minew123");
        second = new BeaconDevice("C3:00:00:00:00:02", "Beacon B", 64, "minew123");
        manager = (GEMBeaconManager) new CustomModulesPackage().createNativeModules(
                new ReactApplicationContext(RuntimeEnvironment.getApplication())).stream()
                .filter(module -> module instanceof GEMBeaconManager).findFirst().get();
        call(manager::initializeIBeaconMonitoring);
        call(manager::initialize);
    }

    private static PromiseImpl call(Consumer<Promise> method) {
        PromiseImpl promise = new PromiseImpl();
        method.accept(promise);
        // Idling runs whatever the method posted to the main looper, so the promise has had its
        // chance to settle before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return promise;
    }

    @Test
    public void findsBeaconsWithMacNameAndBattery() {
        ReadableArray devices = (ReadableArray) call(manager::getDetectedDevices).getValue();
        List<String> found = new ArrayList<>();
        for (int i = 0; i < devices.size(); i++) {
            ReadableMap device = devices.getMap(i);
            found.add(device.getString("mac") + " " + device.getString("name") + " " + device.getInt("battery"));
        }
        // Sorting makes the check independent of the order in which the module lists beacons.
        Collections.sort(found);
        assertEquals(List.of("C3:00:00:00:00:01 Beacon A 87", "C3:00:00:00:00:02 Beacon B 64"), found);
    }

    @Test
    public void initializesBeforeMonitoringIsSetUp() {
        // Clearing both statics makes initialize run as if monitoring had never been set up, and
        // it must still succeed.
        ReflectionHelpers.setStaticField(GEMBeaconManager.class, "hasBeenInitialized", false);
        ReflectionHelpers.setStaticField(GEMBeaconManager.class, "BTBeaconManager", null);
        assertEquals("resolved: Success", call(manager::initialize).toString());
    }

    @Test
    public void powersABeaconOff() {
        // The lower-case MAC still finds the beacon built with upper case, so the ID is matched
        // regardless of case.
        assertEquals("resolved: Success", call(p -> manager.poweroffDeviceWithId("c3:00:00:00:00:01", p)).toString());
        assertFalse(first.poweredOn);
        List<String> advertising = new ArrayList<>();
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                advertising.add(result.getDevice().getAddress());
            }
        };
        // Scans with the platform scanner directly. The assertion relies on results arriving
        // before stopScan, since nothing idles in between, and expects only the second beacon
        // because the first is powered off.
        scanner.startScan(callback);
        scanner.stopScan(callback);
        assertEquals(List.of(second.mac), advertising);
    }

    @Test
    public void setsABeaconUpForMonitoring() {
        assertEquals("resolved: Success", call(p -> manager.attemptToEnableMonitoringForDeviceWithID(second.mac, "Beacon B", UUID, p)).toString());
        // Slot 0 holds the UUID without dashes, with the major and minor shown, and trigger index
        // 0 holds code 8.
        assertEquals("iBeacon E2C56DB5DFFB48D2B060D0F5A71096E0 major 10001 minor 19641", second.slot(0));
        assertEquals(8, second.triggerCode(0));

        BeaconDevice other = new BeaconDevice("C3:00:00:00:00:03", "Beacon C", 50, "other123");
        // Lets the main looper run pending work before the new beacon is used.
        shadowOf(Looper.getMainLooper()).idle();
        // This beacon's password differs from the one the first two share, and the attempt is
        // expected to fail to connect.
        assertEquals("rejected: Connection failed.", call(p -> manager.attemptToEnableMonitoringForDeviceWithID(other.mac, "Beacon C", UUID, p)).toString());
        // No beacon was created with this MAC.
        assertEquals("rejected: Unknown device ID", call(p -> manager.attemptToEnableMonitoringForDeviceWithID("C3:00:00:00:00:09", "?", UUID, p)).toString());
    }
}
