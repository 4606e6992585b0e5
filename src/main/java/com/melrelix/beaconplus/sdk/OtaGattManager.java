/*
 * Runs a firmware update over one GATT connection as a chain of queued commands, where the tag of
 * each successful command decides in ResultCallback which command to queue next. enqueue puts
 * commands on pendingQueue. processNextCommand moves one into inFlightQueue, sets busy so nothing
 * else starts, and executes it. onResponse and onError take the oldest in-flight entry and
 * dispatch its result, and resumeQueue clears busy so the next pending command can run. After
 * prepare has stored the connection and callback, the chain goes from the start command through
 * the packets, with periodic reads, to the end command, and stops on completion, error or
 * resetOta.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.constants.CommandConstants;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.telinkota.Command;
import com.melrelix.beaconplus.sdk.telinkota.OtaCallback;
import com.melrelix.beaconplus.sdk.telinkota.OtaPacketParser;

import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class OtaGattManager {

    public static final String TAG = "b";
    /**
     * Source of the firmware packets, the packet index and the progress used by the send methods;
     * resetOta clears it.
     */
    private final OtaPacketParser otaProtocol = new OtaPacketParser();
    public static OtaGattManager instance;
    private BluetoothGatt gatt;
    /**
     * A single callback is attached to every command built here, so all results pass through its
     * tag switch.
     */
    private final ResultCallback resultCallback = new ResultCallback();
    private final TimeoutRunnable timeoutTask = new TimeoutRunnable();
    /**
     * Receives progress, completion and errors; the failure paths call it without a null check, so
     * prepare must have set it first.
     */
    private OtaCallback otaCallback;

    /**
     * Main-thread handler that runs delayed head commands; resetOta removes everything posted to
     * it.
     */
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Gate for ResultCallback: while false, success, error and timeout results are all ignored.
     */
    private boolean otaRunning = false;
    private boolean enabled = true;
    private int maxRetries = 30;

    /**
     * Stores the {@code Command}s until commands can be executed.
     */
    protected final Queue<PendingCommand> pendingQueue = new ConcurrentLinkedQueue<>();

    /**
     * Stores the {@code Command}s that are already scheduled to being executed.
     */
    protected final Queue<PendingCommand> inFlightQueue = new ConcurrentLinkedQueue<>();

    protected final Runnable peekTask = new HeadCommandRunnable();
    /**
     * Posted by startTimeoutTimer each time a read or write is started.
     */
    protected final Runnable retryTask = new RetryRunnable();

    protected int commandDelay = 5000; // 命令延时
    /**
     * Milliseconds before retryTask fires; zero or less disables the timer.
     */
    protected int writeTimeout = 10000; // 写命令超时
    /**
     * Kept apart from mainHandler so cancelTimeout and startTimeoutTimer clear only the retry
     * timer and leave delayed commands alone.
     */
    protected final Handler timeoutHandler = new Handler(Looper.getMainLooper());


    private final Object queueLock = new Object();

    private final Object stateLock = new Object();
    /**
     * True while a non-notify command is in flight; while it is set, enqueue only queues, and
     * resumeQueue must clear it before the next command runs.
     */
    protected Boolean busy = false;

    /**
     * Creates the shared instance on the first call; the second null check inside the lock stops
     * two racing threads from each building one.
     */
    public static OtaGattManager getInstance() {
        if (instance == null) {

            synchronized (OtaGattManager.class) {

                if (instance == null) {
                    instance = new OtaGattManager();
                }
            }
        }

        return instance;
    }

    private OtaGattManager() {
    }

    /**
     * Takes the connection the commands are written to and the callback the update reports to;
     * command results are then handled until the update completes or fails.
     */
    public void prepare(BluetoothGatt gatt, OtaCallback otaCallback) {
        this.gatt = gatt;
        this.otaCallback = otaCallback;
        // Until this is set, ResultCallback ignores every result.
        otaRunning = true;
    }


    /**
     * @param service  BluetoothGattService
     * @param charUUID UUID of the characteristic.
     * @param type     write type: 1 for write without response, otherwise write with response
     * @return characteristic or {@code null} if there is no characteristic with
     * given uuid that supports the given write type.
     */
    private BluetoothGattCharacteristic findCharacteristic(final BluetoothGattService service, final UUID charUUID, final int type) {
        // Maps the write type to the property the characteristic must advertise:
        // WRITE_TYPE_NO_RESPONSE needs PROPERTY_WRITE_NO_RESPONSE, and any other type, such as
        // WRITE_TYPE_DEFAULT, needs PROPERTY_WRITE.
        final int properties = type == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE ? BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE : BluetoothGattCharacteristic.PROPERTY_WRITE;
        // Returns the first characteristic that matches both the property and the UUID, so a
        // same-UUID entry that lacks the property is skipped.
        for (final BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            if ((characteristic.getProperties() & properties) != 0) {
                if (charUUID.equals(characteristic.getUuid())) {
                    return characteristic;
                }
            }
        }
        return null;
    }


    /**
     * Hands a response to the command's callback as a success; the entry is cleared first, so
     * dispatching the same entry again does nothing.
     */
    private void dispatchResult(PendingCommand pendingCommand, Object response) {
        if (pendingCommand != null) {
            // Copied out before clear() nulls them.
            Command command = pendingCommand.command;
            Command.Callback callback = pendingCommand.callback;

            pendingCommand.clear();
            if (callback != null) {
                //noinspection unchecked
                callback.success(command, response);
            }
        }
    }

    /**
     * Starts an asynchronous read; on success the command stays at the head of inFlightQueue until
     * onResponse, onError or the retry timer handles it. A missing service or characteristic, or a
     * refused read, stops the update with error 63001. Unlike the write path, it makes no property
     * check on the characteristic.
     */
    private void readCharacteristic(PendingCommand pendingCommand, UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattService service = gatt.getService(serviceUuid);
        boolean executionPending;
        String errorMessage = null;
        if (service != null) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
            if (characteristic != null) {
                boolean success = gatt.readCharacteristic(characteristic);
                if (!success) {
                    errorMessage = "read characteristic error";
                    executionPending = false;
                } else {
                    executionPending = true;

                }
            } else {
                errorMessage = "read characteristic error";
                executionPending = false;
            }
        } else {
            errorMessage = "service is not offered by the remote device";
            executionPending = false;

        }

        if (!executionPending) {
            resetOta();
            otaCallback.onError(new MTException(63001L, errorMessage));
        }
    }

    /**
     * Same pattern as readCharacteristic, but the characteristic must also advertise the property
     * that matches writeType.
     */
    private void writeCharacteristic(PendingCommand pendingCommand, UUID serviceUuid, UUID characteristicUuid, int writeType, byte[] data) {
        BluetoothGattService service = gatt.getService(serviceUuid);
        boolean executionPending;
        String errorMessage = null;
        if (service != null) {
            BluetoothGattCharacteristic characteristic = findCharacteristic(service, characteristicUuid, writeType);
            if (characteristic != null) {
                // Value and write type are set on the characteristic object just before the write,
                // because the platform call sends what that object holds.
                characteristic.setValue(data);
                characteristic.setWriteType(writeType);
                boolean success = gatt.writeCharacteristic(characteristic);
                if (!success) {
                    errorMessage = "write characteristic error";
                    executionPending = false;

                } else {
                    executionPending = true;

                }
            } else {
                errorMessage = "no characteristic";
                executionPending = false;
            }
        } else {
            errorMessage = "service is not offered by the remote device";
            executionPending = false;

        }
        if (!executionPending) {
            resetOta();
            otaCallback.onError(new MTException(63001L, errorMessage));
        }
    }

    /**
     * Descriptor read under the same failure rule: a missing service, characteristic or
     * descriptor, or a refused read, stops the update with 63001.
     */
    private void readDescriptor(PendingCommand pendingCommand, UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid) {
        BluetoothGattService service = gatt.getService(serviceUuid);
        boolean executionPending;
        String errorMessage = null;
        if (service != null) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
            if (characteristic != null) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid);
                if (descriptor != null) {
                    boolean success = gatt.readDescriptor(descriptor);
                    if (!success) {
                        errorMessage = "read descriptor error";
                        executionPending = false;
                    } else {
                        executionPending = true;
                    }
                } else {
                    errorMessage = "read descriptor error";
                    executionPending = false;

                }
            } else {
                errorMessage = "read characteristic error";
                executionPending = false;

            }
        } else {
            errorMessage = "service is not offered by the remote device";
            executionPending = false;
        }

        if (!executionPending) {
            resetOta();
            otaCallback.onError(new MTException(63001L, errorMessage));

        }
    }


    /**
     * Queues the next firmware packet, if any.
     *
     * @return true when the queued packet is the last one
     */
    private boolean sendOtaPacket(int delay) {
        boolean goodEnd = false;
        // When no packet remains, nothing is queued and false is returned.
        if (otaProtocol.hasNextPacket()) {

            Command command = Command.newInstance();
            command.serviceUuid = getServiceUuid();
            command.characteristicUuid = getCharacteristicUuid();
            command.type = Command.CommandType.WRITE_NO_RESPONSE;
            command.data = otaProtocol.getNextPacket();
            // Tag 3 marks the final packet, so its success triggers the end command; other packets
            // carry tag 1, whose success may trigger a progress read.
            if (otaProtocol.isLast()) {
                goodEnd = true;
                command.tag = 3;
            } else {
                command.tag = 1;
            }
            command.delay = delay;
            enqueueCommand(resultCallback, command);
            // Progress is reported when each packet is queued, not when it is acknowledged.
            reportProgress();
        }

        return goodEnd;
    }

    /**
     * Stops the update: clearing otaRunning makes later results be ignored, the mainHandler purge
     * drops any delayed head command, and the parser is cleared.
     */
    private void resetOta() {
        otaRunning = false;
        mainHandler.removeCallbacksAndMessages(null);
        otaProtocol.clear();
    }

    private void reportProgress() {
        // Calls back only when the parser reports that progress changed, so the same value is not
        // reported twice.
        if (otaProtocol.invalidateProgress()) {
            otaCallback.onProgress(getProgress());
        }
    }

    /**
     * Queues the command (tag 7) whose success sends the first firmware packet.
     */
    private void sendStartUpdate() {
        Command command = Command.newInstance();
        command.serviceUuid = getServiceUuid();
        command.characteristicUuid = getCharacteristicUuid();
        command.type = Command.CommandType.WRITE_NO_RESPONSE;
        command.tag = 7;
        command.data = new byte[]{1, (byte) 0xFF};
        enqueueCommand(resultCallback, command);
    }

    /**
     * Queues the closing command (tag 8); its success, its error and its timeout all end the
     * update as complete.
     */
    private void sendEndCommand() {
        Command command = Command.newInstance();
        command.serviceUuid = getServiceUuid();
        command.characteristicUuid = getCharacteristicUuid();
        command.type = Command.CommandType.WRITE_NO_RESPONSE;
        command.tag = 8;
        int lastIndex = otaProtocol.getLastIndex();
        // the value is followed by its bitwise complement, both little endian
        byte[] result = (new byte[]{2, (byte) 0xFF, (byte) (lastIndex & 0xFF), (byte) ((lastIndex >> 8) & 0xFF), (byte) (~lastIndex & 0xFF), (byte) ((~lastIndex >> 8) & 0xFF), 0, 0});
        // For lastIndex 0x0123 the array is {2, 0xFF, 0x23, 0x01, 0xDC, 0xFE, 0, 0} before the
        // checksum, which is computed over all eight bytes and then passed with the array to
        // fillChecksum.
        otaProtocol.fillChecksum(result, otaProtocol.checksum(result));
        command.data = result;
        enqueueCommand(resultCallback, command);
    }

    /**
     * Queues a read when the parser index times 16 is a positive multiple of 256, that is when the
     * index is a multiple of 16. Index 16 gives 256 and queues a read, index 17 gives 272 and does
     * not, and index 0 is skipped. The return value tells the caller whether to send the next
     * packet itself.
     */
    private boolean sendReadProgress() {
        int otaProgress = otaProtocol.getIndex() * 16;
        LogUtils.e("升级", "发送read指令 " + otaProgress);
        if (otaProgress > 0 && otaProgress % 256 == 0) {
            Command command = Command.newInstance();
            command.serviceUuid = getServiceUuid();
            command.characteristicUuid = getCharacteristicUuid();
            command.type = Command.CommandType.READ;
            command.tag = 2;
            enqueueCommand(resultCallback, command);
            return true;
        }
        return false;
    }

    /**
     * The emptiness check and the poll run under the queue's lock, so they happen as one step.
     */
    private void processNextCommand() {
        final PendingCommand pendingCommand;

        // 如果队列为空则返回
        synchronized (pendingQueue) {
            if (pendingQueue.isEmpty())
                return;
            pendingCommand = pendingQueue.poll();
        }

        if (pendingCommand == null)
            return;

        //如果不是 set notify 命令，需要添加到inFlightQueue队列中
        if (pendingCommand.command.type != Command.CommandType.ENABLE_NOTIFY && pendingCommand.command.type != Command.CommandType.DISABLE_NOTIFY) {
            // Added before execution so that onResponse, onError and the retry timer find it at
            // the head.
            inFlightQueue.add(pendingCommand);
            synchronized (stateLock) {
                if (busy == false)
                    busy = true;
            }
        }

        final int delay = pendingCommand.command.delay;

        // A delayed command is not executed directly: after the delay, peekTask executes whatever
        // is then at the head of inFlightQueue.
        if (delay > 0) {
            mainHandler.postDelayed(peekTask, delay);
        } else {
            executeCommand(pendingCommand);

        }

    }

    private UUID getServiceUuid() {
        return CommandConstants.OTA_SERVICE_UUID;
    }

    private UUID getCharacteristicUuid() {
        return CommandConstants.OTA_CHARACTERISTIC_UUID;
    }

    /**
     * Restarts the retry timer, so only the most recently started command is timed.
     */
    private void startTimeoutTimer() {
        if (writeTimeout <= 0) return;
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(retryTask, writeTimeout);
    }

    /**
     * Error counterpart of dispatchResult; clearing first makes a repeated dispatch of the same
     * entry do nothing.
     */
    public void dispatchFailure(PendingCommand pendingCommand, String response) {
        if (pendingCommand != null) {
            Command command = pendingCommand.command;
            Command.Callback callback = pendingCommand.callback;

            pendingCommand.clear();
            if (callback != null) {

                callback.error(command, response);
            }
        }
    }

    /**
     * Completes the oldest in-flight command with the response; results are matched to commands
     * only by their order.
     */
    public void onResponse(Object response) {
        PendingCommand pendingCommand = inFlightQueue.poll();
        dispatchResult(pendingCommand, response);
    }

    public void onError(String response) {
        PendingCommand pendingCommand;

        pendingCommand = inFlightQueue.poll();
        dispatchFailure(pendingCommand, response);
    }

    /**
     * Asks the callback whether a timed-out command may run again; returns false when the entry
     * has no callback or was already cleared. The entry is left cleared in every case.
     */
    public boolean dispatchReadyCheck(PendingCommand pendingCommand) {
        if (pendingCommand != null) {
            Command command = pendingCommand.command;
            Command.Callback callback = pendingCommand.callback;

            pendingCommand.clear();
            if (callback != null) {
                //noinspection unchecked
                return callback.timeout(command);
            }
        }
        return false;
    }

    /**
     * Always returns true; the command either starts at once or waits in pendingQueue while busy
     * is set.
     */
    public boolean enqueueCommand(Command.Callback callback, Command command) {
        this.enqueue(new PendingCommand(callback, command));
        return true;
    }

    /**
     * The check under stateLock keeps a new command from starting while another is in flight.
     */
    private void enqueue(PendingCommand pendingCommand) {
        pendingQueue.add(pendingCommand);

        synchronized (stateLock) {
            if (busy == false) {
                processNextCommand();
            }
        }
    }

    /**
     * Starts the timeout timer before each supported command, then issues it; a start failure
     * inside the helpers ends the update at once. Other command types fall through and do nothing.
     */
    private synchronized void executeCommand(PendingCommand pendingCommand) {

        Command command = pendingCommand.command;
        switch (command.type) {

            case READ:
                startTimeoutTimer();
                readCharacteristic(pendingCommand, command.serviceUuid, command.characteristicUuid);
                break;

            case WRITE:
                startTimeoutTimer();
                writeCharacteristic(pendingCommand, command.serviceUuid, command.characteristicUuid, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, command.data);
                break;


            case READ_DESCRIPTOR:
                startTimeoutTimer();
                readDescriptor(pendingCommand, command.serviceUuid, command.characteristicUuid, command.descriptorUuid);
                break;

            case WRITE_NO_RESPONSE:
                startTimeoutTimer();
                writeCharacteristic(pendingCommand, command.serviceUuid, command.characteristicUuid, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, command.data);
                break;

            default:

                break;
        }
    }

    public int getProgress() {
        return otaProtocol.getProgress();
    }


    /**
     * Clears busy and starts the next pending command, if there is one; without this call,
     * commands queued after the first non-notify one stay in pendingQueue.
     */
    public void resumeQueue() {
        synchronized (stateLock) {
            if (busy == true) {
                busy = false;
            }
        }

        processNextCommand();
    }

    /**
     * Stops the retry timer and leaves both queues untouched.
     */
    public void cancelTimeout() {
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 重发命令
     */
    private final class RetryRunnable implements Runnable {
        @Override
        public void run() {

            synchronized (inFlightQueue) {

                PendingCommand pendingCommand = inFlightQueue.peek();

                if (pendingCommand != null) {

                    Command command = pendingCommand.command;
                    Command.Callback callback = pendingCommand.callback;

                    // 执行命令前的处理
                    boolean allow_continue = dispatchReadyCheck(pendingCommand);


                    if (allow_continue) {
                        // the check cleared the pending command, so restore it before executing again
                        pendingCommand.command = command;
                        pendingCommand.callback = callback;

                        executeCommand(pendingCommand);

                    }

                    else {
                        // Removes the entry that was only peeked at above.
                        inFlightQueue.poll();


                    }
                }

            }

        }
    }

    /**
     * This runnable is used to execute the command at the head of the queue.
     */
    private final class HeadCommandRunnable implements Runnable {
        @Override
        public void run() {
            // Holds the same lock as RetryRunnable, so the two never act on the head entry at the
            // same time.
            synchronized (inFlightQueue) {
                PendingCommand pendingCommand = inFlightQueue.peek();
                executeCommand(pendingCommand);
            }
        }
    }

    /**
     * Ends the update and reports timeout error 63003.
     */
    private class TimeoutRunnable implements Runnable {

        @Override
        public void run() {
            resetOta();
            otaCallback.onError(new MTException(63003L, "ota time out"));
        }
    }


    /**
     * Pairs a command with its callback; clear() makes each dispatch method fire at most once per
     * entry.
     */
    private final class PendingCommand {
        public Command command;
        public Command.Callback callback;

        public PendingCommand(Command.Callback callback, Command command) {
            this.callback = callback;
            this.command = command;
        }

        public void clear() {
            command = null;
            callback = null;

        }
    }

    // BLE回调
    private final class ResultCallback implements Command.Callback {

        @Override
        public void success(Command command, Object data) {
            if (!otaRunning) {
                return;
            }

            if (command.tag.equals(4)) {
                return;
            }
            else if (command.tag.equals(5)) {
                sendStartUpdate();
            }
            else if (command.tag.equals(7)) {
                sendOtaPacket(0);
            }
            else if (command.tag.equals(8)) {
                resetOta();
                reportProgress();
                // 成功
                otaCallback.onComplete();

                return;
            }
            else if (command.tag.equals(3)) {
                sendEndCommand();
            }
            else if (command.tag.equals(1)) {
                if (!sendReadProgress()) {
                    sendOtaPacket(0);
                }
            }
            else if (command.tag.equals(2)) {
                sendOtaPacket(0);
            }
        }

        @Override
        public void error(Command command, String errorMsg) {
            if (!otaRunning) {
                return;
            }

            if (command.tag.equals(8)) {
                resetOta();
                reportProgress();
                otaCallback.onComplete();

                return;
            }

            resetOta();
            otaCallback.onError(new MTException(63001L, "mac null"));
        }

        @Override
        public boolean timeout(Command command) {
            if (!otaRunning) {
                return false;
            }

            if (command.tag.equals(8)) {
                resetOta();
                reportProgress();
                otaCallback.onComplete();

            } else {
                resetOta();
                otaCallback.onError(new MTException(63003L, "ota time out"));

            }

            return false;
        }
    }

}
