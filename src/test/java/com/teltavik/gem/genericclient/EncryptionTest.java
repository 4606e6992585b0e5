package com.teltavik.gem.genericclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.robolectric.RuntimeEnvironment;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

    private static String call(boolean encrypt, String key, String text) {
        Encryption module = (Encryption) new CustomModulesPackage()
                .createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication())).get(0);
        PromiseImpl promise = new PromiseImpl();
        if (encrypt) {
            module.encrypt(key, text, promise);
        } else {
            module.decrypt(key, text, promise);
        }
        return (String) promise.getValue();
    }

    @Test
    public void roundTripThroughTheRegisteredModule() {
        String encrypted = call(true, "0123456789abcdef", "Panic at 46.05,14.50");
        assertNotEquals("Panic at 46.05,14.50", encrypted);
        assertEquals(encrypted.toUpperCase(), encrypted);
        assertEquals("Panic at 46.05,14.50", call(false, "0123456789abcdef", encrypted));
    }

    @Test
    public void badKeyOrTextComesBackUnchanged() {
        assertEquals("Hello", call(true, "short", "Hello"));
        assertEquals("not hex!", call(false, "0123456789abcdef", "not hex!"));
        String encrypted = call(true, "0123456789abcdef", "Hello");
        assertEquals(encrypted, call(false, "fedcba9876543210", encrypted));
    }
}
