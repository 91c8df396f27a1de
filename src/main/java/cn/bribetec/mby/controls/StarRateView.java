/*
 * A row of five tappable star images that records a rating. Tapping a star stores its 1-based
 * position as the rate, then repaints the stars up to it as filled and the rest as empty.
 */
package cn.bribetec.mby.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.base.ui.UILinearLayout;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.NumberUtils;

import java.util.ArrayList;

public class StarRateView extends UILinearLayout implements View.OnClickListener {
    private ArrayList<ImageView> stars = new ArrayList<>();
    /**
     * The number of filled stars, 1 to 5 (three filled stars give 3); 0 before any tap.
     */
    private int rate;

    public StarRateView(Context context) {
        super(context);
        initStars();
    }

    public StarRateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStars();
    }

    private void initStars(){
        setOrientation(LinearLayout.HORIZONTAL);

        for(int i = 0; i < 5; i++){
            ImageView iv = new ImageView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.leftMargin = lp.rightMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x10"));
            iv.setLayoutParams(lp);
            iv.setImageResource(R.drawable.cb_unfavor);
            iv.setAdjustViewBounds(true);
            // All five stars share this view as their click listener, so onClick tells them apart
            // by their index in stars.
            iv.setOnClickListener(this);
            addView(iv);
            stars.add(iv);
        }
    }

    public int getRate(){
        return rate;
    }

    @Override
    public void onClick(View v) {
        // indexOf gives the tapped star's 0-based position, so the third star yields rate 3 and
        // fills indices 0 to 2. Tapping the same star again gives the same result.
        rate = stars.indexOf(v) + 1;
        for(int i = 0; i < stars.size(); i++){
            if(i < rate)
                stars.get(i).setImageResource(R.drawable.cb_favor);
            else
                stars.get(i).setImageResource(R.drawable.cb_unfavor);
        }
    }
}
