/*
 * Thin wrappers over Android error logging, using a fixed tag unless the caller passes one.
 */
package com.melrelix.beaconplus.sdk.Utils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "BeaconPlusSDK";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
