/*
 * Names the barcode kinds a caller can ask for and pairs each with the zxing format that encodes
 * it; ISBN and EAN_13 share a format, so both produce the same symbol for the same digits.
 */
package com.syrovia.barcode;

import com.google.zxing.BarcodeFormat;

/**
 * 一维条码与 PDF417 的种类，及编码它们的 zxing 格式（ISBN 按 EAN-13 编码）。
 */
public enum BarcodeKind {
    UPC_A(BarcodeFormat.UPC_A), UPC_E(BarcodeFormat.UPC_E), EAN_13(BarcodeFormat.EAN_13), EAN_8(BarcodeFormat.EAN_8),
    CODE_39(BarcodeFormat.CODE_39), ITF(BarcodeFormat.ITF), CODABAR(BarcodeFormat.CODABAR),
    CODE_93(BarcodeFormat.CODE_93), CODE_128(BarcodeFormat.CODE_128), ISBN(BarcodeFormat.EAN_13),
    PDF_417(BarcodeFormat.PDF_417);

    /**
     * Read by LabelRenderer when it encodes the content.
     */
    public final BarcodeFormat format;

    BarcodeKind(BarcodeFormat format) {
        this.format = format;
    }
}
