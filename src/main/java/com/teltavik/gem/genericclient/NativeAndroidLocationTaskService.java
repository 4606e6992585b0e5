/*
 * Runs the headless JS task "NativeAndroidLocationTask" each time the service is started, passing
 * the intent's extras as the task data. On Android 8.0 and above it first makes itself a
 * foreground service with a low-importance notification, then hands over to the parent class,
 * which asks getTaskConfig which task to run.
 */
package com.teltavik.gem.genericclient;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

// NativeAndroidLocationTaskService runs the JS location task with the intent's extras.
public class NativeAndroidLocationTaskService extends HeadlessJsTaskService {
    private static final String CHANNEL_ID = "NativeAndroidLocationTask";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From API 26 the system stops a started service that does not call startForeground soon,
        // and a notification cannot be posted without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("GEMClient", "Location task service in foreground");
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.location_task_channel), NotificationManager.IMPORTANCE_LOW);
            // Creating a channel that already exists does nothing, so repeating this on every
            // start does no harm.
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.location_task_text))
                    .setSmallIcon(R.drawable.ic_location_notification)
                    .build();
            startForeground(NOTIFICATION_ID, notification);
        }
        // The parent then calls getTaskConfig and starts the JS task it returns.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            return new HeadlessJsTaskConfig("NativeAndroidLocationTask", Arguments.fromBundle(extras));
        }
        // A null config makes the parent start no task, so an intent without extras runs nothing.
        return null;
    }
}
