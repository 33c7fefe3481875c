// A stand-in for the reader device, written for this project's tests and example. It is not the
// reader's firmware: it answers from its own state and from what it was told, using only what the
// SDK's packet classes say about the protocol.
package standin.reader;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import jp.co.brinelin.asreader.barcodemanager.define.Symbology;
import jp.co.brinelin.asreader.communicationmanager.packet.AsReaderPacketConst;
import jp.co.brinelin.asreader.communicationmanager.packet.AsReaderPacketConst.AsReaderPacket;
import jp.co.brinelin.asreader.communicationmanager.packet.PacketModel;

import org.robolectric.shadows.BluetoothGattCharacteristicBuilder;
import org.robolectric.shadows.BluetoothGattServiceBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The reader, with a USB and a Bluetooth LE face that share its state and frame handling: each
 * frame the app writes gets one frame of the same message type in reply, over the face it came by.
 * USB: {@link #attach()} plugs it in; it reads and writes from its own thread (the SDK hands replies
 * to its callbacks on its receive thread). BLE: see {@link #getBluetoothDevice()}. The public methods
 * stand for what happens at the reader itself: a barcode under the scanner, the trigger, the battery;
 * what they tell goes out over the BLE link while one is up, else over USB.
 */
public class ReaderStandIn {
    public static final int VENDOR_ID = 0x28E9;
    /** SSI parameter ids of the code ID mode and of the scan data transmission format. */
    public static final int CODE_ID_MODE = 0x2D, TRANSMISSION_FORMAT = 0xEB;
    /** Error bytes at payload[2] of a CMD_FAILED reply, as the SDK's AsReaderError reads them. */
    public static final int ERR_PARAMETER = 0x02, ERR_CRC = 0x03, ERR_UNSUPPORTED = 0x04, ERR_DECODER = 0x0A;
    /** Symbol code ID and AIM identifier of a few symbologies, for {@link #scan(Symbology, String)}. */
    private static final Map<Symbology, String[]> CODE_IDS = new EnumMap<>(Symbology.class);

    static {
        String[][] table = {{"UPC_A", "A", "]E0"}, {"EAN13_JAN13", "A", "]E0"}, {"EAN8_JAN8", "A", "]E4"},
                {"CODE_39", "B", "]A0"}, {"CODA_BAR", "C", "]F0"}, {"CODE_128", "D", "]C0"},
                {"CODE_93", "E", "]G0"}, {"INTERLEAVED_2_OF_5", "F", "]I0"}, {"GS1_128", "K", "]C1"},
                {"DATA_MATRIX", "P00", "]d1"}, {"QR_CODE", "P01", "]Q1"}};
        for (String[] row : table) CODE_IDS.put(Symbology.valueOf(row[0]), new String[]{row[1], row[2]});
    }

    private static volatile ReaderStandIn attached;

    private final Context context;
    private final UsbManager usbManager;
    private final UsbDevice device = buildDevice();
    private final Object sendLock = new Object();
    private volatile boolean plugged;
    private volatile UsbDeviceConnection connection;
    private volatile InputStream fromApp;
    private volatile Thread thread;

    // The reader's state, guarded by this.
    private String model, hardware, firmware;
    private final Map<Integer, Integer> parameters = new HashMap<>();
    private final byte[] deviceSettings = new byte[4];
    private int sleepTime, stopCondition, beepCode = -1;
    private boolean decoderFault;
    /** The HID mode byte of the last set (a one-byte payload), -1 before any. */
    private int hidMode = -1;
    private char prefix = '*', suffix1 = '\r', suffix2 = '\n';
    /** Decodes left in the session (0xFF: no limit, as a start with count 0 sets; 0: no session); its end in uptime ms, 0: none. */
    private int decodesLeft;
    private long sessionEnd;
    /** Decode count and end time (s) of the last start command, -1 before any. */
    private int[] decodeStart = {-1, -1};

    public ReaderStandIn(Context context) {
        this(context, "StandIn-Reader-01", "HW-1.00", "FW-1.00");
    }

    public ReaderStandIn(Context context, String model, String hardware, String firmware) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(bleDevice).setGattConnectionInterceptor(BleLink::new);
        setReaderInfo(model, hardware, firmware);
        factoryDefault();
    }

    // ---- The USB face ----
    public boolean isAttached() { return plugged; }

    /** Plugs the reader in, permission granted, and broadcasts ATTACHED. On the main thread. */
    public void attach() {
        ReaderStandIn previous = attached;
        if (previous != null && previous != this) previous.unplug();
        plugged = true;
        attached = this;
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    }

    /** Pulls the cable: the stand-in stops, the device leaves the list, DETACHED is broadcast. */
    public void detach() {
        unplug();
        shadowOf(usbManager).removeUsbDevice(device);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
    }

    private void unplug() {
        plugged = false;
        if (attached == this) attached = null;
        Thread t = thread;
        thread = null;
        if (t != null) t.interrupt(); // it ends within one poll and writes nothing more
        connection = null;
        fromApp = null;
    }

    private void broadcast(String action) {
        context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From {@link ReaderUsbRequestShadow}: the app's interfaces are claimed, its pipe is final. */
    static ReaderStandIn requestInitialized(UsbDeviceConnection opened) {
        ReaderStandIn reader = attached;
        if (reader == null || ReflectionHelpers.getField(opened, "mDevice") != reader.device) return null;
        synchronized (reader.sendLock) {
            reader.connection = opened;
            reader.fromApp = shadowOf(opened).getOutgoingDataStream();
            if (reader.thread == null) {
                reader.thread = daemon(reader::readLoop, "reader-stand-in");
                reader.thread.start();
            }
        }
        return reader;
    }

    /** Polls rather than blocks: a piped stream whose last writer thread has ended cannot wait. */
    private void readLoop() {
        InputStream current = null;
        byte[] pending = new byte[0]; // bytes that make no whole frame yet
        while (plugged && thread == Thread.currentThread()) {
            try {
                InputStream in = fromApp;
                if (in != current) {
                    current = in;
                    pending = new byte[0];
                }
                int count = in == null ? 0 : in.available();
                if (count <= 0) {
                    Thread.sleep(5);
                    continue;
                }
                byte[] bytes = new byte[count];
                pending = gather(pending, Arrays.copyOf(bytes, Math.max(0, in.read(bytes, 0, count))), null);
            } catch (InterruptedException e) {
                return;
            } catch (IOException e) {
                pending = new byte[0]; // the app closed the pipe under the read
            }
        }
    }

    /** Cuts whole frames out of what came by one face (via: the BLE link, null: USB), answers each over
     *  that face and gives back the rest; a frame without its end mark loses its preamble. */
    private byte[] gather(byte[] pending, byte[] bytes, BleLink via) {
        byte[] all = Arrays.copyOf(pending, pending.length + bytes.length);
        System.arraycopy(bytes, 0, all, pending.length, bytes.length);
        int start = 0;
        while (true) {
            while (start < all.length && all[start] != PacketModel.PREAMBLE) start++;
            if (all.length - start < PacketModel.HEADER_SIZE) break;
            int end = start + PacketModel.HEADER_SIZE + (((all[start + 3] & 0xFF) << 8) | (all[start + 4] & 0xFF));
            if (all.length < end + 3) break;
            if (all[end] != PacketModel.END_MARK) {
                start++;
                continue;
            }
            byte type = all[start + 1], command = all[start + 2];
            int crc = ((all[end + 1] & 0xFF) << 8) | (all[end + 2] & 0xFF);
            Reply reply = crc == PacketModel.crc16(all, start + 1, end - start)
                    ? answer(command, Arrays.copyOfRange(all, start + PacketModel.HEADER_SIZE, end))
                    : failure(command, ERR_CRC);
            start = end + 3;
            send(type, reply.failed ? AsReaderPacket.CMD_FAILED.getByte() : command, reply.payload, via);
        }
        return Arrays.copyOfRange(all, start, all.length);
    }

    private boolean send(byte messageType, byte command, byte[] payload, BleLink via) {
        PacketModel packet = new PacketModel();
        packet.setCommand(messageType, command, payload);
        byte[] frame = packet.toByteArray();
        synchronized (sendLock) {
            if (via != null) return via.notifyApp(frame);
            UsbDeviceConnection to = connection;
            if (!plugged || to == null) return false;
            try {
                shadowOf(to).writeIncomingData(frame);
                return true;
            } catch (IllegalStateException e) {
                return false; // the app has closed its request
            }
        }
    }

    // ---- The Bluetooth LE face ----
    public static final String BLE_ADDRESS = "02:5A:1D:00:00:01";
    /** The stand-in's own GATT service: the app writes frames to TO_READER, the reader notifies FROM_READER. */
    public static final UUID SERVICE = UUID.fromString("f6a04836-b1e2-4f74-889c-524f7a899e12"),
            TO_READER = UUID.fromString("d44a7636-defd-48e7-b5d7-a7838668ba85"),
            FROM_READER = UUID.fromString("3a0c38a6-ed5c-4642-9583-77cac5421394"),
            CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Bytes in one notification without a larger MTU. */
    public static final int NOTIFY_SIZE = 20;

    private final BluetoothDevice bleDevice = ShadowBluetoothDevice.newInstance(BLE_ADDRESS);
    private volatile BleLink link;

    /** The reader as the app finds it: when the app connects its GATT, the reader offers its service
     *  and connects a moment later (a task on the main looper), as a real one does. */
    public BluetoothDevice getBluetoothDevice() { return bleDevice; }

    /** The app is connected and has turned the reader's notifications on. */
    public boolean isBleConnected() {
        BleLink ble = link;
        return ble != null && ble.notifying;
    }

    /** The reader drops the link (switched off, out of range): the app hears STATE_DISCONNECTED. */
    public void disconnectBle() {
        BleLink ble = link;
        if (ble == null) return;
        ble.drop();
        shadowOf(ble.gatt).notifyDisconnection(BLE_ADDRESS);
    }

    /**
     * One GATT connection. It stands between Robolectric's gatt and the app's callback, which it
     * forwards, to see each piece the app writes (the shadow keeps only the latest), and it notifies
     * the app in order from a thread of its own, as Android's binder thread would.
     */
    private final class BleLink extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic toReader = characteristic(TO_READER,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic fromReader = characteristic(FROM_READER,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        final ExecutorService notifier = Executors.newSingleThreadExecutor(task -> daemon(task, "reader-stand-in-ble"));
        volatile boolean notifying;
        /** Bytes written that make no whole frame yet, guarded by this. */
        private byte[] pending = new byte[0];

        /** The app has called connectGatt: the service is set up and the link comes up on the main looper. */
        BleLink(BluetoothGatt gatt) {
            this.gatt = gatt;
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            app = shadow.getGattCallback();
            fromReader.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            BluetoothGattService service = BluetoothGattServiceBuilder.newBuilder().setUuid(SERVICE)
                    .setServiceType(BluetoothGattService.SERVICE_TYPE_PRIMARY).build();
            service.addCharacteristic(toReader);
            service.addCharacteristic(fromReader);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(fromReader);
            shadow.setGattCallback(this);
            BleLink previous = link; // an earlier connection of the app's is over
            if (previous != null) previous.drop();
            link = this;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (link == this && !shadow.isClosed()) shadow.notifyConnection(BLE_ADDRESS);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (c == toReader && link == this) synchronized (this) { pending = gather(pending, c.getValue(), this); }
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (d.getCharacteristic() == fromReader && CLIENT_CONFIG.equals(d.getUuid())) {
                notifying = link == this && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) drop();
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) { app.onMtuChanged(g, mtu, status); }

        /** Queues the frame as notifications of up to NOTIFY_SIZE bytes; false without a live link. */
        boolean notifyApp(byte[] frame) {
            if (!notifying || link != this) return false;
            try {
                notifier.execute(() -> {
                    for (int i = 0; i < frame.length && link == this; i += NOTIFY_SIZE) {
                        byte[] piece = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + NOTIFY_SIZE));
                        fromReader.setValue(piece);
                        app.onCharacteristicChanged(gatt, fromReader, piece);
                    }
                });
                return true;
            } catch (RejectedExecutionException e) {
                return false;
            }
        }

        /** Nothing more goes to the app; what is queued is dropped. */
        void drop() {
            notifying = false;
            if (link == this) link = null;
            notifier.shutdown();
        }
    }

    private static Thread daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, int permissions) {
        return BluetoothGattCharacteristicBuilder.newBuilder().setUuid(uuid).setProperties(properties)
                .setPermissions(permissions).build();
    }

    // ---- The protocol ----
    private record Reply(boolean failed, byte[] payload) {}

    private static Reply ok(byte... payload) { return new Reply(false, payload); }

    /** CMD_FAILED [0x00, failed command, error]; 0x01 at [1] would read as 'already power on'. */
    private static Reply failure(byte command, int error) {
        byte named = command == 0x01 ? AsReaderPacket.CMD_UNKNOWN.getByte() : command;
        return new Reply(true, new byte[]{0x00, named, (byte) error});
    }

    private synchronized Reply answer(byte command, byte[] p) {
        switch (AsReaderPacketConst.getAsReaderPacket(command)) {
            case CMD_GET_READER_INFO:
                byte[] text = (model + "," + hardware + "," + firmware).getBytes(StandardCharsets.ISO_8859_1);
                byte[] info = new byte[text.length + 1];
                info[0] = (byte) 0xB2;
                System.arraycopy(text, 0, info, 1, text.length);
                return ok(info);
            case CMD_SET_DEVICE_SETTINGS:
                if (p.length < 4) return failure(command, ERR_PARAMETER);
                System.arraycopy(p, 0, deviceSettings, 0, 4);
                return ok((byte) 0);
            case CMD_GET_DEVICE_SETTINGS:
                return ok(deviceSettings.clone());
            case CMD_SET_MODULE_SLEEP_TIME:
                if (p.length < 1) return failure(command, ERR_PARAMETER);
                sleepTime = p[0] & 0xFF;
                return ok((byte) 0, (byte) 0, (byte) sleepTime);
            case CMD_GET_MODULE_SLEEP_TIME:
                return ok((byte) 0, (byte) 0, (byte) sleepTime);
            case CMD_HID_MODE:
                if (p.length > 0) hidMode = p[0];
                return ok((byte) 0);
            case CMD_SET_CHARGE_CONTROL:
                return ok((byte) 0);
            case CMD_SET_BARCODE_SSI_PARAMETER:
                return setParameters(command, p);
            case CMD_GET_BARCODE_SSI_PARAMETER:
                return getParameters(command, p);
            case CMD_BARCODE_FACTORY_DEFAULT:
                factoryDefault();
                return ok((byte) 0);
            case CMD_GET_BARCODE_STOP_CONDITION:
                return ok((byte) 0, (byte) stopCondition);
            case CMD_START_AUTO_SCAN_BARCODE:
                if (decoderFault) return failure(command, ERR_DECODER);
                if (p.length < 3) return failure(command, ERR_PARAMETER);
                decodeStart = new int[]{p[1] & 0xFF, p[2] & 0xFF};
                decodesLeft = p[1] == 0 ? 0xFF : p[1] & 0xFF;
                stopCondition = decodesLeft == 0xFF ? 0xFF : 0x01;
                sessionEnd = p[2] == 0 ? 0 : SystemClock.uptimeMillis() + (p[2] & 0xFF) * 1000L;
                return ok((byte) 0);
            case CMD_STOP_AUTO_SCAN_BARCODE:
                decodesLeft = 0;
                return ok((byte) 0);
            default:
                return failure(command, ERR_UNSUPPORTED);
        }
    }

    /** [memory type, beep code, then id + value pairs]; all are checked before any is applied. */
    private Reply setParameters(byte command, byte[] p) {
        if (p.length < 2) return failure(command, ERR_PARAMETER);
        Map<Integer, Integer> changes = new HashMap<>();
        for (int i = 2; i < p.length; i += idLength(p[i]) + 1) {
            int length = idLength(p[i]);
            if (i + length >= p.length) return failure(command, ERR_PARAMETER);
            int id = id(p, i, length), value = p[i + length] & 0xFF;
            int max = id == CODE_ID_MODE ? 0x02 : id == TRANSMISSION_FORMAT ? 0x07 : 0x01;
            if (!parameters.containsKey(id) || value > max) return failure(command, ERR_PARAMETER);
            changes.put(id, value);
        }
        parameters.putAll(changes);
        beepCode = p[1] & 0xFF;
        return ok((byte) 0);
    }

    /** A list of ids; the reply repeats each id followed by its value. */
    private Reply getParameters(byte command, byte[] p) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < p.length; ) {
            int length = Math.min(idLength(p[i]), p.length - i);
            Integer value = parameters.get(id(p, i, length));
            if (value == null) return failure(command, ERR_PARAMETER);
            out.write(p, i, length);
            out.write(value);
            i += length;
        }
        return ok(out.toByteArray());
    }

    /** Code ID none, data as is, every symbology on, sleep time 10, device settings all on. */
    private void factoryDefault() {
        parameters.clear();
        parameters.put(CODE_ID_MODE, 0x00);
        parameters.put(TRANSMISSION_FORMAT, 0x00);
        for (Symbology symbology : Symbology.values()) parameters.put(id(symbology), 0x01);
        Arrays.fill(deviceSettings, (byte) 0xFF);
        sleepTime = 10;
        stopCondition = 0x00;
    }

    /** An SSI id takes two bytes after 0xF0 or 0xF1, three after 0xF8, else one. */
    private static int idLength(byte first) {
        int b = first & 0xFF;
        return b == 0xF0 || b == 0xF1 ? 2 : b == 0xF8 ? 3 : 1;
    }

    private static int id(byte[] bytes, int offset, int length) {
        int id = 0;
        for (int i = offset; i < offset + length; i++) id = (id << 8) | (bytes[i] & 0xFF);
        return id;
    }

    private static int id(Symbology symbology) {
        byte[] id = symbology.getHEXCommand();
        return id(id, 0, id.length);
    }

    // ---- What happens at the reader ----
    /** A barcode is read: sent (true) only in a decode session with the symbology on; counts down. */
    public boolean scan(Symbology symbology, String symbolId, String aimId, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        synchronized (this) {
            if (!isDecoding() || !isSymbologyEnabled(symbology)) return false;
            int format = parameters.get(TRANSMISSION_FORMAT), mode = parameters.get(CODE_ID_MODE);
            String codeId = mode == 0x01 ? aimId : mode == 0x02 ? symbolId : null;
            out.write(0x80);
            if ((format & 0x04) != 0) out.write(prefix);
            out.writeBytes((codeId == null ? "" : codeId).getBytes(StandardCharsets.ISO_8859_1));
            out.writeBytes(data);
            if ((format & 0x01) != 0) out.write(suffix1);
            if ((format & 0x02) != 0) out.write(suffix2);
            if (decodesLeft != 0xFF) decodesLeft--;
        }
        return event(AsReaderPacket.CMD_SCAN_BARCODE_RESPONSE, out.toByteArray());
    }

    /** The four-argument scan with the usual code IDs and the text in UTF-8. */
    public boolean scan(Symbology symbology, String text) {
        String[] ids = CODE_IDS.get(symbology);
        if (ids == null) throw new IllegalArgumentException("No code IDs known for " + symbology + "; pass them");
        return scan(symbology, ids[0], ids[1], text.getBytes(StandardCharsets.UTF_8));
    }

    public boolean pressTrigger() { return event(AsReaderPacket.CMD_TRIGGER_EVENT, (byte) 1, (byte) 0); }

    public boolean releaseTrigger() { return event(AsReaderPacket.CMD_TRIGGER_EVENT, (byte) 0, (byte) 0); }

    public boolean reportBattery(int current, int min, int max) {
        return event(AsReaderPacket.CMD_BATTERY_STATUS, (byte) current, (byte) min, (byte) max);
    }

    /** Something the reader tells on its own: MESSAGE type, whatever the app last sent. */
    private boolean event(AsReaderPacket command, byte... payload) {
        BleLink ble = link;
        return send(AsReaderPacket.MESSAGE.getByte(), command.getByte(), payload, ble != null && ble.notifying ? ble : null);
    }

    // ---- The reader's condition, set outside the app ----
    public synchronized void setReaderInfo(String model, String hardware, String firmware) {
        this.model = model;
        this.hardware = hardware;
        this.firmware = firmware;
    }

    /** While set, a decode start is refused with CMD_FAILED [0x00, 0x36, 0x0A]. */
    public synchronized void setDecoderFault(boolean fault) {
        decoderFault = fault;
    }

    /** Format bits: 0x04 prefix, 0x01 suffix 1, 0x02 suffix 2. */
    public synchronized void setTransmissionFormat(int format, char prefix, char suffix1, char suffix2) {
        parameters.put(TRANSMISSION_FORMAT, format & 0x07);
        this.prefix = prefix;
        this.suffix1 = suffix1;
        this.suffix2 = suffix2;
    }

    // ---- Read-only state ----
    /** A session runs from its start until stopped, out of decodes, or past its end time. */
    public synchronized boolean isDecoding() {
        if (sessionEnd != 0 && SystemClock.uptimeMillis() >= sessionEnd) decodesLeft = 0;
        return decodesLeft != 0;
    }

    public synchronized boolean isSymbologyEnabled(Symbology symbology) {
        return parameters.get(id(symbology)) == 0x01;
    }

    /** 0x00 none, 0x01 AIM, 0x02 Symbol. */
    public synchronized int codeIdMode() { return parameters.get(CODE_ID_MODE); }
    public synchronized int hidMode() { return hidMode; }
    public synchronized int[] lastDecodeStart() { return decodeStart.clone(); }

    /** The beep code of the last SSI parameter set, -1 before any. */
    public synchronized int beepCode() { return beepCode; }

    /** [beep, vibration, aimer, led], 0xFF on, 0x00 off. */
    public synchronized byte[] deviceSettings() { return deviceSettings.clone(); }

    // ---- The device as Android lists it: a CDC ACM function, hidden constructors by reflection ----
    private static UsbDevice buildDevice() {
        Parcelable control = usbInterface(0, UsbConstants.USB_CLASS_COMM, 2, 1,
                endpoint(UsbConstants.USB_DIR_IN | 3, UsbConstants.USB_ENDPOINT_XFER_INT));
        Parcelable data = usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA, 0, 0,
                endpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK),
                endpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK));
        Object configuration = make("android.hardware.usb.UsbConfiguration", 1, null, 0x80, 50);
        ReflectionHelpers.callInstanceMethod(configuration, "setInterfaces",
                ClassParameter.from(Parcelable[].class, new Parcelable[]{control, data}));
        Object configurations = Array.newInstance(configuration.getClass(), 1);
        Array.set(configurations, 0, configuration);
        Object serialReader = ReflectionHelpers.callConstructor(type("android.hardware.usb.IUsbSerialReader$Default"));
        return ReflectionHelpers.callConstructor(UsbDevice.class, ClassParameter.fromComponentLists(
                new Class<?>[]{String.class, int.class, int.class, int.class, int.class, int.class, String.class,
                    String.class, String.class, configurations.getClass(),
                    type("android.hardware.usb.IUsbSerialReader"), boolean.class, boolean.class, boolean.class,
                    boolean.class, boolean.class},
                new Object[]{"/dev/bus/usb/001/002", VENDOR_ID, 0x0001, UsbConstants.USB_CLASS_COMM, 0, 0,
                    "Stand-in", "Barcode reader stand-in", "1.00", configurations, serialReader,
                    false, false, false, false, false}));
    }

    private static Parcelable endpoint(int address, int attributes) {
        return (Parcelable) make("android.hardware.usb.UsbEndpoint", address, attributes, 64, 0);
    }

    private static Parcelable usbInterface(int id, int usbClass, int subclass, int protocol, Parcelable... endpoints) {
        Object usbInterface = make("android.hardware.usb.UsbInterface", id, 0, null, usbClass, subclass, protocol);
        ReflectionHelpers.callInstanceMethod(usbInterface, "setEndpoints",
                ClassParameter.from(Parcelable[].class, endpoints));
        return (Parcelable) usbInterface;
    }

    /** Calls a constructor whose parameters are ints and Strings (null standing for a String). */
    private static Object make(String className, Object... args) {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) types[i] = args[i] instanceof Integer ? int.class : String.class;
        return ReflectionHelpers.callConstructor(type(className), ClassParameter.fromComponentLists(types, args));
    }

    @SuppressWarnings("unchecked")
    private static Class<Object> type(String name) {
        return (Class<Object>) ReflectionHelpers.loadClass(ReaderStandIn.class.getClassLoader(), name);
    }
}
