/*
 * Renders a label job to bitmaps in memory: startJob reads the printer's dpi and opens the first
 * page, each draw call paints onto the open page's canvas, and endJob hands the finished pages to
 * getJobPages. Orientation and alignments set through the setters are shared state that begin
 * applies to every later box-based item until changed. Draw calls return NO_PAGE while no page is
 * open, and the members at the end draw nothing and return UNSUPPORTED.
 */
package com.syrovia.label;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.syrovia.barcode.BarcodeKind;
import com.syrovia.data.PrinterSettings;
import com.syrovia.printer.IDzPrinter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 把标签内容画到位图上，每页一张白底位图，按打印机分辨率把 0.01 毫米换算为点。
 * Boxes are (x, y, width, height), except where PrinterCore names right and bottom. Item orientation is in
 * degrees; item alignment 0/1/2 makes x (y) the item's left (top), centre or right (bottom).
 */
final class LabelRenderer implements LabelPrinter {
    /**
     * Return codes of every LabelPrinter call here; OK is 0.
     */
    static final int OK = 0, NO_PAGE = 1, BAD_PARAM = 2, FAILED = 3, UNSUPPORTED = 4;

    private final IDzPrinter printer;
    private final List<Bitmap> pages = new ArrayList<>();
    /**
     * Starts empty so getJobPages never returns null, even before the first job; replaced on each
     * endJob and left as it is by abortJob.
     */
    private Bitmap[] jobPages = new Bitmap[0];
    /**
     * Set by startJob, cleared by endJob and abortJob; startPage refuses to open a page without
     * it.
     */
    private boolean inJob;
    private int labelWidth, labelHeight;
    /**
     * Dots per 0.01 mm: dpi / 2540, since 2540 units make an inch. The 203 dpi default gives about
     * 0.0799, so 1000 units (10 mm) are about 80 dots; startJob replaces it with the printer's
     * dpi.
     */
    private float dotsPerUnit = 203 / 2540f;
    /**
     * canvas and page are null between pages; the draw methods test canvas == null to detect that.
     */
    private Canvas canvas;
    private Bitmap page;
    /**
     * Item state set by the setters and applied by begin to each later item; penAlign is only
     * stored and read back.
     */
    private int orientation, hAlign, vAlign, penAlign;

    LabelRenderer(IDzPrinter printer) {
        this.printer = printer;
    }

    private float px(int units) {
        // A float result; rounding happens only where bitmap sizes are made.
        return units * dotsPerUnit;
    }

    private static Paint paint(Paint.Style style, float strokeWidth) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setStyle(style);
        p.setStrokeWidth(strokeWidth);
        return p;
    }

    private Paint stroke(int lineWidth) {
        // At least one dot wide, so a line width of 0 or a very thin one still shows.
        return paint(Paint.Style.STROKE, Math.max(1f, px(lineWidth)));
    }

    /** Moves the canvas to the item (alignment, orientation) and gives its box in dots; null without a page. */
    private RectF begin(int x, int y, int width, int height) {
        if (canvas == null) return null;
        float w = px(width), h = px(height);
        canvas.save();
        // Alignment shifts the box by half its size per step: at 203 dpi, x = 1000 and width = 500
        // give 79.9 and 40.0 dots, so hAlign 0 puts the left edge at 79.9, 1 at 59.9 and 2 at
        // 40.0.
        canvas.translate(px(x) - w * hAlign / 2f, px(y) - h * vAlign / 2f);
        // Rotation is in degrees about the box's centre, after the shift, so the item turns in
        // place.
        if (orientation != 0) canvas.rotate(orientation, w / 2, h / 2);
        // The box is relative to the translated origin; callers draw at (0, 0).
        return new RectF(0, 0, w, h);
    }

    private int end(int ret) {
        // Pairs with canvas.save in begin; every path that got a box from begin must end here so
        // the transform and any clip don't carry over to the next item.
        canvas.restore();
        return ret;
    }

    // ---- job and page ----

    /** Takes the label width and height; starts the first page. */
    @Override
    public int startJob(int width, int height, int pageOrientation, int mediaType, int pageCount, String jobName) {
        // Rejected before any state changes, so an open job carries on unchanged.
        if (width <= 0 || height <= 0) return BAD_PARAM;
        // The printer's dpi is read at each job start; the label size stays in units and is turned
        // into dots per page.
        dotsPerUnit = PrinterSettings.fromInfo(printer.getPrinterInfo()).dpi / 2540f;
        labelWidth = width;
        labelHeight = height;
        pages.clear();
        inJob = true;
        return startPage();
    }

    /** Ends the open page, if any, and starts a blank one. */
    @Override
    public int startPage() {
        if (!inJob) return NO_PAGE;
        // Closes any open page first, so calling startPage twice keeps the first page.
        endPage();
        // At 203 dpi a 5000 x 3000 label (50 x 30 mm) gives 400 x 240 dots (399.6 and 239.8
        // rounded), and never less than 1 x 1.
        page = Bitmap.createBitmap(Math.max(1, Math.round(px(labelWidth))), Math.max(1, Math.round(px(labelHeight))),
                Bitmap.Config.ARGB_8888);
        // A new ARGB bitmap is transparent; white makes undrawn areas white.
        page.eraseColor(Color.WHITE);
        canvas = new Canvas(page);
        return OK;
    }

    @Override
    public int endPage() {
        // Callable with no open page; it then only clears the fields.
        if (page != null) pages.add(page);
        page = null;
        canvas = null;
        return OK;
    }

    /** The job's pages become getJobPages() (none when no job was started). */
    @Override
    public int endJob() {
        endPage();
        // Copied to an array and the list cleared, so a later job cannot change pages already
        // handed out.
        jobPages = pages.toArray(new Bitmap[0]);
        pages.clear();
        if (!inJob) return NO_PAGE;
        inJob = false;
        return OK;
    }

    @Override
    public int abortJob() {
        // Discards the open page and all finished ones; the previous job's getJobPages stays.
        page = null;
        canvas = null;
        pages.clear();
        inJob = false;
        return OK;
    }

    @Override
    public Bitmap[] getJobPages() {
        return jobPages;
    }

    // ---- item settings ----

    @Override
    public int setItemOrientation(int itemOrientation) {
        orientation = itemOrientation;
        return OK;
    }

    @Override
    public int getItemOrientation() {
        return orientation;
    }

    @Override
    public int setItemVerticalAlignment(int alignment) {
        vAlign = alignment;
        return OK;
    }

    @Override
    public int getItemVerticalAlignment() {
        return vAlign;
    }

    @Override
    public int setItemHorizontalAlignment(int alignment) {
        hAlign = alignment;
        return OK;
    }

    @Override
    public int getItemHorizontalAlignment() {
        return hAlign;
    }

    /** Kept for getItemPenAlignment only. */
    @Override
    public int setItemPenAlignment(int alignment) {
        penAlign = alignment;
        return OK;
    }

    @Override
    public int getItemPenAlignment() {
        return penAlign;
    }

    // ---- shapes ----

    @Override
    public int drawRectangleOutline(int x, int y, int width, int height, int lineWidth) {
        RectF r = begin(x, y, width, height);
        if (r == null) return NO_PAGE;
        canvas.drawRect(r, stroke(lineWidth));
        return end(OK);
    }

    @Override
    public int drawRoundRectangle(int x, int y, int right, int bottom, int lineWidth, int radiusX, int radiusY) {
        // This shape takes right and bottom, turned into width and height here.
        RectF r = begin(x, y, right - x, bottom - y);
        if (r == null) return NO_PAGE;
        canvas.drawRoundRect(r, px(radiusX), px(radiusY), stroke(lineWidth));
        return end(OK);
    }

    @Override
    public int fillRoundRectangle(int x, int y, int width, int height, int radiusX, int radiusY) {
        RectF r = begin(x, y, width, height);
        if (r == null) return NO_PAGE;
        canvas.drawRoundRect(r, px(radiusX), px(radiusY), paint(Paint.Style.FILL, 0));
        return end(OK);
    }

    @Override
    public int fillRectangle(int x, int y, int width, int height) {
        RectF r = begin(x, y, width, height);
        if (r == null) return NO_PAGE;
        canvas.drawRect(r, paint(Paint.Style.FILL, 0));
        return end(OK);
    }

    @Override
    public int drawEllipse(int x, int y, int width, int height, int lineWidth) {
        RectF r = begin(x, y, width, height);
        if (r == null) return NO_PAGE;
        canvas.drawOval(r, stroke(lineWidth));
        return end(OK);
    }

    @Override
    public int fillEllipse(int x, int y, int width, int height) {
        RectF r = begin(x, y, width, height);
        if (r == null) return NO_PAGE;
        canvas.drawOval(r, paint(Paint.Style.FILL, 0));
        return end(OK);
    }

    @Override
    public int drawCircle(int centerX, int centerY, int diameter, int lineWidth) {
        // Circles and plain lines use absolute dots and skip begin, so item alignment and
        // orientation don't apply to them.
        if (canvas == null) return NO_PAGE;
        canvas.drawCircle(px(centerX), px(centerY), px(diameter) / 2, stroke(lineWidth));
        return OK;
    }

    @Override
    public int fillCircle(int centerX, int centerY, int diameter) {
        if (canvas == null) return NO_PAGE;
        canvas.drawCircle(px(centerX), px(centerY), px(diameter) / 2, paint(Paint.Style.FILL, 0));
        return OK;
    }

    @Override
    public int drawLineSegment(int startX, int startY, int endX, int endY, int lineWidth) {
        if (canvas == null) return NO_PAGE;
        canvas.drawLine(px(startX), px(startY), px(endX), px(endY), stroke(lineWidth));
        return OK;
    }

    private int dashLine(int x, int y, int width, int height, int lineWidth, int[] pattern) {
        if (canvas == null) return NO_PAGE;
        Paint p = stroke(lineWidth);
        // An odd trailing entry is dropped because DashPathEffect needs dash-gap pairs: five
        // entries use four, and fewer than two draw a solid line.
        int n = pattern.length & ~1;
        if (n >= 2) {
            float[] intervals = new float[n];
            // Each dash and gap is at least one dot.
            for (int i = 0; i < n; i++) intervals[i] = Math.max(1f, px(pattern[i]));
            p.setPathEffect(new DashPathEffect(intervals, 0));
        }
        Path path = new Path();
        path.moveTo(px(x), px(y));
        // Runs from (x, y) to (x + width, y + height), so width and height are offsets, not a box;
        // alignment and orientation don't apply.
        path.lineTo(px(x + width), px(y + height));
        canvas.drawPath(path, p);
        return OK;
    }

    @Override
    public int drawDashLine(int x, int y, int width, int height, int lineWidth, int[] pattern, int count) {
        // count limits the entries used when it is between 1 and one less than the length: a
        // pattern of 6 with count 4 uses the first four, while 0 or a count too large uses all.
        int n = count > 0 && count < pattern.length ? count : pattern.length;
        return dashLine(x, y, width, height, lineWidth, java.util.Arrays.copyOf(pattern, n));
    }

    @Override
    public int drawDashLine2(int x, int y, int width, int height, int lineWidth, int dash, int gap) {
        return dashLine(x, y, width, height, lineWidth, new int[]{dash, gap});
    }

    @Override
    public int drawDashLine4(int x, int y, int width, int height, int dash1, int gap1, int dash2, int gap2,
                             int lineWidth) {
        return dashLine(x, y, width, height, lineWidth, new int[]{dash1, gap1, dash2, gap2});
    }

    // ---- text ----

    private int text(CharSequence s, int x, int y, int right, int bottom, int fontHeight, int align) {
        if (s == null) return BAD_PARAM;
        // Takes right and bottom; the box's width becomes the wrap width.
        RectF r = begin(x, y, right - x, bottom - y);
        if (r == null) return NO_PAGE;
        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.setColor(Color.BLACK);
        // Without a font height the text size is the whole box height, so one line fills it.
        tp.setTextSize(fontHeight > 0 ? px(fontHeight) : r.height());
        // 1 centres, 2 aligns opposite (right for left-to-right text), anything else aligns
        // normal.
        Layout.Alignment a = align == 1 ? Layout.Alignment.ALIGN_CENTER
                : align == 2 ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
        StaticLayout layout = new StaticLayout(s, tp, Math.max(1, (int) r.width()), a, 1f, 0f, false);
        // Text spilling out of the box is cut off; end's restore removes the clip.
        canvas.clipRect(r);
        layout.draw(canvas);
        return end(OK);
    }

    @Override
    public int drawTextRegular(String text, int x, int y, int right, int bottom, int fontHeight, int align) {
        return text(text, x, y, right, bottom, fontHeight, align);
    }

    @Override
    public int drawRichText(String html, int x, int y, int right, int bottom, int fontHeight, int align) {
        // Html.fromHtml turns the markup into styled spans that StaticLayout draws; null stays
        // null and gives BAD_PARAM.
        return text(html == null ? null : Html.fromHtml(html), x, y, right, bottom,
                fontHeight, align);
    }

    // ---- codes ----

    /** Draws content encoded as format into r (dots), one module as a sharp block. */
    private int code(String content, BarcodeFormat format, RectF r) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // No quiet zone, so the symbol fills the box; UTF-8 lets QR and PDF417 carry non-Latin
            // text.
            hints.put(EncodeHintType.MARGIN, 0);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // The matrix is asked for the box size in whole dots, at least 1 each, since zxing
            // rejects a zero size.
            BitMatrix m = new MultiFormatWriter().encode(content, format, Math.max(1, (int) r.width()),
                    Math.max(1, (int) r.height()), hints);
            int w = m.getWidth(), h = m.getHeight();
            int[] pixels = new int[w * h];
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) pixels[j * w + i] = m.get(i, j) ? Color.BLACK : Color.WHITE;
            }
            // A null paint means no filtering, so scaling to r keeps module edges hard.
            canvas.drawBitmap(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888), null, r, null);
            return OK;
        } catch (WriterException | IllegalArgumentException e) {
            return BAD_PARAM;
        }
    }

    /** Type as LabelPrinter.BarcodeTypeMapper maps it; textHeight > 0 prints the content below. */
    @Override
    public int draw1DBarcode(String content, int type, int x, int y, int right, int bottom, int textHeight) {
        BarcodeKind kind = BarcodeTypeMapper.toBarcodeType(type);
        // An unknown type is rejected before begin, so no canvas save needs undoing.
        if (kind == null) return BAD_PARAM;
        RectF r = begin(x, y, right - x, bottom - y);
        if (r == null) return NO_PAGE;
        float th = textHeight > 0 ? px(textHeight) : 0;
        // The code gets the box minus the text height, at least one dot: a 100-dot box with 20-dot
        // text gives an 80-dot code.
        int ret = code(content, kind.format, new RectF(0, 0, r.width(), Math.max(1, r.height() - th)));
        if (ret == OK && th > 0) {
            Paint p = paint(Paint.Style.FILL, 0);
            p.setTextSize(th);
            p.setTextAlign(Paint.Align.CENTER);
            // Centred, with the baseline raised by the descent so the text's lowest parts stay
            // inside the box.
            canvas.drawText(content, r.width() / 2, r.height() - p.descent(), p);
        }
        // Passes on code's result, so bad content returns BAD_PARAM after the restore.
        return end(ret);
    }

    @Override
    public int draw2DQRCode(String content, int x, int y, int width, int height) {
        RectF r = begin(x, y, width, height);
        if (r == null) return NO_PAGE;
        return end(code(content, BarcodeFormat.QR_CODE, r));
    }

    @Override
    public int draw2DPdf417(String content, int x, int y, int width, int height) {
        RectF r = begin(x, y, width, height);
        if (r == null) return NO_PAGE;
        // The same zxing format BarcodeKind gives PDF_417.
        return end(code(content, BarcodeKind.PDF_417.format, r));
    }

    // ---- images ----

    /** Draws src into the box (its own size, one pixel a dot, when width or height is 0); a threshold of
     * 1..255 turns it black and white (darker than threshold is black). */
    private int image(Bitmap src, int x, int y, int width, int height, int threshold) {
        if (canvas == null) return NO_PAGE;
        // Checked after canvas, so a missing page wins over a missing image.
        if (src == null) return FAILED;
        if (width <= 0 || height <= 0) {
            // Converts pixels back to units so px gives the pixel count again: at 203 dpi a
            // 400-pixel-wide image becomes 5005 units, which px turns back into 400 dots.
            width = Math.round(src.getWidth() / dotsPerUnit);
            height = Math.round(src.getHeight() / dotsPerUnit);
        }
        RectF r = begin(x, y, width, height);
        // The image is first scaled into a white bitmap of the box's size, so transparent areas
        // print white; bitmap filtering smooths that scaling before any threshold.
        Bitmap b = Bitmap.createBitmap(Math.max(1, Math.round(r.width())), Math.max(1, Math.round(r.height())),
                Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        new Canvas(b).drawBitmap(src, null, new RectF(0, 0, b.getWidth(), b.getHeight()),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        if (threshold > 0 && threshold < 256) {
            int[] pixels = new int[b.getWidth() * b.getHeight()];
            b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
            for (int i = 0; i < pixels.length; i++) {
                int c = pixels[i];
                // Weighted grey of 0.299 R + 0.587 G + 0.114 B; with threshold 128, (200, 200,
                // 200) has grey 200 and turns white, while (100, 100, 100) turns black.
                int gray = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                pixels[i] = gray < threshold ? Color.BLACK : Color.WHITE;
            }
            b.setPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        }
        // Drawn at the box origin, since begin's transform already placed it.
        canvas.drawBitmap(b, 0, 0, null);
        return end(OK);
    }

    /** A local file, or an http(s) URL fetched by ImageDownloader (waits up to a minute). */
    private Bitmap load(String path) {
        if (path == null) return null;
        if (!path.startsWith("http://") && !path.startsWith("https://")) return BitmapFactory.decodeFile(path);
        Bitmap[] holder = new Bitmap[1];
        // The downloader starts while this thread holds holder's monitor, so it cannot enter a
        // block synchronized on holder until wait releases it.
        synchronized (holder) {
            new ImageDownloader(this, path, holder).start();
            try {
                // Blocks the calling thread for up to 60 s; whatever holder[0] holds then is
                // returned, null if nothing arrived.
                holder.wait(60 * 1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the exception cleared.
                Thread.currentThread().interrupt();
            }
        }
        return holder[0];
    }

    @Override
    public int drawBitmap(Bitmap image, int x, int y, int width, int height, int threshold) {
        return image(image, x, y, width, height, threshold);
    }

    @Override
    public int drawImage(String path, int x, int y, int width, int height) {
        // Threshold 0 keeps the image's greys.
        return image(load(path), x, y, width, height, 0);
    }

    @Override
    public int drawImageWithThreshold(String path, int x, int y, int width, int height, int threshold) {
        return image(load(path), x, y, width, height, threshold);
    }

    @Override
    public int drawImageWithActualSize(String path, int x, int y) {
        // A width and height of 0 draw one image pixel per dot.
        return image(load(path), x, y, 0, 0, 0);
    }

    @Override
    public int drawBitmapStream(InputStream data, int x, int y, int width, int height) {
        // A null stream or undecodable data gives FAILED.
        return image(data == null ? null : BitmapFactory.decodeStream(data), x, y, width, height, 0);
    }

    @Override
    public int drawBitmapStreamWithActualSize(InputStream data, int x, int y) {
        return image(data == null ? null : BitmapFactory.decodeStream(data), x, y, 0, 0, 0);
    }

    @Override
    public int drawBitmapStreamWithThreshold(InputStream data, int x, int y, int width, int height, int threshold) {
        return image(data == null ? null : BitmapFactory.decodeStream(data), x, y, width, height, threshold);
    }

    // ---- LabelPrinter members that nothing calls ----

    @Override
    public int drawTextRotated(String text, int x, int y, int width, int height, int rotation, int param) {
        // Returns 4 without touching the canvas or the job.
        return UNSUPPORTED;
    }

    @Override
    public int drawRoundRect(int x, int y, int width, int height, int cornerRadius) {
        return UNSUPPORTED;
    }

    @Override
    public int drawArc(int x, int y, int width, int height, int startAngle, int sweepAngle, int lineWidth) {
        return UNSUPPORTED;
    }

    @Override
    public int drawPolygon(int x, int y, int width, int height, int lineWidth, int[] points, int count) {
        return UNSUPPORTED;
    }

    @Override
    public int drawBarcodeWithText(String data, int x, int y, int width, int height) {
        return UNSUPPORTED;
    }

    @Override
    public int drawQrCode(int data, int x, int y, int width, int height, int errorCorrectionLevel, int version) {
        return UNSUPPORTED;
    }

    @Override
    public int drawBarcodeRotated(String data, int x, int y, int width, int height, int rotation, int param) {
        return UNSUPPORTED;
    }

    @Override
    public int fillRoundRect(int x, int y, int width, int height, int cornerRadius) {
        return UNSUPPORTED;
    }

    @Override
    public int drawTextBlock(int data, int x, int y, int width, int height, int color1, int color2, int alignH,
                             int alignV) {
        return UNSUPPORTED;
    }

    @Override
    public int drawImageStream(InputStream data, int alignH, int alignV) {
        return UNSUPPORTED;
    }

    @Override
    public int drawImageFile(String text, int alignH, int alignV, int width, int height) {
        return UNSUPPORTED;
    }

    @Override
    public int drawImageFileScaled(String text, int width, int height) {
        return UNSUPPORTED;
    }
}
