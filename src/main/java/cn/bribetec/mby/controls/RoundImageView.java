/*
 * Adds nothing to RoundAngleImageView; it only passes the context and XML attributes on to it.
 */
package cn.bribetec.mby.controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Category picture with rounded corners (RoundAngleImageView).
 */
public class RoundImageView extends RoundAngleImageView {

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
