/*
 * Redraws every instance of the widget from values kept in the "DATA" shared preferences. On each
 * update it reads four yes or no flags and an active-alert count. Each value is formatted into a
 * string resource, and one RemoteViews per widget id is pushed to the AppWidgetManager. Nothing is
 * cached between updates, so each redraw shows whatever the preferences hold at that moment.
 */
package com.teltavik.gem.genericclient;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

/**
 * Home-screen widget showing the app context that GEMClientAppContextBridge stores in the "DATA"
 * preferences.
 */
public class GEMClientWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The preferences are read once, outside the loop, so every widget shows the same values.
        // A key that was never stored falls back to false or 0, so a fresh install shows "no" for
        // each flag and zero alerts.
        SharedPreferences prefs = context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.gem_client_widget);
            views.setTextViewText(R.id.widgetCheckInProfile, context.getString(R.string.widget_checkin_profile,
                    yesNo(context, prefs.getBoolean("APP_CONTEXT_HAS_VALID_CHECKIN_PROFILE", false))));
            views.setTextViewText(R.id.widgetPanicProfile, context.getString(R.string.widget_panic_profile,
                    yesNo(context, prefs.getBoolean("APP_CONTEXT_HAS_VALID_PANIC_PROFILE", false))));
            views.setTextViewText(R.id.widgetAlertServer, context.getString(R.string.widget_alert_server,
                    yesNo(context, prefs.getBoolean("APP_CONTEXT_HAS_VALID_ALERT_SERVER_CONNECTION", false))));
            views.setTextViewText(R.id.widgetGuardMode, context.getString(R.string.widget_guard_mode,
                    yesNo(context, prefs.getBoolean("APP_CONTEXT_IS_GUARD_MODE", false))));
            views.setTextViewText(R.id.widgetActiveAlerts, context.getString(R.string.widget_active_alerts,
                    prefs.getInt("APP_CONTEXT_ACTIVE_ALERTS_COUNT", 0)));
            // Without this call, the views built above never reach the home screen.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Turns a flag into the widget_yes or widget_no string from the app's resources.
     */
    private static String yesNo(Context context, boolean value) {
        return context.getString(value ? R.string.widget_yes : R.string.widget_no);
    }
}
