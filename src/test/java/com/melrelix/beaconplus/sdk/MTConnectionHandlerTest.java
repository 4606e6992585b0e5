/*
 * Drives MTConnectionHandler over a real connection. Each test starts from the scan and
 * password-checked connect built in connect(), calls handler commands, then checks two things: the
 * MTCOperationCallback results and the state the BeaconDevice ends up holding. Handler work
 * completes only when the main looper is idled, so most calls are followed by idle(), and the
 * results collect in call order in one shared list. Two tests skip the link and hand raw replies
 * straight to the connection listener through reply(), to check how failure codes and sensor
 * records are read.
 */
package com.melrelix.beaconplus.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melrelix.beaconplus.sdk.base.BaseBleManager;
import com.melrelix.beaconplus.sdk.enums.*;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.frames.*;
import com.melrelix.beaconplus.sdk.interfaces.*;
import com.melrelix.beaconplus.sdk.model.*;
import com.teltavik.gem.stubs.beacon.BeaconDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The connection handler, against the beacon stand-in over a connection the SDK set up. */
@RunWith(RobolectricTestRunner.class)
public class MTConnectionHandlerTest {
    /**
     * Collects every callback outcome and connection status as text, in arrival order; connect()
     * clears it, so each test sees only its own entries.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Records "ok" on success and the error's message otherwise, so a rejected write shows up as
     * its message, such as "Failed".
     */
    private final MTCOperationCallback record = (success, error) -> results.add(success ? "ok" : error.getMessage());
    private BeaconDevice beacon;
    private MTConnectionHandler handler;

    @Before
    public void connect() {
        // Both managers are singletons held in statics that outlive each test's application;
        // clearing them makes getInstance build a fresh central manager on the new application.
        ReflectionHelpers.setStaticField(MTCentralManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BaseBleManager.class, "instance", null);
        beacon = new BeaconDevice("C3:00:00:00:00:07", "Beacon", 90, "minew123");
        MTCentralManager central = MTCentralManager.getInstance(RuntimeEnvironment.getApplication());
        List<MTPeripheral> found = new ArrayList<>();
        central.setMTCentralManagerListener(found::addAll);
        central.startScan();
        // Idling delivers the scan results to the listener; found.get(0) below relies on the
        // beacon created above having been found.
        idle();
        central.connect(found.get(0), new ConnectionStatueListener() {
            public void onUpdateConnectionStatus(ConnectionStatus status, GetPasswordListener password) {
                results.add(status.name());
                // Only a status update that carries a password listener gets the password; the
                // assertion below expects exactly PASSWORDVALIDATING and then COMPLETED.
                if (password != null) {
                    password.getPassword("minew123");
                }
            }

            public void onError(MTException e) {
            }
        });
        idle();
        assertEquals(List.of("PASSWORDVALIDATING", "COMPLETED"), results);
        results.clear();
        // The connected peripheral's handler is taken from its field so the tests can call it
        // directly.
        handler = found.get(0).mMTConnectionHandler;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void passwordChangeRemovalAndFactoryReset() {
        handler.modifyPassword("12345678", record);
        idle();
        assertEquals("12345678", beacon.password);
        handler.removePassword(record);
        idle();
        assertFalse(beacon.passwordRequired);
        // A factory reset is expected to restore the password given to the BeaconDevice
        // constructor and to require it again.
        handler.resetFactorySetting(record);
        idle();
        assertEquals(List.of("ok", "ok", "ok"), results);
        assertEquals("minew123", beacon.password);
        assertTrue(beacon.passwordRequired);
    }

    @Test
    public void connectableAndBroadcastRate() {
        handler.updateConnectable(Connectable.CONNECTABLE_NO, record);
        idle();
        assertFalse(beacon.connectable);
        // Two commands are queued before a single idle; both complete and report in the order
        // issued, giving three "ok" entries with the first.
        handler.updateConnectable(Connectable.CONNECTABLE_YES, record);
        handler.setBroadcastRate(100, record);
        idle();
        assertTrue(beacon.connectable);
        assertEquals(100, beacon.broadcastRate);
        assertEquals(List.of("ok", "ok", "ok"), results);
    }

    @Test
    public void vibrationSettingsAndAlarmTimes() {
        handler.setVibrationSensitivity(new byte[]{2}, record);
        handler.setVibrationsensorStatus(new byte[]{1}, record);
        // Three periods, each given as start, end and switch value; the switch 0x7F reads back
        // below as 127 in the first period's text.
        handler.setAlarmTime("08:30", "17:00", 0x7F, "00:00", "06:15", 1, "12:00", "13:05", 0, record);
        idle();
        assertEquals(List.of("ok", "ok", "ok"), results);
        // Each inquiry is idled on its own, so its line lands after the three write results and
        // before the next inquiry's line.
        handler.inquireVibrationSensitivity(model -> results.add("sensitivity " + ((VibrationSensorModel) model).getVibrationState()));
        idle();
        handler.inquireVibrationsensorStatus(model -> results.add("switch " + ((VibrationStatusModel) model).getVibrationStatus()));
        idle();
        handler.inquireAlarmTime(model -> results.add(model.toString()));
        idle();
        assertEquals(List.of("ok", "ok", "ok", "sensitivity 2", "switch 1", "1: 08:30-17:00 switch 127",
                "2: 00:00-06:15 switch 1", "3: 12:00-13:05 switch 0"), results);
    }

    @Test
    public void slotFramesOfEachType() {
        IBeaconFrame iBeacon = (IBeaconFrame) frame(new IBeaconFrame(), FrameType.FrameiBeacon);
        iBeacon.setUuid("E2C56DB5DFFB48D2B060D0F5A71096E0");
        iBeacon.setMajor(1);
        iBeacon.setMinor(2);
        write(iBeacon, 0);
        UidFrame uid = (UidFrame) frame(new UidFrame(), FrameType.FrameUID);
        uid.setNamespaceId("0102030405060708090A");
        uid.setInstanceId("0B0C0D0E0F10");
        write(uid, 2);
        UrlFrame url = (UrlFrame) frame(new UrlFrame(), FrameType.FrameURL);
        url.setUrlString("https://www.example.com/");
        write(url, 3);
        write(frame(new MinewFrame(), FrameType.FrameHTSensor), 4);
        // A second HT sensor frame, in another slot, is expected to fail, and so is a device-info
        // frame in that slot, while a LineBeacon frame there is accepted.
        write(frame(new MinewFrame(), FrameType.FrameHTSensor), 5);
        write(frame(new DeviceInfoFrame(), FrameType.FrameDeviceInfo), 5);
        write(frame(new LineBeaconFrame(), FrameType.FrameLineBeacon), 5);
        // An unparseable UUID makes the write fail and leaves slot 0 holding the earlier frame, as
        // the slot check below shows.
        iBeacon.setUuid("not a uuid");
        write(iBeacon, 0);
        assertEquals(List.of("ok", "ok", "ok", "ok", "Failed", "Failed", "ok", "Failed"), results);
        assertEquals("iBeacon E2C56DB5DFFB48D2B060D0F5A71096E0 major 1 minor 2", beacon.slot(0));
        // The UID slot reads as 00 followed by the namespace and instance hex run together.
        assertEquals("000102030405060708090A0B0C0D0E0F10", beacon.slot(2));
        assertTrue(beacon.slot(3).startsWith("10016578616D706C65"));
        assertEquals("A101", beacon.slot(4));
        assertEquals("A114", beacon.slot(5));
        // Writing a FrameNone frame leaves the slot empty.
        write(frame(new MinewFrame(), FrameType.FrameNone), 4);
        assertEquals("", beacon.slot(4));
    }

    @Test
    public void failureRepliesAreReported() {
        // Off the link, only the replies handed in below reach the handler.
        handler.setConnectState(ConnectState.ConnectionStateDisconnected);
        // Each round calls setAlarmTime and answers commands 59, 61 and 63, with status 0 for all
        // but one, which gets 1: 59 in the first round, 61 in the second. Each round is expected
        // to add a single Failed, whichever reply is rejected.
        for (int rejected : new int[]{59, 61}) {
            handler.setAlarmTime("08:30", "17:00", 1, "00:00", "06:15", 1, "12:00", "13:05", 1, record);
            for (int command = 59; command <= 63; command += 2) {
                reply(command, command == rejected ? 1 : 0);
            }
        }
        // A data byte of 1 rejects here too; with the two rounds above it gives the three Failed
        // entries.
        handler.setTriggerCondition(handler.triggers.get(0), record::onOperation);
        reply(23, 1);
        assertEquals(List.of("Failed", "Failed", "Failed"), results);
    }

    @Test
    public void sensorRecordsUnderACommaDecimalLocale() {
        // Swaps in, by reflection, a callback that records each model's temperature field as text.
        ReflectionHelpers.setField(handler.getMtSensorHandler(), "onSensorOperateCallback",
                (MTSensorOperateCallback) model -> results.add("" + ReflectionHelpers.getField(model, "temperature")));
        Locale locale = Locale.getDefault();
        // German formatting uses a comma as the decimal separator, yet the expected 25.5 and -2.75
        // use a point, so the readings must not depend on the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            reply(12, 0, 0, 0, 1, 25, 0x80, 40, 0x40);
            reply(51, 0, 0, 0, 1, -3, 0x40);
        } finally {
            // Restored in finally so that an exception from reply() cannot leave the German locale
            // in place for later tests.
            Locale.setDefault(locale);
        }
        assertEquals(List.of("25.5", "-2.75"), results);
    }

    /** Hands the handler a reply of the beacon: 1, length (1 + data length), command, data. */
    private void reply(int command, int... data) {
        // Replies are padded with zeros to 16 bytes; for example reply(23, 1) hands over 1, 2, 23,
        // 1 and then twelve zero bytes.
        byte[] bytes = new byte[16];
        bytes[0] = 1;
        bytes[1] = (byte) (data.length + 1);
        bytes[2] = (byte) command;
        for (int i = 0; i < data.length; i++) {
            bytes[3 + i] = (byte) data[i];
        }
        // The tests assert right after reply() without idling, so the handler's callbacks are
        // expected to run during this call.
        handler.getConnectionListener().onReceiveData(bytes);
    }

    private static MinewFrame frame(MinewFrame frame, FrameType type) {
        // Sets the type on the given instance and returns that instance, so a frame can be built
        // and typed in one expression.
        frame.setFrameType(type);
        return frame;
    }

    private void write(MinewFrame frame, int slot) {
        // Idling after each write delivers its callback before the next write starts, which keeps
        // the results in write order.
        handler.writeSlotFrame(frame, slot, record);
        idle();
    }
}
