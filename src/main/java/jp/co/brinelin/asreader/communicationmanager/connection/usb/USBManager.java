/*
 * Drives a USB serial link to a reader of one vendor ID, using CDC-ACM control requests over one
 * process-wide instance that holds the device, connection, interfaces, endpoints and state flags.
 * initialize() must run before open(), because device lookup and the permission request use the
 * stored context. open() finds the device and checks permission; without permission it registers a
 * receiver, asks the user and returns, so the caller must call open() again once permission is
 * granted. A full open claims both interfaces, raises the control lines, sets 115200 8N1 and finds
 * the bulk endpoints. It then starts a receive thread that hands each chunk to the callback, while
 * sendData() writes to the bulk OUT endpoint. close() clears the flags, which stops the loop,
 * releases the interfaces and drops the device.
 */
package jp.co.brinelin.asreader.communicationmanager.connection.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.nio.ByteBuffer;

import jp.co.brinelin.asreader.communicationmanager.connection.ConnectionCallback;
import jp.co.brinelin.asreader.utility.LogLevel;
import jp.co.brinelin.asreader.utility.SDKLog;

/**
 * USB管理クラス
 */
public class USBManager {
    /**
     * Tag passed with every log line from this class.
     */
    private final String TAG = "【AsReaderSDK】" + USBManager.class.getSimpleName();

    // instance.
    private static USBManager instance = null;

    // USB.
    private UsbManager usbManager;
    /**
     * Null means no open or pending device; open() only tries when this is null, and every failed
     * step of openUsbDevice resets it to null.
     */
    private UsbDevice usbDevice;
    private UsbDeviceConnection usbDeviceConnection;
    /**
     * Control is the first interface of the communications class and data the first of the CDC
     * data class; both endpoints come from the data interface.
     */
    private UsbInterface interfaceControl;
    private UsbInterface interfaceData;
    private UsbEndpoint endpointIn;
    private UsbEndpoint endpointOut;

    // usb state.
    private boolean isOpen;
    /**
     * Set by the permission receiver on a grant, so a repeated open() does not send a second
     * request while hasPermission is still false; cleared once permission is seen or on close.
     */
    private boolean isPermissionAllowed;

    // Thread.
    private Thread rxThread;

    // CallBack.
    private ConnectionCallback callback;

    // Application Context
    private Context context;

    // USB Request.
    private final String ACTION_USB_PERMISSION = "jp.co.brinelin.asreader.communicationmanager.connection.usb.USBManager.USB_PERMISSION";
    private final int USB_RECIP_INTERFACE = 0x01;
    /**
     * Class request to an interface, host to device; getACMControlMessage adds the IN direction
     * bit for reads.
     */
    private final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | USB_RECIP_INTERFACE;
    private final int SET_LINE_CODING = 0x20;
    private final int GET_LINE_CODING = 0x21;
    private final int SET_CONTROL_LINE_STATE = 0x22;
    /**
     * Bit 1 and bit 0 of the CDC control line state value; enabling sets both (value 3), disabling
     * leaves only bit 1 (value 2).
     */
    private final int USB_DEVICE_CDC_CONTROL_SIG_BITMAP_CARRIER_ACTIVATION = (1 << 1);
    private final int USB_DEVICE_CDC_CONTROL_SIG_BITMAP_DTE_PRESENCE = (1 << 0);

    // time out.
    private final int CONTROL_TRANSFER_TIMEOUT = 5000;
    /**
     * Milliseconds; a bulk write that does not finish within 100 ms fails.
     */
    private final int TX_TIMEOUT = 100;


    /**
     * Set Callback.
     *
     * @param callback 応答コールバック。
     */
    public void setCallback(ConnectionCallback callback) {
        this.callback = callback;
    }

    /**
     * Get Instance.
     *
     * @return UsbManager.
     */
    public static USBManager getInstance() {
        // The first call creates the instance and later calls return the same one.
        if (instance == null) {
            instance = new USBManager();
        }
        return instance;
    }

    /**
     * Constructor.
     */
    private USBManager() {
    }

    /**
     * check Usb is Open.
     *
     * @return is Open.
     */
    public boolean isOpen() {
        // A cleared device forces false even if the flag was still set.
        if (usbDevice == null) {
            isOpen = false;
        }
        SDKLog.getInstance().Log(TAG, LogLevel.Debug, "isOpen : " + isOpen);
        return isOpen;
    }

    /**
     * クラスを初期化する。
     * このメソッドでは通信は実施されない。
     *
     * @param context アプリケーションコンテキスト。
     */
    public void initialize(Context context) {
        this.context = context;
        // The manager is fetched again in getDevice if close() has nulled it.
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Open Usb Port.
     */
    public void open() {
        SDKLog.getInstance().Log(TAG, LogLevel.Debug, "USB Open");
        // While a device is held, a repeated open() does nothing.
        if (usbDevice == null) {
            openUsbDevice();
        }
    }

    /**
     * Close USB Port.
     */
    public void close() {
        SDKLog.getInstance().Log(TAG, LogLevel.Debug, "USB Close");

        // Clearing isOpen first makes the receive loop stop after its current wait ends.
        isOpen = false;
        isPermissionAllowed = false;

        if (usbDeviceConnection != null) {

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Signals and interfaces are released before the connection closes, because both need
            // the live connection.
            disableUSBDevice(usbDeviceConnection);
            usbDeviceConnection.close();
            usbDeviceConnection = null;
        }

        if (rxThread != null) {
            try {
                // Waits at most 50 ms; the reference is dropped whether or not the thread has
                // ended.
                rxThread.join(50);
            } catch (InterruptedException e) {
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "rxThread has not finished.");
                rxThread.interrupt();
            }
            rxThread = null;
        }

        usbDevice = null;
        usbManager = null;
    }

    /**
     * send data.
     *
     * @param data send data.
     * @return send and runable or not.
     */
    public boolean sendData(byte[] data) {
        SDKLog.getInstance().Log(TAG, LogLevel.Debug, "sendData");
        // Returns false only when the link is not open; a failed transfer is logged but still
        // returns true.
        if (!isOpen) {
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "sendData: isOpen is false.");
            return false;
        }

        // Hex dump for the log, e.g. {0x7C, 0x01} gives "7C 01 ".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            sb.append(String.format("%02X ", data[i]));
        }

        int bulkResult = usbDeviceConnection.bulkTransfer(endpointOut, data, data.length, TX_TIMEOUT);
        // bulkTransfer returns the byte count written, or a negative value on failure.
        if (bulkResult <= 0) {
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "bulkTransfer failed :  " + sb.toString());
        }else{
            SDKLog.getInstance().Log(TAG, LogLevel.Information, "bulkTransfer send :　" + sb.toString());
        }
        return true;
    }

    /**
     * Open Usb Device.
     */
    private void openUsbDevice() {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "openUsbDevice");

        usbDevice = getDevice();
        if (usbDevice == null) {
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "UsbDevice open fail.");
            return;
        }

        // Without permission the device is cleared so the next open() starts over; a request is
        // sent only if no grant has been received yet.
        if (!usbManager.hasPermission(usbDevice)) {
            if (!isPermissionAllowed) {
                SDKLog.getInstance().Log(TAG, LogLevel.Information, "UsbDevice permission request.");
                requestPermission();
            }

            usbDevice = null;
            return;
        }

        // Reset so that if permission is lost later, a new request is sent.
        isPermissionAllowed = false;

        if (!searchInterface()) {
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "USBInterfaces not found.");
            usbDevice = null;
            return;
        }

        usbDeviceConnection = usbManager.openDevice(usbDevice);
        if (usbDeviceConnection == null) {
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "UsbDevice open fail.");
            usbDevice = null;
            return;
        }
        boolean claimed = enableUSBDevice();
        // Line coding is sent before the claim result is acted on; that result is checked together
        // with the endpoints below.
        setUART(115200);

        endpointIn = getEndPoint(UsbConstants.USB_DIR_IN);
        endpointOut = getEndPoint(UsbConstants.USB_DIR_OUT);

        // The connection is closed and the interfaces released, so the next open() starts over.
        if (!claimed || endpointIn == null || endpointOut == null) {
            disableUSBDevice(usbDeviceConnection);
            usbDeviceConnection.close();
            usbDeviceConnection = null;
            usbDevice = null;
            return;
        }

        SDKLog.getInstance().Log(TAG, LogLevel.Information, "USB Open");

        // Must be true before the thread starts, since it is the loop condition of inputProcessor.
        isOpen = true;

        // Only one receive thread is started; close() nulls the reference, so a later open() can
        // start a new one.
        if (rxThread == null) {
            rxThread = new Thread(inputProcessor);
            rxThread.start();
        }
    }

    /**
     * 権限リクエストを実施する
     */
    private void requestPermission() {

        SDKLog.getInstance().Log(TAG, LogLevel.Information, "Start request permission.");
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // The receiver unregisters itself after one matching broadcast, so each request registers
        // it again.
        context.registerReceiver(permissionResultReceiver, filter);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, new Intent(ACTION_USB_PERMISSION), 0);
        usbManager.requestPermission(usbDevice, pendingIntent);
    }

    /**
     * USBデバイスを取得する。
     *
     * @return Obtained UsDevice.
     */
    private UsbDevice getDevice() {

        SDKLog.getInstance().Log(TAG, LogLevel.Debug, "getDevice");

        // An already chosen device is kept, but the vendor check below still applies to it.
        if (usbDevice == null) {
            if (usbManager == null) {
                usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            }

            if (usbManager.getDeviceList().isEmpty()) {
                return usbDevice;
            }

            // Takes the first device with the reader's vendor ID, else whichever device the map
            // yields first.
            usbDevice = usbManager.getDeviceList().values().iterator().next();
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                if (device.getVendorId() == 0x28E9) {
                    usbDevice = device;
                    break;
                }
            }
        }

        // The fallback device is rejected here, so the result is either a device with the matching
        // vendor ID or null.
        if (usbDevice.getVendorId() != 0x28E9) {
            usbDevice = null;
        }

        return usbDevice;
    }

    /**
     * インターフェースを検索し、Dataインターフェース・Controlインターフェースをそれぞれ取得する。
     *
     * @return 両方のインターフェースが見つかったか。
     */
    private boolean searchInterface() {

        SDKLog.getInstance().Log(TAG, LogLevel.Debug, "searchInterface");

        // Control Interface
        interfaceControl = getInterface(UsbConstants.USB_CLASS_COMM);

        // Data Interface
        interfaceData = getInterface(UsbConstants.USB_CLASS_CDC_DATA);

        // Both interfaces are required; a missing one makes openUsbDevice abandon the device.
        return interfaceControl != null && interfaceData != null;
    }

    /**
     * UBSインターフェース情報を取得する。
     *
     * @param interface_class interface class.
     * @return UsbInterface.
     */
    private UsbInterface getInterface(int interface_class) {

        SDKLog.getInstance().Log(TAG, LogLevel.Debug, "getInterface");

        // Returns the first interface with the requested class; later matches are ignored.
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            Log.d(TAG, "usbDevice.getControlInterface(i).getInterfaceClass() ="
                    + usbDevice.getInterface(i).getInterfaceClass());
            if (usbDevice.getInterface(i).getInterfaceClass() == interface_class) {
                return usbDevice.getInterface(i);
            }
        }

        return null;
    }

    /**
     * ACM用のコントロールメッセージ開始する。
     *
     * @param type  Type.
     * @param value Value.
     * @param buf   buffer.
     * @return 処理結果。
     */
    private int setAcmControlMessage(int type, int value, byte[] buf) {

        SDKLog.getInstance().Log(TAG, LogLevel.Debug, "setAcmControlMessage");

        if (usbDeviceConnection != null) {
            // The request index is the control interface ID, or 0 if none was found.
            int interfaceId = 0;
            if (interfaceControl != null) {
                interfaceId = interfaceControl.getId();
            }
            // A null buffer gives a zero-length request with no data stage, as used for
            // SET_CONTROL_LINE_STATE.
            return usbDeviceConnection.controlTransfer(USB_RT_ACM, type, value, interfaceId, buf, buf != null ? buf.length : 0, CONTROL_TRANSFER_TIMEOUT);
        }
        return 0;
    }

    /**
     * ACMからメッセージを取得する。
     *
     * @param type  Type.
     * @param value Value.
     * @param buf   buffer.
     * @return 処理結果。
     */
    private int getACMControlMessage(int type, int value, byte[] buf) {

        SDKLog.getInstance().Log(TAG, LogLevel.Debug, "getACMControlMessage");

        // The class and interface-recipient bits plus the IN direction bit mark a device-to-host
        // read.
        int USB_RT_COM = UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_IN | USB_RECIP_INTERFACE;

        if (usbDeviceConnection != null) {
            int interfaceId = 0;
            if (interfaceControl != null) {
                interfaceId = interfaceControl.getId();
            }
            return usbDeviceConnection.controlTransfer(USB_RT_COM, type, value, interfaceId, buf, buf != null ? buf.length : 0, CONTROL_TRANSFER_TIMEOUT);
        }
        return 0;
    }

    /**
     * USB経由でのデータ送信を有効にする。
     *
     * @return 処理結果。
     */
    private boolean enableUSBDevice() {

        SDKLog.getInstance().Log(TAG, LogLevel.Debug, "enableUSBDevice");

        // Both claims force the interface from any kernel driver; if the control claim fails, the
        // data claim is not tried.
        if (usbDeviceConnection.claimInterface(interfaceControl, true) && usbDeviceConnection.claimInterface(interfaceData, true)) {

            byte[] lineEncodingBuffer = new byte[7];

            // The result is ignored; on failure the buffer stays zeroed and the log shows 0 for
            // every field.
            getACMControlMessage(GET_LINE_CODING, 0, lineEncodingBuffer);

            // Little-endian rate: bytes 00 C2 01 00 give 0x0001C200 = 115200.
            int speed = (lineEncodingBuffer[0] & 0xFF) |
                    (lineEncodingBuffer[1] & 0xFF) << 8 |
                    (lineEncodingBuffer[2] & 0xFF) << 16 |
                    (lineEncodingBuffer[3] & 0xFF) << 24;

            int stopBits = lineEncodingBuffer[4];
            int parity = lineEncodingBuffer[5];
            int dataBits = lineEncodingBuffer[6];

            Log.d(TAG, speed + "bps"
                    + "," + stopBits
                    + "," + parity
                    + "," + dataBits
            );

            int setControlLineStateValue = USB_DEVICE_CDC_CONTROL_SIG_BITMAP_DTE_PRESENCE | USB_DEVICE_CDC_CONTROL_SIG_BITMAP_CARRIER_ACTIVATION;
            setAcmControlMessage(SET_CONTROL_LINE_STATE, setControlLineStateValue, null);

        } else {
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "claimInterface is fail.");
            return false;
        }
        return true;
    }

    /**
     * USB経由でのデータ送信を停止する。
     *
     * @param connection Usb Device Connection.
     */
    private void disableUSBDevice(UsbDeviceConnection connection) {

        SDKLog.getInstance().Log(TAG, LogLevel.Debug, "disableUSBDevice");

        // Clears the DTE presence bit while keeping the carrier bit, before the interfaces are
        // released.
        setAcmControlMessage(SET_CONTROL_LINE_STATE, USB_DEVICE_CDC_CONTROL_SIG_BITMAP_CARRIER_ACTIVATION, null);

        if (interfaceControl != null) {
            connection.releaseInterface(interfaceControl);
        }

        if (interfaceData != null) {
            connection.releaseInterface(interfaceData);
        }
    }

    /**
     * UART設定を行う。
     *
     * @param speed  ボーレート。
     */
    private void setUART(int speed) {

        SDKLog.getInstance().Log(TAG, LogLevel.Debug, "setUART");

        byte[] lineEncodingBuffer = new byte[7];
        // Little-endian rate: 115200 = 0x0001C200 becomes bytes 00 C2 01 00; per CDC, stop bits 0
        // means one stop bit and parity 0 means none.
        lineEncodingBuffer[0] = (byte) (speed & 0xFF);
        lineEncodingBuffer[1] = (byte) ((speed >> 8) & 0xFF);
        lineEncodingBuffer[2] = (byte) ((speed >> 16) & 0xFF);
        lineEncodingBuffer[3] = (byte) ((speed >> 24) & 0xFF);
        lineEncodingBuffer[4] = 0; // stop bits
        lineEncodingBuffer[5] = 0; // parity
        lineEncodingBuffer[6] = 8; // data bits

        setAcmControlMessage(SET_LINE_CODING, 0, lineEncodingBuffer);
    }

    /**
     * EndPointを取得する
     *
     * @param direction Direction.
     * @return UsbEndpoint.
     */
    private UsbEndpoint getEndPoint(int direction) {

        SDKLog.getInstance().Log(TAG, LogLevel.Debug, "getEndPoint");

        // Only bulk endpoints on the data interface count; the first one with the matching
        // direction is returned.
        for (int i = 0; i < interfaceData.getEndpointCount(); i++) {
            if ((interfaceData.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) &&
                    interfaceData.getEndpoint(i).getDirection() == direction) {
                return interfaceData.getEndpoint(i);
            }
        }

        return null;
    }

    /**
     * パーミッション変更時に呼び出される処理
     */
    BroadcastReceiver permissionResultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // A denial leaves isPermissionAllowed false, so the next open() asks again.
            if (ACTION_USB_PERMISSION.equals(action)) {
                boolean isGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (isGranted) {
                    isPermissionAllowed = true;
                }
                // Registered again by the next request.
                USBManager.this.context.unregisterReceiver(this);
            }
        }
    };

    /**
     * RecieveThread処理
     */
    private final Runnable inputProcessor = () -> {
            // One 5000-byte buffer is reused for every read, reset by clear() after each chunk.
            ByteBuffer buffer = ByteBuffer.allocate(5000);
            UsbRequest request = new UsbRequest();
            // Binds to the connection and IN endpoint that exist when the thread starts.
            request.initialize(usbDeviceConnection, endpointIn);

            while (isOpen) {
                request.queue(buffer);
                // Blocks until a queued request completes; a null result ends the thread at once,
                // skipping the cleanup below.
                UsbRequest finished = usbDeviceConnection.requestWait();        // 受信待機
                if (finished == null)
                    return;

                // The code takes the buffer position after completion as the number of bytes
                // received.
                int receiveSize = buffer.position();

                if (receiveSize > 0) {
                    byte[] rcvData = new byte[buffer.position()];
                    // flip() sets the limit to the received count, so get() copies exactly those
                    // bytes.
                    buffer.flip();
                    buffer.get(rcvData);

                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < receiveSize; i++) {
                        sb.append(String.format("%02X ", rcvData[i]));
                    }

                    SDKLog.getInstance().Log(TAG, LogLevel.Information, "Receive data read: [RX] " + sb.toString());
                    // setCallback() must have been called before data arrives, since the callback
                    // is used without a check.
                    callback.onReceivedData(rcvData);
                }
                buffer.clear();
            }
        request.close();
        // Reached after close() clears isOpen and the current wait returns.
        rxThread = null;

        // Inside the lambda, this is the enclosing USBManager, so any thread waiting on its
        // monitor is woken.
        synchronized (this) {
            notifyAll();
        }
        Log.d(TAG, "RX Thread Finish");
    };
}
