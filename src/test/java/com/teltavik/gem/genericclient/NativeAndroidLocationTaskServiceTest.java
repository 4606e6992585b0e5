/*
 * Checks that a boot-completed broadcast starts NativeAndroidLocationTaskService and that the
 * started service runs in the foreground with a notification on the "Location" channel. It also
 * checks that each start command runs a headless JS task whose data follows the intent's extras.
 * The first start carries no extras and gives "{}". A second start adds "reason" and gives a task
 * carrying it.
 */
package com.teltavik.gem.genericclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeAndroidLocationTaskServiceTest {

    @Test
    public void bootStartsLocationTaskServiceInForeground() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, so the looper must run before a started
        // service can be looked up; without this step, getNextStartedService finds nothing yet.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NativeAndroidLocationTaskService.class.getName(), started.getComponent().getClassName());

        // The service is built from the very intent the boot receiver sent, so it sees what a real
        // boot start would. startCommand(0, 1) passes flags 0 and start id 1.
        NativeAndroidLocationTaskService service = Robolectric.buildService(NativeAndroidLocationTaskService.class, started)
                .create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Keeping your location ready for alerts", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Location", app.getSystemService(NotificationManager.class)
                .getNotificationChannel(notification.getChannelId()).getName());
        HeadlessJsTaskConfig task = service.getStartedTasks().get(0);
        assertEquals("NativeAndroidLocationTask", task.getTaskKey());
        assertEquals("{}", task.getData().toString());

        // A second start on the same service instance, with start id 2. Its task lands at index 1,
        // after the boot start's task.
        service.onStartCommand(new Intent(started).putExtra("reason", "test"), 0, 2);
        assertEquals("test", service.getStartedTasks().get(1).getData().getString("reason"));
    }
}
