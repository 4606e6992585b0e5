package com.melrelix.beaconplus.sdk.telinkota;

/**
 * Cuts a firmware image into OTA packets of 20 bytes: the packet index (little endian), 16 bytes of
 * firmware (the last one padded with 0xFF), and a CRC-16 of those 18 bytes (little endian).
 */
public class OtaPacketParser {
    /**
     * With empty firmware, total() is 0, so hasNextPacket is false and getProgress returns 0.
     */
    private byte[] firmware = new byte[0];
    /** Index of the packet last handed out, -1 before the first. */
    private int index = -1;
    private int progress;

    public void clear() {
        firmware = new byte[0];
        // Set back to -1 so the next packet handed out is packet 0 again.
        index = -1;
        progress = 0;
    }

    public boolean hasNextPacket() {
        return index + 1 < total();
    }

    public boolean isLast() {
        // True once the last packet has been handed out. With empty firmware it is true from the
        // start, since -1 + 1 == 0.
        return index + 1 == total();
    }

    public byte[] getNextPacket() {
        // The index moves before the packet is built, so the first call produces packet 0.
        index++;
        byte[] packet = new byte[20];
        packet[0] = (byte) (index & 0xFF);
        // Only two bytes hold the index, so past 65535 packets (1,048,576 firmware bytes) it
        // wraps.
        packet[1] = (byte) (index >> 8 & 0xFF);
        // Packet n covers firmware bytes n*16 to n*16+15; packet 2 starts at byte 32.
        int start = index * 16;
        for (int i = 0; i < 16; i++) {
            // A 40-byte image gives 3 packets. The third holds bytes 32 to 39 and then 8 bytes of
            // 0xFF.
            packet[2 + i] = start + i < firmware.length ? firmware[start + i] : (byte) 0xFF;
        }
        // The CRC covers bytes 0 to 17, so it is filled in only after the index and data are
        // written.
        fillChecksum(packet, checksum(packet));
        return packet;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Index of the last packet handed out, which the end command names.
     */
    public int getLastIndex() {
        return index;
    }

    /**
     * @return true when the progress moved since the last call
     */
    public boolean invalidateProgress() {
        // Comparing and then storing reports each change of the percentage once.
        int newProgress = getProgress();
        if (newProgress == progress) {
            return false;
        }
        progress = newProgress;
        return true;
    }

    public int getProgress() {
        // Percent of packets handed out, rounded down. After 1 of 3 packets this is 100/3 = 33,
        // and after 3 of 3 it is 100.
        return total() == 0 ? 0 : (index + 1) * 100 / total();
    }

    private int total() {
        // Rounds up: 40 bytes give (40 + 15) / 16 = 3 packets.
        return (firmware.length + 15) / 16;
    }

    /**
     * CRC-16 (reflected polynomial 0xA001, start 0xFFFF) of all bytes but the last two.
     */
    public int checksum(byte[] packet) {
        int crc = 0xFFFF;
        // Stops two bytes short so the checksum slot itself is not hashed.
        for (int i = 0; i < packet.length - 2; i++) {
            // The & 0xFF stops bytes above 0x7F from being sign-extended into the CRC.
            crc ^= packet[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                // When the bit shifted out is 1, the value is XORed with 0xA001. The result always
                // stays within 16 bits.
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }

    /**
     * Writes the checksum into the last two bytes, little endian.
     */
    public void fillChecksum(byte[] packet, int checksum) {
        packet[packet.length - 2] = (byte) (checksum & 0xFF);
        packet[packet.length - 1] = (byte) (checksum >> 8 & 0xFF);
    }
}
