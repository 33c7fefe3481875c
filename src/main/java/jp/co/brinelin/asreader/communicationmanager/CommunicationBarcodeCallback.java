package jp.co.brinelin.asreader.communicationmanager;

import jp.co.brinelin.asreader.communicationmanager.packet.PacketModel;

/**
 * Frames, AUTO trigger presses and connection changes for the barcode manager.
 */
public interface CommunicationBarcodeCallback {
    void onReceivedData(PacketModel packet);

    void onExecuteTriggerAutoMode(boolean isPressed);

    void onConnectedStatus(boolean isConnect);
}
