/*
 * Builds the outgoing command packets that DeviceManager sends to the reader. create maps each
 * DeviceCommandType to a private builder, and every builder goes through createPacketModel with a
 * message byte, a command byte and an initial payload. Some builders leave the payload empty or
 * null so that the caller can append or replace bytes (for example the four setting flags or the
 * sleep time) and then refresh the length before sending.
 */
package jp.co.brinelin.asreader.devicemanager;

import jp.co.brinelin.asreader.communicationmanager.packet.AsReaderPacketConst.AsReaderPacket;
import jp.co.brinelin.asreader.communicationmanager.packet.PacketModel;

class DeviceCommandFactory {
    private static DeviceCommandFactory instance;

    private DeviceCommandFactory() {
    }

    /**
     * Lazily creates the single instance on first call; later calls return the same object.
     */
    public static DeviceCommandFactory getInstance() {
        if (instance == null) instance = new DeviceCommandFactory();
        return instance;
    }

    /**
     * SET_HID_MODE and GET_HID_MODE yield the same packet, and DeviceManager tells them apart only
     * by the payload it sets afterwards (one byte versus none). Every current DeviceCommandType
     * has a case, so the null default is reached only if a new constant is added without a
     * builder.
     */
    public PacketModel create(DeviceConst.DeviceCommandType type) {
        switch (type) {
            case SET_READER_SETTING:
                return createSetReaderSetting();
            case GET_READER_SETTING:
                return createGetReaderSetting();
            case READER_INFO:
                return createReaderInfo();
            case SET_CHARGING_CONTROL:
                return createSetChargeControl();
            case GET_SLEEP_TIME:
                return createGetSleepTime();
            case SET_SLEEP_TIME:
                return createSetSleepTime();
            case SET_HID_MODE:
            case GET_HID_MODE:
                return createHIDMode();
            default:
                return null;
        }
    }

    /**
     * Every builder funnels through here, so the header layout is decided by
     * PacketModel.setCommand rather than by the individual builders.
     */
    private PacketModel createPacketModel(byte message, byte command, byte data[]) {
        PacketModel model = new PacketModel();
        model.setCommand(message, command, data);
        return model;
    }

    /**
     * Starts with a null payload because setReaderSettings appends the four flag bytes with
     * addPayload and then calls updateLength.
     */
    private PacketModel createSetReaderSetting() {
        return createPacketModel(
                AsReaderPacket.MESSAGE.getByte(),
                AsReaderPacket.CMD_SET_DEVICE_SETTINGS.getByte(),
                null);
    }

    private PacketModel createGetReaderSetting() {
        byte payload[] = {0x00};
        return createPacketModel(
                AsReaderPacket.MESSAGE.getByte(),
                AsReaderPacket.CMD_GET_DEVICE_SETTINGS.getByte(),
                payload);
    }

    private PacketModel createReaderInfo() {
        // The reply parser in DeviceManager.createReaderInfoMap accepts a reply only if its first
        // byte equals this same value.
        byte payload[] = {(byte) 0xB2};
        return createPacketModel(
                AsReaderPacket.MESSAGE.getByte(),
                AsReaderPacket.CMD_GET_READER_INFO.getByte(),
                payload);
    }

    private PacketModel createSetChargeControl() {
        // A new byte array is zero-filled, so this always sends a single 0x00 byte.
        byte powerPayload[] = new byte[1];
        return createPacketModel(
                AsReaderPacket.MESSAGE.getByte(),
                AsReaderPacket.CMD_SET_CHARGE_CONTROL.getByte(),
                powerPayload);
    }

    /**
     * Unlike the other builders, this one uses the combo-barcode message byte, and its empty
     * payload is replaced by setHIDMode or getHIDMode.
     */
    private PacketModel createHIDMode() {
        return createPacketModel(
                AsReaderPacket.MESSAGE_COMBO_BARCODE.getByte(),
                AsReaderPacket.CMD_HID_MODE.getByte(),
                new byte[]{});
    }

    /**
     * Empty payload; setSleepTime appends the single time byte and updates the length.
     */
    private PacketModel createSetSleepTime() {
        return createPacketModel(
                AsReaderPacket.MESSAGE.getByte(),
                AsReaderPacket.CMD_SET_MODULE_SLEEP_TIME.getByte(),
                new byte[]{});
    }

    private PacketModel createGetSleepTime() {
        return createPacketModel(
                AsReaderPacket.MESSAGE.getByte(),
                AsReaderPacket.CMD_GET_MODULE_SLEEP_TIME.getByte(),
                new byte[]{});
    }

}
