/*
 * Checks that GEMClientWidget shows the stored app context when it is placed and redraws when the
 * bridge sends new values. It reuses the bridge, watch and send() of
 * GEMClientAppContextBridgeTest, placing the widget after the first send so that its first drawing
 * reads the stored values.
 */
package com.teltavik.gem.genericclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.wearable.NodeClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class GEMClientWidgetTest {

    private static String shown(View widget) {
        StringBuilder text = new StringBuilder();
        // Joins the five status texts in a fixed order, each followed by '|', so a single string
        // compares the whole widget.
        for (int id : new int[]{R.id.widgetCheckInProfile, R.id.widgetPanicProfile, R.id.widgetAlertServer,
                R.id.widgetGuardMode, R.id.widgetActiveAlerts}) {
            text.append(((TextView) widget.findViewById(id)).getText()).append('|');
        }
        return text.toString();
    }

    @After
    public void unpair() {
        // The watch is a static of the other test class, so it is unpaired here too.
        NodeClient.disconnectNode(GEMClientAppContextBridgeTest.watch);
    }

    @Test
    public void placedWidgetShowsStoredValuesAndRedrawsOnNewOnes() throws Exception {
        GEMClientAppContextBridge bridge = GEMClientAppContextBridgeTest.bridge();
        GEMClientAppContextBridgeTest.send(bridge, true, 3, true);
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int id = home.createWidget(GEMClientWidget.class, R.layout.gem_client_widget);
        assertEquals("Check-in profile: Yes|Panic profile: Yes|Alert server: No|Guard mode: Yes|Active alerts: 3|",
                shown(home.getViewFor(id)));

        // The second send changes guard mode and the alert count, and the already placed widget
        // must now show both.
        GEMClientAppContextBridgeTest.send(bridge, false, 0, true);
        assertEquals("Check-in profile: Yes|Panic profile: Yes|Alert server: No|Guard mode: No|Active alerts: 0|",
                shown(home.getViewFor(id)));
    }
}
