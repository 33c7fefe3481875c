package jp.co.brinelin.asreader.utility;

/**
 * Levels of the SDK's log, lowest first.
 */
public enum LogLevel {
    Debug,
    Information,
    Error,
}
