/*
 * Connects to the reader's GATT server. Once the connection is up it discovers services, picks the
 * characteristics, and turns notifications on by writing the client config descriptor. The link
 * counts as open when that write succeeds, or at once if the characteristic has no such
 * descriptor. Outgoing frames are queued in pieces, with one write in flight at a time;
 * onCharacteristicWrite starts the next piece. The gatt field marks the current connection, so
 * callbacks from any other BluetoothGatt are ignored, and close clears it first. A disconnection
 * closes the link and reports false.
 */
package jp.co.brinelin.asreader.communicationmanager.connection.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;

import jp.co.brinelin.asreader.communicationmanager.connection.ConnectionCallback;
import jp.co.brinelin.asreader.utility.LogLevel;
import jp.co.brinelin.asreader.utility.SDKLog;

/**
 * BLE管理クラス: the reader's GATT link. Frames go to the first writable characteristic in pieces
 * of one write each; the reader's bytes come as notifications of the first notifying one.
 */
public class BLEManager {
    private final String TAG = "【AsReaderSDK】" + BLEManager.class.getSimpleName();

    /** Client characteristic configuration descriptor, which turns notifications on. */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Bytes in one write without a larger MTU. */
    private static final int WRITE_SIZE = 20;

    private static BLEManager instance = null;

    private Context context;
    private ConnectionCallback callback;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Volatile because the GATT callbacks set it while sendData and isOpen read it from other
     * threads.
     */
    private volatile boolean isOpen;
    /** Pieces still to write; the first one is being written. */
    private final ArrayDeque<byte[]> pending = new ArrayDeque<>();

    private BLEManager() {
    }

    public static BLEManager getInstance() {
        if (instance == null) {
            instance = new BLEManager();
        }
        return instance;
    }

    public void setCallback(ConnectionCallback callback) {
        this.callback = callback;
    }

    public void initialize(Context context) {
        this.context = context;
    }

    public boolean isOpen() {
        return isOpen;
    }

    /**
     * Connects to the device's GATT server; the link is open once notifications are on.
     */
    public void open(BluetoothDevice device) {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "BLE Open");
        // A second open while a connection exists is ignored, so close must come first before
        // connecting to another device; autoConnect false makes one direct attempt.
        if (gatt == null) {
            gatt = device.connectGatt(context, false, gattCallback);
        }
    }

    public void close() {
        SDKLog.getInstance().Log(TAG, LogLevel.Information, "BLE Close");
        // Dropped first, so the disconnection this causes is not reported as a loss.
        BluetoothGatt closing = gatt;
        gatt = null;
        // Cleared together with the queue, so sendData refuses new frames and any write completion
        // after this finds nothing to write.
        isOpen = false;
        synchronized (pending) {
            pending.clear();
        }
        // disconnect ends the connection and close then releases the client; the resulting state
        // change is ignored because gatt no longer matches.
        if (closing != null) {
            closing.disconnect();
            closing.close();
        }
    }

    /**
     * Returns true once the pieces are queued, not once they are written.
     */
    public boolean sendData(byte[] data) {
        if (!isOpen) {
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "sendData: isOpen is false.");
            return false;
        }
        synchronized (pending) {
            boolean idle = pending.isEmpty();
            // Cuts the frame into 20-byte pieces: a 45-byte frame becomes 20, 20 and 5.
            for (int i = 0; i < data.length; i += WRITE_SIZE) {
                pending.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + WRITE_SIZE)));
            }
            // A write is started only when the queue was empty; otherwise the chain already
            // running in onCharacteristicWrite reaches these pieces.
            if (idle) {
                writeNext();
            }
        }
        return true;
    }

    /** Writes the first pending piece; called with the queue locked. */
    private void writeNext() {
        byte[] piece = pending.peek();
        BluetoothGatt current = gatt;
        // The chain stops when the queue is empty or the link has been closed.
        if (piece == null || current == null) {
            return;
        }
        writeCharacteristic.setValue(piece);
        // A rejected write empties the whole queue, so the chain stops; the next sendData finds
        // the queue empty and starts it again.
        if (!current.writeCharacteristic(writeCharacteristic)) {
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "writeCharacteristic failed.");
            pending.clear();
        }
    }

    private void linkReady(BluetoothGatt g) {
        BluetoothGattCharacteristic notify = null;
        // Cleared so a new connection never keeps the previous connection's characteristic.
        writeCharacteristic = null;
        // Takes the first writable characteristic and the first notifying one, in service order;
        // both can be the same characteristic.
        for (BluetoothGattService service : g.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                int properties = characteristic.getProperties();
                if (writeCharacteristic == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                    writeCharacteristic = characteristic;
                }
                if (notify == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    notify = characteristic;
                }
            }
        }
        // With either characteristic missing, or notifications refused, the link stays closed and
        // nothing is reported.
        if (writeCharacteristic == null || notify == null || !g.setCharacteristicNotification(notify, true)) {
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "Reader characteristics not found.");
            return;
        }
        BluetoothGattDescriptor config = notify.getDescriptor(CLIENT_CONFIG);
        if (config == null) {
            opened();
            return;
        }
        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // opened follows from onDescriptorWrite once this write succeeds.
        g.writeDescriptor(config);
    }

    private void opened() {
        isOpen = true;
        if (callback != null) {
            callback.onConnectionChanged(true);
        }
    }

    private void received(BluetoothGatt g, byte[] value) {
        // Data from a replaced or closed connection, and empty notifications, are dropped.
        if (g == gatt && callback != null && value != null && value.length > 0) {
            callback.onReceivedData(value);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g != gatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The link is not open yet; the next step comes in onServicesDiscovered.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Lost, or never opened: either way the link is down.
                close();
                if (callback != null) {
                    callback.onConnectionChanged(false);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // A failed discovery leaves the link closed and reports nothing.
            if (g == gatt && status == BluetoothGatt.GATT_SUCCESS) {
                linkReady(g);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (g == gatt && status == BluetoothGatt.GATT_SUCCESS && CLIENT_CONFIG.equals(descriptor.getUuid())) {
                opened();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // Neither the connection nor the status is checked: the finished piece is removed and
            // the next one written, and after close the empty queue ends the chain.
            synchronized (pending) {
                pending.poll();
                writeNext();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            received(g, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            received(g, value);
        }
    };
}
