/*
 * Builds a small, non-cancellable loading overlay and spins its image while the dialog has window
 * focus. create is the intended entry point: it sets context and imageView, which
 * onWindowFocusChanged uses and which stay null if only the constructor is called. The content is
 * a single square image inside a LinearLayout on a transparent window.
 */
package cn.bribetec.mby.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.NumberUtils;

public class LoadingDialog extends Dialog {

    public Context context = null;
    public ImageView imageView = null;

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static LoadingDialog create(Context context) {
        LoadingDialog dialog = new LoadingDialog(context, R.style.LoadingStyle);
        dialog.context = context;
        LinearLayout linearLayout = new LinearLayout(context);
        dialog.imageView = new ImageView(context);
        // The UI scale of "x70" is rounded once and used for both width and height, which keeps
        // the image square.
        int scale = NumberUtils.roundToInt(UIAttr.getUIScale("x70"));
        int width = scale;
        int height = scale;
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
        dialog.imageView.setImageResource(R.drawable.loading);
        dialog.imageView.setAdjustViewBounds(true);
        dialog.imageView.setLayoutParams(params);
        linearLayout.addView(dialog.imageView);
        dialog.setContentView(linearLayout);
        // Neither an outside touch nor Back closes the dialog, so the caller must dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);

        return dialog;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The animation is loaded and started again on every focus gain, so it resumes after the
        // dialog regains focus; the linear interpolator keeps the rotation speed constant.
        if (hasFocus) {

            Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading);
            LinearInterpolator interpolator = new LinearInterpolator();
            animation.setInterpolator(interpolator);
            imageView.setAnimation(animation);
            animation.start();
        }
    }
}
