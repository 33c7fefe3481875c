/*
 * Maps the single-byte values used in SSI commands and parameters to Java enums and back. Each
 * enum gives its byte through getCommand. Its static getEnum scans values() in declaration order
 * and falls back to a sentinel constant when no byte matches, so callers get a constant instead of
 * null for unknown input. SystemBeep also converts between a SystemBeepSoundType setting, its beep
 * byte and the matching BarcodeResult.Result. SSICommand.linkageByte joins two byte arrays into
 * one.
 */
package jp.co.brinelin.asreader.barcodemanager.define;

import jp.co.brinelin.asreader.barcodemanager.define.BarcodeConst.SystemBeepSoundType;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeResult.Result;

/**
 * SSIコマンド一覧
 */
public class SSICommandModel {
    // コマンド下位（コマンド以外バイトID）
    public enum SSIParameter {
        /**
         * Sentinel that getEnum returns for any byte not listed below; (byte) 0xFF is -1 as a Java
         * byte, and getEnum((byte) 0xFF) also yields this constant.
         */
        UNKNOWN {
            @Override
            public byte getCommand() {
                return (byte) 0xFF;
            }
        },
        RESPONSE_ENABLE {
            @Override
            public byte getCommand() {
                return 0x01;
            }
        },
        RESPONSE_DISABLE {
            @Override
            public byte getCommand() {
                return 0x00;
            }
        };
        public abstract byte getCommand();
        /**
         * Bytes compare as signed values, so getEnum((byte) 0x01) gives RESPONSE_ENABLE and
         * getEnum((byte) 0x02) finds no match and gives UNKNOWN.
         */
        public static SSIParameter getEnum(byte command) {
            for (SSIParameter _enum: values()) {
                if (command == _enum.getCommand()) {
                    return _enum;
                }
            }
            return UNKNOWN;
        }
    }

    // コマンド上位（有効な値のみ）
    public enum SSICommand {
        /**
         * Fallback for getEnum: only CHARACTER (0x2D) and SCAN_DATA_TRANSMISSION_FORMAT (0xEB) are
         * recognized, so any other byte, e.g. 0x10, maps here.
         */
        UNKNOWN {
            @Override
            public byte getCommand() {
                return (byte) 0xFF;
            }
        },
        CHARACTER {//キャラクターの設定
            @Override
            public byte getCommand() {
                return 0x2D;
            }
        },
        SCAN_DATA_TRANSMISSION_FORMAT {  // データ送信フォーマットの設定
            @Override
            public byte getCommand() {
                return (byte) 0xEB;
            }
        };
        public abstract byte getCommand();
        public static SSICommand getEnum(byte command) {
            for (SSICommand _enum: values()) {
                if (command == _enum.getCommand()) {
                    return _enum;
                }
            }
            return UNKNOWN;
        }
        /**
         * Returns a new array of length array1.length + array2.length that holds array1 and then
         * array2. For example, {0x2D} and {0x01, 0x00} give {0x2D, 0x01, 0x00}. Neither input is
         * changed and an empty input adds nothing. A null input throws NullPointerException when
         * its length is read.
         */
        public static byte[] linkageByte(byte[] array1, byte[] array2) {
            byte[] linkArray = new byte[array1.length + array2.length];
            System.arraycopy(array1, 0, linkArray, 0, array1.length);
            System.arraycopy(array2, 0, linkArray, array1.length, array2.length);
            return linkArray;
        }
    }

    // コード ID の設定
    public enum CodeID {
        /**
         * Returned by getEnum for any byte other than 0x00–0x02, e.g. 0x03.
         */
        UNKNOWN {
            @Override
            public byte getCommand() {
                return (byte) 0xFF;
            }
        },
        NONE {
            @Override
            public byte getCommand() {
                return 0x00;
            }
        },
        AIM {
            @Override
            public byte getCommand() {
                return 0x01;
            }
        },
        SYMBOL {
            @Override
            public byte getCommand() {
                return 0x02;
            }
        };

        public abstract byte getCommand();
        public static CodeID getEnum(byte command) {
            for (CodeID _enum: values()) {
                if (command == _enum.getCommand()) {
                    return _enum;
                }
            }
            return UNKNOWN;
        }
    }

    // データ送信フォーマットの設定
    public enum TransmissionFormat {
        /**
         * Returned by getEnum for any byte other than 0x00–0x07, including negative bytes such as
         * (byte) 0x80.
         */
        UNKNOWN {
            @Override
            public byte getCommand() {
                return (byte) 0xFF;
            }
        },
        DATA_AS_IS {
            @Override
            public byte getCommand() {
                return 0x00;
            }
        },
        /**
         * In this table SUFFIX1 adds 0x01, SUFFIX2 adds 0x02 and PREFIX adds 0x04 to the byte, so
         * PREFIX_DATA_SUFFIX2 is 0x04 + 0x02 = 0x06 and PREFIX_DATA_SUFFIX1_SUFFIX2 is 0x07.
         */
        DATA_SUFFIX1 {
            @Override
            public byte getCommand() {
                return 0x01;
            }
        },
        DATA_SUFFIX2 {
            @Override
            public byte getCommand() {
                return 0x02;
            }
        },
        DATA_SUFFIX1_SUFFIX2 {
            @Override
            public byte getCommand() {
                return 0x03;
            }
        },
        PREFIX_DATA {
            @Override
            public byte getCommand() {
                return 0x04;
            }
        },
        PREFIX_DATA_SUFFIX1 {
            @Override
            public byte getCommand() {
                return 0x05;
            }
        },
        PREFIX_DATA_SUFFIX2 {
            @Override
            public byte getCommand() {
                return 0x06;
            }
        },
        PREFIX_DATA_SUFFIX1_SUFFIX2 {
            @Override
            public byte getCommand() {
                return 0x07;
            }
        };

        public abstract byte getCommand();
        public static TransmissionFormat getEnum(byte command) {
            for (TransmissionFormat _enum: values()) {
                if (command == _enum.getCommand()) {
                    return _enum;
                }
            }
            return UNKNOWN;
        }
    }

    // システムブザー鳴動条件の設定
    public enum SystemBeep {
        /**
         * Serves both as the no-beep value and as getEnum's fallback. Its byte 0xFF is none of the
         * eight tone bytes, and getResultObject maps it to SYSTEM_BEEP_SOUND_NONE.
         */
        NONE {
            @Override
            public byte getCommand() {
                return (byte) 0xFF;
            }
        },
        /**
         * Tone bytes are not contiguous (0x00, 0x05, 0x0A, 0x0F, 0x14, 0x15, 0x1C, 0x1D), so a
         * byte between them, such as 0x01, is not a tone and getEnum returns NONE for it.
         */
        SHORT_HIGH { // Short, high pitch
            @Override
            public byte getCommand() {
                return 0x00;
            }
        },
        SHORT_LOW { // Short, low pitch
            @Override
            public byte getCommand() {
                return 0x05;
            }
        },
        LONG_HIGH { // Long, high pitch
            @Override
            public byte getCommand() {
                return 0x0A;
            }
        },
        LONG_LOW { // Long, low pitch
            @Override
            public byte getCommand() {
                return 0x0F;
            }
        },
        FAST_WARBLE { // Fast warble
            @Override
            public byte getCommand() {
                return 0x14;
            }
        },
        SLOW_WARBLE { // Slow warble
            @Override
            public byte getCommand() {
                return 0x15;
            }
        },
        HIGH_CLICK { // High Click
            @Override
            public byte getCommand() {
                return 0x1C;
            }
        },
        LOW_CLICK { // Low Click
            @Override
            public byte getCommand() {
                return 0x1D;
            }
        };

        public abstract byte getCommand();
        /**
         * Each constant's byte is unique, so the first match in declaration order is the only
         * match.
         */
        public static SystemBeep getEnum(byte command) {
            for (SystemBeep _enum: values()) {
                if (command == _enum.getCommand()) {
                    return _enum;
                }
            }
            return NONE;
        }

        /**
         * Maps the eight tones to SYSTEM_BEEP_TYPE1 through SYSTEM_BEEP_TYPE8 in declaration
         * order. NONE has no case, so it falls past the switch to SYSTEM_BEEP_SOUND_NONE. A null
         * beep throws NullPointerException, as switching on a null enum does.
         */
        public static Result getResultObject(SystemBeep beep) {
            switch (beep) {
                case SHORT_HIGH: { // Short, high pitch
                    return Result.SYSTEM_BEEP_TYPE1;
                }
                case SHORT_LOW: { // Short, low pitch
                    return Result.SYSTEM_BEEP_TYPE2;
                }
                case LONG_HIGH: { // Long, high pitch
                    return Result.SYSTEM_BEEP_TYPE3;
                }
                case LONG_LOW: { // Long, low pitch
                    return Result.SYSTEM_BEEP_TYPE4;
                }
                case FAST_WARBLE: { // Fast warble
                    return Result.SYSTEM_BEEP_TYPE5;
                }
                case SLOW_WARBLE: { // Slow warble
                    return Result.SYSTEM_BEEP_TYPE6;
                }
                case HIGH_CLICK: { // High Click
                    return Result.SYSTEM_BEEP_TYPE7;
                }
                case LOW_CLICK: { // Low Click
                    return Result.SYSTEM_BEEP_TYPE8;
                }
            }
            return Result.SYSTEM_BEEP_SOUND_NONE;
        }

        /**
         * Works the other way from getResultObject: TYPEn maps to the tone whose result is
         * SYSTEM_BEEP_TYPEn, so getResultObject(getSystemBeepValue(TYPE3)) is SYSTEM_BEEP_TYPE3.
         * Any other SystemBeepSoundType constant reaches default and becomes NONE, and a null
         * argument throws NullPointerException.
         */
        public static SystemBeep getSystemBeepValue(SystemBeepSoundType soundType) {
            switch (soundType) {
                case TYPE1: // Short, high pitch
                    return SHORT_HIGH;
                case TYPE2: // Short, low pitch
                    return SHORT_LOW;
                case TYPE3: // Long, high pitch
                    return LONG_HIGH;
                case TYPE4: // Long, low pitch
                    return LONG_LOW;
                case TYPE5: // Fast warble
                    return FAST_WARBLE;
                case TYPE6: // Slow warble
                    return SLOW_WARBLE;
                case TYPE7: // High Click
                    return HIGH_CLICK;
                case TYPE8: // Low Click
                    return LOW_CLICK;
                default:
                    return NONE;
            }
        }
    }
}
