/*
 * A sort-header item whose name and pair of up/down arrows show which of two sort directions is
 * current. sortStatus holds the direction (1 or 2), or 0 after hideArrows. highlight paints the
 * name in the theme color and the arrow for the current direction orange, unhighlight grays
 * everything, and toggleSortStatus flips between 1 and 2 and repaints the arrows. Callers read
 * getSortStatus to know which direction to apply.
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

public class ItemSort extends UIRelativeLayout {

    private TextView nameView;
    private ImageView upIcon;
    private ImageView downIcon;
    private int sortStatus = 1; // 0为无排序，1和2为两种排序方向

    public ItemSort(Context context) {
        this(context, null);
    }

    public ItemSort(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.item_sort, this, true);

        setGravity(Gravity.CENTER);

        nameView = (TextView) findViewById(R.id.tv_item_sort);
        upIcon = (ImageView) findViewById(R.id.iv_item_sort_up);
        downIcon = (ImageView) findViewById(R.id.iv_item_sort_down);
    }

    /**
     * 选中状态
     */
    public void highlight() {
        nameView.setTextColor(getResources().getColor(R.color.theme_color1));

        // Any status other than 1, including 0, lights the down arrow; after hideArrows both
        // arrows are gone, so only the text color change is visible.
        if (sortStatus == 1) {
            upIcon.setBackgroundResource(R.drawable.up_arrow_orange);
            downIcon.setBackgroundResource(R.drawable.down_arrow_gray);
        } else {
            upIcon.setBackgroundResource(R.drawable.up_arrow_gray);
            downIcon.setBackgroundResource(R.drawable.down_arrow_orange);
        }
    }

    /**
     * 未选中状态
     */
    public void unhighlight() {
        nameView.setTextColor(getResources().getColor(R.color.dark_gray));

        upIcon.setBackgroundResource(R.drawable.up_arrow_gray);
        downIcon.setBackgroundResource(R.drawable.down_arrow_gray);
    }

    /**
     * 无升降序
     */
    public void hideArrows() {
        sortStatus = 0;
        upIcon.setVisibility(View.GONE);
        downIcon.setVisibility(View.GONE);
    }

    /**
     * 升降序切换
     */
    public void toggleSortStatus() {
        // Only the arrows are repainted; the name color stays as highlight or unhighlight last set
        // it. Status 0 matches neither branch, so after hideArrows a toggle keeps it at 0.
        if (sortStatus == 1) {
            sortStatus = 2;
            upIcon.setBackgroundResource(R.drawable.up_arrow_gray);
            downIcon.setBackgroundResource(R.drawable.down_arrow_orange);
        } else if (sortStatus == 2) {
            sortStatus = 1;
            upIcon.setBackgroundResource(R.drawable.up_arrow_orange);
            downIcon.setBackgroundResource(R.drawable.down_arrow_gray);
        }
    }

    public int getSortStatus() {
        return sortStatus;
    }

    public void setSortType(String sortType) {
        nameView.setText(sortType);
    }
}
