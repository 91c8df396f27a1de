package com.syrovia.printer;

import android.graphics.Bitmap;

import java.io.InputStream;

/**
 * LabelPrinter 的基础绘制接口。坐标、尺寸与线宽以 0.01 毫米为单位；返回 0 表示成功。
 */
public interface PrinterCore {
    int drawRectangleOutline(int x, int y, int width, int height, int lineWidth);

    /** Dashed line from (x, y) to (x + width, y + height); pattern holds dash and gap lengths, count how many to use. */
    int drawDashLine(int x, int y, int width, int height, int lineWidth, int[] pattern, int count);

    int drawDashLine2(int x, int y, int width, int height, int lineWidth, int dash, int gap);

    int drawDashLine4(int x, int y, int width, int height, int dash1, int gap1, int dash2, int gap2, int lineWidth);

    int drawLineSegment(int startX, int startY, int endX, int endY, int lineWidth);

    int drawImage(String path, int x, int y, int width, int height);

    int drawImageWithThreshold(String path, int x, int y, int width, int height, int threshold);

    int drawBitmapStreamWithActualSize(InputStream data, int x, int y);

    int drawImageWithActualSize(String path, int x, int y);

    /** Text as HTML; right and bottom give the box's right-bottom corner. */
    int drawRichText(String html, int x, int y, int right, int bottom, int fontHeight, int align);

    int drawRoundRectangle(int x, int y, int right, int bottom, int lineWidth, int radiusX, int radiusY);

    int drawTextRegular(String text, int x, int y, int right, int bottom, int fontHeight, int align);

    /** The pages of the last ended job, one label bitmap each. */
    Bitmap[] getJobPages();
}
