/*
 * Creates the GEMPanicButton view through its registered view manager, sets its props, and presses
 * its cancel button in several situations. After each step it prints the button label, the
 * countdown text, and the JS calls made since the previous print. run, press and show share the
 * static fields: reactContext supplies the list of JS calls, view is the created button, and
 * seenCalls marks how much of that list has already been printed. Main-looper time is advanced
 * with idleFor so the countdown and the vibration can be followed second by second.
 */
package com.teltavik.gem.genericclient;

import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The panic button view, as the view manager CustomModulesPackage registers makes it. */
public class PanicButtonExample {
    private static ReactApplicationContext reactContext;
    private static View view;
    private static int seenCalls;

    @SuppressWarnings("unchecked")
    public static void run(ReactApplicationContext ctx, List<ViewManager> managers) {
        System.out.println("== GEMPanicButton");
        reactContext = ctx;
        // get() throws NoSuchElementException when no manager has that name.
        ViewManager manager = managers.stream().filter(m -> m.getName().equals("GEMPanicButton")).findFirst().get();
        view = manager.createView(new ThemedReactContext(ctx, ctx.getCurrentActivity()));
        WritableNativeMap props = new WritableNativeMap();
        props.putInt("initialCountdown", 5);
        props.putBoolean("vibrate", true);
        manager.updateProperties(view, props);
        // Calls made while the view was created and given its first props count as already seen.
        seenCalls = ctx.getJSCalls().size();
        show("created " + view.getClass().getSimpleName() + " with " + props);

        press(false, "click");
        // Six one-second steps run past the initialCountdown of 5 set above. getPattern gives the
        // last pattern requested from the vibrator, so the printed array can repeat from one step
        // to the next.
        for (int second = 1; second <= 6; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            show(second + " s later, vibration " + Arrays.toString(
                    shadowOf((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).getPattern()));
        }

        press(false, "click after Sent!");
        press(false, "click");
        // Two seconds into the new countdown, so the next click lands while the countdown is still
        // running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        show("2 s later");
        press(false, "second click during the countdown");

        press(true, "long press");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        show("4 s later");

        WritableNativeMap ok = new WritableNativeMap();
        ok.putBoolean("isOKButton", true);
        manager.updateProperties(view, ok);
        show("props " + ok);
        press(false, "click in OK mode");
    }

    private static void press(boolean longPress, String what) {
        View button = view.findViewById(R.id.cancelPanicButton);
        if (longPress) {
            button.performLongClick();
        } else {
            button.performClick();
        }
        // Runs the work the click posted to the main thread before show reads the labels and the
        // JS calls.
        shadowOf(Looper.getMainLooper()).idle();
        show(what);
    }

    private static void show(String step) {
        List<String> calls = reactContext.getJSCalls();
        System.out.println(step + ": label \"" + ((TextView) view.findViewById(R.id.cancelPanicButtonText)).getText()
                + "\", countdown \"" + ((TextView) view.findViewById(R.id.countdownText)).getText()
                + "\", to JS " + calls.subList(seenCalls, calls.size()));
        // Moves the mark forward so the next show prints only newer calls.
        seenCalls = calls.size();
    }
}
