/*
 * A horizontal stepper built in code from a minus button, a numeric text field and a plus button,
 * all sized from the layout height set through UIAttr. Every change, whether typed or from the
 * buttons, ends up as text in numberEdit. Its TextWatcher parses the text and notifies the
 * OnNumberChangedListener when the value lies in [minNumber, 1000000]. Otherwise it rewrites the
 * text to the nearer bound, which re-enters the watcher with an in-range value. getNumber reads
 * the same text back as an int.
 */
package cn.bribetec.mby.controls;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bribetec.base.ui.UILinearLayout;
import cn.bribetec.mby.R;

import java.lang.reflect.Field;

public class NumberSelector extends UILinearLayout implements View.OnClickListener {

    private EditText numberEdit;
    private TextView minusView;
    private TextView plusView;

    private int minNumber = 0;
    /**
     * When true, the next onTextChanged call is skipped and the flag cleared, so one programmatic
     * edit can pass without parsing or notification.
     */
    private boolean suppressTextChange = false;
    private Context context;

    private OnNumberChangedListener numberChangedListener;

    public NumberSelector(Context context) {
        super(context);
    }

    public NumberSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(LinearLayout.HORIZONTAL);
        setBackgroundColor(getResources().getColor(R.color.dark_gray));
        int paddingValue = getResources().getDimensionPixelSize(R.dimen.value_1dp);
        setPadding(paddingValue, paddingValue, paddingValue, paddingValue);

        // Subtracting padding on both sides gives the square button size. For example, a 30px
        // height with 1px padding gives 28px buttons, a 56px-wide field and text of 28 / 1.5 =
        // 18.67px.
        int viewHeight = getUIAttr().getHeight() - paddingValue * 2;
        initViews(viewHeight);
    }

    private void initViews(int viewHeight) {
        minusView = new TextView(getContext());
        LayoutParams layoutParams = new LayoutParams(viewHeight, viewHeight);
        minusView.setLayoutParams(layoutParams);
        minusView.setGravity(Gravity.CENTER);
        minusView.setPadding(0, 0, 0, 0);
        minusView.setText(getResources().getString(R.string.minus_count));
        minusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewHeight / 1.5f);
        minusView.setTextColor(getResources().getColor(R.color.theme_color1));
        minusView.setBackgroundColor(getResources().getColor(R.color.white));
        minusView.setOnClickListener(this);
        addView(minusView);

        numberEdit = new EditText(getContext());
        layoutParams = new LayoutParams(viewHeight * 2, viewHeight);
        layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.value_1dp);
        layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.value_1dp);
        numberEdit.setLayoutParams(layoutParams);
        numberEdit.setGravity(Gravity.CENTER);
        numberEdit.setPadding(0, 0, 0, 0);
        numberEdit.setSingleLine();
        numberEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        numberEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        numberEdit.setText(minNumber + "");
        numberEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewHeight / 1.5f);
        numberEdit.setTextColor(getResources().getColor(R.color.theme_color1));
        numberEdit.setBackgroundColor(getResources().getColor(R.color.white));
        // Sets the cursor drawable by writing the private TextView field through reflection. If
        // the lookup or the write fails, the stack trace is printed and the default cursor stays.
        try {
            Field cursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            cursorDrawableRes.setAccessible(true);
            cursorDrawableRes.set(numberEdit, R.drawable.et_cursor_shape);
        } catch (Exception e) {
            e.printStackTrace();
        }

        numberEdit.setOnClickListener(this);
        numberEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Moving the selection to the end lets typed digits append rather than insert.
                    numberEdit.setSelection(numberEdit.getText().length());
                }
            }
        });
        addView(numberEdit);

        plusView = new TextView(getContext());
        layoutParams = new LayoutParams(viewHeight, viewHeight);
        plusView.setLayoutParams(layoutParams);
        plusView.setGravity(Gravity.CENTER);
        plusView.setPadding(0, 0, 0, 0);
        plusView.setText(getResources().getString(R.string.plus_count));
        plusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewHeight / 1.5f);
        plusView.setTextColor(getResources().getColor(R.color.theme_color1));
        plusView.setBackgroundColor(getResources().getColor(R.color.white));
        plusView.setOnClickListener(this);
        addView(plusView);

        numberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (suppressTextChange) {
                    suppressTextChange = false;
                } else {
                    try {
                        // Strips leading zeros, e.g. "05" becomes "5"; the setText call re-enters
                        // this watcher with the new text.
                        if (s.length() >= 2 && s.toString().startsWith("0")) {
                            String value = "" + Integer.parseInt(s.toString());
                            numberEdit.setText(value);
                        }
                        numberEdit.setSelection(s.length());
                        // Empty text throws here and is only logged; afterTextChanged then
                        // restores the minimum.
                        double number = Double.parseDouble(s.toString());
                        if (isInRange(number)) {
                            if (numberChangedListener != null) {
                                numberChangedListener.onNumberChanged(number);
                            }
                        } else {
                            // Clamping writes the bound's text, so the listener hears about the
                            // bound on the nested call, not the rejected value.
                            clampToRange(number);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text becomes minNumber, since its distance to minNumber (0) is less than
                // its distance to 1000000.
                if (s.length() <= 0) {
                    clampToRange(minNumber);
                }
            }
        });

        numberEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every editor action returns true and is consumed, but only Done clears focus and
                // hides the soft keyboard.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    numberEdit.clearFocus();
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
                return true;
            }
        });

        invalidate();
    }

    private boolean isInRange(double value) {
        // Both bounds are inclusive, and the upper bound is fixed at 1000000.
        return minNumber <= value && value <= 1000000;
    }

    private void clampToRange(double value) {
        // Picks the nearer bound, with ties going to 1000000. With minNumber 5, a value of 3 gives
        // "5" and 2000000 gives "1000000".
        double lowerDiff = Math.abs(value - minNumber);
        double upperDiff = Math.abs(1000000 - value);
        numberEdit.setText(lowerDiff < upperDiff ? (minNumber + "") : "1000000");
    }

    public EditText getEditView() {
        return numberEdit;
    }

    public int getNumber() {
        // Parses the field text, so non-integer text such as an empty field makes Integer.parseInt
        // throw NumberFormatException.
        return Integer.parseInt(numberEdit.getText().toString());
    }

    @Override
    public void onClick(View v) {
        if (v == numberEdit) {
            numberEdit.setSelection(numberEdit.getText().length());
        } else {
            double delta = 0.0;
            if (v == minusView) {
                delta = -1.0;
            } else if (v == plusView) {
                delta = 1.0;
            }
            try {
                // Steps by one from the current text and lets setNumber clamp. For example, minus
                // at 0 with minNumber 0 gives -1, which is out of range and is written back as
                // "0".
                setNumber(Double.parseDouble(numberEdit.getText().toString()) + delta);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setEditable(boolean editable) {
        // Disables all three children together, so neither typing nor the buttons can change the
        // value while the selector is not editable.
        setFocusableInTouchMode(editable);
        setFocusable(editable);
        setClickable(editable);
        numberEdit.setEnabled(editable);
        minusView.setEnabled(editable);
        plusView.setEnabled(editable);
    }

    public void setMinNumber(int minNumber) {
        this.minNumber = minNumber;
        // Runs out-of-range current text through clampToRange for the new minimum. If the text is not an
        // integer, the new minimum is used instead.
        try {
            int number = Integer.parseInt(numberEdit.getText().toString());
            if (!isInRange(number)) {
                clampToRange(number);
            }
        } catch (Exception e) {
            clampToRange(this.minNumber);
        }
    }

    public void setNumber(double number) {
        if (isInRange(number)) {
            // 输入框只接受整数，写入整数文本以便 getNumber() 能解析
            numberEdit.setText((int) number + "");
        } else {
            // For example, 7.9 is in range and is written as "7" above, while 1000000.5 is out of
            // range and becomes "1000000".
            clampToRange(number);
        }
    }

    public void setOnNumberChangedListener(OnNumberChangedListener listener) {
        numberChangedListener = listener;
    }

    public interface OnNumberChangedListener {

        /**
         * Receives the parsed in-range value each time the text changes to one, including changes
         * made by setNumber, the buttons and clamping.
         */
        public void onNumberChanged(double newNumber);
    }
}
