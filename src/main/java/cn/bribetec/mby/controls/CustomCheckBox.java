/*
 * Lays out one CheckBox per string in a three-column grid and tracks which strings are checked.
 * Each box's listener adds or removes its text in one shared list, which getSelectedBoxContents
 * hands out without copying.
 */
package cn.bribetec.mby.controls;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of check boxes, three to a row. getSelectedBoxContents() returns one live list that
 * follows the boxes as they are checked and unchecked.
 */
public class CustomCheckBox extends GridLayout {

    /**
     * Kept in check order; a duplicate label can be added twice, and unchecking removes only one
     * occurrence.
     */
    private final List<String> selectedContents = new ArrayList<String>();

    public CustomCheckBox(Context context) {
        super(context);
        setColumnCount(3);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Appends to any boxes already added, so calling it twice shows both sets.
     */
    public void setCheckBoxs(List<String> contents) {
        for (final String content : contents) {
            CheckBox box = new CheckBox(getContext());
            box.setText(content);
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        selectedContents.add(content);
                    } else {
                        selectedContents.remove(content);
                    }
                }
            });
            // Undefined row and column let the grid place boxes in order; weight 1 with width 0
            // splits each row into three equal columns.
            LayoutParams params = new LayoutParams(spec(UNDEFINED), spec(UNDEFINED, 1f));
            params.width = 0;
            addView(box, params);
        }
    }

    public List<String> getSelectedBoxContents() {
        return selectedContents;
    }
}
