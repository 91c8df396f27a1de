/*
 * A clickable list row inflated from item_view whose label text, leading and trailing images and
 * bottom divider come from XML attributes read once in the constructor. Only the label's TextView
 * is kept, exposed through getContentView so callers can change the text later.
 */
package cn.bribetec.mby.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bribetec.base.ui.UIFrameLayout;
import cn.bribetec.mby.AppStyleables;
import cn.bribetec.mby.R;

/**
 * 列表项控件
 */
public class ItemView extends UIFrameLayout {

    private TextView contentView;

    public ItemView(Context context) {
        this(context, null);
    }

    public ItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.item_view, this, true);

        // Attributes are read by position in the item_view styleable: 0 is the label, 1 the
        // preview image, 2 the suffix image and 3 the divider flag, which defaults to false. The
        // array is recycled once all four are read.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AppStyleables.styleable.item_view);
        Drawable previewImage = typedArray.getDrawable(1);
        Drawable suffixImage = typedArray.getDrawable(2);
        String labelText = typedArray.getString(0);
        boolean showLine = typedArray.getBoolean(3, false);
        typedArray.recycle();

        if (labelText == null) labelText = "";

        contentView = (TextView) findViewById(R.id.tv_item_content);
        contentView.setText(labelText);

        ImageView imageView = (ImageView) findViewById(R.id.iv_item_preview);
        // An absent drawable leaves whatever image the layout already gives the view.
        if (previewImage != null) {
            imageView.setImageDrawable(previewImage);
        }

        imageView = (ImageView) findViewById(R.id.iv_item_suffix);
        if (suffixImage != null) {
            imageView.setImageDrawable(suffixImage);
        }

        if (showLine) {
            View lineView = findViewById(R.id.view_item_line);
            lineView.setVisibility(VISIBLE);
        }

        setClickable(true);
        setFocusable(true);
    }

    public TextView getContentView() {
        return contentView;
    }
}
