/*
 * Draws the image, then covers up to four corners with small cached bitmaps. Each bitmap is
 * cornerColor outside a quarter circle and transparent inside it, so the corners look rounded
 * against a background of that colour. Nothing is drawn over the image until setCornerRadii has
 * set the radii; after that, onDraw builds any missing bitmap and places each one in its corner.
 */
package cn.bribetec.mby.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.AttributeSet;

import cn.bribetec.base.ui.UIImageView;

/**
 * 带圆角的ImageView
 */
public class RCImageView extends UIImageView {
    /**
     * Radii in pixels, at index 0 top-left, 1 top-right, 2 bottom-left and 3 bottom-right.
     */
    private int[] cornerRadii;

    private Paint cornerPaint;
    private Xfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);
    /**
     * One bitmap per corner, created the first time it is needed and reused on every later draw.
     */
    private Bitmap[] cornerBitmaps = new Bitmap[4];
    private int cornerColor;
    private RectF bounds;

    public RCImageView(Context context) {
        super(context);
    }

    public RCImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void buildCornerBitmaps(int w, int h) {
        if (cornerPaint == null) {
            cornerPaint = new Paint();
            cornerPaint.setAntiAlias(true);
            cornerPaint.setColor(cornerColor);
        }

        for (int i = 0; i < 4; i++) {
            // A corner with a radius of zero gets no bitmap and stays square.
            if (cornerRadii[i] > 0 && cornerBitmaps[i] == null) {
                cornerBitmaps[i] = Bitmap.createBitmap(cornerRadii[i], cornerRadii[i], Bitmap.Config.ARGB_4444);

                Canvas canvas = new Canvas(cornerBitmaps[i]);

                switch (i) {
                    case 0:
                        // The circle is centred on the bitmap's inner corner, so only the quarter
                        // facing the image's middle lands in the bitmap; the other cases move the
                        // centre to match their own corner.
                        canvas.drawCircle(cornerRadii[i], cornerRadii[i], cornerRadii[i], cornerPaint);
                        break;
                    case 1:
                        canvas.drawCircle(0F, cornerRadii[i], cornerRadii[i], cornerPaint);
                        break;
                    case 2:
                        canvas.drawCircle(cornerRadii[i], 0F, cornerRadii[i], cornerPaint);
                        break;
                    case 3:
                        canvas.drawCircle(0F, 0F, cornerRadii[i], cornerPaint);
                        break;
                }

                // SRC_OUT keeps the rectangle only where the circle was not drawn and clears the
                // circle's area, leaving colour outside the quarter circle and transparency inside
                // it.
                cornerPaint.setXfermode(clearMode);

                // The w by h rectangle is larger than the bitmap; the bitmap's own bounds clip it.
                canvas.drawRect(new Rect(0, 0, w, h), cornerPaint);

                // Cleared so the same paint blits the bitmaps normally in onDraw.
                cornerPaint.setXfermode(null);
            }
        }

        if (bounds == null)
            bounds = new RectF();
    }

    public void setCornerRadii(String radiis, int color) {
        setCornerColor(color);
        // Parses "a|b|c|d". A part that is not a number, or a fifth part, is logged and skipped,
        // and missing parts stay 0; "10||8" gives {10, 0, 8, 0}.
        String[] values = radiis.split("\\|");
        cornerRadii = new int[] { 0, 0, 0, 0 };

        for (int i = 0; i < values.length; i++) {
            try {
                this.cornerRadii[i] = Integer.parseInt(values[i]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (cornerRadii != null) {
            // The canvas size becomes the rectangle size used while the bitmaps are built.
            buildCornerBitmaps(canvas.getWidth(), canvas.getHeight());

            for (int i = 0; i < cornerBitmaps.length; i++) {
                if (cornerBitmaps[i] != null) {
                    switch (i) {
                        case 0:
                            bounds.left = 0;
                            bounds.top = 0;
                            bounds.right = cornerBitmaps[i].getWidth();
                            bounds.bottom = cornerBitmaps[i].getHeight();
                            break;
                        case 1:
                            // Right-hand and bottom corners are placed back from the canvas's far
                            // edge by the bitmap's size.
                            bounds.left = canvas.getWidth() - cornerBitmaps[i].getWidth();
                            bounds.top = 0;
                            bounds.right = canvas.getWidth();
                            bounds.bottom = cornerBitmaps[i].getHeight();
                            break;
                        case 2:
                            bounds.left = 0;
                            bounds.top = canvas.getHeight() - cornerBitmaps[i].getHeight();
                            bounds.right = cornerBitmaps[i].getWidth();
                            bounds.bottom = canvas.getHeight();
                            break;
                        case 3:
                            bounds.left = canvas.getWidth() - cornerBitmaps[i].getWidth();
                            bounds.top = canvas.getHeight() - cornerBitmaps[i].getHeight();
                            bounds.right = canvas.getWidth();
                            bounds.bottom = canvas.getHeight();
                            break;
                    }

                    canvas.drawBitmap(cornerBitmaps[i], null, bounds, cornerPaint);
                }
            }
        }
    }

    public void setCornerColor(int cornerColor) {
        this.cornerColor = cornerColor;
    }
}
