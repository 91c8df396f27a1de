/*
 * Declares the label drawing interface on top of PrinterCore: item alignment and orientation
 * settings, job and page calls, and draw and fill methods for text, shapes, barcodes, QR and
 * PDF417 codes and images, each returning an int. PrinterFactory builds instances by wrapping an
 * IDzPrinter in a LabelRenderer. BarcodeTypeMapper, visible only inside the package, turns int
 * barcode codes into BarcodeKind values.
 */
package com.syrovia.label;

import com.syrovia.printer.PrinterCore;

//***************************************************
// * LabelPrinter & LabelRenderer(LabelPrinter)
//***************************************************
public interface LabelPrinter extends PrinterCore {
    /**
     * Alignment and orientation are passed as plain ints; this interface declares no allowed range
     * for them.
     */
    public int getItemVerticalAlignment();

    public int getItemPenAlignment();

    public int getItemOrientation();

    public int getItemHorizontalAlignment();

    public int setItemVerticalAlignment(int alignment);

    public int setItemHorizontalAlignment(int alignment);

    public int endPage();

    public int setItemPenAlignment(int alignment);

    public int setItemOrientation(int itemOrientation);

    public int endJob();

    public int startPage();

    /**
     * Takes an android.graphics.Bitmap directly, so every implementation depends on the Android
     * platform.
     */
    public int drawBitmap(android.graphics.Bitmap image, int x, int y, int width, int height, int threshold);

    public int draw2DPdf417(java.lang.String content, int x, int y, int width, int height);

    public int drawTextRotated(java.lang.String text, int x, int y, int width, int height, int rotation, int param);

    public int drawCircle(int centerX, int centerY, int diameter, int lineWidth);

    public int drawRoundRect(int x, int y, int width, int height, int cornerRadius);

    public int drawEllipse(int x, int y, int width, int height, int lineWidth);

    public int drawArc(int x, int y, int width, int height, int startAngle, int sweepAngle, int lineWidth);

    public int drawPolygon(int x, int y, int width, int height, int lineWidth, int[] points, int count);

    public int fillRoundRectangle(int x, int y, int width, int height, int radiusX, int radiusY);

    public int drawBarcodeWithText(java.lang.String data, int x, int y, int width, int height);

    public int startJob(int width, int height, int pageOrientation, int mediaType, int pageCount, java.lang.String jobName);

    public int drawQrCode(int data, int x, int y, int width, int height, int errorCorrectionLevel, int version);

    public int draw1DBarcode(java.lang.String content, int type, int x, int y, int right, int bottom, int textHeight);

    public int drawBarcodeRotated(java.lang.String data, int x, int y, int width, int height, int rotation, int param);

    public int fillCircle(int centerX, int centerY, int diameter);

    public int fillRectangle(int x, int y, int width, int height);

    public int fillEllipse(int x, int y, int width, int height);

    public int fillRoundRect(int x, int y, int width, int height, int cornerRadius);

    public int drawTextBlock(int data, int x, int y, int width, int height, int color1, int color2, int alignH, int alignV);

    public int drawImageStream(java.io.InputStream data, int alignH, int alignV);

    public int drawBitmapStream(java.io.InputStream data, int x, int y, int width, int height);

    public int drawBitmapStreamWithThreshold(java.io.InputStream data, int x, int y, int width, int height, int threshold);

    public int drawImageFile(java.lang.String text, int alignH, int alignV, int width, int height);

    public int draw2DQRCode(java.lang.String content, int x, int y, int width, int height);

    public int drawImageFileScaled(java.lang.String text, int width, int height);

    public int abortJob();

    public static class PrinterFactory {
        /**
         * Returns the interface type, so callers never name LabelRenderer; each call builds a new
         * renderer around the given printer.
         */
        public static com.syrovia.label.LabelPrinter create(com.syrovia.printer.IDzPrinter printer) {
            return new LabelRenderer(printer);
        }
    }

    static class BarcodeTypeMapper {
        /**
         * Codes 0x14 through 0x1d map to linear symbologies and 0x2b to PDF417; callers must check
         * the result for null before using it.
         */
        static com.syrovia.barcode.BarcodeKind toBarcodeType(int type) {
            switch (type) {
                case 0x14:
                    return com.syrovia.barcode.BarcodeKind.UPC_A;
                case 0x15:
                    return com.syrovia.barcode.BarcodeKind.UPC_E;
                case 0x16:
                    return com.syrovia.barcode.BarcodeKind.EAN_13;
                case 0x17:
                    return com.syrovia.barcode.BarcodeKind.EAN_8;
                case 0x18:
                    return com.syrovia.barcode.BarcodeKind.CODE_39;
                case 0x19:
                    return com.syrovia.barcode.BarcodeKind.ITF;
                case 0x1a:
                    return com.syrovia.barcode.BarcodeKind.CODABAR;
                case 0x1b:
                    return com.syrovia.barcode.BarcodeKind.CODE_93;
                case 0x1c:
                    return com.syrovia.barcode.BarcodeKind.CODE_128;
                case 0x1d:
                    return com.syrovia.barcode.BarcodeKind.ISBN;
                case 0x2b:
                    return com.syrovia.barcode.BarcodeKind.PDF_417;
                // Any other code, including the gap between 0x1d and 0x2b, gives null rather than
                // an exception.
                default:
                    return null;
            }
        }
    }
}
