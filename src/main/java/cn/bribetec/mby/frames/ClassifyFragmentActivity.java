/*
 * Shows a category picker. It fetches a category index from the server, builds one tab and one
 * ClassifyReviSubFragment per top-level category, and pages between them with a ViewPager whose
 * tabs and swipes stay in sync. Selection state lives in a CateIndexStatus shared with the
 * fragments, which read it through getIndexStatus and write back through applySelection. Entries
 * flagged 1 appear as removable buttons in a row under the pager. The done button gathers the
 * chosen ids from loaded pages and opens ClassifyActivity, and the reset button restores the state
 * from the same index and search data.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.base.ui.UIImageView;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.CateIndexStatus;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.common.ParseJsonCateIndex;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.CateClassData;
import cn.bribetec.mby.data.ClassifySearchData;
import cn.bribetec.mby.frames.fragments.ClassifyReviSubFragment;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ClassifyFragmentActivity extends UMBaseFragmentActivity implements View.OnClickListener {
    /**
     * Bound only in initPager, so it stays null until loadCateIndex succeeds.
     */
    private ViewPager pager;

    private ClassifyPagerAdapter pagerAdapter;

    private TitleBar titleBar;

    private ParseJsonCateIndex cateIndex;

    /**
     * Selection flags laid out at the same positions as cateIndex: getSubList()[page][item] and
     * getThirdList()[subTag][item] hold 1 when selected and 0 once deselected.
     */
    private CateIndexStatus   indexStatus;

    private LayoutInflater    inflater;

    /**
     * Position of the page last selected; applySelection writes into the sub-level list at this
     * index, so it must match the visible page.
     */
    private int               currentPage = 0;

    private DisplayImageOptions   displayOptions;

    private ImageLoader             imageLoader;

    /**
     * One fragment per top-level category, in the order of getTopArray(); the adapter, the tab
     * clicks and the done button all index into this list by that position.
     */
    private List<ClassifyReviSubFragment> subFragments = new ArrayList<ClassifyReviSubFragment>();

    /**
     * Reused across done clicks; cleared each time before being filled with the non-empty id lists
     * of loaded pages.
     */
    private ArrayList<ArrayList<String>> selectedList;

    /**
     * Search filter handed to CateIndexStatus.InitialData and forwarded to ClassifyActivity.
     */
    private ClassifySearchData searchData;

    /**
     * The three tab arrays are parallel and sized to the top-level category count, so position i
     * in each refers to the same tab.
     */
    private TextView[]                    tabTitles;

    private View[]                        tabBackgrounds;

    private UIImageView[]                 tabImages;

    // tabs
    private OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the Integer position set in buildTabs, so parsing its text gives back the
            // page index; the third tab carries 2 and moves the pager to page 2.
            int index = Integer.valueOf(v.getTag().toString());

            pager.setCurrentItem(index);
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int status) {

        }

        @Override
        public void onPageSelected(int position) {
            // Skips setCurrentItem when the pager already shows this page, which is the case after
            // a swipe or a tab click.
            if (pager.getCurrentItem() != position) {
                pager.setCurrentItem(position);
            }

            // Restyling runs only when the selected page changes, so currentPage records the tab
            // that was last styled.
            if (currentPage != position) {
                updateTabStyles(position);
            }
            currentPage = position;
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }
    };

    /**
     * Highlights one tab and dims the rest. With three tabs and index 1, tabs 0 and 2 get the
     * light gray background and semibold text color, and tab 1 gets white with the orange text
     * color. An index outside the range leaves every tab dimmed.
     */
    private void updateTabStyles(int index) {
        for (int i = 0; i < tabBackgrounds.length; i++) {
            if (i != index) {
                tabBackgrounds[i].setBackgroundColor(getResources()
                        .getColor(R.color.light_gray));
                tabTitles[i].setTextColor(getResources().getColor(
                        R.color.semibold_color));
            } else {
                tabBackgrounds[i]
                        .setBackgroundColor(getResources().getColor(R.color.white));
                tabTitles[i].setTextColor(getResources().getColor(
                        R.color.new_orange_color));
            }
        }
    }

    /**
     * Starts from no index and a fresh search filter with its three ids cleared, then requests the
     * index; the tabs and pager are built only when that request succeeds.
     */
    private void resetData() {
        cateIndex = null;
        searchData = new ClassifySearchData();
        searchData.pid = "";
        searchData.cid = "";
        searchData.hid = "";
        currentPage = 0;
        loadCateIndex();
    }

    /**
     * Must run after buildTabs: the adapter reports subFragments.size() as its count, so attaching
     * it earlier would show no pages.
     */
    private void initPager() {
        pager = (ViewPager) findViewById(R.id.detail_pager);

        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(pageChangeListener);

    }

    /**
     * Creates a tab view and a matching sub-fragment for each top-level category, so the tab row
     * and the pager pages line up by position. Each category id must parse as an int, because it
     * becomes both the tab's view id and the fragment's page index; a non-numeric id throws
     * NumberFormatException. The first tab is styled as active to match the pager's first page.
     */
    private void buildTabs() {
        LinearLayout category = (LinearLayout) findViewById(R.id.tools);
        tabTitles = new TextView[cateIndex.getTopArray().size()];
        tabBackgrounds = new View[cateIndex.getTopArray().size()];
        tabImages = new UIImageView[cateIndex.getTopArray().size()];

        for (int i = 0; i < cateIndex.getTopArray().size(); i++) {
            View tab = inflater.inflate(R.layout.item_category_nav_layout,
                    null);
            CateClassData data = cateIndex.getTopArray().get(i);
            tab.setId(Integer.parseInt(data.id));
            // Position tag read back by tabClickListener.
            tab.setTag(i);
            tab.setOnClickListener(tabClickListener);
            UIImageView image = (UIImageView) tab
                    .findViewById(R.id.iv_category_image);
            String url = HttpModule
                    .getTagImageUrl(data.imageName);
            imageLoader.displayImage(url, image, displayOptions, null);

            TextView text = (TextView) tab.findViewById(R.id.tv_category_name);
            text.setText(data.name);
            category.addView(tab);

            tabTitles[i] = text;
            tabBackgrounds[i] = tab;
            tabImages[i] = image;

            ClassifyReviSubFragment subFragment = new ClassifyReviSubFragment();
            // Every fragment gets the same shared index and status objects plus its own position,
            // so selections made in a page are visible to this activity.
            subFragment.setData(cateIndex, indexStatus, i);
            subFragment.setPageIndex(Integer.parseInt(data.id));
            subFragments.add(subFragment);
        }

        updateTabStyles(0);
        currentPage = 0;

    }

    private void loadCateIndex() {
        // On success it builds the index, the status, the tabs and the pager in that order, and
        // each step depends on the one before it. A data error only shows the server message. A
        // network failure opens the net error screen for a result. In both failure cases no tabs
        // or pages are built.
        DataRequester requester = new DataRequester(
                HttpModule.buildTagCatIndex(), new ApiClient.ApiCallback() {

                    @Override
                    public void onSuccess(int status, String msg, Object data) {
                        JSONObject json = (JSONObject) data;

                        cateIndex = new ParseJsonCateIndex(json);
                        indexStatus = new CateIndexStatus();
                        // InitialData needs both the parsed index and the search filter, so the
                        // status can only be created here, after the response.
                        indexStatus.InitialData(cateIndex, searchData);

                        buildTabs();

                        initPager();

                    }


                    @Override
                    public void onDataError(int status, String msg) {
                        Toast.makeText(ClassifyFragmentActivity.this, msg,
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int status) {
                        NavigationHelper.startNetErrorForResult(ClassifyFragmentActivity.this);
                    }
                });
        requester.fetchAndLog();

    }

    /**
     * Wires the back action to finish(), sets up the done button, and adds an orange reset label
     * to the title bar's own view group at runtime.
     */
    private void initTitleBar() {
        titleBar = (TitleBar) findViewById(R.id.tb_classify);
        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {

            @Override
            public void onRightClick(View titleBar, boolean click) {

            }
            @Override
            public void onLeftClick(View titleBar) {
                finish();
            }

        });

        final ViewGroup appBar = (ViewGroup) titleBar.getTitleBar();
        TextView done = (TextView)findViewById(R.id.btn_select);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tryAcquireClick gates rapid repeated taps; a refused click does nothing.
                if (!AppUtils.tryAcquireClick())
                    return;

                // Returns before the index has loaded, because the loop below takes its bound from
                // it.
                if (cateIndex == null)
                    return;
                selectedList.clear();
                for(int i = 0; i < cateIndex.getTopArray().size(); i++)
                {
                    // Only fragments with load state 1 are read, and empty id lists are skipped,
                    // so selectedList can end up empty.
                    if(subFragments.get(i).getLoadState() == 1)
                    {
                        ArrayList<String> ids = subFragments.get(i).
                                getSelectedItems();
                        if(ids.size() > 0)
                        {
                            selectedList.add(ids);
                        }
                    }
                }
                Intent intent = new Intent(ClassifyFragmentActivity.this, ClassifyActivity.class);
                Bundle data=new Bundle();
                // Extras for ClassifyActivity: the entry flag 0, plus the list of id lists and the
                // search filter, both as Serializable.
                data.putInt("CLASSIFY_HOME_ENTER_FLAG", 0);
                data.putSerializable("CS_SEARCH",selectedList);
                data.putSerializable("CS_FRAGMENT_SEARCH", searchData);
                intent.putExtras(data);
                startActivity(intent);
            }
        });

        TextView select = new TextView(this);

        // Pins the reset label to the vertical center and right edge of the title bar, with a
        // right margin and text size taken from the UI scale.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params.rightMargin = NumberUtils
                .roundToInt(UIAttr.getUIScale("x30"));
        select.setLayoutParams(params);
        select.setText(getString(R.string.str_classify_reset));
        select.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                UIAttr.getUIScale("x28"));
        select.setTextColor(getResources().getColor(R.color.new_orange_color));

        appBar.addView(select);

        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick())
                    return;

                // Reset rebuilds the status from the same index and search data, then empties the
                // selected-button row. Every loaded page is refreshed.
                if (indexStatus == null)
                    return;
                indexStatus.clearData();
                indexStatus.InitialData(cateIndex, searchData);
                LinearLayout layout = (LinearLayout) findViewById(R.id.linear_buttonlist);
                layout.removeAllViews();

                refreshLoadedPages();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MBYApplication.addActivity(this);

        ActivityHelper.setup(this);

        setLayout(R.layout.fragment_classify, 0);

        // Images show a loading stub until fetched and an error image on failure, are cached on
        // disk, and are decoded as RGB_565, which uses 2 bytes per pixel instead of 4.
        displayOptions = new DisplayImageOptions.Builder().showStubImage(
                R.drawable.img_loading).showImageOnFail(R.drawable.img_error)
                .cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        imageLoader = ImageLoader.getInstance();
        selectedList = new ArrayList<ArrayList<String>>();
        inflater = LayoutInflater.from(this);

        // The adapter starts with no pages and gets them only once buildTabs has filled
        // subFragments.
        pagerAdapter = new ClassifyPagerAdapter(getSupportFragmentManager());

        // resetData starts the index request, and initTitleBar runs right after; its buttons
        // return early while the index or status is still null.
        resetData();

        initTitleBar();
    }

    @Override
    public void onDestroy() {
        // Unregisters from the application's activity list before the base class tears down.
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }

    @Override
    public void initFragments() {

    }

    /**
     * Serves the fragments built in buildTabs straight from subFragments, so count and order
     * follow that list.
     */
    private class ClassifyPagerAdapter extends FragmentPagerAdapter {
        public ClassifyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return subFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return subFragments.get(position);
        }

    }

    /**
     * Clears the first flag whose item matches the given id. It walks each page and item of the
     * sub-level list, and for items with a third-level group (subTag not -1) it searches only the
     * children flagged 1 in that group. It stops at the first hit, so a duplicated id clears a
     * single entry, and an id with no match changes nothing.
     */
    public void deselectById(String id) {
        for (int i = 0; i < indexStatus.getSubList().size(); i++) {
            for (int j = 0; j < indexStatus.getSubList().get(i).size(); j++) {
                // Index and status lists share positions, so the flag at [i][j] describes
                // cateIndex entry [i][j].
                CateClassData data = cateIndex.getSubList().get(i).get(j);
                if (data.id == id) {
                    indexStatus.getSubList().get(i).set(j, 0);
                    return;
                } else if (data.subTag != -1) {
                    int tag = data.subTag;
                    for (int t = 0; t < indexStatus.getThirdList().get(tag)
                            .size(); t++) {
                        if (indexStatus.getThirdList().get(tag).get(t) == 1) {
                            CateClassData childData = cateIndex.getThirdList()
                                    .get(tag).get(t);
                            if (childData.id == id) {
                                indexStatus.getThirdList().get(tag).set(t, 0);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes one page's new flags. The sub-level list replaces only the entry at currentPage, while
     * the third-level list replaces the whole list for every page. The button row is then redrawn.
     */
    public void applySelection(ArrayList<Integer> subList,
                               ArrayList<ArrayList<Integer>> thirdList) {
        indexStatus.getSubList().set(currentPage, subList);
        indexStatus.setThirdList(thirdList);

        refreshSelectedButtons();
    }

    public ParseJsonCateIndex getCateIndex() {
        return cateIndex;
    }

    public CateIndexStatus getIndexStatus() {
        return indexStatus;
    }
    /**
     * Only pages with load state 1 are redrawn, so pages not yet loaded are left alone.
     */
    private void refreshLoadedPages() {
        for (ClassifyReviSubFragment page : subFragments) {
            if (page.getLoadState() == 1) {
                page.refreshView();
            }
        }
    }

    /**
     * Rebuilds the row of selected buttons from the status flags. Each selected sub-level item
     * gets a button tagged with its id. If the item has a third-level group with selected
     * children, its button is removed and one button per selected child is added instead. A parent
     * with children A and B both flagged 1 ends up as two buttons, A and B, with no parent button.
     */
    public void refreshSelectedButtons() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.linear_buttonlist);
        layout.removeAllViews();

        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick())
                    return;

                // The order matters: clear the state, redraw the loaded fragments, then rebuild
                // the row so the removed button disappears.
                deselectById(v.getTag().toString());
                refreshLoadedPages();
                refreshSelectedButtons();
            }

        };

        for (int i = 0; i < indexStatus.getSubList().size(); i++) {
            for (int j = 0; j < indexStatus.getSubList().get(i).size(); j++) {
                if (indexStatus.getSubList().get(i).get(j) == 1) {
                    CateClassData data = cateIndex.getSubList().get(i).get(j);
                    View tab = inflater.inflate(R.layout.item_classify_buttonlist, null);
                    TextView text = (TextView) tab.findViewById(R.id.selected_text_view);
                    text.setText(data.name);
                    tab.setTag(data.id);
                    tab.setOnClickListener(listener);
                    layout.addView(tab);

                    // a selected third-level item replaces its parent's button
                    if (data.subTag != -1) {
                        int tag = data.subTag;
                        for (int t = 0; t < indexStatus.getThirdList().get(tag)
                                .size(); t++) {
                            if (indexStatus.getThirdList().get(tag).get(t) == 1) {
                                CateClassData childData = cateIndex
                                        .getThirdList().get(tag).get(t);
                                View childTab = inflater.inflate(R.layout.item_classify_buttonlist, null);
                                TextView childText = (TextView) childTab.findViewById(R.id.selected_text_view);
                                childText.setText(childData.name);
                                childTab.setTag(childData.id);
                                childTab.setOnClickListener(listener);
                                // The parent button was added just above, so removing it here
                                // leaves only the children; for later children the parent is
                                // already gone and removeView changes nothing.
                                layout.removeView(tab);
                                layout.addView(childTab);
                            }
                        }
                    }
                }
            }
        }

    }

    @Override
    public void onClick(View v) {
        // The activity's own click handler only passes through the click gate and takes no other
        // action.
        if (!AppUtils.tryAcquireClick())
            return;
    }
}
