/*
 * Rounds all four corners of an image view. It renders the whole view into an offscreen bitmap,
 * erases a corner-shaped region at each corner with a DST_OUT paint, and copies the result to the
 * real canvas, so the corners become transparent. Each corner ellipse is cornerWidth by
 * cornerHeight, read from attributes when there are any and otherwise 4 dp scaled by screen
 * density.
 */
package cn.bribetec.mby.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import cn.bribetec.mby.AppStyleables;

/**
 * 圆角ImageView
 */
public class RoundAngleImageView extends AppCompatImageView {
    private Paint cornerPaint;
    private Paint layerPaint;

    private int cornerWidth = 4;
    private int cornerHeight = 4;

    public RoundAngleImageView(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, AppStyleables.Styleable.RoundAngleImageView);

            // Attribute index 1 is the width and index 0 the height. A missing attribute falls
            // back to 4 raw pixels, without the density scaling used when there are no attributes;
            // with no attributes on a density-3 screen, the corners are 12 px.
            cornerWidth = array.getDimensionPixelSize(1, cornerWidth);
            cornerHeight = array.getDimensionPixelSize(0, cornerHeight);
            array.recycle();
        } else {
            float density = context.getResources().getDisplayMetrics().density;
            cornerWidth = (int) (cornerWidth * density);
            cornerHeight = (int) (cornerHeight * density);
        }

        cornerPaint = new Paint();
        cornerPaint.setColor(Color.WHITE);
        cornerPaint.setAntiAlias(true);
        // DST_OUT erases pixels already drawn wherever this paint draws; only the paint's alpha
        // matters, not its colour.
        cornerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        layerPaint = new Paint();
        layerPaint.setXfermode(null);
    }

    private void drawTopLeftCorner(Canvas canvas) {
        // The path is the corner square minus a quarter ellipse: two straight edges meet at the
        // corner, then an arc turns 90 degrees counterclockwise from the top of the ellipse back
        // to the left edge.
        Path path = new Path();
        path.moveTo(0, cornerHeight);
        path.lineTo(0, 0);
        path.lineTo(cornerWidth, 0);
        path.arcTo(new RectF(0, 0, cornerWidth * 2, cornerHeight * 2), -90, -90);
        path.close();
        canvas.drawPath(path, cornerPaint);
    }

    /**
     * Same shape as the top-left corner, mirrored; each bounding oval is 2·cornerWidth by
     * 2·cornerHeight and touches its own corner.
     */
    private void drawBottomLeftCorner(Canvas canvas) {
        Path path = new Path();
        path.moveTo(0, getHeight() - cornerHeight);
        path.lineTo(0, getHeight());
        path.lineTo(cornerWidth, getHeight());
        path.arcTo(new RectF(0, getHeight() - cornerHeight * 2, cornerWidth * 2, getHeight()), 90, 90);
        path.close();
        canvas.drawPath(path, cornerPaint);
    }

    private void drawBottomRightCorner(Canvas canvas) {
        Path path = new Path();
        path.moveTo(getWidth() - cornerWidth, getHeight());
        path.lineTo(getWidth(), getHeight());
        path.lineTo(getWidth(), getHeight() - cornerHeight);
        path.arcTo(new RectF(getWidth() - cornerWidth * 2, getHeight() - cornerHeight * 2, getWidth(), getHeight()), 0, 90);
        path.close();
        canvas.drawPath(path, cornerPaint);
    }

    private void drawTopRightCorner(Canvas canvas) {
        Path path = new Path();
        path.moveTo(getWidth(), cornerHeight);
        path.lineTo(getWidth(), 0);
        path.lineTo(getWidth() - cornerWidth, 0);
        path.arcTo(new RectF(getWidth() - cornerWidth * 2, 0, getWidth(), 0 + cornerHeight * 2), -90, 90);
        path.close();
        canvas.drawPath(path, cornerPaint);
    }

    @Override
    public void draw(Canvas canvas) {
        // Bitmap.createBitmap rejects a zero width or height, so this works only after layout has
        // given the view a positive size.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cacheCanvas = new Canvas(bitmap);
        // Drawing the view into the bitmap first means the erasing paths remove only the view's
        // own pixels; on the real canvas, DST_OUT would also erase whatever lies behind the view.
        super.draw(cacheCanvas);

        drawTopLeftCorner(cacheCanvas);
        drawBottomLeftCorner(cacheCanvas);
        drawTopRightCorner(cacheCanvas);
        drawBottomRightCorner(cacheCanvas);

        canvas.drawBitmap(bitmap, 0, 0, layerPaint);
        // A new bitmap is made and recycled on every draw.
        bitmap.recycle();
    }
}
