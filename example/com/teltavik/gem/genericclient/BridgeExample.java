/*
 * Calls GEMClientAppContextBridge.setGEMClientAppContextInNativeApp three times and shows the
 * effects of each call. The effects are messages that reach a connected watch node, values in the
 * "DATA" shared preferences, widget-update broadcasts, and the text on a placed GEMClientWidget.
 * run finds the bridge module, connects a Watch, places the widget, and builds a panic profile and
 * a user map. call then builds the app-context map, sends it, and reads every effect back. The
 * third run clears the current activity and puts it back afterwards, so the examples that run
 * later still see the original activity.
 */
package com.teltavik.gem.genericclient;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;

import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** The app context from JS reaches the preferences, a paired watch and the home-screen widget. */
public class BridgeExample {

    /** A watch paired with the phone: prints each message it receives. */
    static class Watch implements Node, MessageClient.OnMessageReceivedListener {
        /**
         * Starts with zero permits and gains one per received message, so call can wait for
         * exactly two messages.
         */
        final Semaphore arrived = new Semaphore(0);

        public String getId() {
            return "watch-1";
        }

        /**
         * May run on whichever thread delivers the message. Releasing a permit lets the tryAcquire
         * in call proceed.
         */
        public void onMessageReceived(MessageEvent event) {
            System.out.println("watch received " + event.getPath() + " " + new String(event.getData()));
            arrived.release();
        }
    }

    public static void run(ReactApplicationContext ctx, List<NativeModule> modules) throws Exception {
        System.out.println("== GEMClientAppContextBridge.setGEMClientAppContextInNativeApp, GEMClientWidget");
        GEMClientAppContextBridge bridge = null;
        for (NativeModule module : modules) {
            if (module instanceof GEMClientAppContextBridge) {
                bridge = (GEMClientAppContextBridge) module;
            }
        }
        Watch watch = new Watch();
        NodeClient.connectNode(watch);
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(ctx));
        // Places one GEMClientWidget with the gem_client_widget layout. The returned id is used
        // after every update to fetch the widget's view.
        int widgetId = home.createWidget(GEMClientWidget.class, R.layout.gem_client_widget);
        System.out.println("widget placed, shows: " + shown(home.getViewFor(widgetId)));

        WritableMap profile = new WritableNativeMap();
        profile.putString("name", "Home");
        profile.putInt("countdownTime", 10000);
        WritableMap server = new WritableNativeMap();
        server.putString("url", "http://127.0.0.1:8080/alert");
        server.putDouble("timeout", 2.5);
        WritableNativeArray servers = new WritableNativeArray();
        servers.pushMap(server);
        profile.putArray("servers", servers);
        WritableMap user = new WritableNativeMap();
        user.putString("firstName", "Ana");
        user.putInt("age", 34);
        // putNull keeps the email key present with a null value; leaving the key out would not.
        user.putNull("email");

        // First run: guard mode on, two active alerts, user info included.
        call(ctx, bridge, watch, home, widgetId, true, 2, profile, user);
        System.out.println("-- again, without the user info");
        // Second run: guard mode off and zero alerts. currentPanicUserInfo is left out of the map
        // altogether rather than set to null.
        call(ctx, bridge, watch, home, widgetId, false, 0, profile, null);
        System.out.println("-- with no current activity");
        // The activity is saved here so it can be restored after the call without a current
        // activity.
        Activity activity = ctx.getCurrentActivity();
        ctx.setCurrentActivity(null);
        call(ctx, bridge, watch, home, widgetId, true, 5, profile, user);
        ctx.setCurrentActivity(activity);
        NodeClient.disconnectNode(watch);
    }

    private static void call(ReactApplicationContext ctx, GEMClientAppContextBridge bridge, Watch watch,
            ShadowAppWidgetManager home, int widgetId, boolean guard, int alerts, WritableMap profile,
            WritableMap user) throws Exception {
        WritableMap appContext = new WritableNativeMap();
        appContext.putBoolean("hasValidCheckInProfile", true);
        appContext.putBoolean("hasValidPanicProfile", true);
        appContext.putBoolean("hasValidAlertServerConnection", false);
        appContext.putBoolean("isGuardMode", guard);
        appContext.putInt("activeAlertsCount", alerts);
        appContext.putMap("currentPanicProfile", profile);
        if (user != null) {
            appContext.putMap("currentPanicUserInfo", user);
        }
        // Counts the broadcasts before the update, so the difference printed later counts only the
        // broadcasts this update sent. For example, 3 before and 4 after prints 1.
        int broadcasts = shadowOf((Application) ctx.getApplicationContext()).getBroadcastIntents().size();
        bridge.setGEMClientAppContextInNativeApp(appContext);
        // Waits up to ten seconds for two permits, one per message. false means fewer than two
        // messages arrived in time.
        System.out.println("both messages received: " + watch.arrived.tryAcquire(2, 10, TimeUnit.SECONDS));
        // Running the main looper after the wait lets any work the bridge posted there finish
        // before preferences and the widget are read.
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = ctx.getSharedPreferences("DATA", Context.MODE_PRIVATE);
        // The defaults make a missing key visible. For example, activeAlerts=-1 means the count
        // was never written.
        System.out.println("prefs: checkIn=" + prefs.getBoolean("APP_CONTEXT_HAS_VALID_CHECKIN_PROFILE", false)
                + " panic=" + prefs.getBoolean("APP_CONTEXT_HAS_VALID_PANIC_PROFILE", false)
                + " alertServer=" + prefs.getBoolean("APP_CONTEXT_HAS_VALID_ALERT_SERVER_CONNECTION", false)
                + " guard=" + prefs.getBoolean("APP_CONTEXT_IS_GUARD_MODE", false)
                + " activeAlerts=" + prefs.getInt("APP_CONTEXT_ACTIVE_ALERTS_COUNT", -1));
        System.out.println("widget update broadcasts sent: "
                + (shadowOf((Application) ctx.getApplicationContext()).getBroadcastIntents().size() - broadcasts));
        System.out.println("widget shows: " + shown(home.getViewFor(widgetId)));
    }

    /**
     * Reads the widget's five TextViews in a fixed order and joins their text with "; ". Each id
     * is expected to be present in the widget's layout.
     */
    private static String shown(View widget) {
        StringBuilder text = new StringBuilder();
        for (int id : new int[]{R.id.widgetCheckInProfile, R.id.widgetPanicProfile, R.id.widgetAlertServer,
                R.id.widgetGuardMode, R.id.widgetActiveAlerts}) {
            text.append(((TextView) widget.findViewById(id)).getText()).append("; ");
        }
        return text.toString();
    }
}
