package com.teltavik.gem.genericclient;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers that AES-encrypt text to uppercase hex and reverse it. Every failure reaches the
 * caller as IllegalArgumentException.
 */
public class AndroidEncryption {

    private static final String TAG = "Encryption";

    /**
     * Encrypts a message with AES and returns it hex-encoded.
     *
     * @param key - the encryption key
     * @param message - the string to be encrypted
     * @return encrypted string; a failure is thrown as IllegalArgumentException
     */

    public static String encrypt(String key, String message) {
        String retVal;
        try {
            // The key's bytes must be 16, 24 or 32 long for AES, or cipher.init fails and the call
            // throws IllegalArgumentException.
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");

            byte[] clear = message.getBytes("UTF8");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(clear);

            retVal = bytesToHex(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, checked or not, is wrapped here after its stack trace is printed.
            throw new IllegalArgumentException(e);
        }
        return retVal;
    }

    /**
     * Decrypts a hex-encoded AES message.
     *
     * @param key - the encryption key
     * @param encryptedMessage - the hex string to be decrypted
     * @return decrypted string; a failure is thrown as IllegalArgumentException
     */
    public static String decrypt(String key, String encryptedMessage) {
        String retVal;
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");

            byte[] encryptedBytes = hexToBytes(encryptedMessage.toCharArray());
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] clearTextBytes = cipher.doFinal(encryptedBytes);

            retVal = new String(clearTextBytes);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalArgumentException(e);
        }
        return retVal;
    }

    protected final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // The mask maps a signed byte to 0..255, so -1 gives 255 and prints as "FF". Without
            // it, v >>> 4 would index outside HEX_ARRAY.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    private static byte[] hexToBytes(char[] hex) {
        // An odd trailing character is ignored, so "ABC" yields the single byte 0xAB.
        byte[] raw = new byte[hex.length / 2];
        int i = 0;
        int j = 0;
        while(i < raw.length){
            int high = Character.digit(hex[j++],16);
            int low = Character.digit(hex[j++],16);
            // Character.digit returns -1 for a non-hex character. It accepts either case.
            if ((high < 0) || (low < 0)){
                throw new IllegalArgumentException();
            }
            // For example, '4' and 'F' combine to 4 << 4 | 15 = 0x4F.
            int b = high << 4 | low;
            raw[i++] = (byte)b;
        }
        return raw;
    }



}
