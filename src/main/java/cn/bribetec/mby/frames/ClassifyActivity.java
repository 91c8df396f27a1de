/*
 * Shows a product list for one category or one search inside a navigation drawer, with a search
 * box and a search icon added to the title bar and a popup for choosing a sort order. onCreate
 * runs setLayout, initDrawer, initViews and initPager in that order: initViews finds the title bar
 * before initSearchBox adds the edit text to it, and initPager reads that edit text for its first
 * load. The sort popup, the search box, drawer picks and the pager all act on the fragment at
 * currentIndex in fragments, passing it the shared sortKey and the typed text. Drawer open and
 * close events go to CategorySlideFragment as strings, and category picks come back as ids through
 * onData.
 */
package cn.bribetec.mby.frames;

import android.annotation.TargetApi;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.base.ui.UIView;
import cn.bribetec.base.ui.UIViewPager;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.common.ParseJsonCateIndex;
import cn.bribetec.mby.controls.ClearEditText;
import cn.bribetec.mby.controls.ItemChoice;
import cn.bribetec.mby.controls.ItemClassify;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.ClassifySearchData;
import cn.bribetec.mby.data.Category;
import cn.bribetec.mby.frames.fragments.CategorySlideFragment;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered as click listener only on the sort bar; the search icon, the search box and the popup
 * items use their own listeners.
 */
public class ClassifyActivity extends UMBaseFragmentActivity implements View.OnClickListener {
    private DrawerLayout     drawerLayout;
    private UIViewPager      viewPager;
    private TitleBar         titleBar;
    private ItemChoice       sortChoice;
    private EditText         searchEditText;
    private UIView           indicatorView;
    /**
     * Categories that onData searches for a picked id; starts empty.
     */
    private List<Category>   items = new ArrayList<>();
    /**
     * Index into fragments of the page that searches and sort changes go to; both search actions
     * and initPager set it to 0.
     */
    private int              currentIndex = 0;
    /**
     * Pages for the pager adapter; initPager adds a single result fragment, so 0 is the only
     * position it fills.
     */
    private List<ClassifySearchResultFragment> fragments = new ArrayList<>();
    private ParseJsonCateIndex cateIndexParser;
    /**
     * Id of the category currently shown; it starts at 0, so a pick of id 0 leaves the title and
     * list unchanged.
     */
    private long             selectedId;

    /**
     * 1 when the intent extras say the screen was opened from the home page; stays 0 if there are
     * no extras.
     */
    private int               enterFlag = 0;
    private String            homeTagId;
    private ArrayList<ArrayList<String>>    searchKeywords;
    private ClassifySearchData searchData;

    private boolean isSearchPending = false;
    /**
     * True until the first sort choice, so the popup opens with no option highlighted; any choice
     * clears it.
     */
    private boolean sortPending;
    /**
     * Last chosen option, 1 to 5 in popup order: all, sales up, sales down, price up, price down.
     */
    private int     sortType;
    /**
     * Sort key sent to fragments; empty for all, otherwise one of sellUp, sellDown, priceUp,
     * priceDown.
     */
    private String  sortKey = "";

    @Override
    public void initFragments() {

    }

    /**
     * Handles data passed to the activity: the string SLIDE_CLOSED or any Long id closes the
     * drawer, while other strings and other types return without closing it.
     */
    @Override
    public void onData(Object t) {
        super.onData(t);
        if (t instanceof String) {
            if (!t.equals("SLIDE_CLOSED")) {
                return;
            }
        } else if (t instanceof Long) {
            long id = (Long) t;
            Category slideItem = null;
            // Linear search by id; if ids repeat, the first match wins.
            for (Category item : items) {
                if (item.getId() == id) {
                    slideItem = item;
                    break;
                }
            }
            // an id without a matching category only closes the drawer
            if (slideItem != null && selectedId != id) {
                // Example: shown id 7, picked 9 with a matching category: selectedId becomes 9,
                // the title shows that category's name, every page list is reset and the current
                // page reloads; picking 7 again does none of this.
                selectedId = id;
                titleBar.setTitle(slideItem.getName());
                refreshFragments();
            }
        } else {
            return;
        }
        drawerLayout.closeDrawers();
    }

    /**
     * Keeps CategorySlideFragment told of the drawer state by sending it SLIDE_OPENED or
     * SLIDE_CLOSED; slide progress and state changes are ignored.
     */
    private void initDrawer() {
        // 用于抽屉是否开启
        drawerLayout = (DrawerLayout) findViewById(R.id.dl_category);

        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerClosed(View view) {
                sendDataToFragment(CategorySlideFragment.class, "SLIDE_CLOSED");
            }

            @Override
            public void onDrawerOpened(View view) {
                sendDataToFragment(CategorySlideFragment.class, "SLIDE_OPENED");
            }

            @Override
            public void onDrawerSlide(View view, float v) {
            }

            @Override
            public void onDrawerStateChanged(int i) {
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void initViews() {
        // Finds the fixed views, fills the title bar with the search box and a search icon, sets
        // up the sort bar and locks the pager against swiping.
        indicatorView = (UIView) findViewById(R.id.view_indicator);
        titleBar = (TitleBar) findViewById(R.id.tb_classify);
        titleBar.setTitle("分类详情");
        // Must follow the titleBar lookup, since initSearchBox adds its edit text to the title
        // bar's view group.
        initSearchBox();

        ViewGroup viewGroup = (ViewGroup) titleBar.getTitleBar();
        // Vertical container pinned to the right of the title bar, vertically centred and inset by
        // the scaled x30 value.
        LinearLayout suffix = new LinearLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params.rightMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x30"));
        suffix.setLayoutParams(params);
        suffix.setOrientation(LinearLayout.VERTICAL);
        suffix.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView searchImgView = new ImageView(this);
        searchImgView.setLayoutParams(new LinearLayout.LayoutParams(NumberUtils.roundToInt(UIAttr.getUIScale("x44")), NumberUtils.roundToInt(UIAttr.getUIScale("x34"))));
        searchImgView.setImageResource(R.mipmap.icon_search_normal);
        suffix.addView(searchImgView);
        viewGroup.addView(suffix);
        suffix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops taps that AppUtils.tryAcquireClick rejects, so rapid repeat taps do not
                // start several reloads.
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
                // 搜索
                currentIndex = 0;
                // Same search as the keyboard action: the first page reloads with the typed text,
                // an empty box included.
                fragments.get(currentIndex).reloadWithSort(searchEditText.getText().toString());;
            }
        });

        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View view) {
                // The left title button closes the screen.
                ClassifyActivity.this.finish();
            }

            @Override
            public void onRightClick(View view, boolean b) {

            }
        });

        sortChoice = (ItemChoice) findViewById(R.id.is_classify_sort_sell);
        sortChoice.setText(getResources().getString(R.string.str_classify_sort_all));
        // Tag 1 and state 2 are the closed-bar values; showSortPopup sets state 1 while it is
        // shown and a choice sets 2 again.
        sortChoice.setTag(Integer.valueOf(1));
        sortChoice.setState(2);
        sortChoice.setOnClickListener(this);

        viewPager = (UIViewPager) findViewById(R.id.id_vp);
        // Pages change only from code.
        viewPager.setCanScroll(false); // 设置不跟随手指滚动
    }

    /**
     * Reads how the screen was opened, builds the one result fragment, attaches the adapter and
     * starts the first load.
     */
    private void initPager() {

        cateIndexParser = null;
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            // getInt gives 0 when the key is missing, so only an explicit 1 takes the home-page
            // branch.
            enterFlag = bundle.getInt("CLASSIFY_HOME_ENTER_FLAG");
            if (enterFlag == 1) { // 从首页进入
                homeTagId = bundle.getString("CLASSIFY_HOME_ENTER_TAG_ID");
            } else {
                // Unchecked casts of serializable extras; missing keys leave these fields null,
                // and that null list is passed on as the filter values.
                searchKeywords = (ArrayList <ArrayList<String>>) bundle.getSerializable("CS_SEARCH");
                searchData = (ClassifySearchData) bundle.getSerializable("CS_FRAGMENT_SEARCH"); // 搜索数据
            }
        }

        ClassifySearchResultFragment fragment1 = new ClassifySearchResultFragment();
        fragment1.setSearchType(enterFlag);
        if (enterFlag == 1) {
            fragment1.setCategoryName(homeTagId);
        } else {
            fragment1.setFilterValues(searchKeywords);
        }
        // sortKey is still empty here, so the first load is unsorted.
        fragment1.updateKeyword(sortKey, false);
        fragments.add(fragment1);

        // The adapter reads the fragments list live, so its count follows that list.
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Fragment getItem(int i) {
                return fragments.get(i);
            }
        };
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // Each scroll callback loads page i again with the current sort key and search
                // text.
                fragments.get(i).loadProducts(false, false, sortKey, searchEditText.getText().toString());
            }

            @Override
            public void onPageSelected(int i) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        currentIndex = 0;
        // searchEditText exists by now because initViews ran before this in onCreate.
        fragments.get(currentIndex).loadProducts(false, false, sortKey, searchEditText.getText().toString());
        // Keeps the popup from highlighting a sort option until the user picks one.
        sortPending = true;
    }

    /**
     * Passes the current sort key to the shown page only; other pages keep their old order.
     */
    private void refreshCurrentFragment() {
        fragments.get(currentIndex).updateKeyword(sortKey, true);
    }

    /**
     * Clears every page's list, then reloads only the current page with the sort key; onData calls
     * this after a new category pick.
     */
    private void refreshFragments() {
        for (ClassifySearchResultFragment fragment: fragments) {
            fragment.resetList();
        }
        fragments.get(currentIndex).reloadWithKeyword(sortKey);
    }

    /**
     * Builds a new popup on each call with five options. Tapping one highlights it alone, shows
     * its label in red on the sort bar, stores sortType and sortKey, and re-sorts the current
     * page.
     */
    private void showSortPopup() {
        View inflate = getLayoutInflater().inflate(R.layout.popup_sort_sell, null);
        final PopupWindow popupWindow = new PopupWindow(inflate, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final ItemClassify sortAll = (ItemClassify) inflate.findViewById(R.id.sort_all);
        final ItemClassify sellLowHigh = (ItemClassify) inflate.findViewById(R.id.sell_low_high);
        final ItemClassify sellHighLow = (ItemClassify) inflate.findViewById(R.id.sell_high_low);
        final ItemClassify priceLowHigh = (ItemClassify) inflate.findViewById(R.id.price_low_high);
        final ItemClassify priceHighLow = (ItemClassify) inflate.findViewById(R.id.price_high_low);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.sort_all:
                        sortAll.activate();
                        sellLowHigh.deactivate();
                        sellHighLow.deactivate();
                        priceHighLow.deactivate();
                        priceLowHigh.deactivate();
                        sortChoice.setText(getResources().getString(R.string.str_classify_sort_all));
                        sortChoice.setTextColor(getResources().getColor(R.color.red));
                        sortType = 1;
                        sortKey = "";
                        refreshCurrentFragment();
                        break;
                    case R.id.sell_low_high:
                        sortAll.deactivate();
                        sellLowHigh.activate();
                        sellHighLow.deactivate();
                        priceHighLow.deactivate();
                        priceLowHigh.deactivate();
                        sortChoice.setText(getResources().getString(R.string.str_classify_sell_low_high));
                        sortChoice.setTextColor(getResources().getColor(R.color.red));
                        sortType = 2;
                        sortKey = "sellUp";
                        refreshCurrentFragment();
                        break;
                    case R.id.sell_high_low:
                        sortAll.deactivate();
                        sellLowHigh.deactivate();
                        sellHighLow.activate();
                        priceHighLow.deactivate();
                        priceLowHigh.deactivate();
                        sortChoice.setText(getResources().getString(R.string.str_classify_sell_high_low));
                        sortChoice.setTextColor(getResources().getColor(R.color.red));
                        sortType = 3;
                        sortKey = "sellDown";
                        refreshCurrentFragment();
                        break;
                    case R.id.price_low_high:
                        sortAll.deactivate();
                        sellLowHigh.deactivate();
                        sellHighLow.deactivate();
                        priceLowHigh.activate();
                        priceHighLow.deactivate();
                        sortChoice.setText(getResources().getString(R.string.str_classify_price_low_high));
                        sortChoice.setTextColor(getResources().getColor(R.color.red));
                        sortType = 4;
                        sortKey = "priceUp";
                        refreshCurrentFragment();
                        break;
                    case R.id.price_high_low:
                        sortAll.deactivate();
                        sellLowHigh.deactivate();
                        sellHighLow.deactivate();
                        priceLowHigh.deactivate();
                        priceHighLow.activate();
                        sortChoice.setText(getResources().getString(R.string.str_classify_price_high_low));
                        sortChoice.setTextColor(getResources().getColor(R.color.red));
                        // Example: tapping price high-to-low stores 5 and priceDown, so
                        // refreshCurrentFragment calls updateKeyword with priceDown and true, and
                        // the next popup opens with this option highlighted.
                        sortType = 5;
                        sortKey = "priceDown";
                        refreshCurrentFragment();
                        break;
                    default:
                        break;
                }
                // Runs after every option tap, so the bar returns to state 2 and the popup closes
                // once a choice is made.
                sortPending = false;
                sortChoice.setState(2);
                popupWindow.dismiss();
            }
        };
        sortAll.setSortType(getResources().getString(R.string.str_classify_sort_all));
        sellLowHigh.setSortType(getResources().getString(R.string.str_classify_sell_low_high));
        sellHighLow.setSortType(getResources().getString(R.string.str_classify_sell_high_low));
        priceLowHigh.setSortType(getResources().getString(R.string.str_classify_price_low_high));
        priceHighLow.setSortType(getResources().getString(R.string.str_classify_price_high_low));

        // Highlights the stored option only after a real choice; while sortPending is true, all
        // five start inactive.
        if (!sortPending) {
            switch (sortType) {
                case 1:
                    sortAll.activate();
                    break;
                case 2:
                    sellLowHigh.activate();
                    break;
                case 3:
                    sellHighLow.activate();
                    break;
                case 4:
                    priceLowHigh.activate();
                    break;
                case 5:
                    priceHighLow.activate();
                    break;
                default:
                    break;
            }
        }

        sortAll.setOnClickListener(clickListener);
        sellLowHigh.setOnClickListener(clickListener);
        sellHighLow.setOnClickListener(clickListener);
        priceLowHigh.setOnClickListener(clickListener);
        priceHighLow.setOnClickListener(clickListener);
        // Marks the sort bar as showing its popup.
        sortChoice.setState(1);
        // configure value for popupwindow
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // On older Android versions a PopupWindow needs a background drawable before outside
        // touches dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The y offset is the summed heights of the title bar, the sort bar and the indicator, so
        // the popup's top sits under those three views when they are stacked at the top of the
        // screen.
        popupWindow.showAtLocation(getContentView(), Gravity.TOP, 0, titleBar.getHeight() + sortChoice.getHeight() + indicatorView.getHeight());
        popupWindow.update();
    }

    /**
     * Creates the search field centred in the title bar, with scaled width and padding, and wires
     * the keyboard action to a first-page reload.
     */
    public void initSearchBox() {
        searchEditText = new ClearEditText(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(NumberUtils.roundToInt(UIAttr.getUIScale("x500")), RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        searchEditText.setLayoutParams(params);
        searchEditText.setBackgroundResource(R.drawable.shape_search_edittext);
        searchEditText.setHint(R.string.search_hint);
        searchEditText.setHintTextColor(getResources().getColor(R.color.dark_gray));
        searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIAttr.getUIScale(getString(R.string.mini_text_size)));
        searchEditText.setTextColor(getResources().getColor(R.color.theme_color1));
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Accepts Go, Done and Search; returning true consumes the action, and any other
                // action falls through with false.
                if (i == EditorInfo.IME_ACTION_GO || i == EditorInfo.IME_ACTION_DONE || i == EditorInfo.IME_ACTION_SEARCH) {
                    // 滚动到第一页，搜索
                    currentIndex = 0;
                    fragments.get(currentIndex).reloadWithSort(searchEditText.getText().toString());
                    return true;
                }
                return false;
            }
        });
        searchEditText.setSingleLine();
        int paddingSize_h = NumberUtils.roundToInt(UIAttr.getUIScale("x10"));
        int paddingSize_w = NumberUtils.roundToInt(UIAttr.getUIScale("x20"));
        searchEditText.setPadding(paddingSize_w, paddingSize_h, paddingSize_w, paddingSize_h);
        // Sets the private cursor drawable through reflection; if the field is missing or
        // inaccessible, the exception is printed and the default cursor stays.
        try {
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(searchEditText, R.drawable.et_cursor_shape);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ViewGroup viewGroup = (ViewGroup) titleBar.getTitleBar();
        // Added before initViews adds the search icon container, so it comes first in the title
        // bar's child order.
        viewGroup.addView(searchEditText);
    }

    @Override
    public void onClick(View view) {
        // Same click throttle as the search icon, applied before the popup opens.
        if (!AppUtils.tryAcquireClick()) {
            return;
        }
        if (view.getId() == R.id.is_classify_sort_sell) {
            showSortPopup();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers with the application's activity list; onDestroy removes it again.
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);

        // The layout must be set before the init methods, which look up its views.
        setLayout(R.layout.activity_classify, 0);

        initDrawer();
        initViews();
        initPager();
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the superclass teardown, pairing with addActivity in onCreate.
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }
}
