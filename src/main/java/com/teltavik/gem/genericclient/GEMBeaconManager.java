/*
 * Exposes Bluetooth beacon work to React Native as promise-returning methods, using two libraries:
 * an SDK central manager that scans for, connects to and configures beacons, and AltBeacon's
 * BeaconManager that monitors iBeacon regions. initialize must run first, since it creates the
 * central manager and the knownDevices list that scan callbacks fill and that the device-list,
 * poweroff and monitoring-setup methods read. A connect request stores its peripheral, promise and
 * optional UUID in static fields, stops scanning and hands control to connectionStatueListener,
 * which powers the device off or calls configureConnectedPeripheral. Every path that settles the
 * request clears those fields and restarts scanning. Separately, initializeIBeaconMonitoring
 * installs a region notifier, watchDevices chooses the regions, and entering a watched region
 * resolves the promise left by waitForBeaconDetection.
 */
package com.teltavik.gem.genericclient;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.melrelix.beaconplus.sdk.MTCentralManager;
import com.melrelix.beaconplus.sdk.MTPeripheral;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.interfaces.ConnectionStatueListener;
import com.melrelix.beaconplus.sdk.interfaces.GetPasswordListener;
import com.melrelix.beaconplus.sdk.interfaces.MTCentralManagerListener;
import com.melrelix.beaconplus.sdk.model.Trigger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

/**
 * All state is static, so every instance of this module shares one device list, one detection
 * promise and one pending connection; a new connect request replaces the stored promise and
 * peripheral of any earlier one.
 */
public class GEMBeaconManager extends ReactContextBaseJavaModule {
    public static final String TAG = "GEMClientBeacon";
    /**
     * Set by the constructor and used to get system services and the SDK and AltBeacon manager
     * instances.
     */
    private static ReactApplicationContext reactContext = null;
    private static BeaconManager BTBeaconManager;
    /**
     * The array last passed to watchDevices; each entry's "iBeaconUUID" string is compared with
     * the unique id of an entered region.
     */
    private static ReadableArray watchedDevices;
    /**
     * Settled at most once, then set to null by the next region entry whether or not that region
     * is watched, so a caller must call waitForBeaconDetection again after each entry.
     */
    private static Promise beaconDetectedPromise = null;
    private static MTCentralManager beaconManager;
    /**
     * Null until initialize runs; holds one peripheral per MAC address, compared
     * case-insensitively, and nothing in this class removes entries.
     */
    private static List<MTPeripheral> knownDevices;
    private static Boolean hasBeenInitialized = false;
    private static Boolean didHavePressSinceLastAwait = false;
    private static Boolean isWatchingForDevices = false;
    /**
     * Decides what a COMPLETED status does: power off when true, write the trigger and iBeacon
     * slot when false. Each of the two connect methods sets it before connecting.
     */
    private static Boolean isConnectedForPoweroff = false;
    /**
     * Together with the promise and UUID below, describes the single pending connection; all three
     * are cleared together when it is settled.
     */
    private static MTPeripheral peripheralForConnection = null;
    private static Promise peripheralConnectPromise = null;
    private static String peripheralConnectUUID = null;


    /**
     * Merges each scan batch into knownDevices by MAC address. For example, if the list holds
     * AA:01 and a batch brings aa:01, BB:02 and BB:02, only one BB:02 is added, because the second
     * copy finds the first one already in the list.
     */
    private static MTCentralManagerListener managerListener = new MTCentralManagerListener() {
        @Override
        public void onScanedPeripheral(final List<MTPeripheral> list) {
            for (int i = 0; i < list.toArray().length; i++) {
                MTPeripheral newPeri = list.get(i);
                Boolean alreadyKnown = false;
                for(int k = 0; k < knownDevices.toArray().length; k++) {
                    MTPeripheral knownDevice = knownDevices.get(k);
                    if(knownDevice.mMTFrameHandler.getMac().equalsIgnoreCase(newPeri.mMTFrameHandler.getMac())) {
                        alreadyKnown = true;
                        break;
                    }
                }
                if(!alreadyKnown) {
                    knownDevices.add(newPeri);
                    Log.d(TAG, "Found a new device: "+newPeri.mMTFrameHandler.getMac());
                }
            }
        }
    };

    /**
     * An instance field, but it reads and clears the static connection fields, so it always acts
     * on whatever request is pending at that moment.
     */
    private ConnectionStatueListener connectionStatueListener = new ConnectionStatueListener() {
        // Set true by each status update that passes the guard and reset to false by onError; the
        // delayed check in onError fails the request only if it is still false 30 seconds later.
        private boolean hasEncounteredUpdateSinceFailure = false;
        @Override
        public void onUpdateConnectionStatus(final ConnectionStatus connectionStatus, final GetPasswordListener getPasswordListener) {
            // Status handling is moved to the main thread, where the delayed failure check and the
            // write callbacks also run, so their changes to the shared fields happen one at a
            // time.
            UiThreadUtil.runOnUiThread(() -> {
                Log.d(TAG, "Status: "+connectionStatus);
                // Powering off needs no UUID, only the monitoring setup does
                if (peripheralForConnection == null || (peripheralConnectUUID == null && !isConnectedForPoweroff) || peripheralConnectPromise == null) {
                    Log.d(TAG, "Got connection update status, but local variables aren't set.");
                    return;
                }
                hasEncounteredUpdateSinceFailure = true;
                switch (connectionStatus) {
                    // A disconnect at any stage, including in the middle of the configuration
                    // writes, ends the request the same way as a failed connect.
                    case CONNECTFAILED:
                    case DISCONNECTED:
                        peripheralConnectPromise.reject("0","Connection failed.");
                        beaconManager.startScan();
                        peripheralForConnection = null;
                        peripheralConnectUUID = null;
                        peripheralConnectPromise = null;
                        break;
                    // Answers the SDK's password check through the listener it supplies, using a
                    // fixed password.
                    case PASSWORDVALIDATING: // Send password
                        getPasswordListener.getPassword("minew123");
                        break;
                    case COMPLETED: // We're connected.
                        if(isConnectedForPoweroff) {
                            // The powerOff result is posted back to the main thread; only a
                            // non-null exception rejects, and the success flag is not read.
                            peripheralForConnection.mMTConnectionHandler.powerOff((success, e) -> UiThreadUtil.runOnUiThread(() -> {
                                if (e != null) {
                                    peripheralConnectPromise.reject("0",e.toString());
                                } else {
                                    peripheralConnectPromise.resolve("Success");
                                }
                                beaconManager.startScan();
                                peripheralForConnection = null;
                                peripheralConnectUUID = null;
                                peripheralConnectPromise = null;
                            }));
                        }
                        else {
                            configureConnectedPeripheral();
                        }
                        break;
                    default:
                        break;
                }
            });
        }

        // Does not reject at once: it waits 30000 ms and rejects only if no status update passed
        // the guard meanwhile, so a request whose status keeps arriving after an error goes on.
        @Override
        public void onError(MTException e) {
            Log.d(TAG, "Connection error "+e.toString());
            Log.d(TAG, "Connection error CODE: "+e.getErrorCode());
            if(peripheralConnectPromise == null) {
                Log.d(TAG, "Promise is null, ignoring.");
                return;
            }
            hasEncounteredUpdateSinceFailure = false;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Log.d(TAG, "Time has passed, has gotten update is "+hasEncounteredUpdateSinceFailure);
                if(!hasEncounteredUpdateSinceFailure) {
                    Log.d(TAG, "Failing");
                    beaconManager.disconnect(peripheralForConnection);
                    peripheralConnectPromise.reject("0","Unable to connect, please try again. ("+e.getErrorCode()+")");
                    beaconManager.startScan();
                    peripheralForConnection = null;
                    peripheralConnectUUID = null;
                    peripheralConnectPromise = null;
                }
            }, 30000);
        }
    };

    GEMBeaconManager(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public String getName() {
        return "GEMBeaconManager";
    }

    /**
     * Only stores the promise; a second call replaces an unsettled earlier one, which this module
     * then no longer settles.
     */
    @ReactMethod
    public void waitForBeaconDetection(Promise promise) {
        GEMBeaconManager.beaconDetectedPromise = promise;
    }

    /**
     * Resolves an empty array before initialize has run. "identifier" repeats the MAC address, and
     * "isConnectable" is true for every device.
     */
    @ReactMethod
    public void getDetectedDevices(Promise promise) {
        WritableArray devices = new WritableNativeArray();
        if(knownDevices == null) {
            promise.resolve(devices);
            return;
        }
        for(int i = 0; i < knownDevices.size(); i++) {
            MTPeripheral device = knownDevices.get(i);
            WritableMap newDevice = new WritableNativeMap();
            newDevice.putString("mac",device.mMTFrameHandler.getMac());
            newDevice.putString("name",device.mMTFrameHandler.getName());
            newDevice.putString("identifier",device.mMTFrameHandler.getMac());
            newDevice.putInt("battery", device.mMTFrameHandler.getBattery());
            newDevice.putBoolean("isConnectable",true);
            devices.pushMap(newDevice);
        }
        Log.d(TAG, "Returning " + devices.size() + " devices");
        promise.resolve(devices);
    }

    @ReactMethod
    public void poweroffDeviceWithId(String deviceId, Promise promise) {
        Log.d(TAG, "Attempting to poweroff "+deviceId+"...");
        isConnectedForPoweroff = true;
        MTPeripheral peri = null;
        for(int i = 0; i < knownDevices.size(); i++) {
          if(knownDevices.get(i).mMTFrameHandler.getMac().equalsIgnoreCase(deviceId)) {
              peri = knownDevices.get(i);
              break;
          }
        }
        if(peri == null) {
            promise.reject("0","Unknown device ID");
            return;
        }
        // Scanning stops before the connect starts; whichever path later settles the promise
        // starts it again.
        beaconManager.stopScan();
        peripheralConnectPromise = promise;
        peripheralForConnection = peri;
        beaconManager.connect(peripheralForConnection, connectionStatueListener);
    }

    @ReactMethod
    public void attemptToEnableMonitoringForDeviceWithID(String deviceId, String deviceName, String UUID, Promise promise) {
        isConnectedForPoweroff = false;
        MTPeripheral peri = null;
        Log.d(TAG, "Attempting to enable "+deviceId+" for monitoring");
        for(int i = 0; i < knownDevices.size(); i++) {
            if(knownDevices.get(i).mMTFrameHandler.getMac().equalsIgnoreCase(deviceId)) {
                peri = knownDevices.get(i);
                break;
            }
        }
        if(peri == null) {
            promise.reject("0","Unknown device ID");
            return;
        }
        beaconManager.stopScan();
        peripheralConnectPromise = promise;
        peripheralForConnection = peri;
        peripheralConnectUUID = UUID;
        beaconManager.connect(peripheralForConnection, connectionStatueListener);
    }

    /**
     * Performs two writes in sequence on the connected peripheral: a trigger condition, then, only
     * if that succeeds, an iBeacon frame in slot 0. Each result is handled on the main thread, and
     * each outcome disconnects, settles the promise, clears the connection fields and restarts
     * scanning.
     */
    public static void configureConnectedPeripheral() {
        // Rejects and resets the pending request when it is called without a peripheral or UUID.
        if(peripheralForConnection == null || peripheralConnectUUID == null) {
            Log.d(TAG, "Peri or UUID is null");
            peripheralConnectPromise.reject("0","Invalid state.");
            beaconManager.startScan();
            peripheralForConnection = null;
            peripheralConnectUUID = null;
            peripheralConnectPromise = null;
            return;
        }
        Log.d(TAG, "Attempting to write trigger...");
        // Setup trigger
        Trigger trigger = new Trigger();
        trigger.setTriggerType(TriggerType.BTN_STAP_EVT);
        trigger.setRadioTxpower(0);
        trigger.setAdvInterval(400);
        trigger.setCondition(30000);
        trigger.setAlwaysAdvertising(false);
        // Slot 0 is also the slot the iBeacon frame is written to next, with the same advertising
        // interval of 400.
        trigger.setCurSlot(0);
        peripheralForConnection.mMTConnectionHandler.setTriggerCondition(trigger, (success, error) -> {
            UiThreadUtil.runOnUiThread(()-> {
                Log.d(TAG, "Trigger written.");
                if(error != null) {
                    Log.d(TAG, "Error: "+error.toString());
                    beaconManager.disconnect(peripheralForConnection);
                    peripheralConnectPromise.reject("0","Error writing trigger data");
                    beaconManager.startScan();
                    peripheralForConnection = null;
                    peripheralConnectUUID = null;
                    peripheralConnectPromise = null;
                }
                else {
                    // Write slot
                    IBeaconFrame iBeaconFrame = new IBeaconFrame();
                    iBeaconFrame.setFrameType(FrameType.FrameiBeacon);
                    iBeaconFrame.setUuid(peripheralConnectUUID);
                    iBeaconFrame.setTxPower(0);
                    iBeaconFrame.setCurSlot(0);
                    iBeaconFrame.setAdvInterval(400);
                    iBeaconFrame.setRadiotxPower(0);
                    iBeaconFrame.setMajor(10001);
                    iBeaconFrame.setMinor(19641);
                    iBeaconFrame.setBattery(30);
                    // And write the slot frame
                    Log.d(TAG, "Attempting to write slot");
                    // The slot index 0 passed here matches setCurSlot(0) on the frame.
                    peripheralForConnection.mMTConnectionHandler.writeSlotFrame(iBeaconFrame, 0, (slotSuccess, slotError) -> UiThreadUtil.runOnUiThread(() -> {
                        Log.d(TAG, "Wrote slot.");
                        if(slotError != null) {
                            Log.d(TAG, "Error: "+slotError.toString());
                            beaconManager.disconnect(peripheralForConnection);
                            peripheralConnectPromise.reject("0","Error writing iBeacon fram");
                        }
                        else {
                            // The connection is closed on success as well, so the device is
                            // released before scanning resumes.
                            beaconManager.disconnect(peripheralForConnection);
                            peripheralConnectPromise.resolve("Success");
                        }
                        peripheralForConnection = null;
                        peripheralConnectUUID = null;
                        peripheralConnectPromise = null;
                        beaconManager.startScan();
                    }));
                }
            });
        });
    }

    @ReactMethod
    public void watchDevices(ReadableArray devices, Promise promise) {
        Log.d(TAG, "Starting to watch "+devices.size()+" devices.");
        Collection<Region> regions = BTBeaconManager.getMonitoredRegions();
        // Stops the regions left from an earlier call before the new set is started.
        for(int i = 0; i < regions.size(); i++) {
            Log.d(TAG, "Stopping monitoring");
            BTBeaconManager.stopMonitoring((Region)regions.toArray()[i]);
        }
        for (int i = 0; i < devices.size(); i++) {
            ReadableMap map = devices.getMap(i);
            Log.d(TAG, "Starting to watch "+map.getString("iBeaconUUID"));
            Identifier identifier = Identifier.parse(map.getString("iBeaconUUID"));
            BTBeaconManager.startMonitoring(new Region(map.getString("iBeaconUUID"), identifier, null, null));
        }
        watchedDevices = devices;
        promise.resolve("Success");
    }

    @ReactMethod
    public void initializeIBeaconMonitoring(Promise promise) {
        BTBeaconManager = BeaconManager.getInstanceForApplication(reactContext);

        // A repeat call replaces the notifier and the parser that an earlier call added.
        BTBeaconManager.removeAllMonitorNotifiers();
        BTBeaconManager.addMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {
                Log.d(TAG, "Detected iBeacon with bluetooth address: "+region.getBluetoothAddress());
                Log.d(TAG, "Detected an iBeacon: "+region.getUniqueId());
                Log.d(TAG, "Detected ID1: "+region.getId1());
                Log.d(TAG, "Detected ID2: "+region.getId2());
                Log.d(TAG, "Detected ID3: "+region.getId3());
                Log.d(TAG, "Detected: "+region.toString());
                if(watchedDevices == null) {
                    Log.d(TAG, "No devices being watched");
                    return;
                }
                boolean deviceIsWatched = false;
                for(int i = 0; i < watchedDevices.size(); i++) {
                    ReadableMap device = watchedDevices.getMap(i);
                    // The region's unique id was set to the UUID string by watchDevices, so this
                    // compares UUID strings without regard to case.
                    if (device.getString("iBeaconUUID").equalsIgnoreCase(region.getUniqueId())) {
                        Log.d(TAG, "Checking against " + device.getString("iBeaconUUID"));
                        deviceIsWatched = true;
                        if(beaconDetectedPromise != null) {
                            beaconDetectedPromise.resolve("Detected");
                        }
                        break;
                    }
                }
                if(!deviceIsWatched) {
                    Log.d(TAG, "We aren't watching the beacon we detected.");
                }
                // Cleared even when no watched device matched, so one entry of any monitored
                // region ends the current wait.
                beaconDetectedPromise = null;
            }
            @Override
            public void didExitRegion(Region region) {
                Log.d(TAG, "iBeacon is no longer detected");
            }
            @Override
            public void didDetermineStateForRegion(int state, Region region) {} 
        });
        
        // Scheduled scan jobs are turned off, and background scanning runs back to back with no
        // pause between periods.
        BTBeaconManager.setEnableScheduledScanJobs(false);
        BTBeaconManager.setBackgroundBetweenScanPeriod(0);
        BTBeaconManager.setBackgroundScanPeriod(10);
        BeaconParser parser = new BeaconParser();
        parser.setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
        // Removing before adding keeps a repeat call from listing the parser twice whenever the
        // list's equality check matches the earlier copy.
        BTBeaconManager.getBeaconParsers().remove(parser);
        BTBeaconManager.getBeaconParsers().add(parser);
        promise.resolve("Success");
    }

    @ReactMethod
    public void initialize(Promise promise) {
        Log.d(TAG, "Initialize");
        if(!BeaconManager.getInstanceForApplication(reactContext).checkAvailability()) {
            Log.d(TAG, "Bluetooth not available.");
            promise.reject(String.valueOf(0),
                    "Bluetooth not supported."
                            + "In sendEmail Android");
            return;
        }
        if(hasBeenInitialized) {
            startWatchingForDevices();
            promise.reject(String.valueOf(0),
                    "Already initialized");
            return;
        }
        Log.d(TAG, "Is BLE enabled: "+isBLEEnabled());
        beaconManager = MTCentralManager.getInstance(reactContext);
        hasBeenInitialized = true;
        knownDevices = new ArrayList<>();
        startWatchingForDevices();
        promise.resolve("Success");
    }

    /**
     * The result is only logged by initialize and does not stop setup.
     */
    protected boolean isBLEEnabled() {
        final BluetoothManager bluetoothManager = (BluetoothManager)reactContext.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = bluetoothManager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Needs beaconManager from initialize. The already-scanning check only logs and does not
     * return, so each call starts the scan again and registers the listeners again.
     */
    private static void startWatchingForDevices() {
        if(isWatchingForDevices) {
            Log.d(TAG, "Already scanning!");
        }
        isWatchingForDevices = true;
        Log.d(TAG, "Starting to watch for devices");
        beaconManager.startScan();
        beaconManager.setBluetoothChangedListener(bluetoothState -> Log.d(TAG, "Bluetooth state is now "+bluetoothState.toString()));
        beaconManager.setMTCentralManagerListener(managerListener);
    }
}
