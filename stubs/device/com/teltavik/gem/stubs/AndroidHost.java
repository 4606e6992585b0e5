// Stand-in for the Android host's part (the phone, its system and its user), because Robolectric's
// phone has no Bluetooth LE, grants no runtime permission and binds no service by itself.
package com.teltavik.gem.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.altbeacon.beacon.service.BeaconService;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class AndroidHost {

    /**
     * A phone with Bluetooth LE, switched on, whose user granted the app Bluetooth scanning and
     * location, and which runs the beacon library's BeaconService when the library binds it.
     * Returns that service, for the system to destroy when the app is done with it.
     */
    public static ServiceController<BeaconService> bluetoothPhone(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        Intent intent = new Intent(app, BeaconService.class);
        ServiceController<BeaconService> service = Robolectric.buildService(BeaconService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
        return service;
    }
}
