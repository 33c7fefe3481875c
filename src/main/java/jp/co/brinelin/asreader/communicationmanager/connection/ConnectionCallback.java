package jp.co.brinelin.asreader.communicationmanager.connection;

/**
 * Receives the bytes that a link reads from the reader, and a BLE link's opening and loss.
 */
public interface ConnectionCallback {
    void onReceivedData(byte[] data);

    default void onConnectionChanged(boolean isOpen) {
    }
}
