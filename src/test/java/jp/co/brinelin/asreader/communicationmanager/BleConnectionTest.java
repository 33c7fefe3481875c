/*
 * Drives one whole Bluetooth LE session against the ReaderStandIn: open, start-up, a decode, a
 * large settings write and a dropped link. Connection results and all other callbacks go into two
 * copy-on-write lists, because the SDK calls back off the test thread. The test polls with Await
 * and checks the full order at the end. The main looper is idled by hand to let the link come up,
 * and SdkReset runs before and after so no manager is carried over.
 */
package jp.co.brinelin.asreader.communicationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.brinelin.asreader.Await;
import jp.co.brinelin.asreader.SdkReset;
import jp.co.brinelin.asreader.a24d.sdk.AsReader;
import jp.co.brinelin.asreader.barcodemanager.BarcodeManagerCallback;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeConst;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeManagerError;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeResult;
import jp.co.brinelin.asreader.barcodemanager.define.Symbology;
import jp.co.brinelin.asreader.communicationmanager.connection.ConnectionType;
import jp.co.brinelin.asreader.devicemanager.DeviceConst;
import jp.co.brinelin.asreader.devicemanager.DeviceManagerCallback;
import jp.co.brinelin.asreader.utility.AsReaderError;
import standin.reader.ReaderStandIn;

/** The SDK over Bluetooth LE with the reader stand-in (Robolectric has the app in the foreground). */
@RunWith(RobolectricTestRunner.class)
public class BleConnectionTest {
    private static final String BARCODE = "BLE-0123456789-ABCDEF"; // two notifications
    private final List<Boolean> connects = new CopyOnWriteArrayList<>();
    /**
     * Each entry is a short tag: "ready", "barcode " plus the text, an action name, or "error "
     * plus a code. One list therefore shows the order across both callbacks.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private ReaderStandIn reader;
    private AsReader sdk;

    @Before
    public void setUp() {
        SdkReset.reset();
        reader = new ReaderStandIn(RuntimeEnvironment.getApplication());
        sdk = AsReader.getInstance();
        // Initialized for BLE, unlike ReaderHarness, which uses USB.
        sdk.initialize(RuntimeEnvironment.getApplication(), ConnectionType.BLE);
        sdk.getDeviceManager().setCallback(new DeviceManagerCallback() {
            public void onConnect(boolean result) { connects.add(result); }
            public void onTriggerEventReceived(DeviceConst.DeviceTriggerEvent ev) { }
            public void onBatteryStateReceived(int level) { }
            public void onDeviceManagerError(AsReaderError.ErrorCode code) { events.add("error " + code); }
        });
        sdk.getBarcodeManager().setCallback(new BarcodeManagerCallback() {
            public void onReceivedBarcodeDecodeData(byte[] data) { }
            public void onReceivedBarcodeDecodeData(String data, Map<String, String> m) { events.add("barcode " + data); }
            public void onReceivedResponse(BarcodeConst.BarcodeCommandAction action, BarcodeResult result) { events.add("" + action); }
            public void onBarcodeManagerStandByReady() { events.add("ready"); }
            public void onBarcodeManagerError(BarcodeManagerError error) { events.add("error " + error); }
        });
    }

    @After
    public void tearDown() {
        SdkReset.reset();
    }

    @Test
    public void openConnectsTheReaderWhichAnswersUntilItDropsTheLink() {
        sdk.getDeviceManager().open(reader.getBluetoothDevice());
        assertEquals(List.of(), connects); // the link comes up later, as a real one does
        // Idling runs the work queued on the main looper, which is where the connect result is
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), connects);
        assertTrue(reader.isBleConnected());
        // Start-up has finished only once standby is reported; decoding is not started before
        // then.
        Await.until("the start-up queries", () -> events.contains("ready"));

        sdk.getBarcodeManager().startDecode();
        Await.until("the decode session", reader::isDecoding);
        // The barcode event matches only if both notifications were joined into one text.
        assertTrue(reader.scan(Symbology.CODE_128, BARCODE));
        Await.until("the barcode", () -> events.contains("barcode " + BARCODE));

        // A frame of many 20-byte writes is gathered whole and answered.
        sdk.getBarcodeManager().setSymbologyAllEnable(BarcodeConst.MemoryType.MEMORY_TYPE_TEMPORARY, true);
        // The reply is recorded under its action name, SETTINGS_SYMBOLOGIES.
        Await.until("the symbology settings", () -> events.contains("SETTINGS_SYMBOLOGIES"));

        reader.disconnectBle();
        // The drop is reported synchronously: connects already holds false as soon as
        // disconnectBle returns.
        assertEquals(List.of(true, false), connects);
        assertFalse(sdk.getDeviceManager().isOpen());
        // Once the link is down, pressTrigger returns false.
        assertFalse(reader.isBleConnected() || reader.pressTrigger());
        // No error was recorded at any point: the list holds exactly these three events, in this
        // order.
        assertEquals(List.of("ready", "barcode " + BARCODE, "SETTINGS_SYMBOLOGIES"), events);
    }
}
