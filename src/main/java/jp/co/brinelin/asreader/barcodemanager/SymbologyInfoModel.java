package jp.co.brinelin.asreader.barcodemanager;

import jp.co.brinelin.asreader.barcodemanager.define.Symbology;

/**
 * A symbology and whether the reader decodes it.
 */
public class SymbologyInfoModel {
    public Symbology symbology;
    public boolean isEnableStatus;

    public SymbologyInfoModel(Symbology symbology, boolean isEnableStatus) {
        this.symbology = symbology;
        this.isEnableStatus = isEnableStatus;
    }
}
