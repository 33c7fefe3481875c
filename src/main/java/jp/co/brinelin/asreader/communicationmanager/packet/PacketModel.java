package jp.co.brinelin.asreader.communicationmanager.packet;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * One RCP frame: preamble 0xBB, message type, command code, payload length (high byte first),
 * payload, end mark 0x7E, then a CRC-16 (CCITT) over message type to end mark, high byte first.
 */
public class PacketModel {
    public static final byte PREAMBLE = (byte) 0xBB;
    public static final byte END_MARK = 0x7E;
    /** Preamble, message type, command and the two length bytes. */
    public static final int HEADER_SIZE = 5;

    private byte messageType;
    private byte command;
    private byte[] payload = new byte[0];
    private int length;

    /**
     * @param payload null for no payload
     */
    public void setCommand(byte messageType, byte command, byte[] payload) {
        this.messageType = messageType;
        this.command = command;
        setPayload(payload);
    }

    public void setPayload(byte[] payload) {
        this.payload = payload == null ? new byte[0] : payload.clone();
        updateLength();
    }

    public void addPayload(byte data) {
        payload = Arrays.copyOf(payload, payload.length + 1);
        payload[payload.length - 1] = data;
    }

    public void updateLength() {
        length = payload.length;
    }

    public byte[] getPayload() {
        return payload;
    }

    public byte getCommand() {
        return command;
    }

    /**
     * @return the whole frame, CRC included
     */
    public byte[] toByteArray() {
        updateLength();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(PREAMBLE);
        frame.write(messageType);
        frame.write(command);
        frame.write(length >> 8);
        frame.write(length);
        frame.write(payload, 0, payload.length);
        frame.write(END_MARK);
        byte[] bytes = frame.toByteArray();
        int crc = crc16(bytes, 1, bytes.length - 1);
        frame.write(crc >> 8);
        frame.write(crc);
        return frame.toByteArray();
    }

    /**
     * CRC-16 CCITT (polynomial 0x1021, start 0xFFFF) over count bytes from offset.
     */
    public static int crc16(byte[] data, int offset, int count) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + count; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
