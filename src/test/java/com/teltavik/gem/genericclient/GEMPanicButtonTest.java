/*
 * Drives the panic button view built by the package's first view manager. Clicks, long presses and
 * main-looper time check its countdown text, the events sent to JavaScript and its vibration
 * patterns. createView() replaces the view under test, but the React context and its recorded JS
 * calls are shared within a test, so later checks look at the last event rather than a count.
 */
package com.teltavik.gem.genericclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.teltavik.gem.libraries.GEMPanicButtonView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GEMPanicButtonTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ReactApplicationContext reactContext = new ReactApplicationContext(app);
    private GEMPanicButtonView view;

    @SuppressWarnings("unchecked")
    private void createView(int countdown, boolean okButton) {
        // The cast assumes that the package's first view manager builds GEMPanicButtonView.
        ViewManager<GEMPanicButtonView, ?> manager = new CustomModulesPackage().createViewManagers(reactContext).get(0);
        view = manager.createView(new ThemedReactContext(reactContext, app));
        WritableNativeMap props = new WritableNativeMap();
        props.putInt("initialCountdown", countdown);
        props.putBoolean("vibrate", true);
        if (okButton) {
            // isOKButton is set only when wanted; otherwise the key is absent rather than false.
            props.putBoolean("isOKButton", true);
        }
        manager.updateProperties(view, props);
    }

    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void click(boolean longPress) {
        if (longPress) {
            view.findViewById(R.id.cancelPanicButton).performLongClick();
        } else {
            view.findViewById(R.id.cancelPanicButton).performClick();
        }
        // Idling runs what the click posted to the main looper before the test reads the view.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void advance(int seconds) {
        // Advances main-looper time, which is what moves the countdown forward in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String lastEvent() {
        List<String> calls = reactContext.getJSCalls();
        return calls.get(calls.size() - 1);
    }

    private long[] lastPattern() {
        // Android patterns alternate an initial delay, then on and off durations, all in
        // milliseconds.
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
    }

    @Test
    public void clickCountsDownToSentAndSecondClickCancels() {
        createView(5, false);
        click(false);
        assertEquals("Cancel", text(R.id.cancelPanicButtonText));
        assertEquals("RCTEventEmitter.receiveEvent[" + view.getId() + ", onPanicCountdownStart, {}]", lastEvent());
        advance(2);
        assertEquals("4", text(R.id.countdownText));
        advance(4);
        assertEquals("Sent!", text(R.id.countdownText));
        assertEquals("Panic", text(R.id.cancelPanicButtonText));
        assertTrue(lastEvent().contains("onPanicCompletion"));
        // Only the start and completion events were sent, so the countdown emits nothing per tick.
        assertEquals(2, reactContext.getJSCalls().size());

        createView(5, false);
        click(false);
        advance(2);
        click(false);
        assertEquals("", text(R.id.countdownText));
        assertEquals("Panic", text(R.id.cancelPanicButtonText));
        assertTrue(lastEvent().contains("onPanicCountdownCancel"));
        // Ten more seconds pass, and no completion follows the cancel.
        advance(10);
        assertTrue(lastEvent().contains("onPanicCountdownCancel"));
    }

    @Test
    public void longPressShortensOrStartsThreeSecondsAndOkModeSendsAtOnce() {
        createView(5, false);
        // A long press on an idle button starts the countdown; with 5 configured, it shows 1 after
        // 3 s and has sent after 4 s.
        click(true);
        assertTrue(lastEvent().contains("onPanicCountdownStart"));
        advance(3);
        assertEquals("1", text(R.id.countdownText));
        advance(1);
        assertEquals("Sent!", text(R.id.countdownText));

        createView(10, false);
        click(false);
        // A long press during a 10 s countdown shortens it, so it has sent within 4 s.
        click(true);
        advance(4);
        assertEquals("Sent!", text(R.id.countdownText));
        assertTrue(lastEvent().contains("onPanicCompletion"));

        createView(5, true);
        // In OK mode a click sends at once with no countdown, and the button itself shows Sent!.
        click(false);
        assertEquals("Sent!", text(R.id.cancelPanicButtonText));
        assertEquals("", text(R.id.countdownText));
        assertTrue(lastEvent().contains("onPanicCompletion"));
    }

    @Test
    public void longPressKeepsAShorterConfiguredCountdown() {
        createView(2, false);
        // A long press does not lengthen a configured 2 s countdown; it has sent by 3 s.
        click(true);
        advance(3);
        assertEquals("Sent!", text(R.id.countdownText));
    }

    @Test
    public void vibrationQuickensAsTimeRunsOut() {
        createView(10, false);
        click(false);
        // onTick is called directly with the milliseconds left: at 7 s one 100 ms pulse, at 5 s
        // two pulses 400 ms apart, at 3 s four pulses 150 ms apart.
        view.onTick(7000);
        assertArrayEquals(new long[]{0, 100}, lastPattern());
        view.onTick(5000);
        assertArrayEquals(new long[]{0, 100, 400, 100}, lastPattern());
        view.onTick(3000);
        assertArrayEquals(new long[]{0, 100, 150, 100, 150, 100, 150, 100}, lastPattern());
    }
}
