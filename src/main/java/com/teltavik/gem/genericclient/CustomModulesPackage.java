/*
 * Registers the app's native pieces with React Native: one view manager, GEMPanicButton, and nine
 * native modules, each built with the same ReactApplicationContext passed in by the host.
 */
package com.teltavik.gem.genericclient;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// CustomModulesPackage exposes the custom native modules and view managers to the JS code.
public class CustomModulesPackage implements ReactPackage {

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove view managers
        // from it.
        return Arrays.<ViewManager>asList(
            new GEMPanicButton(reactContext)
        );
    }

    // this bridges all our native modules
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A mutable ArrayList is used here, and each call builds fresh module instances instead of
        // reusing earlier ones.
        List<NativeModule> modules = new ArrayList<>();

        modules.add(new Encryption(reactContext));
        modules.add(new Hibernation(reactContext));
        modules.add(new NativeAndroidUtils(reactContext));
        modules.add(new GEMClientAppContextBridge(reactContext));
        modules.add(new NativeEmailSender(reactContext));
        modules.add(new NativeRingtoneManager(reactContext));
        modules.add(new NativeGeocoder(reactContext));
        modules.add(new NativeAndroidPermissionManager(reactContext));
        modules.add(new GEMBeaconManager(reactContext));

        // Modules appear in the returned list in the order they were added above.
        return modules;
    }

}
