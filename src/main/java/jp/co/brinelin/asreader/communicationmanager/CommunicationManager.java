/*
 * Connects the SDK's managers to one reader link, USB or BLE, which initialize chooses while
 * registering this object as that link's callback. Outgoing packets are serialized by PacketModel
 * and written by the chosen link manager, but only while that link is open. Incoming bytes build
 * up in received until they form whole frames, and each frame goes first to the device callback
 * and then to the barcode callback. Connection changes reach the barcode callback as
 * onConnectedStatus, and BLE ones also reach the device callback. One shared instance comes from
 * getInstance.
 */
package jp.co.brinelin.asreader.communicationmanager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import jp.co.brinelin.asreader.communicationmanager.connection.ConnectionCallback;
import jp.co.brinelin.asreader.communicationmanager.connection.ConnectionType;
import jp.co.brinelin.asreader.communicationmanager.connection.ble.BLEManager;
import jp.co.brinelin.asreader.communicationmanager.connection.usb.USBManager;
import jp.co.brinelin.asreader.communicationmanager.packet.PacketModel;
import jp.co.brinelin.asreader.utility.LogLevel;
import jp.co.brinelin.asreader.utility.SDKLog;

/**
 * Sends frames over the open link and gathers the bytes it reads into frames, which go to the
 * device and barcode callbacks.
 */
public class CommunicationManager implements ConnectionCallback {
    private static final String TAG = "【AsReaderSDK】" + CommunicationManager.class.getSimpleName();
    private static CommunicationManager instance;

    /**
     * Stays USB until initialize picks the link.
     */
    private ConnectionType connectionType = ConnectionType.USB;
    private CommunicationDeviceCallback deviceCallback;
    private CommunicationBarcodeCallback barcodeCallback;
    /** Bytes read that do not yet make a whole frame. */
    private byte[] received = new byte[0];

    private CommunicationManager() {
    }

    public static CommunicationManager getInstance() {
        if (instance == null) {
            instance = new CommunicationManager();
        }
        return instance;
    }

    /**
     * Only the chosen link's manager gets this object as its callback.
     */
    public void initialize(Context context, ConnectionType type) {
        connectionType = type;
        if (type == ConnectionType.USB) {
            USBManager.getInstance().initialize(context);
            USBManager.getInstance().setCallback(this);
        } else {
            BLEManager.getInstance().initialize(context);
            BLEManager.getInstance().setCallback(this);
        }
    }

    public void setCommunicationDeviceCallback(CommunicationDeviceCallback callback) {
        deviceCallback = callback;
    }

    public void setCommunicationBarcodeCallback(CommunicationBarcodeCallback callback) {
        barcodeCallback = callback;
    }

    /**
     * Acts only for USB; a BLE link opens through open(device), and each overload does nothing for
     * the other link type.
     */
    public void open() {
        if (connectionType == ConnectionType.USB) {
            USBManager.getInstance().open();
        }
    }

    public void open(BluetoothDevice device) {
        if (connectionType == ConnectionType.BLE) {
            BLEManager.getInstance().open(device);
        }
    }

    public void close() {
        if (connectionType == ConnectionType.USB) {
            USBManager.getInstance().close();
        } else {
            BLEManager.getInstance().close();
        }
        // Taken under this object's lock because onReceivedData, which is synchronized, reads and
        // replaces the buffer; clearing it keeps a later link from starting in the middle of an
        // old frame.
        synchronized (this) {
            received = new byte[0];
        }
        // Reports the disconnection to the barcode callback, whichever link type was closed.
        connectedStatus(false);
    }

    public boolean isOpen() {
        return connectionType == ConnectionType.USB ? USBManager.getInstance().isOpen() : BLEManager.getInstance().isOpen();
    }

    public void connectedStatus(boolean isConnected) {
        if (barcodeCallback != null) {
            barcodeCallback.onConnectedStatus(isConnected);
        }
    }

    public void executeTriggerAutoMode(boolean isPressed) {
        if (barcodeCallback != null) {
            barcodeCallback.onExecuteTriggerAutoMode(isPressed);
        }
    }

    public boolean sendPacket(PacketModel packet) {
        return send(packet.toByteArray());
    }

    /**
     * Drops the last two bytes, which are the CRC; a frame with an empty payload, 8 bytes long (5
     * header, end mark, 2 CRC), goes out as 6 bytes ending with the end mark.
     */
    public boolean sendPacketNotCRC(PacketModel packet) {
        byte[] frame = packet.toByteArray();
        return send(Arrays.copyOf(frame, frame.length - 2));
    }

    /**
     * Returns false without sending when no link is open; otherwise it returns the link manager's
     * own result.
     */
    private boolean send(byte[] frame) {
        if (!isOpen()) {
            SDKLog.getInstance().Log(TAG, LogLevel.Error, "send: no link is open.");
            return false;
        }
        return connectionType == ConnectionType.USB ? USBManager.getInstance().sendData(frame) : BLEManager.getInstance().sendData(frame);
    }

    /**
     * The BLE link opened or was lost.
     */
    @Override
    public void onConnectionChanged(boolean isOpen) {
        if (deviceCallback != null) {
            deviceCallback.onReceivedBLEConnection(isOpen);
        }
        connectedStatus(isOpen);
    }

    /**
     * Gathers bytes until a whole frame stands. Bytes before a preamble are dropped, and so is the
     * preamble of a frame whose end mark or CRC is wrong.
     */
    @Override
    public synchronized void onReceivedData(byte[] data) {
        // Bytes left over from earlier reads come first, so a frame split across several reads is
        // still put together.
        ByteArrayOutputStream gathered = new ByteArrayOutputStream();
        gathered.write(received, 0, received.length);
        gathered.write(data, 0, data.length);
        byte[] bytes = gathered.toByteArray();
        int start = 0;
        while (true) {
            // Skips to the next preamble; when none is found, start reaches the end and the buffer
            // is left empty.
            while (start < bytes.length && bytes[start] != PacketModel.PREAMBLE) {
                start++;
            }
            // The length cannot be read until all five header bytes are there, so the loop waits
            // for more data.
            if (bytes.length - start < PacketModel.HEADER_SIZE) {
                break;
            }
            // The length is big-endian at offsets 3 and 4: bytes 0x00 0x05 give 5 payload bytes,
            // so end is start + 10 and the frame needs bytes up to end + 2, which are the end mark
            // and the two CRC bytes.
            int length = ((bytes[start + 3] & 0xFF) << 8) | (bytes[start + 4] & 0xFF);
            int end = start + PacketModel.HEADER_SIZE + length;
            if (bytes.length < end + 3) {
                break;
            }
            // The CRC covers the message type through the end mark: count end - start from start +
            // 1 reaches index end exactly.
            int crc = ((bytes[end + 1] & 0xFF) << 8) | (bytes[end + 2] & 0xFF);
            if (bytes[end] != PacketModel.END_MARK || crc != PacketModel.crc16(bytes, start + 1, end - start)) {
                SDKLog.getInstance().Log(TAG, LogLevel.Error, "Frame dropped: bad end mark or CRC.");
                // Moves only one byte past the rejected preamble, so a real preamble inside the
                // bad frame is still found.
                start++;
                continue;
            }
            PacketModel packet = new PacketModel();
            packet.setCommand(bytes[start + 1], bytes[start + 2],
                    Arrays.copyOfRange(bytes, start + PacketModel.HEADER_SIZE, end));
            // Moves past the CRC before delivery; the callbacks run while this object's lock is
            // held.
            start = end + 3;
            deliver(packet);
        }
        // Keeps only the unmatched tail, starting at a preamble whose frame is still incomplete.
        received = Arrays.copyOfRange(bytes, start, bytes.length);
    }

    private void deliver(PacketModel packet) {
        if (deviceCallback != null) {
            deviceCallback.onReceivedData(packet);
        }
        if (barcodeCallback != null) {
            barcodeCallback.onReceivedData(packet);
        }
    }
}
