/*
 * Checks the boot path. It sends ACTION_BOOT_COMPLETED, runs the main looper so receivers act on
 * it, and then picks NativeAndroidLocationTaskService out of the started services. That intent is
 * used to build and start the service with Robolectric. The example then prints the foreground
 * notification's id, title, text and channel name, and every headless JS task the service reports
 * through getStartedTasks.
 */
package com.teltavik.gem.genericclient;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/** After boot, the location task service starts in the foreground and starts the JS location task. */
public class BootExample {

    public static void run(Context app) {
        System.out.println("== Boot");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The beacon library's own boot receiver may start its service too.
        Intent started;
        do {
            // Each call removes one intent from the queue of started services, so any service
            // started before the location service is skipped.
            started = shadowOf((Application) app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(NativeAndroidLocationTaskService.class.getName()));
        System.out.println("BOOT_COMPLETED -> started service " + started.getComponent().getShortClassName()
                + " with extras " + started.getExtras());

        // startCommand(0, 1) passes no flags and start id 1. The notification read next is
        // whatever the service last put in the foreground while being created and started.
        NativeAndroidLocationTaskService service = Robolectric.buildService(NativeAndroidLocationTaskService.class, started)
                .create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("foreground notification " + shadowOf(service).getLastForegroundNotificationId()
                + ": \"" + notification.extras.getString(Notification.EXTRA_TITLE) + "\" / \""
                + notification.extras.getString(Notification.EXTRA_TEXT) + "\" on channel \""
                + app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()).getName()
                + "\"");
        for (HeadlessJsTaskConfig task : service.getStartedTasks()) {
            System.out.println("started JS task " + task.getTaskKey() + " with " + task.getData());
        }
    }
}
