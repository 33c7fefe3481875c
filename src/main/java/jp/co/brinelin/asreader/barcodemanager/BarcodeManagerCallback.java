/*
 * How the barcode manager reports to its user: decoded data as raw bytes or as a string with named
 * parameters, replies to commands, readiness, and errors.
 */
package jp.co.brinelin.asreader.barcodemanager;

import java.util.Map;

import jp.co.brinelin.asreader.barcodemanager.define.BarcodeConst;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeManagerError;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeResult;

public interface BarcodeManagerCallback {
    void onReceivedBarcodeDecodeData(byte[] barcodeData);

    void onReceivedBarcodeDecodeData(String barcodeData, Map<String, String> parameter);

    void onReceivedResponse(BarcodeConst.BarcodeCommandAction action, BarcodeResult result);

    void onBarcodeManagerStandByReady();

    void onBarcodeManagerError(BarcodeManagerError error);
}
