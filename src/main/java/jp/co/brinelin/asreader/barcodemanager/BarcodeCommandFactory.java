/*
 * Builds the packets and raw SSI parameter bytes that the barcode side sends to the reader.
 * create(BarcodeCommandType) sends each command to a private builder. Each builder passes a
 * message byte, a command byte and an optional payload to createPacketModel, which puts them in a
 * new PacketModel. create(BarcodeSettings) returns bare SSI byte arrays, and createSetSSIParam and
 * createGetSSIParam wrap SSI bytes in combo-barcode packets. One lazily created instance is
 * shared.
 */
package jp.co.brinelin.asreader.barcodemanager;

import jp.co.brinelin.asreader.barcodemanager.define.BarcodeConst;
import jp.co.brinelin.asreader.barcodemanager.define.SSICommandModel;
import jp.co.brinelin.asreader.communicationmanager.packet.AsReaderPacketConst.AsReaderPacket;
import jp.co.brinelin.asreader.communicationmanager.packet.PacketModel;

class BarcodeCommandFactory {
    private static BarcodeCommandFactory instance;

    private BarcodeCommandFactory() {

    }

    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static BarcodeCommandFactory getInstance() {
        if(instance == null) {
            instance = new BarcodeCommandFactory();
        }
        return instance;
    }

    /**
     * Only four command types have a case; any other type falls through to null, so callers must
     * check the result.
     */
    public PacketModel create(BarcodeCommandType type) {
        switch (type) {
            case START_DECODE:
                return createStartDecode();
            case STOP_DECODE:
                return createStopRead();
            case FACTORY_DEFAULT:
                return createFactoryDefault();
            case GET_STOP_CONDITION:
                return createGetStopCondition();
        }

        return null;
    }

    /**
     * DECODE_MODE_SINGLE and DECODE_MODE_CONTINUOUS have no case here and return null; the
     * constants are told apart by identity, since each one's getCommand returns 0x00.
     */
    public byte[] create(BarcodeConst.BarcodeSettings settings) {
        switch (settings) {
            case CHARACTER_CODE_ID_SYMBOL:
                // Set form: the character parameter byte followed by the Code ID choice byte.
                return new byte[]{
                        SSICommandModel.SSICommand.CHARACTER.getCommand(),
                        SSICommandModel.CodeID.SYMBOL.getCommand(),
                };

            case CHARACTER_CODE_ID_AIM :
                return new byte[]{
                        SSICommandModel.SSICommand.CHARACTER.getCommand(),
                        SSICommandModel.CodeID.AIM.getCommand()
                };

            case CHARACTER_NONE :
                return new byte[]{
                        SSICommandModel.SSICommand.CHARACTER.getCommand(),
                        SSICommandModel.CodeID.NONE.getCommand()
                };

            // Get form: the parameter byte alone, with no value, to read the current setting.
            case CHARACTER_GET:
                return new byte[]{
                        SSICommandModel.SSICommand.CHARACTER.getCommand()
                };

            case PREFIX_STATUS:
                return new byte[]{
                        SSICommandModel.SSICommand.SCAN_DATA_TRANSMISSION_FORMAT.getCommand()
                };
        }

        return null;
    }

    /**
     * SSIパラメータを設定するパケットを生成
     * @param msg       メッセージ
     * @param command   コマンド
     * @param data      SSIパラメータ
     * @return パケットモデル
     */
    public PacketModel createSetSSIParam(byte msg, byte command, byte[] data) {
        // The payload is laid out as [msg, command, data...]; for msg m, command c and data {x, y}
        // it becomes {m, c, x, y}. data must not be null, because its length is read first.
        byte[] senddata = new byte[data.length + 2];
        System.arraycopy(data, 0, senddata, 2, data.length);
        senddata[0] = msg;
        senddata[1] = command;

        return createPacketModel(
                AsReaderPacket.MESSAGE_COMBO_BARCODE.getByte(),
                AsReaderPacket.CMD_SET_BARCODE_SSI_PARAMETER.getByte(),
                senddata);
    }

    /**
     * SSIパラメータを読み出すパケットを生成
     * @param data      SSIパラメータ
     * @return パケットモデル
     */
    public PacketModel createGetSSIParam(byte[] data) {
        return createPacketModel(
                AsReaderPacket.MESSAGE_COMBO_BARCODE.getByte(),
                AsReaderPacket.CMD_GET_BARCODE_SSI_PARAMETER.getByte(),
                data);
    }

    //region << private >>

    private PacketModel createPacketModel(byte msg, byte command, byte[] data) {
        PacketModel model = new PacketModel();
        model.setCommand(msg, command, data);

        return model;
    }

    /**
     * デコード開始コマンドを生成
     * @return パケットモデル
     */
    private PacketModel createStartDecode() {
        // Five bytes, all zero, since Java zero-fills new arrays.
        byte[] data = new byte[5];

        return createPacketModel(
                AsReaderPacket.MESSAGE_COMBO_BARCODE.getByte(),
                AsReaderPacket.CMD_START_AUTO_SCAN_BARCODE.getByte(),
                data);
    }

    /**
     * バーコードリーダーのOFFコマンドを生成
     * @return コマンド
     */
    private PacketModel createStopRead() {
        // Stop carries no payload, so null is handed to PacketModel.setCommand.
        return createPacketModel(
                AsReaderPacket.MESSAGE_COMBO_BARCODE.getByte(),
                AsReaderPacket.CMD_STOP_AUTO_SCAN_BARCODE.getByte(),
                null);
    }

    /**
     * 工場出荷時状態に設定するコマンドを生成
     * @return データ
     */
    private PacketModel createFactoryDefault() {
        // One-byte payload holding zero; the assignment restates the array default.
        byte[] data = new byte[1];
        data[0] = 0x00;

        // This builder and the stop-condition query use the plain MESSAGE byte, while decode and
        // SSI packets use MESSAGE_COMBO_BARCODE.
        return createPacketModel(
                AsReaderPacket.MESSAGE.getByte(),
                AsReaderPacket.CMD_BARCODE_FACTORY_DEFAULT.getByte(),
                data);
    }

    /**
     * 停止条件を取得するコマンドを生成
     * @return データ
     */
    private PacketModel createGetStopCondition() {
        return createPacketModel(
                AsReaderPacket.MESSAGE.getByte(),
                AsReaderPacket.CMD_GET_BARCODE_STOP_CONDITION.getByte(),
                null);
    }

    //endregion

}
