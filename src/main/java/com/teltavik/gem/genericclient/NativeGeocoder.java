/*
 * Native module that JS reaches as NativeModules.NativeGeocoder, the name getName returns, built
 * from the React context.
 */
package com.teltavik.gem.genericclient;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class NativeGeocoder extends ReactContextBaseJavaModule {

    NativeGeocoder(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "NativeGeocoder";
    }
}
