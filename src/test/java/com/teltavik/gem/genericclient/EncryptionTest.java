/*
 * Encrypts and decrypts through the Encryption module as CustomModulesPackage registers it. It
 * checks the round trip, the form of the ciphertext, and that bad keys or text end in a rejected
 * promise.
 */
package com.teltavik.gem.genericclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

    private static PromiseImpl call(boolean encrypt, String key, String text) {
        // The cast relies on the package listing Encryption first; a new module is built for every
        // call, so decryption works from the key and text alone.
        Encryption module = (Encryption) new CustomModulesPackage()
                .createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication())).get(0);
        PromiseImpl promise = new PromiseImpl();
        if (encrypt) {
            module.encrypt(key, text, promise);
        } else {
            module.decrypt(key, text, promise);
        }
        return promise;
    }

    @Test
    public void roundTripThroughTheRegisteredModule() {
        String encrypted = (String) call(true, "0123456789abcdef", "Panic at 46.05,14.50").getValue();
        assertNotEquals("Panic at 46.05,14.50", encrypted);
        // Ciphertext is expected in upper case only, which toUpperCase leaves unchanged.
        assertEquals(encrypted.toUpperCase(), encrypted);
        assertEquals("Panic at 46.05,14.50", call(false, "0123456789abcdef", encrypted).getValue());
    }

    @Test
    public void badKeyOrTextIsRejected() {
        assertTrue(call(true, "short", "Hello").toString().startsWith("rejected: "));
        assertTrue(call(false, "0123456789abcdef", "not hex!").toString().startsWith("rejected: "));
        String encrypted = (String) call(true, "0123456789abcdef", "Hello").getValue();
        // A wrong key of the right length must also be rejected rather than yield different text.
        assertTrue(call(false, "fedcba9876543210", encrypted).toString().startsWith("rejected: "));
    }
}
