/*
 * Application that hosts React Native and registers CustomModulesPackage as its only package. Any
 * native modules and views JS uses come from that package.
 */
package com.teltavik.gem.genericclient;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    /**
     * One host per application, created with it and returned by every getReactNativeHost call.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(
                new CustomModulesPackage()
            );
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }
}
