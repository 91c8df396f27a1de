/*
 * Shows a list of views in place, one at a time, flipping every interval milliseconds with the
 * marquee in and out animations. setViews replaces the children, gives each view a click listener
 * that reports its index to one OnItemClickListener, then starts flipping.
 */
package cn.bribetec.mby.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import cn.bribetec.mby.R;

import java.util.List;

public class UPMarqueeView extends ViewFlipper{
    private Context context;
    /**
     * 是否设置动画时间
     */
    private boolean isSetAnimDuration = false;
    /**
     * 单条公告轮播时间
     */
    private int interval = 2000;
    /**
     * 动画时间
     */
    private int animDuration = 1000;

    public UPMarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * Runs from the constructor after field initializers, so interval is already 2000.
     * isSetAnimDuration is false here, so both animation durations come from the animation
     * resources.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;

        //设置轮播间隔
        setFlipInterval(interval);

        Animation animIn = AnimationUtils.loadAnimation(this.context, R.anim.anim_marquee_in);
        if (isSetAnimDuration) {
            animIn.setDuration(animDuration);
        }
        setInAnimation(animIn);

        Animation animOut = AnimationUtils.loadAnimation(this.context, R.anim.anim_marquee_out);
        if (isSetAnimDuration) {
            animOut.setDuration(animDuration);
        }
        setOutAnimation(animOut);
    }

    /**
     * 条目点击事件
     */
    private OnItemClickListener itemClickListener;

    public interface OnItemClickListener {
        /**
         * 点击事件
         * @param position 位置
         * @param v 控件本身
         */
        void onItemClick(int position, View v);
    }

    /**
     * 设置条目点击监听
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * 设置循环滚动的View
     */
    public void setViews(final List<View> views) {
        // A null or empty list returns early, keeping the current children and flipping state.
        if (views == null || views.size() == 0) {
            return;
        }
        removeAllViews();

        for (int i = 0; i < views.size(); i++) {
            //添加监听事件
            final int position = i;
            // position is copied per iteration so each listener reports its own index, for example
            // 2 for the third view.
            views.get(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(position, views.get(position));
                    }
                }
            });

            //父布局的Group
            ViewGroup parent = (ViewGroup) views.get(i).getParent();
            // A view can have only one parent. Clearing the old parent's children detaches it,
            // together with any siblings there, before addView.
            if (parent != null) {
                parent.removeAllViews();
            }
            addView(views.get(i));
        }
        startFlipping();
    }
}
