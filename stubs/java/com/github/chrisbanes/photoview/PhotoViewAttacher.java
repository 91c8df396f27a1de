// Stand-in for PhotoView's PhotoViewAttacher (com.github.chrisbanes.photoview), not served by any registry; own code written from the app's callers.
package com.github.chrisbanes.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/** Shows the image view's drawable fitted by a scale type, times a zoom (1x-3x) that pinch and double-tap change. */
public class PhotoViewAttacher implements View.OnTouchListener, ViewTreeObserver.OnPreDrawListener {
    private final ImageView view;
    private final ScaleGestureDetector pinch;
    private final GestureDetector taps;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    private float scale = 1f;

    public PhotoViewAttacher(ImageView imageView) {
        view = imageView;
        view.setScaleType(ImageView.ScaleType.MATRIX);
        view.setOnTouchListener(this);
        view.getViewTreeObserver().addOnPreDrawListener(this);
        pinch = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // Pinch zoom is centred on the view's middle, not on the fingers' focal point as
                // in PhotoView, and the zoomed image cannot be dragged or flung.
                setScale(scale * d.getScaleFactor());
                return true;
            }
        });
        taps = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double-tap only toggles 1x and 2x, where PhotoView steps through 1.75x and 3x
                // before returning to 1x.
                setScale(scale > 1f ? 1f : 2f);
                return true;
            }
        });
    }

    public void setScaleType(ImageView.ScaleType type) {
        scaleType = type;
        update();
    }

    public void setScale(float s) {
        // Scales out of range are clamped to 1x-3x here, where PhotoView throws
        // IllegalArgumentException.
        scale = Math.max(1f, Math.min(3f, s));
        update();
    }

    public float getScale() {
        return scale;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        pinch.onTouchEvent(event);
        taps.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onPreDraw() {
        update();
        return true;
    }

    private void update() {
        Drawable d = view.getDrawable();
        int w = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        int h = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
        Matrix m = new Matrix();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && w > 0 && h > 0) {
            // CENTER, CENTER_CROP, CENTER_INSIDE and MATRIX all get a centred fit here, where
            // PhotoView handles each one differently.
            Matrix.ScaleToFit fit = scaleType == ImageView.ScaleType.FIT_XY ? Matrix.ScaleToFit.FILL
                    : scaleType == ImageView.ScaleType.FIT_START ? Matrix.ScaleToFit.START
                    : scaleType == ImageView.ScaleType.FIT_END ? Matrix.ScaleToFit.END : Matrix.ScaleToFit.CENTER;
            m.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()), new RectF(0, 0, w, h), fit);
            m.postScale(scale, scale, w / 2f, h / 2f);
        }
        if (!m.equals(view.getImageMatrix())) view.setImageMatrix(m);
    }
}
