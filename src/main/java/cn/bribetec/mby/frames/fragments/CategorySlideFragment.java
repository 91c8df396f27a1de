/*
 * Builds a slide-out panel listing the type-1 categories from AppConfig, each with a color icon
 * and its name, plus a search entry that opens search. Items start hidden. A "SLIDE_OPENED" event
 * slides them in one after another, and "SLIDE_CLOSED" hides them again. Tapping an item sends its
 * category id to the activity as a Long.
 */
package cn.bribetec.mby.frames.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bribetec.base.ui.UIRelativeLayout;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.data.Category;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

import java.util.List;

public class CategorySlideFragment extends UMBaseFragment implements
        View.OnClickListener {

    private LinearLayout slideContent;

    /**
     * Sets its priority and which container it goes in.
     */
    public CategorySlideFragment() {
        setPriority(100);
        setContainerId(R.id.fl_category_slide);
    }

    private void buildSlideItems() {
        // 状态条高度
        if (ActivityHelper.hasTranslucentStatusBar()) {
            View statusBar = new View(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ActivityHelper.getStatusBarHeight((Context) getActivity()));
            statusBar.setLayoutParams(params);
            statusBar.setBackgroundResource(R.color.theme_color1);
            ((LinearLayout) getRootView()).addView(statusBar, 0);
        }

        // 搜索框
        findChildView(R.id.ll_category_search).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!AppUtils.tryAcquireClick()) {
                            return;
                        }
                        NavigationHelper.openSearch(getActivity());
                    }
                });

        slideContent = (LinearLayout) findChildView(R.id.ll_slide_content);

        // 大分类
        List<Category> categories = AppConfig.getInstance().getCategoriesByType(1);
        // 颜色
        int[] colors = { R.color.dark_green, R.color.dark_yellow,
                R.color.grass_green, R.color.light_red, R.color.green,
                R.color.red, R.color.blue };

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        int itemNum = categories.size();
        for (int i = 0; i < itemNum; i++) {
            // 添加大分类
            UIRelativeLayout itemView = (UIRelativeLayout) inflater.inflate(
                    R.layout.item_category_slide, slideContent, false);
            itemView.getUIAttr().updateViewLayoutAttrs(itemView);
            itemView.setOnClickListener(this);
            // The category id is stored as the tag and parsed back into a long in onClick.
            itemView.setTag(categories.get(i).getId());

            // 每个分类不同颜色app_icon
            ImageView icon = (ImageView) itemView
                    .findViewById(R.id.iv_category_slide);
            // Colors repeat every seven items, so the eighth category reuses the first color.
            icon.setImageResource(colors[i % colors.length]);

            // 每个大分类的名称
            TextView title = (TextView) itemView
                    .findViewById(R.id.tv_category_slide);
            title.setText(categories.get(i).getName());

            slideContent.addView(itemView);
        }

        // Every item starts invisible until the panel reports it has opened.
        hideSlideItems();
    }

    /**
     * Each child gets its own right_in animation, started 50 ms after the previous one. Example:
     * the fourth item starts at 150 ms.
     */
    private void animateItemsIn() {
        long startOffset = 0;
        for (int i = 0; i < slideContent.getChildCount(); i++) {
            View child = slideContent.getChildAt(i);
            child.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.right_in);
            anim.setStartOffset(startOffset);
            child.startAnimation(anim);
            startOffset += 50;
        }
    }

    private void hideSlideItems() {
        for (int i = 0; i < slideContent.getChildCount(); i++) {
            // INVISIBLE rather than GONE keeps each item's space, so the layout does not shift
            // while items animate in.
            slideContent.getChildAt(i).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onReceiveData(Object eventData) {
        super.onReceiveData(eventData);
        // Only String events are handled; anything else, including null, is ignored.
        if (eventData == null || !(eventData instanceof String)) {
            return;
        }

        String event = (String) eventData;
        if (event.equals("SLIDE_OPENED")) {
            animateItemsIn();
        } else if (event.equals("SLIDE_CLOSED")) {
            hideSlideItems();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        inflateView(R.layout.fragment_category_slide);

        buildSlideItems();

        return getRootView();
    }

    @Override
    public void onClick(View v) {
        if (!AppUtils.tryAcquireClick()) {
            return;
        }
        // 大分类被点击
        sendToActivity(Long.valueOf(Long.parseLong(v.getTag().toString())));
    }

}
