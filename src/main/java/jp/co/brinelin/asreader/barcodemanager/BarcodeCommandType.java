/*
 * Four kinds of barcode command: decode start and stop, factory default, and the stop-condition
 * query.
 */
package jp.co.brinelin.asreader.barcodemanager;

enum BarcodeCommandType {
    START_DECODE,
    STOP_DECODE,
    FACTORY_DEFAULT,
    GET_STOP_CONDITION,
}
