/*
 * Shared constants for the device manager: the string keys of the maps delivered through
 * DeviceManagerCallback, the public trigger enums, and the package-private command types that
 * DeviceCommandFactory turns into packets.
 */
package jp.co.brinelin.asreader.devicemanager;

public class DeviceConst {
    /**
     * Keys for the Map<String, Boolean> built from a get-settings reply; they follow payload bytes
     * 0 to 3 in order.
     */
    public static final String KEY_PARAMETER_SCAN_BEEP = "KeyParameter_ScanBeep";
    public static final String KEY_PARAMETER_SCAN_VIBRATION = "KeyParameter_ScanVibration";
    public static final String KEY_PARAMETER_SCAN_AIMER = "KeyParameter_ScanAimer";
    public static final String KEY_PARAMETER_LED = "KeyParameter_LED";
    public static final String KEY_PARAMETER_SYSTEM_BEEP = "KeyParameter_SystemBeep";

    /**
     * Keys for the Map<String, String> that is parsed from a reader-info reply.
     */
    public static final String KEY_INFO_MODEL_NAME = "KeyInfo_ModelName";
    public static final String KEY_INFO_HARDWARE_VERSION = "KeyInfo_HardwareVersion";
    public static final String KEY_INFO_FIRMWARE_VERSION = "KeyInfo_FirmwareVersion";

    public enum DeviceTriggerEvent {
        PUSH_NONE,
        PUSH_RIGHT,
        PUSH_LEFT,
    }

    public enum TriggerMode {
        MANUAL,
        AUTO,
    }

    /**
     * Package-private, so only DeviceManager and DeviceCommandFactory pick commands.
     */
    enum DeviceCommandType {
        SET_READER_SETTING,
        GET_READER_SETTING,
        SET_CHARGING_CONTROL,
        READER_INFO,
        SET_SLEEP_TIME,
        GET_SLEEP_TIME,
        SET_HID_MODE,
        GET_HID_MODE,
    }


}
