/*
 * Native module that JS reaches as NativeModules.NativeAndroidPermissionManager, the name getName
 * returns, built from the React application context.
 */
package com.teltavik.gem.genericclient;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class NativeAndroidPermissionManager extends ReactContextBaseJavaModule {

    NativeAndroidPermissionManager(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "NativeAndroidPermissionManager";
    }
}
