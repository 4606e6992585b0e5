/*
 * Exposes AES encrypt and decrypt to JavaScript under the module name "Encryption", delegating to
 * AndroidEncryption and returning results through a promise.
 */
package com.teltavik.gem.genericclient;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class Encryption extends ReactContextBaseJavaModule {
    /**
     * Static, so each new instance overwrites it with the latest context.
     */
    private static ReactApplicationContext reactContext;

    Encryption(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public String getName() {
        return "Encryption";
    }

    @ReactMethod
    public void encrypt(String key, String textToEncrypt, Promise promise) {
        // Any exception from AndroidEncryption, including its IllegalArgumentException on failure,
        // rejects the promise instead of propagating.
        try {
            promise.resolve(AndroidEncryption.encrypt(key, textToEncrypt));
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void decrypt(String key, String encryptedText, Promise promise) {
        try {
            promise.resolve(AndroidEncryption.decrypt(key, encryptedText));
        } catch (Exception e) {
            promise.reject(e);
        }
    }
}
