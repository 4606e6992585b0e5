/*
 * Runs as a Robolectric JUnit test with native graphics. After creating the modules and view
 * managers, it sends two texts through the Encryption module and back and prints three strings
 * MainActivity loaded. It then runs the other examples in a fixed order and finishes by drawing
 * RadialGradientView into a bitmap and printing two of its pixels. The order is needed because
 * MonitoringExample relies on the setup BeaconExample leaves behind.
 */
package com.teltavik.gem.genericclient;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.teltavik.gem.genericclient.gradient.RadialGradientView;
import com.teltavik.gem.libraries.Strings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the React Native host's part (not a test; it asserts nothing). It builds
 * MainActivity, makes the React context with it as current activity, asks MainApplication's host
 * for its packages, creates their modules and view managers, and calls each job once, printing
 * what comes back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainApplication application = (MainApplication) activity.getApplication();
        ReactApplicationContext reactContext = new ReactApplicationContext(application);
        reactContext.setCurrentActivity(activity);

        List<NativeModule> modules = new ArrayList<>();
        List<ViewManager> viewManagers = new ArrayList<>();
        // React Native builds the native modules off the main thread.
        Thread moduleThread = new Thread(() -> {
            for (ReactPackage reactPackage : application.getReactNativeHost().getPackages()) {
                modules.addAll(reactPackage.createNativeModules(reactContext));
            }
        });
        moduleThread.start();
        // join makes everything the module thread added to modules visible to this thread before
        // the list is read, so no lock is needed.
        moduleThread.join();
        // View managers are created on the test's own thread.
        for (ReactPackage reactPackage : application.getReactNativeHost().getPackages()) {
            viewManagers.addAll(reactPackage.createViewManagers(reactContext));
        }
        // Runs the work that package setup posted to the main looper before anything is printed.
        shadowOf(Looper.getMainLooper()).idle();
        for (NativeModule module : modules) {
            System.out.println("Module: " + module.getName());
        }
        for (ViewManager viewManager : viewManagers) {
            System.out.println("View manager: " + viewManager.getName());
        }

        System.out.println("== Encryption");
        // Relies on Encryption being the first module the packages return.
        Encryption encryption = (Encryption) modules.get(0);
        for (String text : new String[]{"Hello GEM", "Panic at 46.05,14.50"}) {
            PromiseImpl encrypted = new PromiseImpl();
            // The same 16-character key is used both ways. decrypt is handed the value the encrypt
            // promise resolved with.
            encryption.encrypt("0123456789abcdef", text, encrypted);
            PromiseImpl decrypted = new PromiseImpl();
            encryption.decrypt("0123456789abcdef", (String) encrypted.getValue(), decrypted);
            System.out.println(text + " -> " + encrypted + " -> " + decrypted);
        }

        System.out.println("== Strings loaded by MainActivity: PANIC_ALERT=" + Strings.PANIC_ALERT
                + ", SENT=" + Strings.SENT + ", AMS_FAILED=" + Strings.AMS_FAILED);

        BeaconExample.run(reactContext, modules);
        MonitoringExample.run(reactContext, modules);
        BridgeExample.run(reactContext, modules);
        PanicButtonExample.run(reactContext, viewManagers);
        // BootExample takes the Application itself because it sends a broadcast and builds a
        // service from it.
        BootExample.run(application);
        PanicExample.run(activity);

        System.out.println("== RadialGradientView 300x900");
        RadialGradientView gradient = new RadialGradientView(activity);
        gradient.layout(0, 0, 300, 900);
        Bitmap bitmap = Bitmap.createBitmap(300, 900, Bitmap.Config.ARGB_8888);
        gradient.draw(new Canvas(bitmap));
        // (150, 450) is the centre of the 300x900 bitmap and (0, 0) a corner. %08X prints each
        // ARGB int as eight hex digits, for example FFFFFFFF for opaque white.
        System.out.println(String.format("centre #%08X, corner #%08X", bitmap.getPixel(150, 450), bitmap.getPixel(0, 0)));
    }
}
