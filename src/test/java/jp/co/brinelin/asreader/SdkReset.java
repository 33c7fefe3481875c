/*
 * Closes the USB and BLE connections and the SDK log, then nulls each singleton's static instance
 * field through Robolectric's reflection helper, so the next getInstance() builds a new object.
 */
package jp.co.brinelin.asreader;

import org.robolectric.util.ReflectionHelpers;

import jp.co.brinelin.asreader.a24d.sdk.AsReader;
import jp.co.brinelin.asreader.barcodemanager.BarcodeManager;
import jp.co.brinelin.asreader.barcodemanager.parse.BarcodePacketParser;
import jp.co.brinelin.asreader.communicationmanager.CommunicationManager;
import jp.co.brinelin.asreader.communicationmanager.connection.usb.USBManager;
import jp.co.brinelin.asreader.communicationmanager.connection.ble.BLEManager;
import jp.co.brinelin.asreader.devicemanager.DeviceManager;
import jp.co.brinelin.asreader.utility.SDKLog;
import jp.co.brinelin.asreader.utility.SDKSharedData;

/**
 * The SDK's singletons outlive a test in one JVM: this closes the reader and drops them, so that
 * each test starts from a closed reader and fresh managers.
 */
public final class SdkReset {
    private SdkReset() {
    }

    public static void reset() {
        // Closing comes first because, once the fields are nulled, the old managers can no longer
        // be reached to close them.
        USBManager.getInstance().close();
        BLEManager.getInstance().close();
        SDKLog.getInstance().close();
        ReflectionHelpers.setStaticField(AsReader.class, "instance", null);
        // DeviceManager keeps its singleton in mInstance, unlike the others. Each name must match
        // the SDK's field, or setStaticField fails at run time.
        ReflectionHelpers.setStaticField(DeviceManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(BarcodeManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BarcodePacketParser.class, "instance", null);
        ReflectionHelpers.setStaticField(CommunicationManager.class, "instance", null);
        ReflectionHelpers.setStaticField(USBManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BLEManager.class, "instance", null);
        ReflectionHelpers.setStaticField(SDKLog.class, "instance", null);
        ReflectionHelpers.setStaticField(SDKSharedData.class, "instance", null);
    }
}
