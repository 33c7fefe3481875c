package jp.co.galmemex.biz.util.extensions.asreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.brinelin.asreader.Await;
import jp.co.brinelin.asreader.SdkReset;
import jp.co.brinelin.asreader.a24d.sdk.AsReader;
import jp.co.brinelin.asreader.barcodemanager.define.Symbology;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1.ExternalServiceStub;
import standin.reader.ReaderStandIn;

/**
 * The service's jobs, called by name as the host app calls them, with the reader stand-in attached.
 */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    /**
     * Exception messages the service gives for a call made with no open reader and for an argument
     * out of range.
     */
    private static final String NOT_CONNECTED = "接続されていません";
    private static final String BAD_ARGUMENT = "引数が不正です";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private ReaderStandIn reader;
    private MainService service;
    /**
     * Non-null from binding until the service is unbound; tearDown unbinds only then, so a test
     * that unbinds itself sets it back to null.
     */
    private ExternalServiceStub stub;

    @Before
    public void setUp() {
        SdkReset.reset();
        reader = new ReaderStandIn(app);
    }

    @After
    public void tearDown() {
        if (stub != null) {
            service.onUnbind(new Intent());
        }
        SdkReset.reset();
    }

    /** Binds the service as the host does and waits for the reader's start-up exchange. */
    private void bind() {
        service = Robolectric.buildService(MainService.class).create().get();
        stub = (ExternalServiceStub) service.onBind(new Intent());
        stub.setEventListener(event -> events.add(event.getName() + " " + event.getPayload()));
        // The start-up exchange happens only with a reader plugged in; without one there is no log
        // line to wait for and the wait would time out.
        if (reader.isAttached()) {
            Await.until("the start-up exchange", () -> ShadowLog.getLogsForTag("AsReaderExtension").stream()
                    .anyMatch(log -> log.msg.startsWith("onBarcodeManagerStandByReady")));
        }
        // Before the handshake the stub knows no function names, so every call would fail with an
        // unknown-function error.
        stub.handshake();
    }

    private Object call(String name, Object... args) throws Exception {
        return stub.call(name, args);
    }

    /**
     * Returns the failed call's message; fail throws, so the final return is never reached when
     * the call succeeds.
     */
    private String error(String name, Object... args) {
        try {
            stub.call(name, args);
        } catch (ExternalServiceStub.CallException e) {
            return e.getMessage();
        }
        fail(name + " did not fail");
        return null;
    }

    private void awaitEvent(String event) {
        Await.until(event, () -> events.contains(event));
    }

    private void awaitDecoding(boolean decoding) {
        Await.until("decoding " + decoding, () -> reader.isDecoding() == decoding);
    }

    @Test
    public void bindOpensTheReaderAndUnbindClosesIt() throws Exception {
        reader.attach();
        service = Robolectric.buildService(MainService.class).create().get();
        stub = (ExternalServiceStub) service.onBind(new Intent());
        stub.setEventListener(event -> events.add(event.getName() + " " + event.getPayload()));
        // The connect event is posted while binding, before any listener is set; the stub holds it
        // and delivers it from setEventListener, so it is already in the list here.
        assertEquals("[ConnectStateChanged {\"state\":1}]", events.toString());
        // Before the handshake the name is unknown, and the message carries it: "Unknown function:
        // isOpened".
        assertTrue(error("isOpened").contains("isOpened"));

        stub.handshake();
        assertEquals(true, call("isOpened"));

        service.onUnbind(new Intent());
        assertFalse(AsReader.getInstance().getDeviceManager().isConnected());
        // Unbinding must also unregister the receiver for the USB permission action.
        assertFalse(shadowOf(app).getRegisteredReceivers().stream().anyMatch(
                wrapper -> wrapper.intentFilter.hasAction("jp.co.brinelin.asreader.communicationmanager.usb.USBManager.USB_PERMISSION")));
        error("isOpened");
        // Already unbound above; null keeps tearDown from unbinding a second time.
        stub = null;
    }

    @Test
    public void withNoReaderIsOpenedIsFalseAndReaderFunctionsThrow() throws Exception {
        bind();
        assertEquals(false, call("isOpened"));
        // getBattery does not check the connection: it answers -1, the value before any battery
        // report.
        assertEquals(-1, call("getBattery"));
        for (String name : new String[]{"startReadTag", "setReaderPower", "getReaderType", "stopReadBarcode"}) {
            assertEquals(name, NOT_CONNECTED, error(name));
        }
        assertEquals(NOT_CONNECTED, error("setStopCondition", 0, 0));
        // The connection is checked before the arguments.
        assertEquals(NOT_CONNECTED, error("startReadBarcode", 999, 999));
        assertEquals(NOT_CONNECTED, error("setTriggerMode", 5));
    }

    @Test
    public void connectionOnlyFunctionsAnswerWhileOpen() throws Exception {
        reader.attach();
        bind();
        call("startReadTag");
        call("setReaderPower");
        call("getReaderType");
        call("setStopCondition", 1, 2);
    }

    @Test
    public void startReadBarcodeSetsTheReaderUpAndBarcodesReachTheHost() throws Exception {
        reader.attach();
        bind();
        reader.setDecoderFault(false);
        call("startReadBarcode");
        awaitDecoding(true);
        // Mode 0x02 is the Symbol code ID, so the CODE_128 scan arrives prefixed with "D" and maps
        // to type 11.
        assertEquals(0x02, reader.codeIdMode());
        for (Symbology symbology : Symbology.values()) {
            assertTrue(symbology.name(), reader.isSymbologyEnabled(symbology));
        }
        assertTrue(reader.scan(Symbology.CODE_128, "ABC-123"));
        awaitEvent("ReadBarcode {\"type\":11,\"data\":\"ABC-123\"}");

        // A negative time turns into 0, no time limit, as the range test shows with
        // assertDecodeStart(10, 0, 10, -1).
        call("startReadBarcode", 10, -1);
        awaitDecoding(true);
        assertTrue(reader.scan(Symbology.QR_CODE, "https://example.com"));
        // The slashes come back escaped in the JSON payload.
        awaitEvent("ReadBarcode {\"type\":17,\"data\":\"https:\\/\\/example.com\"}");

        call("stopReadBarcode");
        awaitDecoding(false);
    }

    private void assertDecodeStart(int count, int seconds, Object... args) throws Exception {
        call("stopReadBarcode");
        awaitDecoding(false);
        call("startReadBarcode", args);
        Await.until("decode start", () -> reader.lastDecodeStart()[1] == seconds);
        assertArrayEquals(new int[]{count, seconds}, reader.lastDecodeStart());
    }

    @Test
    public void startReadBarcodeArgumentsTakeTheirDefaultsAndRange() throws Exception {
        reader.attach();
        bind();
        // With no arguments the defaults are a count of 1 and 254 seconds.
        assertDecodeStart(1, 254);
        assertDecodeStart(0, 30, -1, 30);
        // A count left out is no count limit: each barcode scanned reaches the host.
        assertTrue(reader.scan(Symbology.CODE_128, "FIRST"));
        assertTrue(reader.scan(Symbology.CODE_128, "SECOND"));
        awaitEvent("ReadBarcode {\"type\":11,\"data\":\"FIRST\"}");
        awaitEvent("ReadBarcode {\"type\":11,\"data\":\"SECOND\"}");
        assertDecodeStart(10, 0, 10, -1);
        // 255 is the largest count and time accepted; -2 and 256 are refused.
        assertDecodeStart(255, 255, 255, 255);
        assertEquals(BAD_ARGUMENT, error("startReadBarcode", -2, 0));
        assertEquals(BAD_ARGUMENT, error("startReadBarcode", 0, 256));
    }

    @Test
    public void setReaderSettingsSendsTheFourSettings() throws Exception {
        reader.attach();
        bind();
        // Arguments are button, continuous, buzzer, LED; the controller hands LED before buzzer.
        call("setReaderSettings", 2, 0, 1, 0);
        // Factory defaults leave every byte at 0xFF, so byte 1 turning to 0 shows the settings
        // have arrived.
        Await.until("settings", () -> reader.deviceSettings()[0] == (byte) 0xFF && reader.deviceSettings()[1] == 0);
        assertArrayEquals(new byte[]{(byte) 0xFF, 0, 0, (byte) 0xFF}, reader.deviceSettings());
    }

    @Test
    public void getBatteryGivesTheLastReportedLevel() throws Exception {
        reader.attach();
        bind();
        assertEquals(-1, call("getBattery"));
        // The report carries current 75, min 50 and max 100; getBattery answers 50.
        reader.reportBattery(75, 50, 100);
        Await.until("battery", () -> service.getBattery() != -1);
        assertEquals(50, call("getBattery"));
    }

    @Test
    public void manualTriggerReachesTheHostAndOtherModesThrow() throws Exception {
        reader.attach();
        bind();
        call("setTriggerMode", 1);
        reader.pressTrigger();
        awaitEvent("TriggerChanged {\"state\":1}");
        reader.releaseTrigger();
        awaitEvent("TriggerChanged {\"state\":0}");
        // In manual mode the trigger is only reported to the host and starts no decoding.
        assertFalse(reader.isDecoding());
        assertEquals(BAD_ARGUMENT, error("setTriggerMode", 5));
    }

    @Test
    public void autoTriggerDecodesInTheDecodeModeSet() throws Exception {
        reader.attach();
        bind();
        // Mode 0 makes the trigger start decoding itself; decode mode 1 keeps decoding until
        // release, so both scans are sent.
        call("setTriggerMode", 0);
        call("setDecodeMode", 1);
        reader.pressTrigger();
        awaitDecoding(true);
        assertTrue(reader.scan(Symbology.CODE_39, "ONE"));
        assertTrue(reader.scan(Symbology.CODE_39, "TWO"));
        // No startReadBarcode has set the Symbol code ID up: the type is left out.
        awaitEvent("ReadBarcode {\"data\":\"TWO\"}");
        reader.releaseTrigger();
        awaitDecoding(false);

        call("setDecodeMode", 0);
        // In decode mode 0 the session ends after one barcode, so decoding stops without a
        // release.
        reader.pressTrigger();
        awaitDecoding(true);
        assertTrue(reader.scan(Symbology.CODE_39, "THREE"));
        awaitDecoding(false);
        // In auto mode no TriggerChanged events reach the host.
        assertFalse(events.contains("TriggerChanged {\"state\":1}"));
        assertEquals(BAD_ARGUMENT, error("setDecodeMode", 2));
    }

    @Test
    public void debugLogsSwitchesToAutoAndStartsDecoding() throws Exception {
        reader.attach();
        bind();
        call("setTriggerMode", 1);
        // The call answers "getDebugLogs" and starts decoding although manual mode was set; after
        // stopping, a trigger press starts decoding again, so the mode is now auto.
        assertEquals("getDebugLogs", call("__debugLogs"));
        awaitDecoding(true);
        call("stopReadBarcode");
        awaitDecoding(false);
        reader.pressTrigger();
        awaitDecoding(true);
    }

    @Test
    public void getVersionGivesTheApkVersionName() throws Exception {
        bind();
        assertEquals("1.0.1_r2015", call("getVersion"));
    }

    @Test
    public void usbDetachClosesTheReaderAndTellsTheHost() throws Exception {
        reader.attach();
        bind();
        // Detaching broadcasts DETACHED; the service posts state 0 and isOpened turns false.
        reader.detach();
        awaitEvent("ConnectStateChanged {\"state\":0}");
        assertEquals(false, call("isOpened"));
    }

    @Test
    public void symbolCodeIdsMapToBarcodeTypes() {
        // Symbol code IDs map to the same types the ReadBarcode events carry, e.g. "P01" is 17 as
        // for QR_CODE; lower case and null give -1.
        assertEquals(1, MainController.convertSymbolToBarcodeType("A"));
        assertEquals(17, MainController.convertSymbolToBarcodeType("P01"));
        assertEquals(27, MainController.convertSymbolToBarcodeType("X"));
        assertEquals(-1, MainController.convertSymbolToBarcodeType("a"));
        assertEquals(-1, MainController.convertSymbolToBarcodeType(null));
    }
}
