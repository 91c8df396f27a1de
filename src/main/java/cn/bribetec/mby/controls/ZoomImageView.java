/*
 * Hands pinch and double-tap zoom to PhotoViewAttacher and turns a confirmed single tap into
 * performClick.
 */
package cn.bribetec.mby.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.github.chrisbanes.photoview.PhotoViewAttacher;

/**
 * ImageView zoomed by pinch and double tap (PhotoViewAttacher); a single tap is its click.
 */
public class ZoomImageView extends ImageView {

    private final GestureDetector tapDetector;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        new PhotoViewAttacher(this);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Fed before the normal dispatch so the detector sees every event even when the attacher's
        // touch listener consumes it; confirmed taps wait out the double-tap window, so a double
        // tap zooms without a click.
        tapDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }
}
