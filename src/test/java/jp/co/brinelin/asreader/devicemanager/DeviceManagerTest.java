/*
 * Tests the device manager over USB through ReaderHarness. It covers reading back reader info and
 * settings, the sleep time range, HID mode and battery level scaling. It also covers replies being
 * dropped when no device callback is set. Finally it checks how the connection follows the app's
 * foreground state and USB attach and detach, unless control is handed to the caller. Callback
 * values are taken in arrival order, while state kept by the ReaderStandIn is polled with Await.
 */
package jp.co.brinelin.asreader.devicemanager;

import static jp.co.brinelin.asreader.devicemanager.DeviceConst.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

import jp.co.brinelin.asreader.Await;
import jp.co.brinelin.asreader.ReaderHarness;
import jp.co.brinelin.asreader.a24d.sdk.AsReader;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeConst.BarcodeCommandAction;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeConst.BarcodeSettings;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeManagerError;
import jp.co.brinelin.asreader.barcodemanager.define.Symbology;
import jp.co.brinelin.asreader.communicationmanager.connection.ConnectionType;
import jp.co.brinelin.asreader.devicemanager.DeviceManager.ConnectionControlMode;
import jp.co.brinelin.asreader.utility.AsReaderError.ErrorCode;

public class DeviceManagerTest extends ReaderHarness {

    private static Map<String, String> info(String model, String hardware, String firmware) {
        return Map.of(KEY_INFO_MODEL_NAME, model, KEY_INFO_HARDWARE_VERSION, hardware, KEY_INFO_FIRMWARE_VERSION, firmware);
    }

    @Test
    public void readerInfoIsWhatTheReaderSent() {
        connect();
        dm().getReaderInfo();
        assertEquals(info("StandIn-Reader-01", "HW-1.00", "FW-1.00"), take("info"));
    }

    @Test
    public void readerSettingsReadBackAsLastSet() {
        connect();
        dm().setReaderSettings(false, true, true, false);
        // The reply to the write is consumed first, so the read is sent only after the write has
        // been confirmed.
        take("settingsSet");
        dm().getReaderSettings();
        assertEquals(Map.of(KEY_PARAMETER_SCAN_BEEP, false, KEY_PARAMETER_SCAN_VIBRATION, true, KEY_PARAMETER_SCAN_AIMER,
                true, KEY_PARAMETER_LED, false), take("settings"));
    }

    @Test
    public void sleepTimeReadsBackAsSetAndOneOutOfRangeIsNotSent() {
        connect();
        dm().setSleepTime(200);
        // 256 is not sent, so the read returns the 200 from the first call.
        dm().setSleepTime(256);
        dm().getSleepTime();
        assertEquals(200, take("sleep"));
    }

    @Test
    public void hidModeIsSentAsSet() {
        connect();
        dm().setHIDMode(true);
        // HID mode has no reply callback here, so the test polls the reader until it shows 1.
        Await.until("HID mode on at the reader", () -> reader.hidMode() == 1);
        dm().setHIDMode(false);
        Await.until("HID mode off at the reader", () -> reader.hidMode() == 0);
    }

    @Test
    public void withNoCallbackSendFailuresAndRepliesAreDropped() {
        // Set up like initialize(), but the device callback is left unset, so whatever the device
        // manager would report has nowhere to go.
        reader.attach();
        AsReader.getInstance().initialize(app, ConnectionType.USB);
        bm().setCallback(this);
        dm().getReaderInfo(); // nothing is open yet
        dm().open();
        take("standby");
        dm().setReaderSettings(true, true, true, true);
        dm().getSleepTime();
        bm().getStopCondition(); // answered after the two replies above, on the same receive thread
        // The stop-condition reply comes after the two earlier replies on the same thread. Taking
        // it shows those replies were handled and dropped without stopping the receive thread.
        take("response " + BarcodeCommandAction.GET_INFO_STOP_CONDITION);
    }

    @Test
    public void batteryLevelIsClampedAndEqualBoundsDoNotDivideByZero() {
        connect();
        // Each call gives a raw level with a low and a high bound. 120 with bounds 50 and 100
        // clamps to 100, and 40 clamps to 0. Equal bounds of 60 give 0 rather than dividing by
        // zero.
        reader.reportBattery(120, 50, 100);
        reader.reportBattery(40, 50, 100);
        reader.reportBattery(60, 60, 60);
        assertEquals(100, take("battery"));
        assertEquals(0, take("battery"));
        assertEquals(0, take("battery"));
    }

    @Test
    public void appInFrontOpensTheReaderAndAttachDetachFollowIt() {
        initialize();
        // Starting an activity brings the app to the front. With the default connection control
        // this opens the reader with no call to open().
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
        assertEquals(true, take("connect"));
        take("standby");
        // Detach and attach are followed: connect false, then connect true and a fresh standby.
        reader.detach();
        assertEquals(false, take("connect"));
        reader.attach();
        assertEquals(true, take("connect"));
        take("standby");

        activity.stop(); // the process is still in the foreground: another activity of the app
        assertTrue(dm().isOpen());
        activity.restart();
        // With its only process reported as cached, the app counts as in the background, so the
        // next stop closes the reader.
        RunningAppProcessInfo process = new RunningAppProcessInfo();
        process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
        activity.stop();
        assertEquals(false, take("connect"));
        assertFalse(dm().isOpen());
    }

    @Test
    public void userControlLeavesTheConnectionToTheCaller() {
        initialize();
        // Under USER control, neither the activity start nor the attach opens the reader.
        dm().setConnectionControlMode(ConnectionControlMode.USER);
        Robolectric.buildActivity(Activity.class).create().start();
        reader.attach();
        assertFalse(dm().isOpen());
        dm().open();
        take("standby");
        assertEquals(true, take("connect"));
        reader.detach();
        // In USER mode the SDK leaves a detach to the caller and still reports itself connected.
        assertFalse(has("connect"));
        assertTrue(dm().isConnected());
    }

    @Test
    public void failedReplyReachesDeviceError() {
        connect();
        reader.setDecoderFault(true);
        bm().startDecode();
        // The same refused start that BarcodeManagerTest sees as a barcode error also reaches the
        // device callback as OPERATION_FAILED.
        assertEquals(ErrorCode.OPERATION_FAILED, take("deviceError"));
    }
}
