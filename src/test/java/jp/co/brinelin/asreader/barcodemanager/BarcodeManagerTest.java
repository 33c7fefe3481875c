/*
 * Exercises the barcode manager over USB from end to end. Each test connects through
 * ReaderHarness, sends commands through bm() and waits for the matching response, decode or error
 * callback. It then checks both the reported result and the state the ReaderStandIn holds.
 * Settings go to temporary memory. The helpers pair a command with the wait for its reply, so a
 * test moves on only after the previous exchange has finished. Decoded barcodes are compared as
 * the maps the harness records.
 */
package jp.co.brinelin.asreader.barcodemanager;

import static jp.co.brinelin.asreader.barcodemanager.define.BarcodeConst.*;
import static jp.co.brinelin.asreader.barcodemanager.define.BarcodeConst.BarcodeCommandAction.*;
import static jp.co.brinelin.asreader.barcodemanager.define.Symbology.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.brinelin.asreader.ReaderHarness;
import jp.co.brinelin.asreader.SdkReset;
import jp.co.brinelin.asreader.barcodemanager.define.*;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeResult.Result;
import jp.co.brinelin.asreader.barcodemanager.parse.BarcodePacketParser;
import jp.co.brinelin.asreader.communicationmanager.packet.AsReaderPacketConst.AsReaderPacket;
import jp.co.brinelin.asreader.communicationmanager.packet.PacketModel;

public class BarcodeManagerTest extends ReaderHarness {
    private static final MemoryType TEMPORARY = MemoryType.MEMORY_TYPE_TEMPORARY;

    /**
     * Builds the map the harness records for a decode: the text under
     * KEY_PARAMETER_BARCODE_STRING, plus the extra arguments read as key, value pairs. For
     * example, decoded("A", K, "x") gives {KEY_PARAMETER_BARCODE_STRING=A, K=x}. An odd number of
     * extras throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, String> decoded(String text, String... keyValues) {
        // Map.of is immutable, so it is copied into a HashMap before the extra pairs are put.
        Map<String, String> map = new HashMap<>(Map.of(KEY_PARAMETER_BARCODE_STRING, text));
        for (int i = 0; i < keyValues.length; i += 2) map.put(keyValues[i], keyValues[i + 1]);
        return map;
    }

    private void setCodeId(BarcodeSettings codeId) {
        bm().setBarcodeSettings(TEMPORARY, codeId);
        // The reply is consumed, so a later wait on the same name sees only its own reply.
        response(SETTINGS_CHARACTER_STATUS);
    }

    private void startDecoding() {
        bm().startDecode();
        // The reader is polled until it reports decoding, so a scan that follows lands inside the
        // session.
        awaitDecoding(true);
    }

    @Test
    public void symbologySettingsReadBackAsSet() {
        connect();
        bm().setSymbologySettings(TEMPORARY, new ArrayList<>(List.of(
                new SymbologyInfoModel(CODE_39, false), new SymbologyInfoModel(QR_CODE, false))));
        response(SETTINGS_SYMBOLOGIES);
        bm().getSymbologySettings(new ArrayList<>(List.of(QR_CODE, GS1_DATA_MATRIX, CODE_39, UPC_A)));
        BarcodeResult result = (BarcodeResult) take("response " + GET_INFO_SYMBOLOGIES_ENABLE_STATUS);
        Map<Symbology, Boolean> enabled = new HashMap<>();
        for (SymbologyInfoModel info : result.getSymbologyInfoArray()) enabled.put(info.symbology, info.isEnableStatus);
        // GS1_DATA_MATRIX and UPC_A were not set, so they read back as enabled, the state the
        // reader starts with.
        assertEquals(Map.of(QR_CODE, false, GS1_DATA_MATRIX, true, CODE_39, false, UPC_A, true), enabled);
    }

    @Test
    public void codeIdReadsBackAsSet() {
        connect();
        bm().setBarcodeSettings(TEMPORARY, BarcodeSettings.CHARACTER_CODE_ID_AIM);
        assertEquals(Result.CHARACTER_AIM, response(SETTINGS_CHARACTER_STATUS));
        bm().getBarcodeSettings(BarcodeSettings.CHARACTER_GET);
        assertEquals(Result.CHARACTER_AIM, response(GET_INFO_CHARACTER_STATUS));
        // The reader holds AIM as code ID mode 0x01. After a factory default it holds 0x00.
        assertEquals(0x01, reader.codeIdMode());
    }

    @Test
    public void transmissionFormatIsRead() {
        connect();
        // Format code 0x05 with prefix '#' and suffixes tab and newline is reported as
        // FORMAT_PREFIX_DATA_SUFFIX_TYPE1. The same value byte read from a settings reply gives
        // the same result further down.
        reader.setTransmissionFormat(0x05, '#', '\t', '\n');
        bm().getFormatStatus();
        assertEquals(Result.FORMAT_PREFIX_DATA_SUFFIX_TYPE1, response(GET_INFO_SCAN_DATA_TRANSMISSION_FORMAT));
    }

    @Test
    public void factoryDefaultPutsTheReaderBack() {
        connect();
        setCodeId(BarcodeSettings.CHARACTER_CODE_ID_AIM);
        bm().setSymbologySettings(TEMPORARY, CODE_128, false);
        response(SETTINGS_SYMBOLOGIES);
        bm().factoryDefault();
        assertEquals(Result.FACTORY_DEFAULT, response(FACTORY_DEFAULT));
        assertEquals(0x00, reader.codeIdMode());
        assertTrue(reader.isSymbologyEnabled(CODE_128));
    }

    @Test
    public void stopConditionIsContinuousOnlyAfterAnUnlimitedDecode() {
        connect();
        // No reply is taken for either startDecode. Each getStopCondition reply is taken before
        // the next command, which keeps the two readings in order.
        bm().startDecode(0xFF, 0);
        bm().getStopCondition();
        assertEquals(Result.STOP_CONDITIONS_CONTINUOUS_ON, response(GET_INFO_STOP_CONDITION));
        bm().startDecode();
        bm().getStopCondition();
        assertEquals(Result.STOP_CONDITIONS_CONTINUOUS_OFF, response(GET_INFO_STOP_CONDITION));
    }

    @Test
    public void systemBeepGoesWithTheNextSetting() {
        connect();
        // No response is taken for the beep itself. The reader shows 0x0F only once the next
        // setting's reply has arrived, so the beep is expected to travel with that setting.
        bm().setSystemBeep(SystemBeepSoundType.TYPE4);
        bm().setSymbologySettings(TEMPORARY, CODE_39, true);
        response(SETTINGS_SYMBOLOGIES);
        assertEquals(0x0F, reader.beepCode());
    }

    @Test
    public void shiftJisBarcodeDecodesToItsText() {
        connect();
        bm().setEncodeMode(QREncodeMode.SHIFT_JIS);
        startDecoding();
        // The payload is given as Shift_JIS bytes, including half-width katakana, so the text
        // matches only if the SDK decodes with the mode set above.
        reader.scan(QR_CODE, "P01", "]Q1", "日本語ｶﾅ".getBytes(Charset.forName("Shift_JIS")));
        assertEquals(decoded("日本語ｶﾅ"), take("decode"));
    }

    @Test
    public void singleDecodeReadsOneBarcode() {
        connect();
        startDecoding();
        assertTrue(reader.scan(CODE_39, "CODE-39"));
        assertEquals(decoded("CODE-39"), take("decode"));
        // With no decode mode set, a single scan ends the session.
        assertFalse(reader.isDecoding());
    }

    @Test
    public void continuousDecodeReadsUntilStopped() {
        connect();
        bm().setDecodeMode(BarcodeSettings.DECODE_MODE_CONTINUOUS);
        startDecoding();
        reader.scan(EAN13_JAN13, "4901234567894");
        reader.scan(EAN8_JAN8, "49123456");
        // Decodes come back in scan order, because take returns the oldest unconsumed event of a
        // name.
        assertEquals(decoded("4901234567894"), take("decode"));
        assertEquals(decoded("49123456"), take("decode"));
        bm().stopDecode();
        awaitDecoding(false);
    }

    @Test
    public void countedDecodeEndsAfterItsCountOrTimeAndOutOfRangeIsNotSent() {
        connect();
        bm().startDecode(2, 0);
        awaitDecoding(true);
        assertTrue(reader.scan(CODE_128, "one"));
        assertTrue(reader.scan(CODE_128, "two"));
        assertFalse(reader.isDecoding());

        bm().startDecode(0xFF, 3);
        awaitDecoding(true);
        // Robolectric's clock moves forward by the three seconds given as the time argument, so
        // the timed session ends with no real waiting.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        assertFalse(reader.isDecoding());

        bm().startDecode(0x1FF, 0); // cut to its low byte it would start an unlimited decode
        // The test waits for this reply so that the checks below run after the out-of-range start
        // has had its turn to be sent.
        bm().getStopCondition();
        response(GET_INFO_STOP_CONDITION);
        assertFalse(reader.isDecoding());
        // The out-of-range count is dropped without raising a barcode error callback.
        assertFalse(has("barcodeError"));
    }

    @Test
    public void startUpReadsTheReadersFormatAndCodeIdSoDataArrivesBare() {
        // The format is set at the reader before any connection. After the reset, the new session
        // must read both this format and the symbol code ID back from the reader. Only then can it
        // return the prefix, both suffixes and the code ID apart from the text.
        reader.setTransmissionFormat(0x07, '<', '\r', '\n');
        connect();
        setCodeId(BarcodeSettings.CHARACTER_CODE_ID_SYMBOL);
        SdkReset.reset(); // a new session of the app; the reader keeps its settings
        connect();
        startDecoding();
        reader.scan(QR_CODE, "P01", "]Q1", "QR-DATA".getBytes());
        assertEquals(decoded("QR-DATA", KEY_PARAMETER_PREFIX, "<", KEY_PARAMETER_SUFFIX1, "\r",
                KEY_PARAMETER_SUFFIX2, "\n", KEY_PARAMETER_CODE_ID_SYMBOL, "P01"), take("decode"));
    }

    @Test
    public void aFormatReplyToASymbologySettingIsReadFromItsValueByte() {
        connect();
        // Builds the SSI command the SDK would send and a reply that carries the
        // transmission-format sub-command with value 0x05. Both go straight to the parser under
        // SETTINGS_SYMBOLOGIES. The outcome is reported as a GET_INFO format response, decoded
        // from that value byte.
        PacketModel sent = BarcodeCommandFactory.getInstance().createSetSSIParam(TEMPORARY.getCommand(), (byte) 0, new byte[]{1, 1});
        PacketModel reply = new PacketModel();
        reply.setCommand(AsReaderPacket.MESSAGE_COMBO_BARCODE.getByte(), AsReaderPacket.CMD_SET_BARCODE_SSI_PARAMETER.getByte(),
                new byte[]{SSICommandModel.SSICommand.SCAN_DATA_TRANSMISSION_FORMAT.getCommand(), 0x05});
        BarcodePacketParser.getInstance().parseSSIPacket(reply, sent, SETTINGS_SYMBOLOGIES);
        assertEquals(Result.FORMAT_PREFIX_DATA_SUFFIX_TYPE1, response(GET_INFO_SCAN_DATA_TRANSMISSION_FORMAT));
    }

    @Test
    public void aRefusedSettingThatIsNoCodeIdLeavesDecodedTextWhole() {
        connect();
        // CHARACTER_GET is sent as a setting and comes back as SETTINGS_FAILED. The refusal must
        // not change how later decode text is split.
        bm().setBarcodeSettings(TEMPORARY, BarcodeSettings.CHARACTER_GET);
        assertEquals(BarcodeManagerError.SETTINGS_ERROR_SETTINGS_FAILED, take("barcodeError"));
        startDecoding();
        reader.scan(CODE_128, "TEXT");
        assertEquals(decoded("TEXT"), take("decode"));
    }

    @Test
    public void refusedDecodeStartIsABarcodeError() {
        connect();
        // With the decoder fault set, the start is refused and reported as a barcode error.
        // DeviceManagerTest checks the device-side error for the same setup.
        reader.setDecoderFault(true);
        bm().startDecode();
        assertEquals(BarcodeManagerError.COMMAND_ERROR_START_DECODE_FAILED, take("barcodeError"));
    }

    @Test
    public void sendWithNoReaderOpenFails() {
        initialize();
        // initialize() attaches the reader but opens nothing, so the send fails and is reported
        // through the callback rather than thrown.
        bm().stopDecode();
        assertEquals(BarcodeManagerError.COMMAND_ERROR_COMMAND_SEND_FAILED, take("barcodeError"));
    }
}
