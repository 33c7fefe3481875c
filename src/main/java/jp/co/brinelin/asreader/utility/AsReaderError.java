package jp.co.brinelin.asreader.utility;

/**
 * Errors reported by the device manager. The reader's error bytes are this SDK's own assignment.
 */
public class AsReaderError {

    public enum ErrorCode {
        /** The error byte matched none of the reader's codes. */
        UNKNOWN_ERROR(-1),
        /** The packet could not be sent: no reader is open. */
        FAILED_TO_SEND_PACKET(-1),
        /** A CMD_FAILED reply naming the power-on command. */
        ALREADY_POWER_ON(-1),
        INVALID_PARAMETER(0x02),
        CRC_ERROR(0x03),
        NOT_SUPPORTED_COMMAND(0x04),
        OPERATION_FAILED(0x0A);

        private final int code;

        ErrorCode(int code) {
            this.code = code;
        }
    }

    /**
     * Looks the reader's error byte up among the codes; UNKNOWN_ERROR where none matches.
     */
    public static ErrorCode getError(byte error) {
        for (ErrorCode errorCode : ErrorCode.values()) {
            if (errorCode.code == (error & 0xFF)) {
                return errorCode;
            }
        }
        return ErrorCode.UNKNOWN_ERROR;
    }
}
