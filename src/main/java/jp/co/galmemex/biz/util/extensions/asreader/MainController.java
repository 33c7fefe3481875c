/*
 * Bridges a USB barcode reader to the external service stub. It drives the reader through the
 * AsReader singleton and turns the reader's callbacks into events posted on the stub. The
 * constructor registers this object as both SDK callbacks, opens the device and registers a USB
 * receiver on the stub's context; dispose undoes the receiver and the open device. Most command
 * methods check isOpened first, then validate integer arguments and map them onto SDK calls.
 * Decoded barcodes, connection changes and trigger changes reach the stub as ReadBarcode,
 * ConnectStateChanged and TriggerChanged events with small JSON payloads, while the battery level
 * is only cached for getBattery.
 */
package jp.co.galmemex.biz.util.extensions.asreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.Map;

import jp.co.brinelin.asreader.a24d.sdk.AsReader;
import jp.co.brinelin.asreader.barcodemanager.BarcodeManagerCallback;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeConst;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeManagerError;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeResult;
import jp.co.brinelin.asreader.communicationmanager.connection.ConnectionType;
import jp.co.brinelin.asreader.devicemanager.DeviceConst;
import jp.co.brinelin.asreader.devicemanager.DeviceManagerCallback;
import jp.co.brinelin.asreader.utility.AsReaderError;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1.ExternalServiceStub;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.EventInfo;
import jp.co.galmemex.biz.util.extensions.RequestPermissionActivity;
import jp.co.galmemex.biz.util.poweruptool.util.Disposable;

import org.json.JSONException;
import org.json.JSONObject;

public class MainController implements Disposable,DeviceManagerCallback,BarcodeManagerCallback {
    private ExternalServiceStub m_stub = null; // Backgroundモードのサービスと通信を行うためのオブジェクト
    private Context m_ctx = null; // Contextのインスタンス
    private String mDebugLogs = "[TESTDATA]";
    /**
     * Last level from onBatteryStateReceived; -1 until the reader first reports one.
     */
    private int m_nowBattery = -1;
    /**
     * Set right after the symbol settings are sent, so startReadBarcode sends them only on its
     * first call that gets that far for this controller.
     */
    private boolean m_isBarcodeInitialized = false;
    private final boolean DEBUG_MODE = false;


    /**
     * コンストラクタ
     * @param stub Backgroundモードのサービスと通信を行うstub
     */
    public MainController(ExternalServiceStub stub) {
        // A null stub is rejected before any SDK call, so no callback or receiver is left
        // registered.
        if (stub == null) {
            throw new IllegalArgumentException("コンテキストが指定されていません");
        }
        Context ctx = stub.getContext();

        // 各種初期化を行う
        m_stub = stub;
        m_ctx = ctx;
        // Both callbacks are set before open is called, so reports raised once the device opens
        // reach onConnect and the other handlers here.
        AsReader.getInstance().getDeviceManager().setCallback(this);
        AsReader.getInstance().initialize(m_ctx,ConnectionType.USB);
        AsReader.getInstance().getBarcodeManager().setCallback(this);
        AsReader.getInstance().getDeviceManager().open();
        // リスナを設定する
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only detach is acted on; the attach and USB permission actions in the filter
                // reach this receiver but fall through without effect.
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                    // USBデバイスが切断されたとき
                    Log.i("AsReaders", "CLOSE");
                    // Closes the reader when any USB device is detached; the device carried in the
                    // intent is not checked.
                    AsReader.getInstance().getDeviceManager().close();
                }
            }
        };

        IntentFilter filter = new IntentFilter("jp.co.brinelin.asreader.communicationmanager.usb.USBManager.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Registered on the stub's context, and dispose unregisters it through the same m_ctx.
        m_ctx.registerReceiver(usbReceiver, filter);
    }

    private void requestPermisson(){
        //　権限リクエストを表示する
        RequestPermissionActivity.startPermissionRequest(m_ctx);

        //　許可が確認できるまで待機する
        RequestPermissionActivity.waitForPermissionRequested(m_ctx);

        //　権限の有無を確認する.なければ例外を送出する
        if (! RequestPermissionActivity.isAllPermissionGranted(m_ctx) ){
            throw new IllegalArgumentException("必要な権限が有効になっていません。");
        }
    }

    /**
     * バーコードシンボル設定を行う
     */
    private void setSymbolSettings() {
        // Both calls below use this memory type; startReadBarcode runs this once per controller,
        // before its first decode.
        BarcodeConst.MemoryType memoryType = BarcodeConst.MemoryType.MEMORY_TYPE_TEMPORARY;
        // すべてのシンボルを有効にする
        AsReader.getInstance().getBarcodeManager().setSymbologyAllEnable(memoryType, true);

        // 文字コードIDデータを付加する設定に変更
        AsReader.getInstance().getBarcodeManager().setBarcodeSettings(memoryType, BarcodeConst.BarcodeSettings.CHARACTER_CODE_ID_SYMBOL);
    }

    /**
     * Sets AUTO trigger mode and starts decoding with no timer arguments, then returns a fixed
     * string rather than any log text.
     */
    public String getDebugLogs() {
        //sample:　トリガーモードの設定
        AsReader.getInstance().getDeviceManager().setTriggerMode(DeviceConst.TriggerMode.AUTO);

        //バーコードを読み取る
        AsReader.getInstance().getBarcodeManager().startDecode();

        return "getDebugLogs";
    }

    public void startReadBarcode(int intStartTimer, int intStopTimer) {
        // Command methods check the connection before anything else, so with no reader they throw
        // RuntimeException before validating arguments.
        if (!isOpened()) {
            throw new RuntimeException("接続されていません");
        }

        // Each timer must lie in -1..255, where -1 marks a timer as not given; values such as -2
        // or 256 throw before anything is sent.
        if((intStartTimer < -1) || (intStartTimer > 255)){
            throw new RuntimeException("引数が不正です");
        }
        if((intStopTimer < -1) || (intStopTimer > 255)){
            throw new RuntimeException("引数が不正です");
        }

        if (!m_isBarcodeInitialized) {
            // Barcodeリーダーの初期化処理を行う
            setSymbolSettings();
            m_isBarcodeInitialized = true;
        }

        // When both timers are -1 the fixed pair (1, 254) is used; when only one is -1 it becomes
        // 0, e.g. (-1, 10) decodes with (0, 10) and (5, -1) with (5, 0).
        if((intStartTimer == -1) && (intStopTimer == -1)){
            AsReader.getInstance().getBarcodeManager().startDecode(1, 254);
        }else{
            if(intStartTimer == -1){
                intStartTimer = 0;
            }
            if(intStopTimer == -1){
                intStopTimer = 0;
            }

            AsReader.getInstance().getBarcodeManager().startDecode(intStartTimer, intStopTimer);
        }
    }

    public void stopReadBarcode() {
        if (!isOpened()) {
            throw new RuntimeException("接続されていません");
        }

        // Stops decoding started by startReadBarcode or getDebugLogs.
        AsReader.getInstance().getBarcodeManager().stopDecode();
    }

    public void startReadTag() {
        if (!isOpened()) {
            throw new RuntimeException("接続されていません");
        }

    }

    public boolean isOpened() {
        // Reads the live connection state from the SDK instead of a local flag, so it follows
        // connects and closes as they happen.
        return AsReader.getInstance().getDeviceManager().isConnected();
    }

    public void setReaderPower() {
        if (!isOpened()) {
            throw new RuntimeException("接続されていません");
        }

    }

    public void setReaderSettings(boolean externalButton, boolean continuousMode, boolean internalBuzzer, boolean internalLED) {
        if (!isOpened()) {
            throw new RuntimeException("接続されていません");
        }

        AsReader.getInstance().getDeviceManager().setReaderSettings(externalButton, continuousMode, internalLED, internalBuzzer);
    }

    /**
     * Returns the cached value without querying the reader; -1 means no report has arrived since
     * construction.
     */
    public int getBattery() {
        return m_nowBattery;
    }

    public void getReaderType() {
       if (!isOpened()) {
           throw new RuntimeException("接続されていません");
       }
    }

    public void setTriggerMode(int intMode) {
        if (!isOpened()) {
            throw new RuntimeException("接続されていません");
        }

        // Only 0 (AUTO) and 1 (MANUAL) are accepted; anything else throws before the SDK is
        // called.
        if((intMode != 0) && (intMode != 1)){
            throw new RuntimeException("引数が不正です");
        }

        if(intMode == 0){
            AsReader.getInstance().getDeviceManager().setTriggerMode(DeviceConst.TriggerMode.AUTO);
        }else if(intMode == 1){
            AsReader.getInstance().getDeviceManager().setTriggerMode(DeviceConst.TriggerMode.MANUAL);
        }
    }

    public void setStopCondition(int intCondition, int intOption) {
        if (!isOpened()) {
            throw new RuntimeException("接続されていません");
        }
    }

    public void setDecodeMode(int intMode) {
        if (!isOpened()) {
            throw new RuntimeException("接続されていません");
        }

        BarcodeConst.BarcodeSettings targetSettings = null;

        // 0 selects single and 1 continuous decode; other values throw, so targetSettings is never
        // passed on as null.
        if(intMode == 0){
            targetSettings = BarcodeConst.BarcodeSettings.DECODE_MODE_SINGLE;
        }else if(intMode == 1){
            targetSettings = BarcodeConst.BarcodeSettings.DECODE_MODE_CONTINUOUS;
        }else{
            throw new RuntimeException("引数が不正です");
        }

        AsReader.getInstance().getBarcodeManager().setDecodeMode(targetSettings);
    }

    private void onReceivedData(JSONObject payload) {
        // Each decoded barcode is posted as a ReadBarcode event whose data is the payload's JSON
        // text.
        EventInfo event = new EventInfo("ReadBarcode", payload.toString());
        m_stub.postEvent(event);
    }

    /**
     * Unregisters the receiver and closes the device. The device is closed only while connected,
     * so a second dispose or a dispose after a USB detach does nothing.
     */
    @Override
    public void dispose() {
        if (usbReceiver != null) {
            m_ctx.unregisterReceiver(usbReceiver);
            usbReceiver = null;
        }
        if (isOpened()) {
            AsReader.getInstance().getDeviceManager().close();
        }
    }


    @Override
    public void onReceivedBarcodeDecodeData(String barcodeData, Map<String, String> parameter) {

        Log.i("AsReaderExtension", "onReceivedBarcodeDecodeData:");

        // parameter may be null; then no symbol is looked up and the payload gets no type key.
        String symbol = null;
        if (parameter != null) {
            symbol = parameter.get(BarcodeConst.KEY_PARAMETER_CODE_ID_SYMBOL);
        }

        JSONObject payloadObj = new JSONObject();

        try {
            // Keys are left out rather than set to null, so a decode with neither symbol nor data
            // still posts {}. Example: symbol "A" with data "123" gives {"type":1,"data":"123"}.
            if (symbol != null) {
                payloadObj.put("type", convertSymbolToBarcodeType(symbol));
            }
            if (barcodeData != null) {
                payloadObj.put("data", barcodeData);
            }

        } catch (JSONException e) {
            // do nothing
        }
        onReceivedData(payloadObj);
    }

    @Override
    public void onReceivedBarcodeDecodeData(byte[] bytes) {
        // Raw byte results are only logged; no event is posted for them.
        Log.i("AsReaderExtension", "onReceivedBarcodeDecodeData:");
    }
    @Override
    public void onReceivedResponse(BarcodeConst.BarcodeCommandAction barcodeCommandAction, BarcodeResult barcodeResult) {
        // This handler and the other handlers below that build no payload only log; responses,
        // errors, reader info and settings are not forwarded to the stub.
        Log.i("AsReaderExtension", "onReceivedResponse:");
    }
    @Override
    public void onBarcodeManagerStandByReady() {
        Log.i("AsReaderExtension", "onBarcodeManagerStandByReady:");
    }
    @Override
    public void onBarcodeManagerError(BarcodeManagerError barcodeManagerError) {
        Log.i("AsReaderExtension", "onBarcodeManagerError:");
    }
    @Override
    public void onConnect(boolean connected) {
        Log.i("AsReaderExtension", "onConnect:");
        // 接続・切断の状態を外部へ通知する
        JSONObject payloadObj = new JSONObject();
        try {
            // Connected maps to state 1 and disconnected to 0 in the ConnectStateChanged payload.
            payloadObj.put("state", connected ? 1 : 0);
        } catch (JSONException e) {
            // do nothing
        }
        EventInfo event = new EventInfo("ConnectStateChanged", payloadObj.toString());
        m_stub.postEvent(event);
    }

    @Override
    public void onBatteryStateReceived(int level) {
        Log.i("AsReaderExtension", "onBatteryStateReceived:" + level);

        // Stored for getBattery only; no event is posted, so clients must poll for the level.
        m_nowBattery = level;
    }

    @Override
    public void onTriggerEventReceived(DeviceConst.DeviceTriggerEvent deviceTriggerEvent) {
        Log.i("AsReaderExtension", "onTriggerEventReceived: " + deviceTriggerEvent.toString());

        // トリガーの状態を外部へ通知する
        JSONObject payloadObj = new JSONObject();
        try {
            // Any trigger event other than PUSH_NONE gives state 1; PUSH_NONE gives 0.
            payloadObj.put("state", (deviceTriggerEvent != DeviceConst.DeviceTriggerEvent.PUSH_NONE) ? 1 : 0);
        } catch (JSONException e) {
            // do nothing
        }
        EventInfo event = new EventInfo("TriggerChanged", payloadObj.toString());
        m_stub.postEvent(event);
    }

    @Override
    public void onReaderInfoReceived(Map<String, String> map) {
        Log.i("AsReaderExtension", "onReaderInfoReceived:");
    }
    @Override
    public void onSetReaderSettingSuccess() {
        Log.i("AsReaderExtension", "onSetReaderSettingSuccess:");
    }
    @Override
    public void onReaderSettingReceived(Map<String, Boolean> map) {
        Log.i("AsReaderExtension", "onReaderSettingReceived:");
    }
    @Override
    public void onSetChargeControlSuccess() {
        Log.i("AsReaderExtension", "onSetChargeControlSuccess:");
    }
    @Override
    public void onDeviceManagerError(AsReaderError.ErrorCode errorCode) {
        Log.i("AsReaderExtension", "onDeviceManagerError:");
    }

    /**
     * Set by the constructor and cleared by dispose, which checks for null so the receiver is
     * unregistered at most once.
     */
    BroadcastReceiver usbReceiver;

    /**
     * Looks the code ID symbol up in a fixed table by exact, case-sensitive match. Null or an
     * unlisted symbol gives -1; e.g. "A" gives 1, "P05" gives 6, and "a" or "Q" give -1.
     */
    public static int convertSymbolToBarcodeType(String symbol){
        if(symbol == null){
            return -1;
        }
        if (symbol.equals("A")) {
            return 1;
        } else if (symbol.equals("z")) {
            return 5;
        } else if (symbol.equals("P05")) {
            return 6;
        } else if (symbol.equals("F")) {
            return 9;
        } else if (symbol.equals("D")) {
            return 11;
        } else if (symbol.equals("E")) {
            return 12;
        } else if (symbol.equals("B")) {
            return 13;
        } else if (symbol.equals("C")) {
            return 14;
        } else if (symbol.equals("J")) {
            return 16;
        } else if (symbol.equals("P01")) {
            return 17;
        } else if (symbol.equals("R")) {
            return 18;
        } else if (symbol.equals("P0H")) {
            return 22;
        } else if (symbol.equals("K")) {
            return 23;
        } else if (symbol.equals("P02")) {
            return 24;
        } else if (symbol.equals("P00")) {
            return 26;
        } else if (symbol.equals("X")) {
            return 27;
        } else {
            return -1;
        }
    }

}
