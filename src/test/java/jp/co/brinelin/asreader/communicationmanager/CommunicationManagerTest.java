/*
 * Tests the framing layer of CommunicationManager with no reader attached. Frames are built with
 * PacketModel and fed in as raw reads through onReceivedData. The packets it parses are collected
 * by the callback set in setUp. The tests cover the byte layout and CRC, a frame split across
 * reads, several frames in one read with stray bytes between them, corrupt frames being dropped,
 * and sends with nothing open.
 */
package jp.co.brinelin.asreader.communicationmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.brinelin.asreader.SdkReset;
import jp.co.brinelin.asreader.communicationmanager.connection.ConnectionType;
import jp.co.brinelin.asreader.communicationmanager.packet.AsReaderPacketConst.AsReaderPacket;
import jp.co.brinelin.asreader.communicationmanager.packet.PacketModel;

@RunWith(RobolectricTestRunner.class)
public class CommunicationManagerTest {
    /**
     * A plain ArrayList is enough: the tests read it right after onReceivedData without waiting,
     * so delivery happens on the test thread.
     */
    private final List<PacketModel> received = new ArrayList<>();
    private CommunicationManager manager;

    @Before
    public void setUp() {
        SdkReset.reset();
        manager = CommunicationManager.getInstance();
        manager.initialize(RuntimeEnvironment.getApplication(), ConnectionType.USB);
        manager.setCommunicationDeviceCallback(new CommunicationDeviceCallback() {
            @Override
            public void onReceivedData(PacketModel packet) {
                received.add(packet);
            }

            @Override
            public void onReceivedBLEConnection(boolean isOpen) {
            }
        });
    }

    @After
    public void tearDown() {
        SdkReset.reset();
    }

    private static byte[] frame(AsReaderPacket command, byte... payload) {
        PacketModel packet = new PacketModel();
        packet.setCommand(AsReaderPacket.MESSAGE.getByte(), command.getByte(), payload);
        return packet.toByteArray();
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    @Test
    public void frameLayoutCarriesLengthEndMarkAndCrc() {
        byte[] frame = frame(AsReaderPacket.CMD_BATTERY_STATUS, (byte) 0x10, (byte) 0x20);
        // For two payload bytes, the first eight bytes are the 0xBB start, type 0x00, command
        // 0x41, the length 0x0002 high byte first, the payload and the 0x7E end mark.
        assertArrayEquals(new byte[]{(byte) 0xBB, 0x00, 0x41, 0x00, 0x02, 0x10, 0x20, 0x7E},
                Arrays.copyOf(frame, 8));
        // The CRC is computed from byte 1 onward, leaving out the 0xBB start. frame[8] and
        // frame[9] hold it, high byte first.
        int crc = PacketModel.crc16(frame, 1, 7);
        assertEquals(crc >> 8, frame[8] & 0xFF);
        assertEquals(crc & 0xFF, frame[9] & 0xFF);
        // 0x29B1 is the standard check value of CRC-16/CCITT-FALSE for "123456789", which pins
        // down the CRC variant.
        assertEquals(0x29B1, PacketModel.crc16("123456789".getBytes(), 0, 9));
    }

    @Test
    public void framesAreGatheredFromPiecesAndSplitFromOneRead() {
        // This frame is 11 bytes: a 5-byte header, 3 payload bytes, the end mark and 2 CRC bytes.
        // It arrives as bytes 0 to 3, then 4 to 8, and its last two CRC bytes open the final read.
        byte[] battery = frame(AsReaderPacket.CMD_BATTERY_STATUS, (byte) 50, (byte) 0, (byte) 100);
        manager.onReceivedData(Arrays.copyOf(battery, 4));
        manager.onReceivedData(Arrays.copyOfRange(battery, 4, 9));
        // Nothing is delivered until the CRC bytes have arrived.
        assertEquals(0, received.size());
        // The two bytes 0x01 0x02 between frames belong to no frame and produce no packet.
        manager.onReceivedData(join(Arrays.copyOfRange(battery, 9, battery.length),
                new byte[]{0x01, 0x02},
                frame(AsReaderPacket.CMD_TRIGGER_EVENT, (byte) 1, (byte) 0),
                frame(AsReaderPacket.CMD_GET_MODULE_SLEEP_TIME)));

        assertEquals(3, received.size());
        assertEquals(AsReaderPacket.CMD_BATTERY_STATUS.getByte(), received.get(0).getCommand());
        assertArrayEquals(new byte[]{50, 0, 100}, received.get(0).getPayload());
        assertEquals(AsReaderPacket.CMD_TRIGGER_EVENT.getByte(), received.get(1).getCommand());
        // A frame with no payload still parses, to an empty array rather than null.
        assertEquals(0, received.get(2).getPayload().length);
    }

    @Test
    public void frameWithBadCrcOrEndMarkIsDropped() {
        byte[] badCrc = frame(AsReaderPacket.CMD_BATTERY_STATUS, (byte) 1, (byte) 2, (byte) 3);
        // Flips the low bit of the last CRC byte.
        badCrc[badCrc.length - 1] ^= 0x01;
        byte[] badEnd = frame(AsReaderPacket.CMD_BATTERY_STATUS, (byte) 4);
        // Index length - 3 is the end mark, just before the two CRC bytes.
        badEnd[badEnd.length - 3] = 0x00;
        manager.onReceivedData(join(badCrc, badEnd, frame(AsReaderPacket.CMD_TRIGGER_EVENT, (byte) 0, (byte) 1)));

        // Both bad frames are dropped, and the good frame after them in the same read still comes
        // through.
        assertEquals(1, received.size());
        assertEquals(AsReaderPacket.CMD_TRIGGER_EVENT.getByte(), received.get(0).getCommand());
    }

    @Test
    public void sendWithNoReaderOpenFails() {
        PacketModel packet = new PacketModel();
        packet.setCommand(AsReaderPacket.MESSAGE.getByte(), AsReaderPacket.CMD_GET_READER_INFO.getByte(), null);
        assertFalse(manager.isOpen());
        assertFalse(manager.sendPacket(packet));
        // Both send paths, with and without a CRC, return false rather than throwing.
        assertFalse(manager.sendPacketNotCRC(packet));
    }
}
