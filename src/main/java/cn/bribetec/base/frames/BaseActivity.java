package cn.bribetec.base.frames;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * 类   名：BaseActivity
 */

public class BaseActivity extends Activity {

    /**
     * The last view passed to setContentView, or null before the first call.
     */
    private View contentView;

    public View getContentView() {
        return contentView;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating without a parent routes through the View overload, so contentView gets
        // recorded.
        setContentView(
                getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        contentView = view;
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        contentView = view;
    }
}
