package com.melrelix.beaconplus.sdk.Utils;

import android.bluetooth.BluetoothGatt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Arrays;

public class Tools {
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Builds a 16-byte command: 0x00, length (1 + data length), the command, its data, then
     * random padding.
     */
    public static byte[] getWriteData(byte command, byte[] data) {
        // The random start supplies the padding, and more than 13 data bytes overrun the 16 and
        // throw. With 12 data bytes the result is 00 0D, the command, the data, then one random
        // byte.
        byte[] bytes = ranDomBytes(16);
        bytes[0] = 0x00;
        bytes[1] = (byte) (data.length + 1);
        bytes[2] = command;
        System.arraycopy(data, 0, bytes, 3, data.length);
        return bytes;
    }

    public static byte[] byteMerger(byte[] first, byte[] second) {
        byte[] merged = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }

    /**
     * Upper-case hex digits, two per byte, no separators.
     */
    public static String bytesToHexString(byte[] bytes) {
        return AESTools.toHex(bytes);
    }

    /**
     * Hex digits (either case) to bytes, two digits per byte.
     */
    public static byte[] toByteArray(String hex) {
        return AESTools.toByte(hex);
    }

    /**
     * Big-endian signed 32-bit value of four bytes.
     */
    public static int bytesToInt(byte[] bytes) {
        // Masking each byte stops sign extension: FF FF FF FF gives -1 and 00 00 01 00 gives 256.
        return (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | (bytes[3] & 0xff);
    }

    /**
     * Big-endian unsigned 16-bit value of two bytes.
     */
    public static int bytesToInt2(byte[] bytes) {
        return (bytes[0] & 0xff) << 8 | (bytes[1] & 0xff);
    }

    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static byte[] toTwoByteArray(int value) {
        // Keeps the low 16 bits, big-endian: 500 gives 01 F4, and 70000 wraps to 11 70.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] ranDomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /**
     * Copies the first length bytes of src into dest at offset and returns dest.
     */
    public static byte[] rewriteBytes(byte[] dest, int offset, int length, byte[] src) {
        System.arraycopy(src, 0, dest, offset, length);
        return dest;
    }

    /**
     * Makes Android drop its cached GATT database of the device (hidden BluetoothGatt.refresh), so
     * that changed attributes are read anew on the next connection.
     */
    public static boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            // refresh is hidden, so it is called by reflection. Any failure, including a null gatt
            // or a missing method, returns false.
            return (Boolean) BluetoothGatt.class.getMethod("refresh").invoke(gatt);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Splits an advertisement into its AD structures: serviceUUIDs (16-bit and 128-bit, each as
     * the hex of its bytes in advertised order), serviceData and manufacturerData (hex of the
     * structure's data, service data starting with its UUID). Null if the record is malformed.
     */
    public static JSONObject decodeAdvData(byte[] adv) {
        JSONObject json = new JSONObject();
        JSONArray uuids = new JSONArray();
        try {
            int i = 0;
            // A zero length byte ends the data, and whatever follows is treated as padding.
            while (i < adv.length && adv[i] != 0) {
                // The length byte counts the type byte and the data, so 03 03 AA FE gives end 4
                // and value AA FE.
                int end = i + 1 + (adv[i] & 0xff);
                if (end > adv.length) {
                    return null;
                }
                byte[] value = Arrays.copyOfRange(adv, i + 2, end);
                switch (adv[i + 1] & 0xff) {
                    case 0x02:
                    case 0x03:
                    case 0x06:
                    case 0x07:
                        // Types 0x02 and 0x03 carry 16-bit UUIDs and 0x06 and 0x07 carry 128-bit
                        // ones; leftover bytes short of a whole UUID are skipped.
                        int size = (adv[i + 1] & 0xff) < 0x06 ? 2 : 16;
                        for (int k = 0; k + size <= value.length; k += size) {
                            uuids.put(bytesToHexString(Arrays.copyOfRange(value, k, k + size)));
                        }
                        break;
                    case 0x16:
                        // A later structure of the same type replaces the value of an earlier one.
                        json.put("serviceData", bytesToHexString(value));
                        break;
                    case 0xFF:
                        json.put("manufacturerData", bytesToHexString(value));
                        break;
                    default:
                        break;
                }
                i = end;
            }
            json.put("serviceUUIDs", uuids);
        } catch (JSONException e) {
            return null;
        }
        return json;
    }
}
