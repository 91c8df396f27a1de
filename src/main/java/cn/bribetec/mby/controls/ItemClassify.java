/*
 * A centered classification tab inflated from item_classify: activate shows the name in red with
 * the down-sort icon visible, deactivate shows it in dark gray with the icon gone, and setSortType
 * sets the displayed text.
 */
package cn.bribetec.mby.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bribetec.base.ui.UIRelativeLayout;
import cn.bribetec.mby.R;

public class ItemClassify extends UIRelativeLayout {

    private TextView nameView;
    private ImageView sortDownIcon;
    private int sortStatus = 1;

    public ItemClassify(Context context) {
        this(context, null);
    }

    public ItemClassify(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attaching with true adds the layout's views as children of this control, so the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.item_classify, this, true);

        setGravity(Gravity.CENTER);

        nameView = (TextView) findViewById(R.id.tv_item_name);
        sortDownIcon = (ImageView) findViewById(R.id.iv_item_sort_down);
    }

    /**
     * 选中状态
     */
    public void activate() {
        nameView.setTextColor(getResources().getColor(R.color.red));
        sortDownIcon.setVisibility(View.VISIBLE);
    }

    /**
     * 未选中状态
     */
    public void deactivate() {
        nameView.setTextColor(getResources().getColor(R.color.dark_gray));
        // GONE rather than INVISIBLE, so the icon takes no space while the tab is inactive.
        sortDownIcon.setVisibility(View.GONE);
    }

    public int getSortStatus() {
        return sortStatus;
    }

    public void setSortType(String sortType) {
        nameView.setText(sortType);
    }
}
