/*
 * Lists barcode failure kinds; each constant overrides the abstract getMessage with a fixed
 * English text. They cover packet sending, decode start, settings failure and timeout, and reading
 * the beep setting.
 */
package jp.co.brinelin.asreader.barcodemanager.define;

/**
 * バーコードエラー定義
 */
public enum BarcodeManagerError {

    //region << Command error >>
    COMMAND_ERROR_COMMAND_SEND_FAILED {
        @Override
        public String getMessage() { return "Failed to send packet."; }
    },
    COMMAND_ERROR_START_DECODE_FAILED {
        @Override
        public String getMessage() { return "Failed StartDecode."; }
    },

    SETTINGS_ERROR_SETTINGS_FAILED {
        @Override
        public String getMessage() { return "Failed Barcode settings."; }
    },

    SETTINGS_ERROR_TIMEOUT {
        @Override
        public String getMessage() { return "Barcode settings timeout."; }
    },

    COMMAND_ERROR_GET_SYSTEM_BEEP {
        @Override
        public String getMessage() { return "Failed to get system beep setting."; }
    }
    //endregion
    ;

    public abstract String getMessage();
}
