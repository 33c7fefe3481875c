/*
 * Groups the constants shared by the barcode side of the SDK. MemoryType and BarcodeSettings carry
 * a byte through an abstract getCommand that each constant overrides. Plain enums name scan data
 * formats, QR text encodings, beep sounds and command actions, and string constants hold fixed key
 * names. Only MemoryType gives its constants different bytes; every BarcodeSettings constant
 * returns 0x00.
 */
package jp.co.brinelin.asreader.barcodemanager.define;

/**
 * バーコード定義クラス
 */
public class BarcodeConst {

    //region << enum >>

    public enum MemoryType {
        MEMORY_TYPE_TEMPORARY {
            @Override
            public byte getCommand() { return 0x00; }
        },
        /**
         * The cast is needed because 0x80 is 128, outside a byte's range of -128 to 127; as a byte
         * it holds -128, and only its high bit is set.
         */
        MEMORY_TYPE_PERMANENT {
            @Override
            public byte getCommand() { return (byte) 0x80; }
        };

        public abstract byte getCommand();
    }

    /**
     * オートデコードリクエストコード一覧
     */
    public enum BarcodeSettings {
        //region << QR >>

        /*** 単一読み取り ***/
        DECODE_MODE_SINGLE {
            // Both decode modes return 0x00, so getCommand cannot tell single from continuous.
            @Override
            public byte getCommand() { return 0x00; }
        },

        /*** 連続読み取り ***/
        DECODE_MODE_CONTINUOUS {
            @Override
            public byte getCommand() { return 0x00; }
        },
        //endregion

        //region << SSI >>

        /*** Symbol CodeID付与 ***/
        CHARACTER_CODE_ID_SYMBOL {
            @Override
            public byte getCommand() { return 0x00; }
        },

        /*** AIM CodeID付与 ***/
        CHARACTER_CODE_ID_AIM {
            @Override
            public byte getCommand() { return 0x00; }
        },

        /*** CodeID付与なし ***/
        CHARACTER_NONE {
            @Override
            public byte getCommand() { return 0x00; }
        },

        /*** パラメータの取得 ***/
        CHARACTER_GET {
            @Override
            public byte getCommand() { return 0x00; }
        },

        /*** 出力状態 ***/
        PREFIX_STATUS {
            @Override
            public byte getCommand() { return 0x00; }
        },

        //endregion
        ;

        public abstract byte getCommand();
    }

    /***
     * 設定データ出力形式
     */
    public enum ScanDataFormatType {
        // 指定なし
        UNKNOWN,
        // データのみ
        ONLY_DATA,
        // 終端文字型1
        DATA_SUFFIX_TYPE1,
        // 終端文字型2
        DATA_SUFFIX_TYPE2,
        // 終端文字型3
        DATA_SUFFIX_TYPE3,
        // 先頭文字あり
        PREFIX_DATA,
        // 先頭文字あり、終端文字型1
        PREFIX_DATA_SUFFIX_TYPE1,
        // 先頭文字あり、終端文字型2
        PREFIX_DATA_SUFFIX_TYPE2,
        // 先頭文字あり、終端文字型3
        PREFIX_DATA_SUFFIX_TYPE3 }

    /***
     * QR文字コード指定
     * AUTO:バーコード内の文字コードを自動判別する
     * SHIFT_JIS EUC_KR UTF_8 UTF_16 UTF_32:指定された文字コードでデコードする
     */
    public enum QREncodeMode{
        /**
         * StringEncodeType.getEncodeMode maps these by name; the declaration order differs from
         * StringEncodeType's.
         */
        AUTO,
        SHIFT_JIS,
        EUC_KR,
        UTF_8,
        UTF_16,
        UTF_32,
    }

    /***
     * システムビープ音種類
     * NONE:無音 TYPE1～TYPE8:サウンドタイプ
     */
    public enum SystemBeepSoundType {
        /**
         * NONE comes first, so TYPE1 to TYPE8 have ordinals 1 to 8.
         */
        NONE,
        TYPE1,
        TYPE2,
        TYPE3,
        TYPE4,
        TYPE5,
        TYPE6,
        TYPE7,
        TYPE8
    }

    public enum BarcodeCommandAction {
        /**
         * UNSET is first, so it has ordinal 0.
         */
        UNSET,
        GET_INFO_STOP_CONDITION,
        GET_INFO_CHARACTER_STATUS,
        GET_INFO_SYMBOLOGIES_ENABLE_STATUS,
        GET_INFO_SCAN_DATA_TRANSMISSION_FORMAT,
        GET_INFO_SYSTEM_BEEP,
        GET_INFO_CODE_ID_ENABLE,
        SETTINGS_CHARACTER_STATUS,
        SETTINGS_SYMBOLOGIES,
        SETTINGS_SYSTEM_BEEP,
        FACTORY_DEFAULT,
    }
    //endregion

    //region << Const >>

    public static final String KEY_PARAMETER_BARCODE_STRING = "Key_ParameterBarcodeString";
    /**
     * Fixed key strings; changing one breaks any lookup that uses the old string.
     */
    public static final String KEY_PARAMETER_CODE_ID_AIM = "Key_ParameterAIM";
    public static final String KEY_PARAMETER_CODE_ID_SYMBOL = "Key_ParameterSymbol";
    public static final String KEY_PARAMETER_PREFIX = "Key_ParameterPrefix";
    public static final String KEY_PARAMETER_SUFFIX1 = "Key_ParameterSuffix1";
    public static final String KEY_PARAMETER_SUFFIX2 = "Key_ParameterSuffix2";

    //endregion

}
