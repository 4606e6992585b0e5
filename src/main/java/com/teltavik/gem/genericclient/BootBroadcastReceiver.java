/*
 * Starts NativeAndroidLocationTaskService with an empty extras bundle whenever any broadcast
 * arrives, choosing the start call by Android version: a plain service start below Oreo, a
 * foreground-service start on Oreo and later.
 */
package com.teltavik.gem.genericclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class BootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("GEMClient", "BootBroadcastReceiver onReceive");
        // The intent names the service class explicitly, so it resolves within this app's own
        // context.
        Intent nativeAndroidLocationTaskServiceIntent = new Intent(context, NativeAndroidLocationTaskService.class);
        nativeAndroidLocationTaskServiceIntent.putExtras(new Bundle());

        // The two flags are complements, so exactly one branch runs for any SDK level.
        boolean isLessThanOreo = Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
        boolean isOreoOrMore = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

        if (isLessThanOreo) {
            Log.d("GEMClient", "Starting service...");
            context.startService(nativeAndroidLocationTaskServiceIntent);

        } else if (isOreoOrMore) {
            Log.d("GEMClient", "Starting foreground service...");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(nativeAndroidLocationTaskServiceIntent);
            }
        }
    }
}
