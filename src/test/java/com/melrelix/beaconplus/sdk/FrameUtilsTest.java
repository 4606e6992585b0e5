/*
 * Robolectric tests that pin down FrameUtils and AESTools byte for byte. They cover slot data for
 * iBeacon, UID, URL and multi-packet frames, frame types read from advertising data and connected
 * replies, the UUID, URL and major/minor checks, and an AES round trip. Expected values are exact
 * hex strings, so any change to byte layout, padding or letter case fails an equals check.
 */
package com.melrelix.beaconplus.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melrelix.beaconplus.sdk.Utils.AESTools;
import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The frame codec and AES. */
@RunWith(RobolectricTestRunner.class)
public class FrameUtilsTest {

    /**
     * The expected strings assume uppercase hex with no separators.
     */
    private static String hex(byte[] bytes) {
        return Tools.bytesToHexString(bytes);
    }

    /** One AD structure: length, type, data. */
    private static String ad(String type, String data) {
        // The length byte counts the type byte plus the data bytes. For example, ad("16",
        // "AAFE20000BB8") has 6 data bytes, so it begins with "07".
        return String.format("%02X", data.length() / 2 + 1) + type + data;
    }

    private static FrameType type(String... structures) {
        // Each packet starts with the flags structure 02 01 06 (length 2, type 01, value 06),
        // followed by the given structures in order.
        return FrameUtils.getFrameType(Tools.toByteArray("020106" + String.join("", structures)));
    }

    @Test
    public void slotData() {
        byte[][] iBeacon = FrameUtils.buildNewiBeaconSlotData("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", 10001, 19641, -59);
        assertEquals("8010A0FFE2C56DB5DFFB48D2B060D0F5A71096E0", hex(iBeacon[0]));
        // The second packet ends with major 10001 = 0x2711, minor 19641 = 0x4CB9 and power -59 =
        // 0xC5, the two 16-bit values big endian.
        assertEquals("C105A0FF27114CB9C5", hex(iBeacon[1]));
        // After the four header bytes come the namespace and then the instance, back to back: 10
        // bytes, then 6.
        assertEquals("001000FF0102030405060708090A0B0C0D0E0F10", hex(FrameUtils.buildNewUidSlotData("0102030405060708090A", "0B0C0D0E0F10")));
        // A namespace of the wrong length stays zero; the instance still goes to offset 14.
        assertEquals("001000FF000000000000000000000B0C0D0E0F10", hex(FrameUtils.buildNewUidSlotData("01", "0B0C0D0E0F10")));
        // A trailing expansion code moves to the last byte; otherwise that byte is 0xFF.
        assertEquals("016578616D706C6500000000000000000000" + "00", hex(FrameUtils.buildNewUrlSlotData("https://www.example.com/")));
        // Nineteen bytes in all: a leading code byte, 17 bytes of URL text padded with zeros, then
        // the last byte, which is 0xFF here because "ab/c" ends in no expansion.
        assertEquals("0261622F6300000000000000000000000000" + "FF", hex(FrameUtils.buildNewUrlSlotData("http://ab/c")));
        byte[][] packets = FrameUtils.buildMultiPackageSlotData(new byte[40], (byte) 0x10, (byte) 0xFF);
        // The 40 input bytes split 16 + 16 + 8. So the third packet carries 8 bytes, matching its
        // 0x08, and its third and fourth bytes repeat the two arguments 0x10 and 0xFF.
        assertEquals("C20810FF0000000000000000", hex(packets[2]));
    }

    @Test
    public void frameTypes() {
        // Service data (type 16) starts with FEAA written little endian as AAFE. The next byte
        // picks the Eddystone frame: 00 for UID, 10 for URL and 20 for TLM.
        assertEquals(FrameType.FrameUID, type(ad("03", "AAFE"), ad("16", "AAFE00E70102030405")));
        assertEquals(FrameType.FrameURL, type(ad("16", "AAFE10E7016578616D706C6500")));
        assertEquals(FrameType.FrameTLM, type(ad("16", "AAFE20000BB8")));
        // After E1FF A1, the next byte picks the frame: 01 maps to FrameHTSensor and 08 to
        // FrameDeviceInfo.
        assertEquals(FrameType.FrameHTSensor, type(ad("16", "E1FFA1016400")));
        assertEquals(FrameType.FrameDeviceInfo, type(ad("16", "E1FFA10857")));
        assertEquals(FrameType.FrameLineBeacon, type(ad("16", "6FFE020100")));
        assertEquals(FrameType.FrameiBeacon, type(ad("03", "F1FF"), ad("16", "F1FF" + "00".repeat(20))));
        // A 128-bit service UUID list (type 07) holding this value yields FrameConfig, even though
        // AAFE is listed before it.
        assertEquals(FrameType.FrameConfig, type(ad("03", "AAFE"), ad("07", "9ECADC240EE5A9E093F304820100287F")));
        // Manufacturer data (type FF) on its own matches no frame, so the result is FrameUnknown,
        // not null.
        assertEquals(FrameType.FrameUnknown, type(ad("FF", "4C000215")));
        // Connected replies are classified by their leading bytes: A0 maps to FrameiBeacon, and A1
        // followed by 0x14 maps to FrameLineBeacon.
        assertEquals(FrameType.FrameiBeacon, FrameUtils.getConnectedFrameType(new byte[]{(byte) 0xA0, 1}));
        assertEquals(FrameType.FrameLineBeacon, FrameUtils.getConnectedFrameType(new byte[]{(byte) 0xA1, 0x14}));
    }

    @Test
    public void checks() {
        assertTrue(FrameUtils.checkUuid("e2c56db5dffb48d2b060d0f5a71096e0"));
        // The hyphenated form fails, which is why IBeaconFrame strips hyphens before it calls
        // checkUuid; lowercase hex passes.
        assertFalse(FrameUtils.checkUuid("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0"));
        assertTrue(FrameUtils.checkUrl("https://www.example.com/"));
        // A URL with a query string fails, while the plain form passes.
        assertFalse(FrameUtils.checkUrl("https://example.com/?q"));
        // 0 and 65535 pass while -1 and 65536 fail, so major and minor are checked as unsigned
        // 16-bit values.
        assertTrue(FrameUtils.checkMajorMinor(0, 65535));
        assertFalse(FrameUtils.checkMajorMinor(-1, 0));
        assertFalse(FrameUtils.checkMajorMinor(65536, 0));
    }

    @Test
    public void aesRoundTrip() throws Exception {
        // The 16 ASCII bytes form a 128-bit key. The data is exactly one 16-byte block, so the
        // output is one block as well.
        byte[] key = "harbourlights042".getBytes();
        byte[] data = Tools.toByteArray("001B01000102030405060708090A0B0C");
        byte[] encrypted = AESTools.encrypt(key, data);
        // openssl enc -aes-128-ecb -nopad -K 686172626f75726c6967687473303432
        assertEquals("FA544444F0F0E47731EB367D4D0B5BF5", AESTools.toHex(encrypted));
        // Decrypting with the same key must give back the input exactly.
        assertArrayEquals(data, AESTools.decrypt(key, encrypted));
    }
}
