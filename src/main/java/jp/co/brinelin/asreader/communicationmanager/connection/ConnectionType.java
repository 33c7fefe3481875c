package jp.co.brinelin.asreader.communicationmanager.connection;

/**
 * The link to the reader.
 */
public enum ConnectionType {
    USB,
    BLE,
}
