package com.melrelix.beaconplus.sdk.telinkota;

import java.util.UUID;

/**
 * One GATT operation of the OTA queue.
 */
public class Command {
    /**
     * Fields are public and are filled in directly after newInstance.
     */
    public UUID serviceUuid;
    public UUID characteristicUuid;
    public UUID descriptorUuid;
    public CommandType type;
    public byte[] data;
    /** What the operation is for, read back by the result callback. */
    public Object tag;
    /** Milliseconds to wait before the operation runs. */
    public int delay;

    /**
     * Same as new Command(). Fields start null or zero, so a delay of 0 means no wait.
     */
    public static Command newInstance() {
        return new Command();
    }

    public enum CommandType {
        READ, WRITE, WRITE_NO_RESPONSE, READ_DESCRIPTOR, ENABLE_NOTIFY, DISABLE_NOTIFY
    }

    public interface Callback {
        void success(Command command, Object data);

        void error(Command command, String errorMsg);

        /**
         * @return true to run the command again
         */
        boolean timeout(Command command);
    }
}
