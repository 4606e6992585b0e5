/*
 * Checks that setGEMClientAppContextInNativeApp does three things: it stores the app context in
 * the "DATA" shared preferences, sends the panic profile and user info as JSON messages to a
 * paired watch, and refreshes the widget only when an activity is current. bridge() pairs the
 * Watch and builds the module the way the host does. send() builds the context map, calls the
 * bridge and waits for both messages. GEMClientWidgetTest also uses the static watch and context,
 * and unpair() removes the watch after each test.
 */
package com.teltavik.gem.genericclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GEMClientAppContextBridgeTest {

    /** A paired watch: keeps the last message of each path. */
    static class Watch implements Node, MessageClient.OnMessageReceivedListener {
        /**
         * A concurrent map, since messages can be delivered off the test thread while the test
         * reads them.
         */
        final Map<String, String> received = new ConcurrentHashMap<>();
        /**
         * Released once per message; send() waits for two permits, one for each path.
         */
        final Semaphore arrived = new Semaphore(0);

        public String getId() {
            return "watch-1";
        }

        public void onMessageReceived(MessageEvent event) {
            // The bytes are decoded with the platform default charset, and a later message on the
            // same path overwrites the earlier one.
            received.put(event.getPath(), new String(event.getData()));
            arrived.release();
        }
    }

    /**
     * Static so GEMClientWidgetTest can reuse the same watch and the context of the latest
     * bridge() call.
     */
    static final Watch watch = new Watch();
    static ReactApplicationContext context;

    /** The bridge as CustomModulesPackage gives it, built off the main thread as the host does. */
    static GEMClientAppContextBridge bridge() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        context = new ReactApplicationContext(app);
        // An activity is made current; the second test clears it to check that the widget is then
        // left alone.
        context.setCurrentActivity(Robolectric.buildActivity(MainActivity.class).setup().get());
        NodeClient.connectNode(watch);
        List<NativeModule> modules = new ArrayList<>();
        // Modules are created on a separate thread, and join() waits for it, which also makes the
        // list's contents visible to this thread.
        Thread host = new Thread(() -> modules.addAll(new CustomModulesPackage().createNativeModules(context)));
        host.start();
        host.join();
        // Index 3 is where the package places the bridge; the cast fails if that order changes.
        return (GEMClientAppContextBridge) modules.get(3);
    }

    /** Calls setGEMClientAppContextInNativeApp, then waits (bounded) for both messages and idles the main looper. */
    static void send(GEMClientAppContextBridge bridge, boolean guard, int alerts, boolean userInfo) throws Exception {
        WritableMap profile = new WritableNativeMap();
        profile.putString("name", "Home");
        profile.putInt("countdown", 10);
        WritableMap server = new WritableNativeMap();
        // A fractional port beside an integer countdown checks that numbers keep their form in the
        // JSON: 10 stays 10 and 8080.5 stays 8080.5.
        server.putDouble("port", 8080.5);
        profile.putMap("server", server);
        WritableMap user = new WritableNativeMap();
        user.putString("phone", "+38640111222");
        WritableMap map = new WritableNativeMap();
        map.putBoolean("hasValidCheckInProfile", true);
        map.putBoolean("hasValidPanicProfile", true);
        map.putBoolean("hasValidAlertServerConnection", false);
        map.putBoolean("isGuardMode", guard);
        map.putInt("activeAlertsCount", alerts);
        map.putMap("currentPanicProfile", profile);
        if (userInfo) {
            map.putMap("currentPanicUserInfo", user);
        } else {
            // An explicit null, not a missing key, stands for absent user info.
            map.putNull("currentPanicUserInfo");
        }
        bridge.setGEMClientAppContextInNativeApp(map);
        // Both messages must arrive within 10 s; idling afterwards runs the work posted to the
        // main looper, such as the widget refresh.
        assertTrue(watch.arrived.tryAcquire(2, 10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void unpair() {
        NodeClient.disconnectNode(watch);
    }

    private static long widgetUpdates() {
        // Counts only update broadcasts addressed to GEMClientWidget's component.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())
                        && GEMClientWidget.class.getName().equals(i.getComponent().getClassName()))
                .count();
    }

    @Test
    public void storesContextMessagesWatchAndRefreshesWidget() throws Exception {
        send(bridge(), true, 3, true);
        SharedPreferences prefs = context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
        // Every default differs from the expected value, so a key that was never written fails the
        // check.
        assertEquals("true true false true 3", prefs.getBoolean("APP_CONTEXT_HAS_VALID_CHECKIN_PROFILE", false)
                + " " + prefs.getBoolean("APP_CONTEXT_HAS_VALID_PANIC_PROFILE", false)
                + " " + prefs.getBoolean("APP_CONTEXT_HAS_VALID_ALERT_SERVER_CONNECTION", true)
                + " " + prefs.getBoolean("APP_CONTEXT_IS_GUARD_MODE", false)
                + " " + prefs.getInt("APP_CONTEXT_ACTIVE_ALERTS_COUNT", 0));
        assertEquals("{\"name\":\"Home\",\"countdown\":10,\"server\":{\"port\":8080.5}}",
                watch.received.get("/panic_profile"));
        assertEquals("{\"phone\":\"+38640111222\"}", watch.received.get("/panic_user_info"));
        assertEquals(1, widgetUpdates());
    }

    @Test
    public void withoutUserInfoSendsEmptyAndWithoutActivitySkipsWidget() throws Exception {
        GEMClientAppContextBridge bridge = bridge();
        context.setCurrentActivity(null);
        send(bridge, false, 7, false);
        // Without a current activity the test expects both messages as an empty JSON object, while
        // the preferences are still written.
        assertEquals("{}", watch.received.get("/panic_profile"));
        assertEquals("{}", watch.received.get("/panic_user_info"));
        assertEquals(7, context.getSharedPreferences("DATA", Context.MODE_PRIVATE).getInt("APP_CONTEXT_ACTIVE_ALERTS_COUNT", 0));
        assertEquals(0, widgetUpdates());
    }
}
