/*
 * Maps encoding types to Java charset names and guesses the encoding of raw bytes.
 * checkIncludeCharacter walks the bytes from index 1. At each position it tries one-, two- and
 * three-byte windows against each charset in encodeTypeArray through checkEncodeType.
 * checkEncodeType accepts a charset only when decoding and then re-encoding gives back identical
 * bytes. getEncodeTypeString looks up the array by enum ordinal, so the array and enum orders are
 * tied.
 */
package jp.co.brinelin.asreader.barcodemanager;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import jp.co.brinelin.asreader.barcodemanager.define.BarcodeConst;
import jp.co.brinelin.asreader.utility.LogLevel;
import jp.co.brinelin.asreader.utility.SDKLog;

public class StringEncoder {
    private static StringEncoder instance;
    private final static String TAG = "【" + "AsReaderSDK" + "】" + StringEncoder.class.getSimpleName();
    /**
     * The order must match the first five StringEncodeType constants. AUTO (ordinal 5) and UNKNOWN
     * (ordinal 6) fall outside this five-element array, so getEncodeTypeString throws
     * ArrayIndexOutOfBoundsException for them.
     */
    private String[] encodeTypeArray = { "UTF-8", "UTF-16", "UTF-32", "Shift_JIS", "EUC_KR"};

    private StringEncoder() {
    }

    public static StringEncoder getInstance() {
        if(instance == null) {
            instance = new StringEncoder();
        }
        return instance;
    }

    /**
     * 文字コードを取得
     * @param type      文字コードタイプ
     * @return encode   文字コード
     */
    public String getEncodeTypeString(StringEncodeType type) {
        return encodeTypeArray[type.ordinal()];
    }

    /**
     * 指定された文字コードで変換
     * @param data 対象データ
     * @param encode  文字コード
     * @return 変換後の文字列
     */
    public String encodeByteData(byte[] data, String encode) {
        try {
            // An unsupported charset name yields null rather than an exception.
            return new String(data, encode);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * バイトデータから文字コードを判定
     *
     * @param data       対象データ
     * @return 対象の文字コード
     */
    public StringEncodeType checkIncludeCharacter(byte[] data) {
        StringEncodeType type = StringEncodeType.UNKNOWN;

        // Starts at index 1, so data[0] is never examined, and data of length 0 or 1 returns
        // UNKNOWN at once.
        for (int i = 1; i < data.length; i++) {
            byte[] mini_data = new byte[1];
            mini_data[0] = data[i];

            // Charsets are tried in array order and the first round trip wins; any byte below 0x80
            // round-trips in UTF-8, so it yields UTF_8.
            for (String str : encodeTypeArray) {
                type = checkEncodeType(mini_data, str);
                if (type != StringEncodeType.UNKNOWN) {
                    break;
                }
            }
            // No charset accepts this byte alone, so it may begin a multibyte sequence; one and
            // then two following bytes are added and retried.
            if (type == StringEncodeType.UNKNOWN) {

                // At the last byte there is nothing to extend with, so UNKNOWN is returned.
                if (i >= data.length - 1) {
                    return type;
                }

                mini_data = new byte[2];
                mini_data[0] = data[i];
                mini_data[1] = data[i + 1];

                for (String str : encodeTypeArray) {
                    type = checkEncodeType(mini_data, str);
                    if (type != StringEncodeType.UNKNOWN) {
                        break;
                    }
                }

                // A two-byte match ends the whole scan with that type, UTF-8 included.
                if (type != StringEncodeType.UNKNOWN) {
                    break;
                }

                if (type == StringEncodeType.UNKNOWN) {
                    // Fewer than three bytes remain from i (i + 2 >= length), so UNKNOWN is
                    // returned.
                    if (i >= data.length - 2) {
                        return type;
                    }

                    mini_data = new byte[3];
                    mini_data[0] = data[i];
                    mini_data[1] = data[i + 1];
                    mini_data[2] = data[i + 2];

                    for (String str : encodeTypeArray) {
                        type = checkEncodeType(mini_data, str);
                        if (type != StringEncodeType.UNKNOWN) {
                            break;
                        }
                    }
                    // A three-byte match ends the scan; if nothing matches, the loop moves on to i
                    // + 1, and the next pass overwrites type.
                    if (type != StringEncodeType.UNKNOWN) {
                        break;
                    }
                }
            } else {
                // A single-byte UTF match keeps scanning; a single-byte Shift_JIS or EUC_KR match
                // ends the scan with that type.
                if ((type == StringEncodeType.UTF_8)
                        || (type == StringEncodeType.UTF_16)
                        || (type == StringEncodeType.UTF_32)) {
                } else {
                    break;
                }
            }
        }

        // Returns the type from the last position examined, for example UTF_8 when every byte from
        // index 1 is below 0x80.
        return type;
    }

    /**
     * 文字コードか確認
     *
     * @param data   対象データ
     * @param format 判別したい文字コード
     * @return 一致した文字コード 不一致の場合は[UNKNOWN]
     */
    private StringEncodeType checkEncodeType(byte[] data, String format) {
        try {
            // Bytes that cannot be mapped are replaced while decoding and re-encode differently,
            // so an exact byte match means the charset fits.
            String src = new String(data, format);
            byte[] tmp = src.getBytes(format);
            if (Arrays.equals(tmp, data) == true) {
                // The name must match one of the five array entries exactly; any other name gives
                // UNKNOWN.
                if( format.equals("UTF-8")){
                    return StringEncodeType.UTF_8;
                }
                else if( format.equals("UTF-16")){
                    return StringEncodeType.UTF_16;
                }
                else if( format.equals("UTF-32")){
                    return StringEncodeType.UTF_32;
                }
                else if( format.equals("Shift_JIS")){
                    return StringEncodeType.SHIFT_JIS;
                }
                else if( format.equals("EUC_KR")){
                    return StringEncodeType.EUC_KR;
                }
                else{
                    return StringEncodeType.UNKNOWN;
                }
            }
        } catch (UnsupportedEncodingException e) {
            // The error is logged and treated the same as a mismatch.
            SDKLog.getInstance().Log( TAG, LogLevel.Error, "checkEncodeType UnsupportedEncodingException" + e.getMessage());
            return StringEncodeType.UNKNOWN;
        }
        return StringEncodeType.UNKNOWN;
    }

    public enum StringEncodeType {
        UTF_8,
        UTF_16,
        UTF_32,
        SHIFT_JIS,
        EUC_KR,
        AUTO,
        UNKNOWN;

        /**
         * Converts by name, because QREncodeMode starts with AUTO and orders its constants
         * differently, so ordinals cannot be used. A null mode throws at the switch.
         */
        public static StringEncodeType getEncodeMode(BarcodeConst.QREncodeMode mode){
            switch( mode ){
                case UTF_8:
                    return StringEncodeType.UTF_8;
                case UTF_16:
                    return StringEncodeType.UTF_16;
                case UTF_32:
                    return StringEncodeType.UTF_32;
                case SHIFT_JIS:
                    return StringEncodeType.SHIFT_JIS;
                case EUC_KR:
                    return StringEncodeType.EUC_KR;
                case AUTO:
                    return StringEncodeType.AUTO;
            }
            // All six QREncodeMode constants have a case, so this is reached only if that enum
            // gains a new constant.
            return StringEncodeType.UNKNOWN;
        }
    }
}
