/*
 * Manages one reader connection. High-level calls become packets from DeviceCommandFactory, which
 * are sent through the CommunicationManager singleton, and replies are decoded in onReceivedData
 * into DeviceManagerCallback calls. initialize must run first, because it records the connection
 * type that gates both open overloads, registers the USB receiver and the lifecycle hooks, and
 * installs this object as CommunicationManager's callback. In SDK control mode the receiver and
 * lifecycle hooks open the link automatically and close non-BLE links when the app leaves the
 * foreground. isConnected and isActive are shared by these paths.
 */
package jp.co.brinelin.asreader.devicemanager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import jp.co.brinelin.asreader.communicationmanager.CommunicationDeviceCallback;
import jp.co.brinelin.asreader.communicationmanager.CommunicationManager;
import jp.co.brinelin.asreader.communicationmanager.connection.ConnectionType;
import jp.co.brinelin.asreader.communicationmanager.packet.AsReaderPacketConst;
import jp.co.brinelin.asreader.communicationmanager.packet.PacketModel;
import jp.co.brinelin.asreader.utility.AsReaderError;
import jp.co.brinelin.asreader.utility.LogLevel;
import jp.co.brinelin.asreader.utility.SDKLog;
import jp.co.brinelin.asreader.utility.SDKSharedData;

/**
 * Device management class
 * Provide functions related to device control.
 */
public class DeviceManager implements CommunicationDeviceCallback {
    private static final String TAG = "[AsReaderSDK] " + DeviceManager.class.getSimpleName();
    /**
     * SDKSharedData key under which setTriggerMode stores the TriggerMode constant name.
     */
    private static final String KEY_TRIGGER_MODE = "Key_TriggerMode";

    /**
     * SDK lets the USB receiver and the activity lifecycle hooks open and close the link
     * automatically, while USER disables all of those paths so the app must call open and close
     * itself.
     */
    public enum ConnectionControlMode {
        SDK,
        USER,
    }

    //USB Permission
    private final String ACTION_USB_PERMISSION = "jp.co.brinelin.asreader.communicationmanager.connection.usb.USBManager.USB_PERMISSION";
    /**
     * May stay null; every callback invocation in this class is null-checked, so events are
     * dropped until setCallback is called.
     */
    private DeviceManagerCallback callback;
    /**
     * Last known LED state, set by setReaderSettings and refreshed from each get-settings reply.
     */
    private boolean isLedOn = true;
    /**
     * True from the moment any activity starts until the app is found in the background; USB
     * attach and detach events are ignored while it is false.
     */
    private boolean isActive = false;

    /**
     * Cached link state, refreshed from CommunicationManager by open, close and
     * onReceivedBLEConnection.
     */
    private boolean isConnected;
    /**
     * Set by initialize and used for the foreground check, so the lifecycle and BLE paths rely on
     * initialize having run.
     */
    private Context mContext = null;

    private ConnectionControlMode mConnectionControlMode = ConnectionControlMode.SDK;
    private static DeviceManager mInstance = null;
    private ConnectionType connectionType;

    private DeviceManager() {
    }

    public static DeviceManager getInstance() {
        if (mInstance == null) {
            mInstance = new DeviceManager();
        }
        return mInstance;
    }

    /**
     * Set Device Manager Callback
     *
     * @param callback DeviceManagerCallback
     */
    public void setCallback(DeviceManagerCallback callback) {
        this.callback = callback;
    }

    /**
     * Set connection control mode
     *
     * @param mode ConnectionControlMode
     */
    public void setConnectionControlMode(ConnectionControlMode mode) {
        mConnectionControlMode = mode;
    }

    /**
     * Get connection control mode
     *
     * @return ConnectionControlMode
     */
    public ConnectionControlMode getConnectionControlMode() {
        return mConnectionControlMode;
    }

    /**
     * Verification of connection status
     *
     * @return boolean  connection : true  shut down :  false
     */
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Setting of trigger mode
     *
     * @param mode TriggerMode
     */
    public void setTriggerMode(DeviceConst.TriggerMode mode) {
        // Stores the enum name (for example "MANUAL") so that getTriggerMode can rebuild it with
        // valueOf.
        SDKSharedData.getInstance().putString(KEY_TRIGGER_MODE, mode.toString());
    }

    /**
     * Gets the trigger mode
     *
     * @return TriggerMode
     */
    public DeviceConst.TriggerMode getTriggerMode() {
        // Falls back to AUTO when nothing is stored; Enum.valueOf throws IllegalArgumentException
        // if the stored string is not a constant name.
        return DeviceConst.TriggerMode.valueOf(SDKSharedData.getInstance().getString(KEY_TRIGGER_MODE, DeviceConst.TriggerMode.AUTO.toString()));
    }

    private enum ActivityStatus {
        FOREGROUND,
        BACKGROUND,
        GONE,
    }

    /**
     * Must precede open: until connectionType is set, both open overloads return immediately
     * because null matches neither USB nor BLE.
     */
    public void initialize(Context context, ConnectionType connectionType) {
        this.connectionType = connectionType;
        IntentFilter usbFilter = new IntentFilter(ACTION_USB_PERMISSION);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(usbReceiver, usbFilter);

        this.mContext = context;

        // Lifecycle hooks can only be registered on an Application; with any other application
        // context, automatic open and close on activity start and stop does not happen.
        if (context.getApplicationContext() instanceof Application) {
            activityLifecycleCallback = new MyActivityLifecycleCallbacks();
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(activityLifecycleCallback);
        }

        CommunicationManager communicationManager = CommunicationManager.getInstance();
        // Routes received packets and BLE connection results back to onReceivedData and
        // onReceivedBLEConnection.
        communicationManager.setCommunicationDeviceCallback(this);
    }

    public boolean isOpen() {
        return CommunicationManager.getInstance().isOpen();
    }

    public void open() {
        // Does nothing unless initialize chose USB, which is why the lifecycle and receiver paths
        // can call this unconditionally.
        if (connectionType != ConnectionType.USB)
            return;

        // onConnect(true) fires only on a transition from closed to open; when the link was
        // already open, the state is just marked connected with no callback.
        if (!CommunicationManager.getInstance().isOpen()) {
            CommunicationManager.getInstance().open();
            isConnected = CommunicationManager.getInstance().isOpen();
            if (isConnected) {
                if (callback != null) {
                    callback.onConnect(true);
                }
            }
        } else {
            isConnected = true;
        }

        // Reported on both branches, including a failed open, so CommunicationManager sees the
        // same state as isConnected.
        CommunicationManager.getInstance().connectedStatus(isConnected);
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "Open connect = " + isConnected);
    }

    public void open(BluetoothDevice device) {
        // BLE counterpart of open(); the link result may also arrive later through
        // onReceivedBLEConnection.
        if (connectionType != ConnectionType.BLE)
            return;
        if (!CommunicationManager.getInstance().isOpen()) {
            CommunicationManager.getInstance().open(device);
            isConnected = CommunicationManager.getInstance().isOpen();
            //open callback
            if (isConnected) {
                if (callback != null) {
                    //Open successfully
                    callback.onConnect(true);
                }
            }
        } else {
            isConnected = true;
        }

        // Device Connection status
        CommunicationManager.getInstance().connectedStatus(isConnected);
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "Open connect = " + isConnected);
    }

    /**
     * Has no connection-type guard, and onConnect(false) fires only when an open link actually
     * closed.
     */
    public void close() {
        if (CommunicationManager.getInstance().isOpen()) {
            CommunicationManager.getInstance().close();
            isConnected = CommunicationManager.getInstance().isOpen();
            if (!isConnected) {
                if (callback != null) {
                    callback.onConnect(false);
                }
            }
        } else {
            isConnected = false;
        }

        SDKLog.getInstance().Log(TAG, LogLevel.Information, "Close connect = " + isConnected);
    }


    /**
     * Writes one byte per flag, 0xFF for on and 0x00 for off, in the order beep, vibration, aimer,
     * LED; createSettingParameterMap reads a reply in the same order.
     */
    public void setReaderSettings(boolean soundOn, boolean vibratorOn, boolean aimerOn, boolean ledOn) {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "DeviceManager setReaderSettings: beep=" + soundOn + ""
                + vibratorOn + " aimer=" + aimerOn + "" + ledOn);
        isLedOn = ledOn;
        PacketModel cmd = DeviceCommandFactory.getInstance().create(DeviceConst.DeviceCommandType.SET_READER_SETTING);
        cmd.addPayload(soundOn ? (byte) 255 : (byte) 0);
        cmd.addPayload(vibratorOn ? (byte) 255 : (byte) 0);
        cmd.addPayload(aimerOn ? (byte) 255 : (byte) 0);
        cmd.addPayload(ledOn ? (byte) 255 : (byte) 0);
        // Must follow the appends so the header length covers all four payload bytes.
        cmd.updateLength();
        sendPacket(cmd);
    }


    public void getReaderSettings() {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "DeviceManager getReaderSettings");
        sendPacket(
                DeviceCommandFactory.getInstance().create(DeviceConst.DeviceCommandType.GET_READER_SETTING)
        );
    }

    public void getReaderInfo() {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "DeviceManager getReaderInfo");
        sendPacket(DeviceCommandFactory.getInstance().create(DeviceConst.DeviceCommandType.READER_INFO));
    }

    public void getSleepTime() {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "DeviceManager getSleepTime");
        sendPacket(DeviceCommandFactory.getInstance().create(DeviceConst.DeviceCommandType.GET_SLEEP_TIME));
    }

    public void setSleepTime(int time) {
        // The time is sent as one unsigned byte, so only 0 to 255 fits; out-of-range values are
        // dropped silently, with no packet and no error callback.
        if (time < 0 || time > 255)
            return;

        SDKLog.getInstance().Log(TAG, LogLevel.Information, "DeviceManager setSleepTime");
        PacketModel cmd = DeviceCommandFactory.getInstance().create(DeviceConst.DeviceCommandType.SET_SLEEP_TIME);
        cmd.addPayload((byte) time);
        cmd.updateLength();
        sendPacket(cmd);
    }

    public void setHIDMode(boolean activated) {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "DeviceManager setHIDMode");
        PacketModel cmd = DeviceCommandFactory.getInstance().create(DeviceConst.DeviceCommandType.SET_HID_MODE);
        // Replaces the factory's empty payload with 0x01 or 0x00; this single byte is what
        // distinguishes a set from a get request.
        cmd.setPayload(new byte[]{(byte) (activated ? 0x01 : 0x00)});
        sendPacket(cmd);
    }

    public void getHIDMode() {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "DeviceManager getHIDMode");
        PacketModel cmd = DeviceCommandFactory.getInstance().create(DeviceConst.DeviceCommandType.GET_HID_MODE);
        // An empty payload marks this as the get form of the shared HID command.
        cmd.setPayload(new byte[]{});
        sendPacket(cmd);
    }

    /**
     * Reports BACKGROUND whenever isForeground finds no foreground process.
     */
    private ActivityStatus getAppProcessStatus(Context cxt) {
        if (isForeground(cxt)) {
            return ActivityStatus.FOREGROUND;
        } else {
            return ActivityStatus.BACKGROUND;
        }
    }

    /**
     * Returns true if any process in ActivityManager's running list has foreground importance.
     */
    private boolean isForeground(Context cxt) {
        ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * A false result from CommunicationManager is turned into a log line and an
     * onDeviceManagerError(FAILED_TO_SEND_PACKET) callback.
     */
    private void sendPacket(PacketModel cmd) {
        SDKLog.getInstance().Log(TAG, LogLevel.Debug, "DeviceManager sendPacket");

        CommunicationManager communicationManager = CommunicationManager.getInstance();

        if (!communicationManager.sendPacket(cmd)) {
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "DeviceManager Failed to send packet.");
            if (callback != null) {
                callback.onDeviceManagerError(AsReaderError.ErrorCode.FAILED_TO_SEND_PACKET);
            }
        }
    }

    /**
     * Same error handling as sendPacket, but transmits through
     * CommunicationManager.sendPacketNotCRC.
     */
    private void sendPacketNotCRC(PacketModel cmd) {
        SDKLog.getInstance().Log(TAG, LogLevel.Debug, "DeviceManager sendPacket");

        CommunicationManager communicationManager = CommunicationManager.getInstance();

        if (!communicationManager.sendPacketNotCRC(cmd)) {
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "DeviceManager Failed to send packet.");
            if (callback != null) {
                callback.onDeviceManagerError(AsReaderError.ErrorCode.FAILED_TO_SEND_PACKET);
            }
        }
    }

    /**
     * Returns an empty map unless the reply is longer than 30 bytes and starts with the byte that
     * createReaderInfo sent.
     */
    private Map<String, String> createReaderInfoMap(int[] data) {
        Map<String, String> readerInfo = new HashMap<>();

        if (data.length > 30) {
            if (data[0] == 0xb2) {
                StringBuilder info = new StringBuilder();
                // Each unsigned value becomes one char, and the string is split on commas. For
                // "?Model,HW1,FW2", where ? stands for the leading byte, the keys receive "Model",
                // "HW1" and "FW2", and any further fields are ignored.
                for (int codes : data) {
                    info.append((char) codes);
                }
                String infostr = info.toString();
                String[] infoarr = infostr.split(",");

                // substring(1) strips the leading echoed byte from the first field.
                readerInfo.put(DeviceConst.KEY_INFO_MODEL_NAME, infoarr[0].substring(1));
                readerInfo.put(DeviceConst.KEY_INFO_HARDWARE_VERSION, infoarr[1]);
                readerInfo.put(DeviceConst.KEY_INFO_FIRMWARE_VERSION, infoarr[2]);
            }
        }
        return readerInfo;
    }

    /**
     * Any non-zero byte counts as on, which matches the 0xFF and 0x00 values written by
     * setReaderSettings.
     */
    private Map<String, Boolean> createSettingParameterMap(int[] data) {
        Map<String, Boolean> parameters = new HashMap<>();
        parameters.put(DeviceConst.KEY_PARAMETER_SCAN_BEEP, data[0] != 0);
        parameters.put(DeviceConst.KEY_PARAMETER_SCAN_VIBRATION, data[1] != 0);
        parameters.put(DeviceConst.KEY_PARAMETER_SCAN_AIMER, data[2] != 0);
        parameters.put(DeviceConst.KEY_PARAMETER_LED, data[3] != 0);
        isLedOn = data[3] != 0;

        return parameters;
    }

    /**
     * Converts the payload to unsigned ints and dispatches on the command byte; command types with
     * no case here are ignored.
     */
    @Override
    public void onReceivedData(PacketModel pkt) {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "onReceivedData");

        byte payload[] = pkt.getPayload();
        int data[] = new int[payload.length];

        for (int i = 0; i < payload.length; i++) {

            // Masking gives 0 to 255 instead of Java's signed byte, so that a byte of -1 becomes
            // 255.
            data[i] = (payload[i] & 0xff);
        }

        AsReaderPacketConst.AsReaderPacket packet = AsReaderPacketConst.getAsReaderPacket(pkt.getCommand());
        switch (packet) {
            case CMD_TRIGGER_EVENT:
                // With no callback set, the trigger is ignored entirely, including in AUTO mode.
                if (callback != null) {
                    boolean enabled = false;

                    DeviceConst.DeviceTriggerEvent tevent = DeviceConst.DeviceTriggerEvent.PUSH_NONE;
                    // data[0] is checked first, so when both flags equal 1 the event is
                    // PUSH_RIGHT; enabled is true whenever either flag is 1.
                    if (data[0] == 1) {
                        tevent = DeviceConst.DeviceTriggerEvent.PUSH_RIGHT;
                        enabled = true;
                    } else if (data[1] == 1) {
                        tevent = DeviceConst.DeviceTriggerEvent.PUSH_LEFT;
                        enabled = true;
                    }

                    // MANUAL hands the event to the app, while any other mode passes only the
                    // pressed state to CommunicationManager.
                    if (getTriggerMode() == DeviceConst.TriggerMode.MANUAL) {
                        callback.onTriggerEventReceived(tevent);
                    } else {
                        CommunicationManager.getInstance().executeTriggerAutoMode(enabled);
                    }
                }
                break;
            case CMD_BATTERY_STATUS:

                // Callback method onBatteryStateReceived (percent[0~100])
                if (callback != null) {
                    // Scales data[0] between data[1] and data[2] as a percentage. For {75, 50,
                    // 100} the result is 25*100/50 = 50. When data[1] equals data[2], the divisor
                    // is forced to 1, so {60, 50, 50} gives 1000, which the clamp lowers to 100.
                    int level = ((data[0] - data[1]) * 100) / ((data[1] == data[2] ? (data[2] + 1) : data[2]) - data[1]);
                    if (level > 100) {
                        level = 100;
                    } else if (level < 0) {
                        level = 0;
                    }
                    callback.onBatteryStateReceived(level);
                }
                break;
            case CMD_GET_READER_INFO:
                // Callback method onReaderInfoReceived
                if (callback != null) {
                    // in the form of Map of readerInfo[KEY_INFO_MODEL_NAME, KEY_INFO_HARDWARE_VERSION, KEY_INFO_FIRMWARE_VERSION]
                    Map<String, String> readerInfo = createReaderInfoMap(data);
                    callback.onReaderInfoReceived(readerInfo);
                }
                break;
            case CMD_SET_DEVICE_SETTINGS:
                // Callback method onSetReaderSettingSuccess
                if (callback != null) {
                    callback.onSetReaderSettingSuccess();
                }
                break;
            case CMD_GET_DEVICE_SETTINGS:
                // Callback method onReaderSettingReceived
                Map<String, Boolean> map = createSettingParameterMap(data);
                if (callback != null) {
                    callback.onReaderSettingReceived(map);
                }
                break;
            case CMD_SET_CHARGE_CONTROL:
                //Callback method : chargecontrol : callback [-]
                if (callback != null) {
                    callback.onSetChargeControlSuccess();
                }
                break;
            case CMD_GET_MODULE_SLEEP_TIME:
                // Callback method onSleepTimeReceived
                if (callback != null) {
                    // The sleep time is taken from the third payload byte.
                    callback.onSleepTimeReceived(data[2]);
                }
                break;
            case CMD_FAILED:
                if (callback == null) {
                    break;
                }
                // A second byte equal to 1 is reported as ALREADY_POWER_ON; otherwise the raw
                // signed third byte is mapped through AsReaderError.getError.
                if (data[1] == 1) {
                    callback.onDeviceManagerError(AsReaderError.ErrorCode.ALREADY_POWER_ON);
                } else {
                    AsReaderError.ErrorCode errorCode = AsReaderError.getError(payload[2]);
                    callback.onDeviceManagerError(errorCode);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ignored unless the app process is in the foreground. isConnected is refreshed from
     * CommunicationManager, and onConnect fires only when the reported result agrees with the
     * actual link state.
     */
    @Override
    public void onReceivedBLEConnection(boolean isOpen) {
        if (getAppProcessStatus(mContext) == ActivityStatus.FOREGROUND) {
            isConnected = CommunicationManager.getInstance().isOpen();
            if (callback != null) {
                //Determine if the open succcess status returned is consistent with the device connection status
                if (isOpen == isConnected) {
                    callback.onConnect(isOpen);
                }
            }
        }
    }

    /**
     * Every branch is nested under the SDK-mode check, because the unbraced else-if chain binds to
     * the inner permission test.
     */
    BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (mConnectionControlMode == ConnectionControlMode.SDK)
                if (ACTION_USB_PERMISSION.equals(action)) {
                    // Authorize connection
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        //permission granted
                        open();
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    // Attach and detach act only while an activity is started; otherwise the link
                    // is left alone until onActivityStarted opens it.
                    if (isActive) {
                        open();
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    if (isActive) {
                        close();
                    }
                }
        }
    };

    private class MyActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        /**
         * Each activity start marks the app active, opens the link in SDK mode (a no-op unless the
         * type is USB), and reopens the SDK log.
         */
        @Override
        public void onActivityStarted(Activity activity) {
            // Triggered when Activity visible state is foreground
            isActive = true;
            if (mConnectionControlMode == ConnectionControlMode.SDK)
                open();
            SDKLog.getInstance().open();
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Triggered when Activity visible state is foreground
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Triggered when Activity visible state is background
        }

        /**
         * Acts only once no foreground process remains. It clears isActive, closes an open non-BLE
         * link in SDK mode and closes the SDK log.
         */
        @Override
        public void onActivityStopped(Activity activity) {
            SDKLog.getInstance().Log(TAG, LogLevel.Information, "ActivityStatus = " + getAppProcessStatus(mContext));
            if (getAppProcessStatus(mContext) == ActivityStatus.BACKGROUND) {
                // Device Connection status
                isActive = false;
                if (CommunicationManager.getInstance().isOpen() && mConnectionControlMode == ConnectionControlMode.SDK) {
                    // BLE links stay open while the app is in the background.
                    if (connectionType != ConnectionType.BLE) {
                        close();
                    }
                }
                SDKLog.getInstance().close();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    //Lifecycle
    private MyActivityLifecycleCallbacks activityLifecycleCallback;
}
