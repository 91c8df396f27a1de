/*
 * Runs a product search screen. It reads an optional keyword and optional earlier advanced
 * criteria from the launching Intent, builds a search field into the title bar, lists hot keywords
 * from AppConfig, and binds a collapsible advanced form. Each submit path starts
 * SearchResultActivity with either a SEARCH_KEY string (IME action, search label, hot keyword tap)
 * or a SEARCH_DATA DetailSearchData (advanced OK). onCreate must run loadIntentExtras before
 * initViews, because initViews writes searchKey into the field and bindDetailFields prefills from
 * searchData. The activity registers with MBYApplication on create and unregisters on destroy.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.base.ui.UILinearLayout;
import cn.bribetec.base.ui.UIRelativeLayout;
import cn.bribetec.base.ui.UITextView;
import cn.bribetec.base.ui.UIView;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.controls.ClearEditText;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.data.DetailSearchData;
import cn.bribetec.mby.frames.umbase.UMBaseActivity;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class SearchActivity extends UMBaseActivity {

    /**
     * Built in code as a ClearEditText rather than taken from the layout. It is read by the IME
     * action, the search label and the hot keyword taps.
     */
    private EditText searchEdit;

    /**
     * Never null once loadIntentExtras has run, because a missing extra becomes the empty string.
     */
    private String searchKey;
    /**
     * Null unless the Intent carried SEARCH_DATA; the advanced OK button replaces it with the
     * form's current values.
     */
    private DetailSearchData searchData;

    private UILinearLayout advanceSearchLayout;
    private UIView advanceArrow;
    /**
     * Starts false to match the GONE visibility set in initViews; only toggleAdvanceSearch changes
     * it.
     */
    private boolean advanceExpanded;

    /**
     * Normalizes a missing SEARCH_KEY to "" so setText later gets a non-null value. A SEARCH_DATA
     * extra that is not a DetailSearchData fails the cast with ClassCastException.
     */
    private void loadIntentExtras() {
        searchKey = getIntent().getStringExtra("SEARCH_KEY");
        if(searchKey == null)
            searchKey = "";

        Serializable serializable = getIntent().getSerializableExtra("SEARCH_DATA");
        if(serializable != null) {
            searchData = (DetailSearchData) serializable;
        }
    }

    /**
     * Needs setContentView to have run first, since every findViewById here looks up the
     * activity_search layout.
     */
    private void initViews() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.tb_search);
        // The left button closes the screen; the right button has no action.
        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View v) {
                finish();
            }

            @Override
            public void onRightClick(View v, boolean isLongClick) {

            }
        });

        advanceSearchLayout = (UILinearLayout) findViewById(R.id.ll_advance_search);
        // The advanced form starts collapsed, as advanceExpanded says.
        advanceSearchLayout.setVisibility(View.GONE);
        advanceArrow = (UIView)findViewById(R.id.uv_advance_arrow);

        UITextView advanceSearch = (UITextView) findViewById(R.id.tv_advance_search);
        advanceSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When AppUtils.tryAcquireClick returns false the tap is dropped before toggling.
                if (!AppUtils.tryAcquireClick())
                    return;
                //高级搜索
                toggleAdvanceSearch();
            }
        });

        // The arrow and the label both toggle the same form, so either one expands or collapses
        // it.
        advanceArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick())
                    return;
                toggleAdvanceSearch();
            }
        });

        // The title bar's own view group hosts the edit container and the cancel label added
        // below.
        ViewGroup titleLayout = (ViewGroup) titleBar.getTitleBar();

        UIRelativeLayout editContainer = new UIRelativeLayout(this);
        // Sizes here and below come from UIAttr.getUIScale keys rounded with
        // NumberUtils.roundToInt. The container is left-aligned and vertically centered, and its
        // right margin leaves space for the cancel label in the same title layout.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                .MATCH_PARENT, NumberUtils.roundToInt(UIAttr.getUIScale("x60")));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        layoutParams.leftMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x30"));
        layoutParams.rightMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x100"));
        editContainer.setLayoutParams(layoutParams);
        editContainer.setBackgroundResource(R.drawable.shape_search_edittext);

        titleLayout.addView(editContainer);

        searchEdit = new ClearEditText(this);
        RelativeLayout.LayoutParams searchEditParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                .MATCH_PARENT, NumberUtils.roundToInt(UIAttr.getUIScale("x64")));
        searchEditParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        searchEditParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        // This right margin keeps typed text clear of the search label, which is right-aligned
        // inside the same container.
        searchEditParams.rightMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x70"));

        Drawable drawable = getResources().getDrawable(R.mipmap.icon_search_normal);
        searchEdit.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        // This padding is a raw pixel count, unlike the scaled values used elsewhere.
        searchEdit.setCompoundDrawablePadding(4);
        searchEdit.setLayoutParams(searchEditParams);
        searchEdit.setHint(R.string.search_hint);
        // Removing the field's own background lets the container's shape_search_edittext drawable
        // show as the box.
        searchEdit.setBackground(null);
        searchEdit.setHintTextColor(getResources().getColor(R.color.dark_gray));
        // The scaled value is applied as pixels (COMPLEX_UNIT_PX) so no further density conversion
        // happens.
        searchEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                UIAttr.getUIScale(getString(R.string.mini_text_size)));
        searchEdit.setTextColor(getResources().getColor(R.color.theme_color1));
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // GO, DONE and SEARCH all submit, whatever the keyboard shows, and return true to
                // consume the action. Other actions return false so default handling runs. The
                // text is sent as is, including an empty string.
                if (actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Intent intent = new Intent(SearchActivity.this, SearchResultActivity.class);
                    intent.putExtra("SEARCH_KEY", searchEdit.getText().toString());
                    startActivity(intent);
                    return true;
                }
                return false;
            }
        });
        searchEdit.setSingleLine();
        // searchKey is non-null here, so an absent extra shows an empty field.
        searchEdit.setText(searchKey);

        int padding = NumberUtils.roundToInt(UIAttr.getUIScale("x10"));
        int padding2 = NumberUtils.roundToInt(UIAttr.getUIScale("x20"));
        searchEdit.setPadding(padding2, padding, padding2, padding);
        // Replace the cursor drawable through the hidden TextView field
        try{
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(searchEdit, R.drawable.et_cursor_shape);
        }catch(Exception e){e.printStackTrace();}

        editContainer.addView(searchEdit);

        // The cancel label sits at the right of the title layout and only finishes the activity.
        TextView cancelTextView = new TextView(this);
        RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                .WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        cancelParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        cancelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        cancelParams.rightMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x20"));
        cancelTextView.setLayoutParams(cancelParams);
        cancelTextView.setText(getString(R.string.str_cancel));
        cancelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIAttr.getUIScale("x28"));
        cancelTextView.setTextColor(getResources().getColor(R.color.new_orange_color));

        titleLayout.addView(cancelTextView);

        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The search label is right-aligned inside the edit container. It submits the same way as
        // the IME action, but without the tryAcquireClick check.
        TextView searchTextView = new TextView(this);
        RelativeLayout.LayoutParams searcheParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                .WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        searcheParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        searcheParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        searcheParams.rightMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x20"));
        searchTextView.setLayoutParams(searcheParams);
        searchTextView.setText(getString(R.string.str_search));
        searchTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIAttr.getUIScale("x28"));
        searchTextView.setTextColor(getResources().getColor(R.color.ca_gray_color));
        editContainer.addView(searchTextView);

        searchTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchActivity.this, SearchResultActivity.class);
                intent.putExtra("SEARCH_KEY", searchEdit.getText().toString());
                startActivity(intent);
            }
        });

        // Both calls run after searchEdit exists, because the hot keyword listener writes into it.
        populateHotKeys();

        bindDetailFields();
    }

    /**
     * Flips the flag, swaps the arrow between pull-up and pull-down icons, and shows or hides the
     * form so the three stay in step.
     */
    private void toggleAdvanceSearch() {
        if (!advanceExpanded) {
            advanceExpanded = true;
            advanceArrow.setBackground(getResources().getDrawable(R.mipmap.icon_pull_up));
            advanceSearchLayout.setVisibility(View.VISIBLE);
        }
        else {
            advanceExpanded = false;
            advanceArrow.setBackground(getResources().getDrawable(R.mipmap.icon_pull_down));
            advanceSearchLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Adds one TextView per hot keyword into fl_search_keys, all sharing one click listener.
     */
    private void populateHotKeys() {
        View hotTitle = findViewById(R.id.tv_search_hot);
        View hotLine = findViewById(R.id.view_search_hot_line);
        ViewGroup hotKeys = (ViewGroup)findViewById(R.id.fl_search_keys);

        List<String> hotNames = AppConfig.getInstance().getNames();
        // A null or empty list hides the title, the divider and the keyword container together.
        if (hotNames != null && hotNames.size() > 0) {
            View.OnClickListener onClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    if(!AppUtils.tryAcquireClick()) {
                        return;
                    }
                    // The keyword comes from the tag set in the loop, not from the view's text.
                    // The field is filled and the cursor moved to the end before launching, so a
                    // 4-character keyword puts the selection at index 4.
                    String key = (String)v.getTag();
                    searchEdit.setText(key);
                    searchEdit.setSelection(key.length());
                    Intent intent2 = new Intent(SearchActivity.this, SearchResultActivity.class);
                    intent2.putExtra("SEARCH_KEY", key);
                    startActivity(intent2);
                }
            };

            // One scaled unit drives every margin and the vertical padding; horizontal padding is
            // three units. If it rounds to 10 px, each chip gets 10 px margins and 30/10 px
            // padding.
            int param = NumberUtils.roundToInt(UIAttr.getUIScale("x10"));
            for (String hotName : hotNames) {
                TextView key = new TextView(this);
                ViewGroup.MarginLayoutParams keyParams = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT,
                        ViewGroup.MarginLayoutParams.WRAP_CONTENT);
                keyParams.rightMargin = param;
                keyParams.leftMargin = param;
                keyParams.bottomMargin = param;
                keyParams.topMargin = param;
                key.setLayoutParams(keyParams);
                key.setPadding(param * 3, param, param * 3, param);
                key.setBackgroundResource(R.drawable.theme_gray_radius_shap);
                key.setText(hotName);
                key.setTextColor(getResources().getColor(R.color.new_black_color));
                key.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIAttr.getUIScale(getString(R.string.small_text_size)));
                key.setOnClickListener(onClickListener);
                // The shared listener reads this tag, so it must hold the plain keyword string.
                key.setTag(hotName);

                hotKeys.addView(key);
            }
        }
        else {
            //无热词，缺省显示模式
            hotTitle.setVisibility(View.GONE);
            hotLine.setVisibility(View.GONE);
            hotKeys.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the eight advanced fields, prefills them from searchData when present, and wires the
     * clear and OK buttons. The final locals let both listeners reach the same views.
     */
    private void bindDetailFields() {
        final TextView code = (TextView)findViewById(R.id.et_product_code);
        final TextView name = (TextView)findViewById(R.id.et_product_name);
        final TextView material = (TextView)findViewById(R.id.et_product_material);
        final TextView color = (TextView)findViewById(R.id.et_product_color);
        final TextView weightMin = (TextView)findViewById(R.id.et_product_weight_min);
        final TextView weightMax = (TextView)findViewById(R.id.et_product_weight_max);
        final TextView priceMin = (TextView)findViewById(R.id.et_product_price_min);
        final TextView priceMax = (TextView)findViewById(R.id.et_product_price_max);

        // Prefill happens only when criteria were passed in; otherwise the layout's defaults stay.
        if (searchData != null) {
            code.setText(searchData.getCode());
            name.setText(searchData.getName());
            material.setText(searchData.getMaterial());
            color.setText(searchData.getColor());
            weightMin.setText(searchData.getMinWeight());
            weightMax.setText(searchData.getMaxWeight());
            priceMin.setText(searchData.getMinPrice());
            priceMax.setText(searchData.getMaxPrice());
        }

        // Clear empties and unfocuses every field, then hides the soft keyboard when the
        // InputMethodManager reports active. It leaves searchData as is.
        findViewById(R.id.tv_search_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick())
                    return;
                code.setText("");
                code.clearFocus();
                name.setText("");
                name.clearFocus();
                material.setText("");
                material.clearFocus();
                color.setText("");
                color.clearFocus();
                weightMin.setText("");
                weightMin.clearFocus();
                weightMax.setText("");
                weightMax.clearFocus();
                priceMin.setText("");
                priceMin.clearFocus();
                priceMax.setText("");
                priceMax.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(getContentView().getWindowToken(), 0);
                }
            }
        });

        // OK snapshots all eight fields as raw strings, with no parsing or range checks here, and
        // sends them as SEARCH_DATA.
        findViewById(R.id.tv_search_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick())
                    return;
                //高级搜索
                String tempCode = code.getText().toString();
                String tempName = name.getText().toString();
                String tempMaterial = material.getText().toString();
                String tempColor = color.getText().toString();
                String tempWeightMin = weightMin.getText().toString();
                String tempWeightMax = weightMax.getText().toString();
                String tempPriceMin = priceMin.getText().toString();
                String tempPriceMax = priceMax.getText().toString();
                // Arguments go in the order code, name, material, color, min weight, max weight,
                // min price, max price. They must line up with the constructor's parameters, since
                // every value is a String.
                searchData = new DetailSearchData(tempCode, tempName, tempMaterial, tempColor, tempWeightMin, tempWeightMax
                        , tempPriceMin, tempPriceMax);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    // The keyboard is hidden before the next activity starts.
                    imm.hideSoftInputFromWindow(getContentView().getApplicationWindowToken(), 0);
                }
                Intent intent = new Intent(SearchActivity.this, SearchResultActivity.class);
                intent.putExtra("SEARCH_DATA", searchData);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is registered with the application on create; onDestroy removes the same
        // instance.
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);
        setContentView(R.layout.activity_search);
        loadIntentExtras();
        // Extras are loaded before views so searchKey and searchData are ready when initViews
        // reads them.
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy, pairing with addActivity in onCreate.
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }
}
