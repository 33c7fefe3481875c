/*
 * Receives what the barcode packet parser makes of a frame: the decoded bytes, an error, or a
 * command's reply together with its result.
 */
package jp.co.brinelin.asreader.barcodemanager.parse;

import jp.co.brinelin.asreader.barcodemanager.define.BarcodeConst.BarcodeCommandAction;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeManagerError;
import jp.co.brinelin.asreader.barcodemanager.define.BarcodeResult;

public interface BarcodePacketParserCallback {
    void onParsedBarcodeDecodeData(byte[] barcodeData);

    void onParsedBarcodeError(BarcodeManagerError error);

    void onParsedBarcodeResponse(BarcodeCommandAction action, BarcodeResult result);
}
