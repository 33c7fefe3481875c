package jp.co.brinelin.asreader.communicationmanager.packet;

/**
 * Codes of the reader's RCP frames: the two message types and the command codes.
 * CMD_START_AUTO_SCAN_BARCODE is 0x36, the code that a CMD_FAILED reply names for a failed decode
 * start; the other values are this SDK's own assignment.
 */
public class AsReaderPacketConst {

    public enum AsReaderPacket {
        MESSAGE(0x00),
        MESSAGE_COMBO_BARCODE(0x10),

        CMD_GET_READER_INFO(0x03),
        CMD_SET_DEVICE_SETTINGS(0x05),
        CMD_GET_DEVICE_SETTINGS(0x06),
        CMD_SET_CHARGE_CONTROL(0x07),
        CMD_SET_MODULE_SLEEP_TIME(0x08),
        CMD_GET_MODULE_SLEEP_TIME(0x09),
        CMD_HID_MODE(0x0A),
        CMD_BARCODE_ZEBRA_SETTING(0x30),
        CMD_SET_BARCODE_SSI_PARAMETER(0x31),
        CMD_GET_BARCODE_SSI_PARAMETER(0x32),
        CMD_BARCODE_FACTORY_DEFAULT(0x33),
        CMD_GET_BARCODE_STOP_CONDITION(0x34),
        CMD_START_AUTO_SCAN_BARCODE(0x36),
        CMD_STOP_AUTO_SCAN_BARCODE(0x37),
        CMD_SCAN_BARCODE_RESPONSE(0x38),
        CMD_TRIGGER_EVENT(0x40),
        CMD_BATTERY_STATUS(0x41),
        CMD_FAILED(0xFF),

        /** A command code that no other constant has. */
        CMD_UNKNOWN(0xFE);

        private final byte code;

        AsReaderPacket(int code) {
            this.code = (byte) code;
        }

        public byte getByte() {
            return code;
        }
    }

    /**
     * Finds the command whose code matches; message types are never matched.
     */
    public static AsReaderPacket getAsReaderPacket(byte command) {
        for (AsReaderPacket packet : AsReaderPacket.values()) {
            if (packet != AsReaderPacket.MESSAGE && packet != AsReaderPacket.MESSAGE_COMBO_BARCODE
                    && packet.getByte() == command) {
                return packet;
            }
        }
        return AsReaderPacket.CMD_UNKNOWN;
    }
}
