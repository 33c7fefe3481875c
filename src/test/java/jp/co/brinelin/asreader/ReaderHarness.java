/*
 * Base for Robolectric tests that drive the SDK singleton over USB against a ReaderStandIn and
 * check its callbacks. Each callback is appended to a shared list as a name and a value. take()
 * waits up to five seconds through Await for the oldest entry with that name not yet taken, then
 * removes it and returns its value, so each name is consumed in arrival order. Setup and teardown
 * both run SdkReset, so no singleton from an earlier test is reused. A test then calls
 * initialize() or connect(), and connect() returns only after the standby callback.
 */
package jp.co.brinelin.asreader;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.brinelin.asreader.a24d.sdk.AsReader;
import jp.co.brinelin.asreader.barcodemanager.*;
import jp.co.brinelin.asreader.barcodemanager.define.*;
import jp.co.brinelin.asreader.communicationmanager.connection.ConnectionType;
import jp.co.brinelin.asreader.devicemanager.*;
import jp.co.brinelin.asreader.utility.AsReaderError;
import standin.reader.ReaderStandIn;

/**
 * A caller of the SDK over USB with the stand-in reader: records every callback as (name, value),
 * in order, from whatever thread the SDK calls on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderHarness implements DeviceManagerCallback, BarcodeManagerCallback {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected ReaderStandIn reader;
    /**
     * Each entry is a two-element array of name and value. The list is copy-on-write because the
     * SDK appends from its receive thread while the test thread scans and removes; iteration runs
     * over a snapshot, so it never throws ConcurrentModificationException.
     */
    private final List<Object[]> events = new CopyOnWriteArrayList<>();

    @Before
    public void plugIn() {
        SdkReset.reset();
        reader = new ReaderStandIn(app);
    }

    @After
    public void unplug() {
        SdkReset.reset();
        // A test may already have detached the reader, so detach runs only while it is still
        // attached.
        if (reader.isAttached()) reader.detach();
    }

    protected static DeviceManager dm() { return AsReader.getInstance().getDeviceManager(); }

    protected static BarcodeManager bm() { return AsReader.getInstance().getBarcodeManager(); }

    /** Attaches the reader and initializes the SDK with this as both callbacks; nothing is opened. */
    protected AsReader initialize() {
        reader.attach();
        AsReader.getInstance().initialize(app, ConnectionType.USB);
        // Callbacks are set only after initialize, so nothing the SDK reports before this point is
        // recorded.
        dm().setCallback(this);
        bm().setCallback(this);
        return AsReader.getInstance();
    }

    protected void connect() {
        initialize();
        dm().open();
        // open() only starts the connection. Taking standby here waits for the start-up to finish
        // and removes that event; any connect event stays in the list.
        take("standby");
    }

    /** Waits for the first callback of that name not yet taken, removes it and gives its value. */
    protected Object take(String name) {
        // A one-slot array lets the lambda, which may only capture effectively final locals, hand
        // back the entry it found.
        Object[][] found = new Object[1][];
        Await.until(name, () -> (found[0] = first(name)) != null);
        // List.remove compares with equals, which for arrays is reference identity. So exactly
        // this entry goes, even if an equal name and value was recorded twice.
        events.remove(found[0]);
        return found[0][1];
    }

    protected BarcodeResult.Result response(BarcodeConst.BarcodeCommandAction action) {
        return ((BarcodeResult) take("response " + action)).getResult();
    }

    /**
     * Does not wait: it sees only events already recorded when it is called.
     */
    protected boolean has(String name) { return first(name) != null; }

    private Object[] first(String name) {
        for (Object[] event : events) if (event[0].equals(name)) return event;
        return null;
    }

    protected void awaitDecoding(boolean decoding) {
        // Polls the reader's own state, because starting or stopping a decode session has no
        // callback of its own here.
        Await.until("decoding " + decoding, () -> reader.isDecoding() == decoding);
    }

    private void record(String name, Object value) { events.add(new Object[]{name, value}); }

    @Override public void onConnect(boolean result) { record("connect", result); }
    @Override public void onTriggerEventReceived(DeviceConst.DeviceTriggerEvent event) { record("trigger", event); }
    @Override public void onBatteryStateReceived(int level) { record("battery", level); }
    @Override public void onDeviceManagerError(AsReaderError.ErrorCode code) { record("deviceError", code); }
    @Override public void onSetReaderSettingSuccess() { record("settingsSet", true); }
    @Override public void onReaderSettingReceived(Map<String, Boolean> settings) { record("settings", settings); }
    @Override public void onReaderInfoReceived(Map<String, String> info) { record("info", info); }
    @Override public void onSleepTimeReceived(int sleepTime) { record("sleep", sleepTime); }
    /**
     * Raw decode bytes are not recorded; tests check the text form below.
     */
    @Override public void onReceivedBarcodeDecodeData(byte[] data) { }

    /** Recorded as "decode": the keys given, with the text under KEY_PARAMETER_BARCODE_STRING. */
    @Override
    public void onReceivedBarcodeDecodeData(String text, Map<String, String> parameter) {
        // The map is copied so that adding the text key leaves the SDK's map unchanged.
        Map<String, String> decode = new HashMap<>(parameter);
        decode.put(BarcodeConst.KEY_PARAMETER_BARCODE_STRING, text);
        record("decode", decode);
    }

    @Override
    public void onReceivedResponse(BarcodeConst.BarcodeCommandAction action, BarcodeResult result) {
        record("response " + action, result);
    }

    @Override public void onBarcodeManagerStandByReady() { record("standby", true); }
    @Override public void onBarcodeManagerError(BarcodeManagerError error) { record("barcodeError", error); }
}
