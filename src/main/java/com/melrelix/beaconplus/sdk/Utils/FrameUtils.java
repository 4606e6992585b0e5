/*
 * Builds the byte commands written to a beacon over a connection, checks the strings that feed
 * them, and sorts received advertising and connected frames into FrameType values. The packet
 * layout is spelled out by buildMultiPackageSlotData: a control byte, then a payload length, a
 * type byte and a connection tag, then the payload. In the control byte the top bit is set, the
 * next bit marks the last packet and the low six bits hold the packet index. Several commands end
 * in bytes from Tools.ranDomBytes, so repeated calls return different arrays. All members are
 * static and keep no state; the builders parse strings without checking them, which the check
 * methods do.
 */
package com.melrelix.beaconplus.sdk.Utils;

import android.text.TextUtils;
import android.util.Log;

import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class FrameUtils {

    /**
     * 生成iBeacon广播帧的写入数据
     */
    public static byte[][] buildNewiBeaconSlotData(String uuid, int major, int minor, int txpower) {
        // Two packets follow the buildMultiPackageSlotData layout: 0x80 sets the top bit with the
        // last bit clear and index 0, and 0xC1 sets both top bits with index 1, so the second
        // packet is marked last.
        byte[][] writeData = new byte[2][];
        byte[] data1 = new byte[20];
        data1[0] = (byte) 0x80;
        // Payload length 16 fits a 32-hex-digit UUID packed two digits per byte. Type 0xA0 is the
        // first byte that getConnectedFrameType maps to FrameiBeacon.
        data1[1] = 16;
        data1[2] = (byte) 0xA0;
        data1[3] = (byte) 0xFF;
        // Hyphens are stripped, so a formatted UUID such as the output of formatUUID gives the
        // same bytes as the plain 32-digit form; they land from index 4.
        byte[] uuidBytes = Tools.toByteArray(uuid.replaceAll("-", ""));
        Tools.rewriteBytes(data1, 4, uuidBytes.length, uuidBytes);
        writeData[0] = data1;
        byte[] data2 = new byte[9];
        data2[0] = (byte) 0xC1;
        // Payload length 5 is two bytes of major, two bytes of minor and one byte of tx power.
        data2[1] = 5;
        data2[2] = (byte) 0xA0;
        data2[3] = (byte) 0xFF;
        // Big-endian and limited to the low 16 bits: major 513 gives 0x02 then 0x01. Values above
        // 65535 lose their high bits, and checkMajorMinor rejects such values.
        data2[4] = (byte) (major >> 8 & 0xFF);
        data2[5] = (byte) (major & 0xFF);
        data2[6] = (byte) (minor >> 8 & 0xFF);
        data2[7] = (byte) (minor & 0xFF);
        // The cast keeps only the low 8 bits, so a tx power of -59 is stored as 0xC5.
        data2[8] = (byte) txpower;
        writeData[1] = data2;
        return writeData;
    }

    /**
     * 生成Line Beacon广播帧的写入数据
     */
    public static byte[][] buildNewlineBeaconSlotData(String productionData, String cloudData, String authCode) {
        // Both packets are 16 bytes and share header bytes 0x00 and 0x29. They differ in length
        // byte (0x0B, 0x0A) and in byte 3 (0x00, 0x02). Bytes past the copied data stay zero.
        byte[][] writeData = new byte[2][];
        byte[] data1 = new byte[16];
        data1[0] = 0x00;
        data1[1] = 0x0B;
        data1[2] = 0x29;
        data1[3] = 0x00;
        // The payload from index 4 is the productionData bytes, then the cloudData bytes, then 3
        // random bytes. The combined array must fit in the 12 bytes left after the header.
        byte[] slot1 = Tools.byteMerger(Tools.byteMerger(Tools.toByteArray(productionData), Tools.toByteArray(cloudData)), Tools.ranDomBytes(3));
        Tools.rewriteBytes(data1, 4, slot1.length, slot1);
        writeData[0] = data1;

        byte[] data2 = new byte[16];
        data2[0] = 0x00;
        data2[1] = 0x0A;
        data2[2] = 0x29;
        data2[3] = 0x02;
        // The second packet carries the authCode bytes followed by 4 random bytes, also from index
        // 4.
        byte[] slot2 = Tools.byteMerger(Tools.toByteArray(authCode), Tools.ranDomBytes(4));
        Tools.rewriteBytes(data2, 4, slot2.length, slot2);
        writeData[1] = data2;
        return writeData;
    }

    /**
     * 生成读取Line Beacon数据的指令
     */
    public static byte[][] readlineBeaconSlotData() {
        // The same 12 random bytes go into both packets, so the pair shares one value; only byte 3
        // (0x01 or 0x03) tells them apart.
        byte[][] writeData = new byte[2][];
        byte[] data1 = new byte[16];
        data1[0] = 0x00;
        data1[1] = 0x02;
        data1[2] = 0x29;
        data1[3] = 0x01;
        byte[] slot1 = Tools.ranDomBytes(12);
        Tools.rewriteBytes(data1, 4, slot1.length, slot1);
        writeData[0] = data1;

        byte[] data2 = new byte[16];
        data2[0] = 0x00;
        data2[1] = 0x02;
        data2[2] = 0x29;
        data2[3] = 0x03;
        Tools.rewriteBytes(data2, 4, slot1.length, slot1);
        writeData[1] = data2;
        return writeData;
    }

    /**
     * 生成设置时区的指令
     */
    public static byte[] setTimeZone() {
        // getOffset at the current instant includes daylight saving, so the value sent changes
        // when the zone enters or leaves summer time.
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getOffset(System.currentTimeMillis());
        // Turns the millisecond offset into whole seconds, dropping any part below a minute.
        // UTC+5:30 is 19,800,000 ms: the remainder of 1,800,000 ms is 30 minutes, or 1800 s, plus
        // 5 hours, or 18000 s, for 19800 in all. UTC-3:30 gives -1800 plus -10800, or -12600,
        // because Java's % and / keep the sign.
        int timeZone = offset % (60 * 60 * 1000) / (60 * 1000) * 60 + offset / (60 * 60 * 1000) * 3600;
        byte[] data = new byte[16];
        data[0] = 0x00;
        data[1] = 0x05;
        data[2] = 0x3a;
        // The encoded offset and then 9 random bytes go in from index 3, one byte earlier than the
        // other commands because this one has no weekday byte.
        byte[] datas = Tools.byteMerger(Tools.intToBytes(timeZone), Tools.ranDomBytes(9));
        Tools.rewriteBytes(data, 3, datas.length, datas);
        // Logs the whole command at error level under the tag devlog on every call.
        Log.e("devlog", "设置的时区 " + Arrays.toString(data));
        return data;
    }

    /**
     * 生成设置振动时间段的指令
     */
    public static byte[] setVibrationTime1(String startTime, String endTime, int weekDay) {
        // Times are "HH:mm" strings, and anything after a second colon is ignored. A string with
        // no colon throws ArrayIndexOutOfBoundsException, and non-numeric parts throw
        // NumberFormatException.
        String[] startstr = startTime.split(":");
        String[] endstr = endTime.split(":");
        // Seconds since midnight: "08:30" gives 8*3600 + 30*60 = 30600.
        int startTimeInt = Integer.parseInt(startstr[0]) * 60 * 60 + Integer.parseInt(startstr[1]) * 60;
        int endTimeInt = Integer.parseInt(endstr[0]) * 60 * 60 + Integer.parseInt(endstr[1]) * 60;
        byte[] data = new byte[16];
        data[0] = 0x00;
        data[1] = 0x0a;
        // The three setVibrationTime methods build the same layout and differ only in this command
        // byte: 0x3b here, 0x3d and 0x3f in the others.
        data[2] = 0x3b;
        // Only the low 8 bits of weekDay are kept.
        data[3] = (byte) weekDay;
        byte[] timeByte = Tools.byteMerger(Tools.intToBytes(startTimeInt), Tools.intToBytes(endTimeInt));
        byte[] datas = Tools.byteMerger(timeByte, Tools.ranDomBytes(4));
        // Start seconds, end seconds and 4 random bytes are written from index 4, after the
        // weekday byte.
        Tools.rewriteBytes(data, 4, datas.length, datas);
        return data;
    }

    /**
     * 生成设置振动时间段的指令
     */
    public static byte[] setVibrationTime2(String startTime, String endTime, int weekDay) {
        // Parsing matches setVibrationTime1, so the same exceptions apply to malformed times.
        String[] startstr = startTime.split(":");
        String[] endstr = endTime.split(":");
        int startTimeInt = Integer.parseInt(startstr[0]) * 60 * 60 + Integer.parseInt(startstr[1]) * 60;
        int endTimeInt = Integer.parseInt(endstr[0]) * 60 * 60 + Integer.parseInt(endstr[1]) * 60;
        byte[] data = new byte[16];
        data[0] = 0x00;
        data[1] = 0x0a;
        // Command byte 0x3d sets this slot apart from the other two vibration commands.
        data[2] = 0x3d;
        data[3] = (byte) weekDay;//周一-周日 的状态
        byte[] timeByte = Tools.byteMerger(Tools.intToBytes(startTimeInt), Tools.intToBytes(endTimeInt));
        byte[] datas = Tools.byteMerger(timeByte, Tools.ranDomBytes(4));
        Tools.rewriteBytes(data, 4, datas.length, datas);
        return data;

    }

    /**
     * 生成设置振动时间段的指令
     */
    public static byte[] setVibrationTime3(String startTime, String endTime, int weekDay) {
        // Parsing matches setVibrationTime1, with the same exceptions on malformed times.
        String[] startstr = startTime.split(":");
        String[] endstr = endTime.split(":");
        int startTimeInt = Integer.parseInt(startstr[0]) * 60 * 60 + Integer.parseInt(startstr[1]) * 60;
        int endTimeInt = Integer.parseInt(endstr[0]) * 60 * 60 + Integer.parseInt(endstr[1]) * 60;
        byte[] data = new byte[16];
        data[0] = 0x00;
        data[1] = 0x0a;
        // Command byte 0x3f sets this slot apart from the other two vibration commands.
        data[2] = 0x3f;
        data[3] = (byte) weekDay;//周一-周日 的状态
        byte[] timeByte = Tools.byteMerger(Tools.intToBytes(startTimeInt), Tools.intToBytes(endTimeInt));
        byte[] datas = Tools.byteMerger(timeByte, Tools.ranDomBytes(4));
        Tools.rewriteBytes(data, 4, datas.length, datas);
        return data;
    }

    /**
     * 判断写入的uuid长度是否正确
     */
    public static boolean checkUuid(String uuidStr) {
        // Needs exactly 32 hex digits in either case, so a hyphenated UUID fails even though
        // buildNewiBeaconSlotData strips hyphens. A null argument throws from the matcher.
        Pattern pattern = Pattern.compile("^[a-fA-F0-9]{32}$");
        return pattern.matcher(uuidStr).matches();
    }

    /**
     * 判断写入的Major和minor是否正确
     */
    public static boolean checkMajorMinor(int major, int minor) {
        boolean flag;
        // Both values must lie in 0..65535 inclusive, the range that two big-endian bytes hold; -1
        // or 65536 gives false.
        if (major >= 0 && minor >= 0) {
            flag = minor <= 65535 && major <= 65535;
        } else {
            flag = false;
        }
        return flag;
    }

    /**
     * 将32位的UUID格式化为带连字符的格式
     */
    public static String formatUUID(String str) {
        // Shorter input comes back unchanged, and characters after the 32nd are dropped:
        // "0123456789abcdef0123456789abcdef" becomes 01234567-89ab-cdef-0123-456789abcdef.
        if (str.length() < 32) {
            return str;
        }
        return str.substring(0, 8) + "-" + str.substring(8, 12) + "-"
                + str.substring(12, 16) + "-" + str.substring(16, 20) + "-"
                + str.substring(20, 32);
    }

    /**
     * 根据RSSI计算距离的方法
     *
     * @param iRssi 信号强度 RSSI
     * @return 距离
     */
    public static double calculateAccuracy(int iRssi) {
        // An RSSI of 0 returns -1.0, marking no reading rather than a distance.
        if (iRssi == 0)
            return -1.0;
        // An RSSI of -55 gives ratio 1, and weaker signals give ratios above 1 and use the second
        // formula.
        double ratio = iRssi * 1.0 / -55;
        double d;
        if (ratio < 1.0) {
            // Example: RSSI -50 gives ratio 0.909, and 0.909^10 is about 0.386, which rounds to
            // 0.39.
            d = Math.pow(ratio, 10);
        } else {
            // Example: RSSI -70 gives ratio 1.2727. Raised to 7.7095 it is about 6.419; times
            // 0.89976 that is 5.775, and plus 0.111 it is 5.886, which rounds to 5.89.
            d = Math.pow(ratio, 7.7095) * 0.89976 + 0.111;
        }
        return changeTwoDecimal_f(d);
    }

    /**
     * 四舍五入保留两位小数
     */
    public static double changeTwoDecimal_f(double f) {
        // Math.round rounds halves up, so 0.386 becomes 38.6, then 39, then 0.39.
        double f1 = Math.round(f * 100) / 100.0;
        String f2 = f1 + "";
        // A point is added to the string if it has none, and zeros are added until two digits
        // follow it; the string is then parsed back to a double.
        int position = f2.indexOf(".");
        if (position < 0) {
            position = f2.length();
            f2 += ".";
        }
        while (f2.length() <= position + 2) {
            f2 += "0";
        }
        return Double.parseDouble(f2);
    }

    /**
     * 生成UID的广播帧
     */
    public static byte[] buildNewUidSlotData(String namespaceStr, String instanceIdStr) {
        //组合为namespaceId广播
        byte[] rawData = new byte[20];
        // In the packet layout, byte 1 is payload length 16 (10 namespace bytes plus 6 instance
        // bytes). Byte 2 is 0x00, the first byte that getConnectedFrameType maps to FrameUID.
        rawData[0] = 0x00;
        rawData[1] = 0x10;
        rawData[2] = 0x00;
        rawData[3] = (byte) 0xFF;
        int offset = 4;

        //设置namespace
        if (namespaceStr != null && namespaceStr.length() == 20) {
            byte[] namespace = Tools.toByteArray(namespaceStr);
            offset = 4;
            rawData = Tools.rewriteBytes(rawData, offset, 10, namespace); // Namespace 10 byte
        }

        // 设置InstanceId
        if (instanceIdStr != null && instanceIdStr.length() == 12) {
            byte[] instanceId = Tools.toByteArray(instanceIdStr);
            // The instance always lands at index 14, whether or not the namespace was written,
            // because offset is 4 on both paths.
            offset += 10;
            rawData = Tools.rewriteBytes(rawData, offset, 6, instanceId); // InstanceID 6 byte
        }
        return rawData;
    }

    /**
     * 生成URL的广播帧
     */
    public static byte[] buildNewUrlSlotData(String urlStr) {
        /*
         * 生成url广播帧的method
         * */
        byte[] rawData = new byte[19];
        // URLEncodeDecoder must return at least one byte; an empty result makes the read of the
        // last index throw.
        byte[] dataEncoded = URLEncodeDecoder.encodeUri(urlStr);
        // If the last encoded byte is an expansion, it moves to index 18 and the rest is copied
        // from index 0. Otherwise everything is copied and index 18 gets 0xFF.
        if (URLEncodeDecoder.hasExpansion(dataEncoded[dataEncoded.length - 1])) {
            Tools.rewriteBytes(rawData, 0, dataEncoded.length - 1, dataEncoded); // Filling in rawData
            rawData[18] = dataEncoded[dataEncoded.length - 1];
        } else {
            Tools.rewriteBytes(rawData, 0, dataEncoded.length, dataEncoded); // Filling in rawData
            rawData[18] = (byte) 0xFF;
        }
        return rawData;
    }

    /**
     * 生成TLM的广播帧
     */
    public static byte[] buildNewTlmSlotData() {
        // These are the same four bytes buildNewDynamicSlotData returns for FrameTLM; 0x20
        // followed by 0x00 is the pair getConnectedFrameType reads as TLM.
        byte[] tlmSlot = new byte[4];
        tlmSlot[0] = 0x00;
        tlmSlot[1] = 0x00;
        tlmSlot[2] = 0x20;
        tlmSlot[3] = 0x00;
        return tlmSlot;
    }

    /**
     * 生成H/T传感器的广播帧
     */
    public static byte[] buildNewHTSlotData() {
        // These are the same four bytes buildNewDynamicSlotData returns for FrameHTSensor.
        byte[] htSlot = new byte[4];
        htSlot[0] = 0x00;
        htSlot[1] = 0x00;
        htSlot[2] = (byte) 0xA1;
        htSlot[3] = 0x01;
        return htSlot;
    }

    /**
     * 将数据拆分为多包写入帧, 每包最多16字节数据
     */
    public static byte[][] buildMultiPackageSlotData(byte[] allData, byte type, byte connClient) {
        // Each packet is 20 bytes with a 4-byte header, so it carries at most 16 payload bytes.
        int packageLen = 20 - 4;
        int packageSize = allData.length / packageLen;
        int lastSize = allData.length % packageLen;
        // The packet count rounds up. 37 bytes give 2 full packets plus a 5-byte remainder: 3
        // packets of 20, 20 and 9 bytes. 32 bytes give exactly 2 packets, and empty input gives
        // none.
        int dataLen = packageSize;
        if (lastSize > 0) {
            dataLen += 1;
        }
        // 数据长度为16的整数倍时, 最后一包也是满包
        int lastLen = lastSize > 0 ? lastSize : packageLen;
        byte[][] writeData = new byte[dataLen][];

        for (int i = 0; i < writeData.length; i++) {
            int len;
            if (i == writeData.length - 1) {
                len = lastLen + 4;
            } else {
                len = 20;
            }
            byte[] data = new byte[len];
            //frame control field
            StringBuilder sb = new StringBuilder();
            // The control string is "1", then "1" for the last packet or "0" otherwise, then the
            // index zero-padded to 6 bits. For 3 packets this gives 0x80, 0x81 and 0xC2.
            String temp = Integer.toString(i, 2);
            sb.append("1");
            if (i == writeData.length - 1) {
                sb.append("1");
            } else {
                sb.append("0");
            }

            // The index field holds 0..63. From index 64 the string grows past 8 characters and
            // decodeBinaryString returns 0, so only the first 64 packets (1024 bytes) get their
            // index.
            for (int add = 0; add < 6 - temp.length(); add++) {
                sb.append("0");
            }
            sb.append(temp);
            data[0] = (byte) decodeBinaryString(sb.toString());
            //payload length
            if (i == writeData.length - 1) {
                // The length byte is this packet's payload size: 16 for every packet but the last.
                data[1] = (byte) lastLen;
            } else {
                data[1] = (byte) packageLen;
            }
            // type
            data[2] = type;
            //connect tag
            data[3] = connClient;
            if (i == writeData.length - 1) {
                // The last packet takes everything from 16*i to the end, which is lastLen bytes
                // and fills its buffer exactly.
                Tools.rewriteBytes(data, 4, data.length - 4, Arrays.copyOfRange(allData, packageLen * i, allData.length));
            } else {
                Tools.rewriteBytes(data, 4, data.length - 4, Arrays.copyOfRange(allData, packageLen * i, packageLen * (i + 1)));
            }
            writeData[i] = data;
        }

        return writeData;
    }

    /**
     * 判断写入的iBeacon参数是否都不为空
     */
    public static boolean checkIsNull(String uuidStr, String major, String minor) {
        boolean allSet = true;

        // Gives true only when all three are non-null and non-empty, since TextUtils.isEmpty
        // treats both null and "" as empty.
        if (TextUtils.isEmpty(uuidStr) || TextUtils.isEmpty(major) || TextUtils.isEmpty(minor)) {
            allSet = false;
        }

        return allSet;
    }

    /**
     * 强制转换为byte 二进制
     */
    public static byte decodeBinaryString(String byteStr) {
        // Null and any length other than 4 or 8 give 0. Characters other than 0 and 1 throw
        // NumberFormatException.
        if (byteStr == null) {
            return 0;
        }
        int re, len;
        len = byteStr.length();
        if (len != 4 && len != 8) {
            return 0;
        }
        if (len == 8) {
            if (byteStr.charAt(0) == '0') {
                re = Integer.parseInt(byteStr, 2);
            } else {
                // An 8-bit string with a leading 1 is read as two's complement: "11000010" is 194,
                // minus 256 is -62, which is the byte 0xC2.
                re = Integer.parseInt(byteStr, 2) - 256;
            }
        } else {
            re = Integer.parseInt(byteStr, 2);
        }
        return (byte) re;
    }

    /**
     * 判断广播帧类型(连接前)
     */
    public static FrameType getFrameType(byte[] frames) {
        // Tools.decodeAdvData turns the raw advertisement into JSON; a null result gives
        // FrameUnknown.
        JSONObject jsonObject = Tools.decodeAdvData(frames);

        if (jsonObject == null) {
            return FrameType.FrameUnknown;
        }
        // optString returns "" for a missing key, so a frame with no service data reaches the
        // empty-string checks below.
        String serviceData = jsonObject.optString("serviceData");
        String manufacturerData = jsonObject.optString("manufacturerData");

        // manufacturerData is only logged and plays no part in the result.
        LogUtils.e("frameUtils", "serviceData " + serviceData);
        LogUtils.e("frameUtils", "manufacturerData " + manufacturerData);

        // With no service data, exactly two service UUIDs in this order mark the configuration
        // frame.
        if (serviceData == null || serviceData.equals("")) {
            JSONArray list = jsonObject.optJSONArray("serviceUUIDs");
            if (list != null && list.length() == 2) {
                String serviceA = list.optString(0);
                String serviceB = list.optString(1);
                if (serviceA.equals("AAFE") && serviceB.equals("9ECADC240EE5A9E093F304820100287F")) {
                    return FrameType.FrameConfig;
                }
            }
        }
        // More than 8 characters are required before any substring is taken. Characters 0..3 are
        // the prefix, 4..5 the frame type and 6..7 the subtype or version.
        if (serviceData != null && serviceData.length() > 8) {
            // Eddystone广播帧serviceData:AAFE0020C70DEA80070200BE4FC6C8710B0CEAEBB8C70D00
            if (serviceData.startsWith("AAFE")) {
                // From the example above, AAFE00... reads "00" and returns FrameUID.
                String aafeType = serviceData.substring(4, 6); // AAFE后两个字段的数据
                // 00+...-UID帧 10+...-URL帧 20+...-TLM帧
                if ("00".equals(aafeType)) {
                    return FrameType.FrameUID;
                } else if ("10".equals(aafeType)) {
                    return FrameType.FrameURL;
                } else if ("20".equals(aafeType)) {
                    // A TLM frame whose version is not 00 is not classified here and falls through
                    // to the later checks.
                    String tlmType = serviceData.substring(6, 8); // TLM帧版本号(VER)
                    // 版本号为00
                    if ("00".equals(tlmType)) {
                        return FrameType.FrameTLM;
                    }
                }
            }

            // 连接后广播帧serviceData:E1FFA1031200003400000BE73F00000110DC874017A9
            if (serviceData.startsWith("E1FF")) {
                // From the example above, E1FFA103... has type A1 and subtype 03, giving
                // FrameAccSensor. A1 with an unlisted subtype falls through.
                String type = serviceData.substring(4, 6);
                if ("A1".equals(type)) {
                    if ("01".equals(serviceData.substring(6, 8))) {
                        return FrameType.FrameHTSensor;
                    } else if ("03".equals(serviceData.substring(6, 8))) {
                        return FrameType.FrameAccSensor;
                    } else if ("05".equals(serviceData.substring(6, 8))) {
                        return FrameType.FrameLightSensor;
                    } else if ("07".equals(serviceData.substring(6, 8))) {
                        return FrameType.FrameOTA;
                    } else if ("08".equals(serviceData.substring(6, 8))) {
                        return FrameType.FrameDeviceInfo;
                    } else if ("10".equals(serviceData.substring(6, 8))) {
                        return FrameType.FrameForceSensor;
                    } else if ("11".equals(serviceData.substring(6, 8))) {
                        return FrameType.FramePIRSensor;
                    } else if ("12".equals(serviceData.substring(6, 8))) {
                        return FrameType.FrameTVOCSensor;
                    } else if ("13".equals(serviceData.substring(6, 8))) {
                        return FrameType.FrameTempSensor;
                    } else if ("15".equals(serviceData.substring(6, 8))) {
                        return FrameType.FrameSixAxis;
                    } else if ("16".equals(serviceData.substring(6, 8))) {
                        return FrameType.FrameMAG;
                    } else if ("17".equals(serviceData.substring(6, 8))) {
                        return FrameType.FrameAP;
                    } else if ("18".equals(serviceData.substring(6, 8))) {
                        return FrameType.FrameVibration;
                    } else if ("19".equals(serviceData.substring(6, 8))) {
                        return FrameType.FramePhotoresistance;
                    }
                }
            }
            // The 6FFE prefix alone gives FrameLineBeacon, but still only when serviceData is
            // longer than 8 characters.
            if (serviceData.startsWith("6FFE")) {
              return  FrameType.FrameLineBeacon ;
            }
        }

        // Reached when no prefix matched; a frame with no serviceUUIDs gives FrameUnknown.
        JSONArray list = jsonObject.optJSONArray("serviceUUIDs");
        if (list == null) {
            return FrameType.FrameUnknown;
        }
        for (int i = 0; i < list.length(); i++) {
            String string = list.optString(i);

            // F1FF among the service UUIDs counts as iBeacon only when serviceData is exactly 44
            // hex characters, that is 22 bytes.
            if ("F1FF".equals(string) && serviceData != null && serviceData.length() == 44) { // iBeacon帧32位UUID数据
                return FrameType.FrameiBeacon;
            }
        }
        return FrameType.FrameUnknown;
    }

    /**
     * 判断广播帧类型(connected)
     */
    public static FrameType getConnectedFrameType(byte[] frames) {
        // Classifies by the first byte and, for 0x20 and 0xA1, the second. The comparisons match
        // only uppercase hex, and a one-byte frame starting with 0x20 or 0xA1 makes substring
        // throw.
        String frameData = Tools.bytesToHexString(frames);
        if (frameData.startsWith("A0")) {
            return FrameType.FrameiBeacon;
        } else if (frameData.startsWith("00")) {
            return FrameType.FrameUID;
        } else if (frameData.startsWith("10")) {
            return FrameType.FrameURL;
        } else if (frameData.startsWith("20")) {
            // TLM needs a second byte of 00; any other value returns FrameUnknown.
            String type = frameData.substring(2, 4);
            if (type.equals("00")) {
                return FrameType.FrameTLM;
            }
        } else if (frameData.startsWith("A1")) {
            if (frameData.substring(2, 4).equals("08")) {
                return FrameType.FrameDeviceInfo;
            } else if (frameData.substring(2, 4).equals("01")) {
                return FrameType.FrameHTSensor;
            } else if (frameData.substring(2, 4).equals("03")) {
                return FrameType.FrameAccSensor;
            } else if (frameData.substring(2, 4).equals("05")) {
                return FrameType.FrameLightSensor;
            } else if (frameData.substring(2, 4).equals("10")) {
                return FrameType.FrameForceSensor;
            } else if (frameData.substring(2, 4).equals("11")) {
                return FrameType.FramePIRSensor;
            } else if (frameData.substring(2, 4).equals("12")) {
                return FrameType.FrameTVOCSensor;
            } else if (frameData.substring(2, 4).equals("13")) {
                return FrameType.FrameTempSensor;
            } else if (frameData.substring(2, 4).equals("14")) {
                // Unlike getFrameType, subtype 14 here maps to FrameLineBeacon, and subtype 07 is
                // not recognised.
                return FrameType.FrameLineBeacon;
            } else if (frameData.substring(2, 4).equals("15")) {
                return FrameType.FrameSixAxis;
            } else if (frameData.substring(2, 4).equals("16")) {
                return FrameType.FrameMAG;
            } else if (frameData.substring(2, 4).equals("17")) {
                return FrameType.FrameAP;
            } else if (frameData.substring(2, 4).equals("18")) {
                return FrameType.FrameVibration;
            } else if (frameData.substring(2, 4).equals("19")) {
                return FrameType.FramePhotoresistance;
            }
        }
        return FrameType.FrameUnknown;
    }

    /**
     * 判断广播帧类型
     */
    public static FrameType getConnectedFrameTypeNew(byte[] frames) {
        // The mapping, checked case by case, is the same as getConnectedFrameType's, with the same
        // uppercase and length conditions.
        String frameData = Tools.bytesToHexString(frames);
        if (frameData.startsWith("A0")) {
            return FrameType.FrameiBeacon;
        } else if (frameData.startsWith("00")) {
            return FrameType.FrameUID;
        } else if (frameData.startsWith("10")) {
            return FrameType.FrameURL;
        } else if (frameData.startsWith("20")) {
            String type = frameData.substring(2, 4);
            if (type.equals("00")) {
                return FrameType.FrameTLM;
            }
        } else if (frameData.startsWith("A1")) {
            if (frameData.substring(2, 4).equals("08")) {
                return FrameType.FrameDeviceInfo;
            } else if (frameData.substring(2, 4).equals("01")) {
                return FrameType.FrameHTSensor;
            } else if (frameData.substring(2, 4).equals("03")) {
                return FrameType.FrameAccSensor;
            } else if (frameData.substring(2, 4).equals("05")) {
                return FrameType.FrameLightSensor;
            } else if (frameData.substring(2, 4).equals("10")) {
                return FrameType.FrameForceSensor;
            } else if (frameData.substring(2, 4).equals("11")) {
                return FrameType.FramePIRSensor;
            } else if (frameData.substring(2, 4).equals("12")) {
                return FrameType.FrameTVOCSensor;
            } else if (frameData.substring(2, 4).equals("13")) {
                return FrameType.FrameTempSensor;
            } else if (frameData.substring(2, 4).equals("14")) {
                return FrameType.FrameLineBeacon;
            } else if (frameData.substring(2, 4).equals("15")) {
                return FrameType.FrameSixAxis;
            } else if (frameData.substring(2, 4).equals("16")) {
                return FrameType.FrameMAG;
            } else if (frameData.substring(2, 4).equals("17")) {
                return FrameType.FrameAP;
            } else if (frameData.substring(2, 4).equals("18")) {
                return FrameType.FrameVibration;
            } else if (frameData.substring(2, 4).equals("19")) {
                return FrameType.FramePhotoresistance;
            }
        }
        return FrameType.FrameUnknown;
    }

    /**
     * 生成动态广播帧数据
     */
    public static byte[] buildNewDynamicSlotData(FrameType frameType) {
        // Types with no case, such as FrameiBeacon, FrameUID or FrameDeviceInfo, keep these zeros
        // and yield four zero bytes. A null frameType throws NullPointerException at the switch.
        byte part1 = 0x00;
        byte part2 = 0x00;
        byte part3 = 0x00;
        byte part4 = 0x00;

        switch (frameType) {
            case FrameTLM: {
                part1 = 0x00;
                part2 = 0x00;
                // In each case the last two bytes are the type and subtype pair that
                // getConnectedFrameType reads at the start of a frame, and they map back to the
                // same FrameType.
                part3 = 0x20;
                part4 = 0x00;
            }
            break;
            case FrameHTSensor: {
                part1 = 0x00;
                part2 = 0x00;
                part3 = (byte) 0xA1;
                part4 = 0x01;
            }
            break;
            case FrameAccSensor: {
                part1 = 0x00;
                part2 = 0x00;
                part3 = (byte) 0xA1;
                part4 = 0x03;
            }
            break;
            case FrameLightSensor: {
                part1 = 0x00;
                part2 = 0x00;
                part3 = (byte) 0xA1;
                part4 = 0x05;
            }
            break;
            case FrameForceSensor: {
                part1 = 0x00;
                part2 = 0x00;
                part3 = (byte) 0xA1;
                part4 = 0x10;
            }
            break;

            case FramePIRSensor: {
                part1 = 0x00;
                part2 = 0x00;
                part3 = (byte) 0xA1;
                part4 = 0x11;
            }
            break;

            case FrameTVOCSensor: {
                part1 = 0x00;
                part2 = 0x00;
                part3 = (byte) 0xA1;
                part4 = 0x12;
            }
            break;
            case FrameTempSensor: {
                part1 = 0x00;
                part2 = 0x00;
                part3 = (byte) 0xA1;
                part4 = 0x13;
            }
            break;
// 线形Line Beacon
            case FrameLineBeacon: {
                part1 = 0x00;
                part2 = 0x00;
                part3 = (byte) 0xA1;
                part4 = 0x14;
            }
            break;

            //专用运动六轴传感器
            case FrameSixAxis: {
                part1 = 0x00;
                part2 = 0x00;
                part3 = (byte) 0xA1;
                part4 = 0x15;
            }
            break;

            //MAG 传感器
            case FrameMAG: {
                part1 = 0x00;
                part2 = 0x00;
                part3 = (byte) 0xA1;
                part4 = 0x16;
            }
            break;
            // AP  传感器
            case FrameAP: {
                part1 = 0x00;
                part2 = 0x00;
                part3 = (byte) 0xA1;
                part4 = 0x17;
            }
            break;
            // Vibration 传感器
            case FrameVibration: {
                part1 = 0x00;
                part2 = 0x00;
                part3 = (byte) 0xA1;
                part4 = 0x18;
            }
            break;
            //Photosensitive  传感器
            case FramePhotoresistance: {
                part1 = 0x00;
                part2 = 0x00;
                part3 = (byte) 0xA1;
                part4 = 0x19;
            }
            break;
        }
        return new byte[]{part1, part2, part3, part4};
    }

    /**
     * 生成固件和型号数据
     */
    public static byte[] buildNewDeviceInfoSlotData() {
        // 0xA1 with subtype 0x08 is the pair that getConnectedFrameType maps to FrameDeviceInfo.
        byte part1 = 0x00;
        byte part2 = 0x00;
        byte part3 = (byte) 0xA1;
        byte part4 = 0x08;
        return new byte[]{part1, part2, part3, part4};
    }

    /**
     * 判断URL格式是否合法
     */
    public static boolean checkUrl(String url) {

        // Accepts only one or more letters, digits, colons, dots and slashes. Hyphens, query
        // strings, percent escapes and the empty string all fail.
        Pattern p = Pattern.compile("^[a-zA-Z0-9\\:\\.\\/]+$");

        return p.matcher(url).matches();

    }

    /**
     * 判断写入的Namespace长度是否正确
     */
    public static boolean checkNamespaceId(String namespaceIdStr) {
        // Exactly 20 hex digits, the length buildNewUidSlotData needs before it writes the
        // namespace.
        Pattern pattern = Pattern.compile("^[a-fA-F0-9]{20}$");
        return pattern.matcher(namespaceIdStr).matches();
    }

    /**
     * 判断是否为1到5位的整数
     */
    public static boolean checkIntNumber(String str) {
        // \d matches only ASCII digits here, and five digits allow up to 99999, so values above
        // 65535 still need checkMajorMinor after parsing.
        Pattern pattern = Pattern.compile("^\\d{1,5}$");
        return pattern.matcher(str).matches();
    }

    /**
     * 判断写入的InstanceId长度是否正确
     */
    public static boolean checkInstanceId(String instanceIdStr) {
        // Exactly 12 hex digits, the length buildNewUidSlotData needs before it writes the
        // instance.
        Pattern pattern = Pattern.compile("^[a-fA-F0-9]{12}$");
        return pattern.matcher(instanceIdStr).matches();
    }

    /**
     * 判断厂商编号ID长度
     */
    public static boolean checkHwid(String hwidStr) {
        // Exactly 10 hex digits in either case; a null argument throws from the matcher.
        Pattern pattern = Pattern.compile("^[a-fA-F0-9]{10}$");
        return pattern.matcher(hwidStr).matches();
    }

    /**
     * 判断vendorKey长度是否正确
     */
    public static boolean checkVendorKey(String vendorKeyStr) {
        // Exactly 8 hex digits in either case.
        Pattern pattern = Pattern.compile("^[a-fA-F0-9]{8}$");
        return pattern.matcher(vendorKeyStr).matches();
    }

    /**
     * 判断lotKey长度是否正确
     */
    public static boolean checkLotKey(String lotKeyStr) {
        // Exactly 16 hex digits in either case.
        Pattern pattern = Pattern.compile("^[a-fA-F0-9]{16}$");
        return pattern.matcher(lotKeyStr).matches();
    }

}
