/*
 * Receives DeviceManager events; the four abstract methods are required, and the others default to
 * doing nothing.
 */
package jp.co.brinelin.asreader.devicemanager;

import java.util.Map;

import jp.co.brinelin.asreader.utility.AsReaderError;

public interface DeviceManagerCallback {
    void onConnect(boolean result);

    void onTriggerEventReceived(DeviceConst.DeviceTriggerEvent ev);

    void onBatteryStateReceived(int level);

    void onDeviceManagerError(AsReaderError.ErrorCode ecode);

    /**
     * Default no-op bodies let implementers override only the replies they need.
     */
    default void onSetReaderSettingSuccess() {
    }

    default void onReaderSettingReceived(Map<String, Boolean> readerSettings) {
    }

    default void onReaderInfoReceived(Map<String, String> readerInfo) {
    }

    default void onSetChargeControlSuccess() {
    }

    default void onSleepTimeReceived(int sleepTime) {
    }
}
