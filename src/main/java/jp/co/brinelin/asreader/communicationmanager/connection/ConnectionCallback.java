package jp.co.brinelin.asreader.communicationmanager.connection;

/**
 * Receives the bytes that a link reads from the reader.
 */
public interface ConnectionCallback {
    void onReceivedData(byte[] data);
}
