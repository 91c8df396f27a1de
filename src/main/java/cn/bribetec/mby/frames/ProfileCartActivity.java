/*
 * Shows the signed-in user's shopping cart as a paged pull-to-refresh list and lets the user
 * select items, see a live total, order them, delete them or move them to favorites. initViews
 * builds the widgets, then onCreate asks for page 1 through loadPage, whose callback hands the
 * JSON to parseCartResponse, which fills cartItems and sets the list's pull modes. The adapter
 * reports selection changes back through update, which recomputes the count and total. The fields
 * pageIndex, savedPageIndex, requesting, refreshing and loadingMore are shared by all request
 * paths, and loadPage does nothing while requesting is true. On destroy, edited quantities are
 * sent back to the server.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.base.ui.UIRelativeLayout;
import cn.bribetec.base.ui.UITextView;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.adapter.CartAdapter;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.controls.OperateBar;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.data.OptionData;
import cn.bribetec.mby.data.Shop;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileCartActivity extends UMBaseFragmentActivity implements View.OnClickListener,Observer {
    private PullToRefreshListView cartList;
    private OperateBar operateBar;
    private UITextView shopNameView;
    private CartAdapter cartAdapter;
    /**
     * Backing list handed to CartAdapter in initViews; it is cleared and refilled in place, never
     * replaced, so the adapter keeps seeing the same list.
     */
    private List<OptionData> cartItems = new ArrayList<>();
    /**
     * Set once any page response reaches parseCartResponse, even one that later fails to parse;
     * onActivityResult uses it to skip a reload.
     */
    private boolean parsed = false;
    // information about request state
    private boolean requesting = false;
    private boolean loadingMore = false;
    /**
     * Page to restore if a pull-to-refresh request fails; 0 means there is nothing to restore,
     * which is why the callbacks only roll back when it is above 0.
     */
    private int savedPageIndex = 0;
    /**
     * Last page index reported by the server, 0 before any load; every request asks for pageIndex
     * + 1.
     */
    private int pageIndex = 0;
    /**
     * Starts at the maximum so the scroll guard pageIndex >= pageCount cannot block loading before
     * the first response sets the real count.
     */
    private int pageCount = Integer.MAX_VALUE;
    /**
     * Set by onPullRefresh so that parseCartResponse clears the old items before adding the first
     * page again.
     */
    private boolean refreshing = false;

    /**
    *显示总金额
    */
    private void showTotalPrice(float cost) {
        // A negative cost selects the format for an unknown price; any other cost is formatted
        // with two decimals.
        String template = (cost < 0 ? String.format(getString(R.string.total_price_fmt1), getString(R.string.price_unknown)):
                String.format(getString(R.string.total_price_fmt), AppUtils.formatTwoDecimals(cost)));
        SpannableString priceSpString = new SpannableString(template);
        // Size spans are only applied to a formatted number, since their offsets assume that
        // layout: for a 12-character string, characters 0 to 3 are small, 4 to 9 normal and the
        // last two small.
        if (cost >= 0.0f) {
            int smallSize = NumberUtils.roundToInt(UIAttr.getUIScale(getResources().getString(R.string.small_text_size)));
            int normalSize = NumberUtils.roundToInt(UIAttr.getUIScale(getResources().getString(R.string.normal_text_size)));
            priceSpString.setSpan(new AbsoluteSizeSpan(smallSize), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            priceSpString.setSpan(new AbsoluteSizeSpan(normalSize), 4, template.length() - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            priceSpString.setSpan(new AbsoluteSizeSpan(smallSize), template.length() - 2, template.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        int colorBlack = getResources().getColor(R.color.black);
        int colorOrange = getResources().getColor(R.color.nav_orange_color);
        // Colors are applied in both cases: the first three characters black, the rest orange.
        priceSpString.setSpan(new ForegroundColorSpan(colorBlack), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceSpString.setSpan(new ForegroundColorSpan(colorOrange), 3, template.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        operateBar.define1Text.setText(priceSpString);
    }

    /**
     * load page
     * @param givenPageIndex
     */
    private void loadPage(int givenPageIndex) {
        // Only one list request may run at a time; a second call while one is pending is dropped,
        // not queued.
        if (requesting) {
            return;
        }
        requesting = true;
        String requestUrl = HttpModule.buildShoppingList(givenPageIndex);
        new DataRequester(requestUrl, new ApiClient.SimpleApiCallback() {
            @Override
            public void onFailure(int code) {
                // Each non-success path ends the pull animation, clears every in-flight flag and,
                // if a refresh had saved an index, puts it back, so after pageIndex 3 and a failed
                // refresh the next scroll still asks for page 4.
                cartList.onRefreshComplete();
                loadingMore = false;
                requesting = false;
                refreshing = false;
                if (savedPageIndex > 0) {
                    pageIndex = savedPageIndex;
                    savedPageIndex = 0;
                }
                NavigationHelper.startNetErrorForResult(ProfileCartActivity.this);
            }
            @Override
            public void onDataError(int code, String errorMsg) {
                cartList.onRefreshComplete();
                loadingMore = false;
                requesting = false;
                refreshing = false;
                if (savedPageIndex > 0) {
                    pageIndex = savedPageIndex;
                    savedPageIndex = 0;
                }
                if (AppUtils.showDialogForCode(ProfileCartActivity.this, code, errorMsg)) {
                    return;
                }
                Toast.makeText(ProfileCartActivity.this,errorMsg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int code, String reason, Object response) {
                cartList.onRefreshComplete();
                loadingMore = false;
                requesting = false;
                requesting = false;
                // do not rollback for page index when success
                savedPageIndex = 0;
                parseCartResponse((JSONObject)response);
            }
            @Override
            public void onAuthFailed() {
                loadingMore = false;
                requesting = false;
                refreshing = false;
                if (savedPageIndex > 0) {
                    pageIndex = savedPageIndex;
                    savedPageIndex = 0;
                }
                cartList.onRefreshComplete();
            }
        }).requestWhenOnline(this);
    }

    private void updateTotal(List<OptionData> selectedProducts) {
        // The count shown is the number of selected lines, not the sum of their quantities.
        operateBar.rightFirstView.setText(String.format(getString(R.string.total_account), selectedProducts.size()));
        float totalPrice = 0.0f;
        Iterator<OptionData> iter = selectedProducts.iterator();
        while(iter.hasNext()) {
            OptionData pro = iter.next();
            // Subtotal adds price times quantity to the running total in double precision, then
            // narrows to float.
            float subtotal = (float) ((double) totalPrice + pro.getPrice() * pro.getNumber());
            // calculate sample fee
            double sampleCutFee = 0.0;
            // The per-unit sample fee is only charged when the line's quantity is below the
            // configured threshold and the line has no fee discount: price 10, quantity 3,
            // threshold 5, fee 2 gives 30 + 6 = 36.
            if (AppConfig.getInstance().getSampleCutNumber() > pro.getNumber() && pro.getSampleCutFeeDiscount() == 0) {
                sampleCutFee = pro.getSampleCutFee() * pro.getNumber();
            }
            totalPrice = (float) (subtotal + sampleCutFee);
        }
        this.showTotalPrice(totalPrice);
    }

    /**
     * send a cart operation for the selected products
     * @param selectedProducts
     * @param orderAction operation code sent to the server
     */
    private void submitOrder(final List<OptionData> selectedProducts, final int orderAction) {
        // Despite the name, the flag marks products with protype 1, which cannot be moved to
        // favorites.
        boolean hasFavorItems = false;
        OptionData[] orderProducts = new OptionData[selectedProducts.size()];
        int orderParamPos = 0;

        Iterator<OptionData> iter = selectedProducts.iterator();
        while(iter.hasNext()) {
            OptionData pro = iter.next();
            orderProducts[orderParamPos++] = pro;
            if (pro.getProtype() == 1) {
                // such products may not be moved to favor
                hasFavorItems = true;
            }
        }

        // Action 4 is the code the move-to-favorites button sends; if any selected product has
        // protype 1, the whole request is refused.
        if (orderAction == 4 && hasFavorItems) {
            Toast.makeText(ProfileCartActivity.this, R.string.MANUAL_ORDER_FAVOR, Toast.LENGTH_SHORT).show();
            return;
        }
        String requestUrl = HttpModule.buildShoppingOperate(orderProducts, orderAction);
        new DataRequester(requestUrl, new ApiClient.ApiCallback() {

            @Override
            public void onFailure(int code) {
                NavigationHelper.startNetErrorForResult(ProfileCartActivity.this);
            }

            @Override
            public void onDataError(int code, String errorMsg) {
                Toast.makeText(ProfileCartActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
            }

            // After any successful operation the selection and list are cleared and page 1 is
            // loaded again, so the view shows the server's new cart state.
            @Override
            public void onSuccess(int code, String message, Object response) {
                cartAdapter.clearSelection();
                cartItems.clear();
                cartAdapter.notifyDataSetChanged();
                pageIndex = 0;
                loadPage(pageIndex + 1);
            }

        }).requestWhenOnline(this);
    }

    /**
     *  parse products for given cart response data
     * @param cartResponse
     */
    private void parseCartResponse(JSONObject cartResponse) {
        // Set before parsing, so a response with missing keys still counts as parsed.
        parsed = true;
        try {
            // Any missing key or wrong type jumps to the catch block, leaving items added so far
            // in the list without notifying the adapter.
            pageIndex = cartResponse.getInt("page_index");
            pageCount = cartResponse.getInt("page_count");
            updatePageMode(pageCount, pageIndex); // update page mode

            // A refresh clears old items only now that a response has arrived, so a failed refresh
            // leaves the old list on screen.
            if (refreshing) {
                savedPageIndex = 0;
                refreshing = false;
                cartItems.clear();
            }
            JSONArray products = cartResponse.getJSONArray("products");
            JSONObject shop = cartResponse.getJSONObject("shop");
            // The shop name is only updated when the page has products and the shop object has at
            // least one key; otherwise the previous text stays.
            if (products.length() > 0 && shop.length() > 0) {
                Shop boundShop = new Shop(shop);
                shopNameView.setText(boundShop.getShopId() + " " + boundShop.getShopName());
            }
            for (int i = 0; i < products.length(); ++i) {
                JSONObject item = products.getJSONObject(i);
                OptionData pro = new OptionData(item);

                cartItems.add(pro);
                // replace a selected item having the same ids with the freshly loaded product
                List<OptionData> currentSelectedItems = cartAdapter.getSelectedItems();
                int selectedPos = -1;
                for (OptionData selectedItem:currentSelectedItems) {
                    if (selectedItem.getProId() == pro.getProId() && selectedItem.getSysId() == pro.getSysId()) {
                        selectedPos = currentSelectedItems.indexOf(selectedItem);
                        break;
                    }
                }
                if (selectedPos >= 0) {
                    currentSelectedItems.remove(selectedPos);
                    currentSelectedItems.add(selectedPos, pro);
                }
            }

            cartAdapter.notifyDataSetChanged();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    private void updatePageMode(int pageCount, int pageIndex) {
        this.pageCount = pageCount;
        this.pageIndex = pageIndex;
        // When the last page is loaded, only pull-down refresh remains; otherwise pull-up also
        // loads more, so page_index 2 of 3 gives BOTH and 3 of 3 gives PULL_FROM_START.
        cartList.setMode(this.pageIndex >= this.pageCount ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Branches on the result code returned by the finished screen, not on the request code
        // that started it.
        switch (resultCode) {
            case 8001:
            case 101:
                // load the next page only if no response has been parsed yet
                if (parsed) {
                    return;
                }
                loadPage(pageIndex + 1);
                break;
            case 301:
                // Code 301 also drops the selection, then shares the full reload from page 1 with
                // code 702.
                cartAdapter.clearSelection();
                // fall through to reload the cart
            case 702:
                cartItems.clear();
                pageIndex = 0;
                loadPage(pageIndex + 1);
        }
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated taps are ignored when AppUtils does not grant the click.
        if (!AppUtils.tryAcquireClick()) {
            return;
        }
        switch (v.getId()) {
            // move selected products to favor
            case R.id.btn_opb_define2:
                if (cartAdapter.getSelectedItems().size() > 0) {
                    submitOrder(cartAdapter.getSelectedItems(), 4);
                } else {
                    Toast.makeText(ProfileCartActivity.this, R.string.PLZ_SELECT_PRODUCT, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_opb_right_1st:
                if (cartAdapter.getSelectedItems().size() > 0) {
                    openOrderPreconfirm();
                } else {
                    Toast.makeText(ProfileCartActivity.this, R.string.PLZ_SELECT_PRODUCT, Toast.LENGTH_SHORT).show();
                }
                break;
            // The button labelled delete sends action 0 and, unlike the other buttons, gives no
            // message when nothing is selected.
            case R.id.tv_opb_right_2nd:
                if (cartAdapter.getSelectedItems().size() > 0) {
                    submitOrder(cartAdapter.getSelectedItems(), 0);
                }
                break;
            default:
                return;
        }

    }



    /**
     * show preconfirm order information
     */
    private void openOrderPreconfirm() {
        ArrayList<OptionData> products = cartAdapter.getSelectedItems();
        Intent intent = new Intent(ProfileCartActivity.this, NewShopOrderActivity.class);
        Bundle bundle = new Bundle();
        // The selected items travel to NewShopOrderActivity as one serializable list under the key
        // ORDER_PRECONFIRM; its result returns to onActivityResult with request code 300.
        bundle.putSerializable("ORDER_PRECONFIRM", products);
        intent.putExtras(bundle);
        startActivityForResult(intent,300);
    }

    // synchronize cart with changed items
    private void syncCart() {
        // Sends the adapter's changed lines with action 2; nothing is sent while a list request is
        // pending or when no line changed.
        final List changed = cartAdapter.getChangedItems();
        if (requesting || changed == null || changed.size() <= 0) {
            return;
        }
        OptionData[] changedProducts = (OptionData[]) changed.toArray(new OptionData[changed.size()]);
        String requestUrl = HttpModule.buildShoppingOperate(changedProducts, 2);
        new DataRequester(requestUrl, new ApiClient.SimpleApiCallback() {
            @Override
            public void onFailure(int code) {
                requesting = false;
            }
            @Override
            public void onSuccess(int code, String message, Object response) {
                // Clearing this list empties the same list object the adapter returned, so the
                // changes are not sent a second time.
                changed.clear();
            }
            @Override
            public void onDataError(int code, String errorMsg) {
                requesting = false;
            }
            @Override
            public void onAuthFailed() {
                requesting = false;
            }
        }).requestWhenOnline(this);
    }

    private void initViews() {
        // init title bar
        TitleBar titleBar = (TitleBar)findViewById(R.id.tb_profile_cart);
        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View view) {
                ProfileCartActivity.this.finish();
            }
            @Override
            public void onRightClick(View view, boolean settingOnly) {

            }
        });

        shopNameView = (UITextView)findViewById(R.id.tv_cart_shop_name);
        final UIRelativeLayout editBg = (UIRelativeLayout) findViewById(R.id.rl_cart_edit_bg);

        // init edit toggle
        final ToggleButton cartEdit = new ToggleButton(this);
        RelativeLayout.LayoutParams editLp = new RelativeLayout.LayoutParams(
                NumberUtils.roundToInt(UIAttr.getUIScale("x120")),
                NumberUtils.roundToInt(UIAttr.getUIScale("x90")));
        editLp.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
        editLp.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        cartEdit.setLayoutParams(editLp);
        cartEdit.setBackgroundDrawable(null);
        cartEdit.setPadding(0,0,0,0);
        cartEdit.setText(getString(R.string.str_edit));
        cartEdit.setTextOff(getString(R.string.str_edit));
        cartEdit.setTextOn(getString(R.string.str_complete));
        cartEdit.setTextColor(getResources().getColor(R.color.white));
        cartEdit.setOnClickListener(new View.OnClickListener() {
            // A click flips the operate bar between its modes; a status above 0 makes the adapter
            // include unavailable items as well.
            @Override
            public void onClick(View view) {
                // switch edit mode of the operate bar and the list
                operateBar.toggleVisibility(true, true);
                cartAdapter.setIncludeUnavailable(operateBar.getStatus() > 0);
            }
        });
        // Only the look changes on check: the background and text color show whether edit mode is
        // on.
        cartEdit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editBg.setBackground(getResources().getDrawable(R.drawable.shape_cart_edit));
                    cartEdit.setTextColor(getResources().getColor(R.color.phone_color));
                } else {
                    editBg.setBackground(getResources().getDrawable(R.mipmap.icon_edit_text_bg));
                    cartEdit.setTextColor(getResources().getColor(R.color.white));
                }
            }
        });
        editBg.addView(cartEdit);

        // The manual-order link is added straight into the title bar's view group, right aligned
        // with a scaled margin.
        ViewGroup titleGroup = (ViewGroup) titleBar.getTitleBar();
        TextView manualOrder = new TextView(this);
        RelativeLayout.LayoutParams manualLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        manualLp.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
        manualLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        manualLp.rightMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x30"));
        manualOrder.setLayoutParams(manualLp);
        manualOrder.setText(getString(R.string.manual_order));
        manualOrder.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIAttr.getUIScale("x28"));
        manualOrder.setTextColor(getResources().getColor(R.color.new_orange_color));
        titleGroup.addView(manualOrder);
        manualOrder.setOnClickListener(new View.OnClickListener() {
            @Override
             public void onClick(View view) {
                    if (!AppUtils.tryAcquireClick()) {
                        return;
                    }
                    // ManualActivity returns to onActivityResult with request code 701.
                    startActivityForResult(new Intent(ProfileCartActivity.this, ManualActivity.class), 701);
                }
        });

        // initialize product list
        cartList = (PullToRefreshListView)findViewById(R.id.lv_cart);

        cartAdapter = new CartAdapter(this,cartItems,this);
        cartList.setAdapter(cartAdapter);
        // PauseOnScrollListener pauses image loading while the list scrolls or flings and passes
        // scroll events on to the inner listener.
        cartList.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true, new AbsListView.OnScrollListener() {
            @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The paging check runs while holding this activity's lock.
                synchronized (ProfileCartActivity.this) {
                    if (pageIndex >= pageCount) {
                        return;
                    }
                    // firstVisibleItem > 0 keeps the first screen from loading more by itself, and
                    // loadingMore stops a second request until the callback clears it.
                    if (!loadingMore && firstVisibleItem > 0 && totalItemCount > 0) {
                        // Loads the next page when the last visible row is within four rows of the
                        // end: first 10, visible 6, total 20 gives 20, which triggers.
                        int lastIndex = firstVisibleItem + visibleItemCount + 4;
                        if (lastIndex >= totalItemCount) {
                            loadingMore = true;
                            loadPage(pageIndex + 1);
                        }
                    }
                }
                }
        }));
        // Pulling stays disabled until the first response sets a mode through updatePageMode.
        cartList.setMode(PullToRefreshBase.Mode.DISABLED);
        cartList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                onPullRefresh();
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadPage(pageIndex + 1);
            }
        });

        ILoadingLayout layout = cartList.getLoadingLayoutProxy();
        layout.setPullLabel(getString(R.string.PULL_TO_REFRESH));
        layout.setRefreshingLabel(getString(R.string.PULL_REFRESHING));
        layout.setReleaseLabel(getString(R.string.PULL_RELEASE));

        // create operate bar
        operateBar = (OperateBar)findViewById(R.id.opb_cart);
        operateBar.rightFirstView.setText(String.format(getString(R.string.total_account), 0));
        operateBar.rightFirstView.setOnClickListener(this);
        operateBar.define1View.setVisibility(View.VISIBLE);
        showTotalPrice(0);
        operateBar.rightSecondView.setText(R.string.str_delete);
        operateBar.rightSecondView.setOnClickListener(this);
        operateBar.define2Button.setText(R.string.move_to_favor);
        operateBar.define2Button.setOnClickListener(this);
        // The operate bar's select-all box selects or clears every item through the adapter.
        operateBar.setOnSelectedAllListener(new OperateBar.OnSelectedAllListener() {
            @Override
            public void onSelectedAllChanged(View v, boolean isSelectedAll) {
                cartAdapter.selectAll(isSelectedAll);
            }
        });
    }

    private void onPullRefresh() {
        if (!requesting) {
            // The current index is saved before resetting to 0, so a failed refresh can put it
            // back; an index of 0 leaves nothing to restore.
            savedPageIndex = pageIndex;
            pageIndex = 0;
            refreshing = true;
            loadPage(pageIndex + 1);
        }
    }

    @Override
    public void initFragments() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);
        // The layout must be set before initViews looks up its views, and initViews must run
        // before loadPage, whose callbacks use cartList.
        setLayout(R.layout.activity_profile_cart, 0);
        initViews();
        loadPage(pageIndex + 1);
    }

    @Override
    protected void onDestroy() {
        // Pending quantity edits are sent before the activity is taken out of the application's
        // list.
        syncCart();
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }


    @Override
    public void update(Observable observable, Object o) {
        List<OptionData> selectedProducts = (List<OptionData>)o;
        // An empty cart returns early, so zero selected of zero items does not tick the select-all
        // box.
        if (cartItems.size() <= 0) {
            return;
        }
        // Select-all is checked only when every loaded line is selected, for example 5 of 5;
        // loading a further page makes the counts differ again.
        operateBar.setAllSelectChecked(selectedProducts.size() == cartItems.size());
        this.updateTotal(selectedProducts);
    }
}
