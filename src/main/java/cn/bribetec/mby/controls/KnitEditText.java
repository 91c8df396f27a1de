/*
 * An EditText that records, in order, every TextWatcher passed to addTextChangedListener and drops
 * it again on removal, while still registering and unregistering each one with the base class.
 */
package cn.bribetec.mby.controls;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;

public class KnitEditText extends EditText {

    private Context context;
    private ArrayList<TextWatcher> textWatchers;

    public KnitEditText(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public KnitEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        init();
    }

    public KnitEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        init();
    }

    private void init() {
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        // The list is created on the first add, so a removal before any add finds null and only
        // calls through to the base class.
        if (textWatchers == null) {
            textWatchers = new ArrayList<TextWatcher>();
        }
        textWatchers.add(watcher);
        super.addTextChangedListener(watcher);
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        if (textWatchers != null) {
            // Only the first matching entry is removed; a watcher added twice stays listed once
            // after one removal.
            int index = textWatchers.indexOf(watcher);
            if (index >= 0) {
                textWatchers.remove(index);
            }
        }
        super.removeTextChangedListener(watcher);
    }
}
