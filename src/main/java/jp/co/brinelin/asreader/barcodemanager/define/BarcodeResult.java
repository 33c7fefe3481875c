/*
 * Carries the outcome of a barcode operation: a pass/fail Status, a Result naming the setting or
 * value reported, a message and a list of SymbologyInfoModel entries. Each constant of the nested
 * enums supplies its own text through abstract methods, and Status also maps to a boolean. A new
 * instance starts as FAILED and UNKNOWN with an empty message and list, so a success must be set
 * explicitly. The constructor and setters store the given references as they are.
 */
package jp.co.brinelin.asreader.barcodemanager.define;

import java.util.ArrayList;

import jp.co.brinelin.asreader.barcodemanager.SymbologyInfoModel;

/**
 * バーコード実行時の結果クラス
 */
public class BarcodeResult {

    //region << enum >>

    /**
     * 処理結果
     */
    public enum Result {

        //region << Barcode settings result >>

        /*** UNKNOWN ***/
        UNKNOWN {
            // The default Result for a fresh instance.
            @Override
            public String getString() { return "Unknown Result."; }
        },

        /*** SystemBeep Type1 Short and high sound ***/
        SYSTEM_BEEP_TYPE1 {
            // The eight numbered beep results match SystemBeepSoundType TYPE1 to TYPE8 by number,
            // and SYSTEM_BEEP_SOUND_NONE matches NONE.
            @Override
            public String getString() {
                return "System beep Short and high sound.";
            }
        },

        /*** SystemBeep Type2 Short and low sound ***/
        SYSTEM_BEEP_TYPE2 {
            @Override
            public String getString() {
                return "System beep Short and low sound.";
            }
        },

        /*** SystemBeep Type3 Long and high sound ***/
        SYSTEM_BEEP_TYPE3 {
            @Override
            public String getString() {
                return "System beep Long and high sound.";
            }
        },

        /*** SystemBeep Type4 Long and low sound ***/
        SYSTEM_BEEP_TYPE4 {
            @Override
            public String getString() {
                return "System beep Long and low sound.";
            }
        },

        /*** SystemBeep Type5 Fast warble sound ***/
        SYSTEM_BEEP_TYPE5 {
            @Override
            public String getString() {
                return "System beep Fast warble sound.";
            }
        },

        /*** SystemBeep Type6 Slow warble sound ***/
        SYSTEM_BEEP_TYPE6 {
            @Override
            public String getString() {
                return "System beep Slow warble sound.";
            }
        },

        /*** SystemBeep Type7 High click sound ***/
        SYSTEM_BEEP_TYPE7 {
            @Override
            public String getString() {
                return "System beep High click sound.";
            }
        },

        /*** SystemBeep Type8 Low click sound ***/
        SYSTEM_BEEP_TYPE8 {
            @Override
            public String getString() {
                return "System beep Low click sound.";
            }
        },

        /*** SystemBeep No sound ***/
        SYSTEM_BEEP_SOUND_NONE {
            @Override
            public String getString() {
                return "System beep No sound.";
            }
        },

        /*** CMD_BARCODE_FACTORY_DEFAULT ***/
        FACTORY_DEFAULT {
            @Override
            public String getString() { return "FactoryDefault."; }
        },

        /*** CodeID None ***/
        CHARACTER_NONE {
            // The three CHARACTER_ results match BarcodeSettings CHARACTER_NONE,
            // CHARACTER_CODE_ID_SYMBOL and CHARACTER_CODE_ID_AIM.
            @Override
            public String getString() {
                return "Character None.";
            }
        },

        /*** CodeID Symbol ***/
        CHARACTER_SYMBOL {
            @Override
            public String getString() {
                return "Character Symbol CodeID.";
            }
        },

        /*** CodeID AIM ***/
        CHARACTER_AIM {
            @Override
            public String getString() {
                return "Character AIM CodeID.";
            }
        },

        /*** GET Continuous scan status. ***/
        STOP_CONDITIONS_CONTINUOUS_ON {
            // ON reports continuous scanning and OFF reports single scanning, mirroring the two
            // DECODE_MODE settings.
            @Override
            public String getString() {
                return "Continuous Scan ON.";
            }
        },

        /*** GET Single scan status. ***/
        STOP_CONDITIONS_CONTINUOUS_OFF {
            @Override
            public String getString() {
                return "Continuous Scan OFF.";
            }
        },

        /*** GET ***/
        SYMBOLOGY_STATUS_GET {
            @Override
            public String getString() {
                return "Symbology Status Get.";
            }
        },

        /*** SET ***/
        SYMBOLOGY_STATUS_SET {
            @Override
            public String getString() {
                return "Symbology Status Set.";
            }
        },

        /*** Format DataOnly(Data as is) ***/
        FORMAT_DATA_ONLY {
            // The eight FORMAT_ results match, one to one, the eight ScanDataFormatType values
            // other than UNKNOWN.
            @Override
            public String getString() {
                return "Format DataOnly(Data as is).";
            }
        },

        /*** Format Suffix type1 (<Data><Suffix1>) ***/
        FORMAT_DATA_SUFFIX_TYPE1 {
            @Override
            public String getString() {
                return "Format Suffix type1 (<Data><Suffix1>).";
            }
        },

        /*** Format Suffix type2 (<Data><Suffix2>) ***/
        FORMAT_DATA_SUFFIX_TYPE2 {
            @Override
            public String getString() {
                return "Format Suffix type1 (<Data><Suffix2>).";
            }
        },

        /*** Format Suffix type3. (<Data><Suffix1><Suffix2>) ***/
        FORMAT_DATA_SUFFIX_TYPE3 {
            @Override
            public String getString() {
                return "Format Suffix type3. (<Data><Suffix1><Suffix2>).";
            }
        },

        /*** Format Prefix.(<Prefix><Data>) ***/
        FORMAT_PREFIX_DATA {
            @Override
            public String getString() {
                return "Format Prefix.(<Prefix><Data>).";
            }
        },

        /*** Format Prefix Data Suffix Type1.(<Prefix><Data><Suffix1>) ***/
        FORMAT_PREFIX_DATA_SUFFIX_TYPE1 {
            @Override
            public String getString() {
                return "Format Prefix Data Suffix Type1.(<Prefix><Data><Suffix1>).";
            }
        },

        /*** Format Prefix Data Suffix Type2.(<Prefix><Data><Suffix2>) ***/
        FORMAT_PREFIX_DATA_SUFFIX_TYPE2 {
            @Override
            public String getString() {
                return "Format Prefix Data Suffix Type1.(<Prefix><Data><Suffix2>).";
            }
        },

        /*** Format Type3. (<Prefix><Data><Suffix1><Suffix2>) ***/
        FORMAT_PREFIX_DATA_SUFFIX_TYPE3 {
            @Override
            public String getString() {
                return "Format Prefix Data Suffix Type1.(<Prefix><Data><Suffix1><Suffix2>).";
            }
        },

        //endregion

        ;

        public abstract String getString();
    }

    /**
     * 処理ステータス
     */
    public enum Status {
        /**
         * getBoolean is true only for SUCCESS, so the status can stand in for a plain pass/fail
         * flag.
         */
        SUCCESS {
            @Override
            public boolean getBoolean() {
                return true;
            }

            @Override
            public String getString() {
                return "Success";
            }
        },
        FAILED {
            @Override
            public boolean getBoolean() {
                return false;
            }

            @Override
            public String getString() {
                return "Failed";
            }
        }
        ;
        public abstract boolean getBoolean();

        public abstract String getString();
    }

    //endregion

    //region << proparty >>

    private Result mResult = Result.UNKNOWN;
    private Status mStatus = Status.FAILED;
    private String mMessage = "";
    private ArrayList<SymbologyInfoModel> mSymbologyInfoList = new ArrayList<>();

    //endregion

    //region << constructor >>

    public BarcodeResult() {
        // Restates the field initializer defaults, so both ways of building an instance start
        // FAILED and UNKNOWN with a fresh empty list.
        mStatus = Status.FAILED;
        mResult = Result.UNKNOWN;
        mMessage = "";
        mSymbologyInfoList = new ArrayList<>();
    }

    /**
     * Stores all four arguments without null checks or copying, so a null message or list stays
     * null and later edits to the passed list show through the getter.
     */
    public BarcodeResult(Status status, Result result,
                         String message, ArrayList<SymbologyInfoModel> symbologyInfoModelArray) {
        this.mStatus = status;
        this.mResult = result;
        this.mMessage = message;
        this.mSymbologyInfoList = symbologyInfoModelArray;
    }

    public Result getResult() {
        return mResult;
    }

    public void setResult(Result result) {
        this.mResult = result;
    }

    public Status getStatus() {
        return mStatus;
    }

    public void setStatus(Status status) {
        this.mStatus = status;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    /**
     * Returns the internal list itself, so adding or removing entries changes this result.
     */
    public ArrayList<SymbologyInfoModel> getSymbologyInfoArray() {
        return mSymbologyInfoList;
    }

    /**
     * Replaces the list reference; passing null makes getSymbologyInfoArray return null.
     */
    public void setSymbologyInfoArray(ArrayList<SymbologyInfoModel> symArray) {
        this.mSymbologyInfoList = symArray;
    }

    //endregion

}
