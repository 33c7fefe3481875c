/*
 * Lists the barcode symbologies, each with an identifying byte sequence and a display label.
 * getHEXCommand() returns only the ID bytes, one to three of them, and getHEXCommand(byte) returns
 * the same bytes with one more byte appended, so the one-argument form is always one byte longer.
 * Every call builds a new array, so a caller may change the result without affecting later calls.
 * The enum has no lookup from bytes back to a constant. Declaration order does not follow the ID
 * bytes, so ordinal() cannot stand in for the ID.
 */
package jp.co.brinelin.asreader.barcodemanager.define;

/**
 * シンボルコマンド
 */
public enum Symbology {
    /**
     * Single-byte ID 0x01; getHEXCommand((byte) 0x01) yields {0x01, 0x01}, the ID followed by the
     * argument.
     */
    UPC_A { // UPC-A
        @Override
        public byte[] getHEXCommand() {
            return new byte[] {0x01};
        }

        @Override
        public byte[] getHEXCommand(byte command) {
            return new byte[] {0x01, command};
        }

        @Override
        public String getString() {
            return "UPC-A";
        }
    },
    UPC_E { // UPC-E
        @Override
        public byte[] getHEXCommand() {
            return new byte[] {0x02};
        }

        @Override
        public byte[] getHEXCommand(byte command) {
            return new byte[] {0x02, command};
        }

        @Override
        public String getString() {
            return "UPC-E";
        }
    },
    UPC_E1 { // UPC-E1
        @Override
        public byte[] getHEXCommand() {
            return new byte[] {0x0c};
        }

        @Override
        public byte[] getHEXCommand(byte command) {
            return new byte[] {0x0c, command};
        }

        @Override
        public String getString() {
            return "UPC-E1";
        }
    },
    EAN13_JAN13 { // EAN-13/JAN-13
        @Override
        public byte[] getHEXCommand() {
            return new byte[] {0x03};
        }

        @Override
        public byte[] getHEXCommand(byte command) {
            return new byte[] {0x03, command};
        }

        @Override
        public String getString() {
            return "EAN-13/JAN-13";
        }
    },
    EAN8_JAN8 { // EAN-8/JAN-8
        @Override
        public byte[] getHEXCommand() {
            return new byte[] {0x04};
        }

        @Override
        public byte[] getHEXCommand(byte command) {
            return new byte[] {0x04, command};
        }

        @Override
        public String getString() {
            return "EAN-8/JAN-8";
        }
    },
    /**
     * Most single-byte IDs lie in 0x00–0x0f; this 0x53 and Macro PDF's 0xe3 are the only ones
     * outside that range.
     */
    BOOK_LAND_EAN { // Bookland EAN
        @Override
        public byte[] getHEXCommand() {
            return new byte[] {0x53};
        }

        @Override
        public byte[] getHEXCommand(byte command) {
            return new byte[] {0x53, command};
        }

        @Override
        public String getString() {
            return "Bookland EAN";
        }
    },
    /**
     * First of the two-byte IDs: getHEXCommand() gives {0xf1, 0x69} and getHEXCommand(b) gives
     * {0xf1, 0x69, b}. Callers need the returned array's length and cannot assume a one-byte ID.
     */
    ISSN_EAN { // ISSN EAN
        @Override
        public byte[] getHEXCommand() {
            // The (byte) cast is required on 0xf1 because as an int literal it exceeds
            // Byte.MAX_VALUE (127); 0x69 fits without a cast.
            return new byte[] {(byte) 0xf1, 0x69};
        }

        @Override
        public byte[] getHEXCommand(byte command) {
            return new byte[] {(byte) 0xf1, 0x69, command};
        }

        @Override
        public String getString() {
            return "ISSN EAN";
        }
    },
    INTERLEAVED_2_OF_5 { // Interleaved 2 of 5 (ITF)
        @Override
        public byte[] getHEXCommand() {
            return new byte[] {0x06};
        }

        @Override
        public byte[] getHEXCommand(byte command) {
            return new byte[] {0x06, command};
        }

        @Override
        public String getString() {
            return "Interleaved 2 of 5(ITF)";
        }
    },
    DISCRETE_2_OF_5 { // Discrete 2 of 5 (DTF)
        @Override
        public byte[] getHEXCommand() {
            return new byte[] {0x05};
        }

        @Override
        public byte[] getHEXCommand(byte command) {
            return new byte[] {0x05, command};
        }

        @Override
        public String getString() {
            return "Discrete 2 of 5 (DTF)";
        }
    },
    CODA_BAR { // Codabar (NW-7)
        @Override
        public byte[] getHEXCommand() {
            return new byte[] {0x07};
        }

        @Override
        public byte[] getHEXCommand(byte command) {
            return new byte[] {0x07, command};
        }

        @Override
        public String getString() {
            return "Codabar(NW-7)";
        }
    },
    CODE_128 { // Code 128
        @Override
        public byte[] getHEXCommand() {
            return new byte[] {0x08};
        }

        @Override
        public byte[] getHEXCommand(byte command) {
            return new byte[] {0x08, command};
        }

        @Override
        public String getString() {
            return "Code128";
        }
    },
    /**
     * Declared twelfth, yet its ID 0x00 is the lowest of all, which shows that values() order
     * differs from ID order.
     */
    CODE_39 { // Code 39
        @Override
        public byte[] getHEXCommand() {
            return new byte[] {0x00};
        }

        @Override
        public byte[] getHEXCommand(byte command) {
            return new byte[] {0x00, command};
        }

        @Override
        public String getString() {
            return "Code39";
        }
    },
    CODE_93 { // Code 93
        @Override
        public byte[] getHEXCommand() {
            return new byte[] {0x09};
        }

        @Override
        public byte[] getHEXCommand(byte command) {
            return new byte[] {0x09, command};
        }

        @Override
        public String getString() {
            return "Code93";
        }
    },
    CODE_11 { // Code 11
        @Override
        public byte[] getHEXCommand() {
            return new byte[] {0x0a};
        }

        @Override
        public byte[] getHEXCommand(byte command) {
            return new byte[] {0x0a, command};
        }

        @Override
        public String getString() {
            return "Code11";
        }
    },
    MSI { // MSI
        @Override
        public byte[] getHEXCommand() {
            return new byte[] {0x0b};
        }

        @Override
        public byte[] getHEXCommand(byte command) {
            return new byte[] {0x0b, command};
        }

        @Override
        public String getString() {
            return "MSI";
        }
    },
    /**
     * The two-byte IDs here begin with 0xf0 or 0xf1, and the second byte tells them apart. (byte)
     * 0x98 is -104 as a Java byte but keeps the same bit pattern.
     */
    CHINESE_2_OF_5 { // Chinese 2 of 5
        @Override
        public byte[] getHEXCommand() {
            return new byte[] {(byte) 0xf0, (byte) 0x98};
        }

        @Override
        public byte[] getHEXCommand(byte command) {
            return new byte[] {(byte) 0xf0, (byte) 0x98, command};
        }

        @Override
        public String getString() {
            return "Chinese 2 of 5";
        }
    },
    MATRIX_2_OF_5 { // Matrix 2 of 5
        @Override
        public byte[] getHEXCommand() {
            return new byte[] {(byte) 0xf1, 0x6a};
        }

        @Override
        public byte[] getHEXCommand(byte command) {
            return new byte[] {(byte) 0xf1, 0x6a, command};
        }

        @Override
        public String getString() {
            return "Matrix 2 of 5";
        }
    },
    KOREAN_2_OF_5 { // Korean 3 of 5
        @Override
        public byte[] getHEXCommand() {
            return new byte[] {(byte) 0xf1, 0x45};
        }

        @Override
        public byte[] getHEXCommand(byte command) {
            return new byte[] {(byte) 0xf1, 0x45, command};
        }

        @Override
        public String getString() {
            return "Korean 3 of 5";
        }
    },
    /**
     * GS1_128 (0x0e) and GS1_DATA_BAR (0xf0, 0x52) have unrelated IDs despite their similar
     * labels.
     */
    GS1_128 { // GS1-128
        @Override
        public byte[] getHEXCommand() {
            return new byte[] {0x0e};
        }

        @Override
        public byte[] getHEXCommand(byte command) {
            return new byte[] {0x0e, command};
        }

        @Override
        public String getString() {
            return "GS1-128";
        }
    },
    GS1_DATA_BAR { // GS1 DataBar
        @Override
        public byte[] getHEXCommand() {
            return new byte[] {(byte) 0xf0, 0x52};
        }

        @Override
        public byte[] getHEXCommand(byte command) {
            return new byte[] {(byte) 0xf0, 0x52, command};
        }

        @Override
        public String getString() {
            return "GS1 DataBar";
        }
    },
    PDF_417 { // PDF417
        @Override
        public byte[] getHEXCommand() {
            return new byte[] {0x0f};
        }

        @Override
        public byte[] getHEXCommand(byte command) {
            return new byte[] {0x0f, command};
        }

        @Override
        public String getString() {
            return "PDF417";
        }
    },
    /**
     * A single-byte ID that needs the (byte) cast because 0xe3 (227) is above 127; as a Java byte
     * it is -29.
     */
    MACRO_PDF { // Macro PDF
        @Override
        public byte[] getHEXCommand() {
            return new byte[] {(byte) 0xe3};
        }

        @Override
        public byte[] getHEXCommand(byte command) {
            return new byte[] {(byte) 0xe3, command};
        }

        @Override
        public String getString() {
            return "Macro PDF";
        }
    },
    DATA_MATRIX { // Data Matrix
        @Override
        public byte[] getHEXCommand() {
            return new byte[] {(byte) 0xf0, 0x24};
        }

        @Override
        public byte[] getHEXCommand(byte command) {
            return new byte[] {(byte) 0xf0, 0x24, command};
        }

        @Override
        public String getString() {
            return "Data Matrix";
        }
    },
    /**
     * The only three-byte ID in the enum, so getHEXCommand(b) returns four bytes: {0xf8, 0x05,
     * 0x38, b}.
     */
    GS1_DATA_MATRIX { // GS1 Data Matrix
        @Override
        public byte[] getHEXCommand() {
            return new byte[] {(byte) 0xf8, 0x05, 0x38};
        }

        @Override
        public byte[] getHEXCommand(byte command) {
            return new byte[] {(byte) 0xf8, 0x05, 0x38, command};
        }

        @Override
        public String getString() {
            return "GS1 Data Matrix";
        }
    },
    QR_CODE { // QR Code
        @Override
        public byte[] getHEXCommand() {
            return new byte[] {(byte) 0xf0, 0x25};
        }

        @Override
        public byte[] getHEXCommand(byte command) {
            return new byte[] {(byte) 0xf0, 0x25, command};
        }

        @Override
        public String getString() {
            return "QR-CODE";
        }
    },
    JAPAN_POSTAL { // Japanese Postal
        @Override
        public byte[] getHEXCommand() {
            return new byte[] {(byte) 0xf0, 0x22};
        }

        @Override
        public byte[] getHEXCommand(byte command) {
            return new byte[] {(byte) 0xf0, 0x22, command};
        }

        @Override
        public String getString() {
            return "Japanese Postal";
        }
    };

    /**
     * Display label written by hand for each constant and not derived from name(); for example,
     * CODE_128 gives "Code128" and QR_CODE gives "QR-CODE".
     */
    public abstract String getString();
    /**
     * Bare ID bytes; the length is 1, 2 or 3 depending on the constant.
     */
    public abstract byte[] getHEXCommand();
    /**
     * ID bytes followed by command as the last element; the argument is stored as given, with no
     * range check.
     */
    public abstract byte[] getHEXCommand(byte command);
}
