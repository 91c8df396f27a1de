/*
 * Edit text that shows a clear icon in the right compound-drawable slot while it is focused and
 * non-empty, and empties its text when a touch is released over that icon. The icon comes from the
 * XML right drawable or a default mipmap, and focus and text-change callbacks swap it in and out
 * of the right slot.
 */
package cn.bribetec.mby.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.bribetec.mby.R;

public class ClearEditText extends AppCompatEditText implements TextWatcher, View.OnFocusChangeListener {

	private Drawable clearIcon;
	private boolean hasFocus;

	public ClearEditText(Context context) {
		this(context, null);
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initClearIcon();
	}
	
	private void initClearIcon() {
		// Index 2 is the right drawable in left, top, right, bottom order.
		clearIcon = getCompoundDrawables()[2];
		if (clearIcon == null) {
			clearIcon = getResources().getDrawable(R.mipmap.icon_edittext_delete);
		}
		// setCompoundDrawables uses the drawable's own bounds, so they must be set here.
		clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
		setClearIconVisible(false);
		setOnFocusChangeListener(this);
		addTextChangedListener(this);
	}

	@Override
	public void afterTextChanged(Editable editable) {

	}

	@Override
	public void beforeTextChanged(CharSequence text, int start, int count, int after) {

	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		this.hasFocus = hasFocus;
		if (hasFocus) {
			setClearIconVisible(getText().length() > 0);
		} else {
			setClearIconVisible(false);
		}
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) {
		if (hasFocus) {
			// While unfocused the icon stays hidden, whatever the text.
			setClearIconVisible(text.length() > 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (getCompoundDrawables()[2] != null) {
				int eventX = (int) event.getX();
				int eventY = (int) event.getY();
				// The horizontal range runs from where the right drawable area starts to where the
				// right padding begins.
				boolean isInnerWidth = (eventX > (getWidth()- getTotalPaddingRight())) &&(eventX < (getWidth() - getPaddingRight()));
				int height = getCompoundDrawables()[2].getBounds().height();
				// The icon is vertically centred, e.g. a height of 100 and an icon of 40 give a
				// fuzz of 30, so y from 31 to 69 counts as a hit.
				int fuzz = (getHeight() - height) / 2;
				boolean isInnerHeight = eventY > fuzz && eventY < (fuzz + height);
				if(isInnerWidth && isInnerHeight) {
					setText("");
				}
			}
		}
		// The event still reaches the superclass, so normal focus and cursor handling happens
		// after a clear.
		return super.onTouchEvent(event);
	}
	
	protected void setClearIconVisible(boolean visible) {
		Drawable right = visible ? clearIcon : null;
		setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
	}

}
