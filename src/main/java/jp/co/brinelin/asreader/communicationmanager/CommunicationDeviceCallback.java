package jp.co.brinelin.asreader.communicationmanager;

import jp.co.brinelin.asreader.communicationmanager.packet.PacketModel;

/**
 * Frames and BLE connection changes for the device manager.
 */
public interface CommunicationDeviceCallback {
    void onReceivedData(PacketModel packet);

    void onReceivedBLEConnection(boolean isOpen);
}
