/*
 * Manages the accounts authorized on a shop. It loads them from member/index, shows each one with
 * its name and phone, and lets the user add one through AuthorityAddDialog or delete one after a
 * TipDialog confirmation. Loads are coordinated by flags: isLoading lets only one list request run
 * at a time, isRefreshing makes the next successful load clear the list before appending, and
 * isLoadingMore keeps the scroll trigger from firing again until a response arrives. Adds and
 * deletes post to member/index and then call refresh, so the list is fetched again from the server
 * after each change.
 */
package cn.bribetec.mby.frames;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.base.ui.UILinearLayout;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.HttpRequestSender;
import cn.bribetec.mby.common.JsonApiClient;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.common.ShopJsonBuilder;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.Contact;
import cn.bribetec.mby.dialog.AuthorityAddDialog;
import cn.bribetec.mby.dialog.TipDialog;
import cn.bribetec.mby.frames.umbase.UMBaseActivity;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 店铺授权管理 Activity
 */
public class ShopAuthorityActivity extends UMBaseActivity {

    private UILinearLayout addButton;
    private PullToRefreshListView listView;
    private ShopAuthorityAdapter adapter;
    /**
     * Backing list shared by reference with the adapter; each load appends here, and
     * notifyDataSetChanged makes the new rows show.
     */
    private List<Contact> authorities = new ArrayList<Contact>();
    /**
     * Set at the start of loadAuthorities and cleared in each of its three callbacks; while it is
     * set, refresh and loadAuthorities return without sending.
     */
    private boolean isLoading = false;
    /**
     * Becomes true after the first successful load and is never reset in this class.
     */
    private boolean hasLoaded = false;
    private boolean isLoadingMore = false;
    /**
     * Marks that the next successful load replaces the list instead of adding to it.
     */
    private boolean isRefreshing = false;

    private void initViews() {
        TitleBar tb = (TitleBar) findViewById(R.id.tb_shop_authority);
        tb.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onRightClick(View v, boolean isFavorite) {}
            @Override
            public void onLeftClick(View v) {
                finish();
            }
        });

        addButton = (UILinearLayout) findViewById(R.id.ll_shop_authority_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog hands back nickname and account; account is sent as the phone
                // argument of addAuthority.
                AuthorityAddDialog dialog = new AuthorityAddDialog(ShopAuthorityActivity.this,
                        R.style.AppDialogStyle,
                        new AuthorityAddDialog.OnAuthorityConfirmListener() {
                            @Override
                            public void onConfirm(String nickname, String account) {
                                addAuthority(account, nickname);
                            }
                        });
                dialog.setTitle(getString(R.string.add_shop_authority));
                dialog.show();
            }
        });

        listView = (PullToRefreshListView) findViewById(R.id.lv_shop_authority);
        // The adapter keeps the authorities list itself, not a copy, so clearing or appending to
        // that list is what the list view shows.
        adapter = new ShopAuthorityAdapter(this, authorities);
        listView.setAdapter(adapter);

        // Image loading pauses while the list is dragged or flung, and scroll events still reach
        // the inner listener below.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true,
                new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                synchronized (ShopAuthorityActivity.this) {
                    // Fires once the list is scrolled off the top and the visible end is within
                    // four rows of the last one; for example, first 10 + visible 6 + 4 = 20 with
                    // 20 rows. The server sends the whole list each time, so this reloads it as
                    // refresh() does. If a request is already running, refresh does nothing and
                    // isLoadingMore stays set until that request's callback clears it.
                    if (!isLoadingMore && firstVisibleItem > 0 && totalItemCount > 0
                            && (firstVisibleItem + visibleItemCount + 4 >= totalItemCount)) {
                        isLoadingMore = true;
                        refresh();
                    }
                }
            }
        }));
        // Pull gestures are off, so pulling never reaches the refresh listener. The scroll trigger
        // reloads the whole list through refresh().
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        // These callbacks are reachable only if the mode is changed from DISABLED; pull-down
        // replaces the list through refresh, while pull-up calls loadAuthorities directly and so
        // appends without clearing.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refresh();
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadAuthorities();
            }
        });
        // Tapping a row does nothing; only the delete view inside a row reacts.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {}
        });
    }

    private void refresh() {
        // If a load is already running, the call does nothing and leaves that request to finish as
        // it was started.
        if (!isLoading) {
            // Set before the request so that the success callback clears the old rows first; for
            // example, 5 rows shown and 6 returned ends with 6, not 11.
            isRefreshing = true;
            loadAuthorities();
        }
    }

    private void loadAuthorities() {
        // This check alone keeps a second list request from overlapping the first; the flag is
        // cleared only in the callbacks below.
        if (isLoading) {
            return;
        }
        isLoading = true;

        // The JSON from ShopJsonBuilder is turned into a string map by Gson, with HashMap's class
        // as the target type, and that map becomes the request's parameters.
        String json = ShopJsonBuilder.buildEmptyJson();
        Gson gson = new Gson();
        HashMap<String, String> maps = new HashMap<String, String>();
        Map<String, String> result = gson.fromJson(json.toString(), maps.getClass());

        HttpRequestSender sender = new HttpRequestSender(result, "member/index", "get", true,
                new JsonApiClient.LegacyJsonCallback() {
            @Override
            public void onFailure(int errorCode) {
                // Every flag is reset and the pull indicator stopped on failure as well; otherwise
                // later refreshes and the scroll trigger would stay blocked.
                isLoading = false;
                isLoadingMore = false;
                isRefreshing = false;
                listView.onRefreshComplete();
                // A transport failure opens the network error screen for a result;
                // onActivityResult here only passes that result to the superclass.
                NavigationHelper.startNetErrorForResult(ShopAuthorityActivity.this);
            }
            @Override
            public void onDataError(int errorCode, String errorMessage) {
                isLoading = false;
                isLoadingMore = false;
                isRefreshing = false;
                listView.onRefreshComplete();
                // A server-reported error shows the server's message and leaves the current rows
                // in place.
                Toast.makeText(ShopAuthorityActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onSuccess(int statusCode, String msg, Object data) {
                listView.onRefreshComplete();
                hasLoaded = true;
                isLoading = false;
                isLoadingMore = false;
                // The first load from onCreate runs with isRefreshing false and appends to the
                // empty list; later reloads through refresh clear the list first.
                if (isRefreshing) {
                    isRefreshing = false;
                    authorities.clear();
                }
                JSONArray array = (JSONArray) data;
                try {
                    // Each array element becomes one Contact. If one fails to parse, the exception
                    // stops the loop, rows added before it stay in the list, and
                    // notifyDataSetChanged is skipped.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        Contact contact = new Contact(obj);
                        authorities.add(contact);
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        sender.sendRequest(this, "get");
    }

    public void deleteAuthority(long authorityUserId) {
        // The id goes out as JSON built by ShopJsonBuilder, converted to a parameter map the same
        // way as in loadAuthorities.
        String json = ShopJsonBuilder.buildIdJson(authorityUserId);
        Gson gson = new Gson();
        HashMap<String, String> maps = new HashMap<String, String>();
        Map<String, String> result = gson.fromJson(json.toString(), maps.getClass());

        HttpRequestSender sender = new HttpRequestSender(result, "member/index", "post", true, true,
                new JsonApiClient.LegacyJsonCallback() {
            @Override
            public void onFailure(int errorCode) {
                NavigationHelper.startNetErrorForResult(ShopAuthorityActivity.this);
            }
            @Override
            public void onDataError(int errorCode, String errorMessage) {
                Toast.makeText(ShopAuthorityActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onSuccess(int statusCode, String msg, Object data) {
                try {
                    Toast.makeText(ShopAuthorityActivity.this, R.string.OPERATE_SUCCESS, Toast.LENGTH_SHORT).show();
                    // The whole list is fetched again after a successful delete; refresh checks
                    // isLoading, so it is skipped while a list request is still running.
                    refresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        sender.sendRequest(this, "post");
    }

    public void addAuthority(String phone, String nickname) {
        // Phone and nickname are packed by ShopJsonBuilder.buildContactJson and posted to the same
        // member/index path used for listing and deleting.
        String json = ShopJsonBuilder.buildContactJson(phone, nickname);
        Gson gson = new Gson();
        HashMap<String, String> maps = new HashMap<String, String>();
        Map<String, String> result = gson.fromJson(json.toString(), maps.getClass());

        HttpRequestSender sender = new HttpRequestSender(result, "member/index", "post", true,
                new JsonApiClient.LegacyJsonCallback() {
            @Override
            public void onFailure(int errorCode) {
                NavigationHelper.startNetErrorForResult(ShopAuthorityActivity.this);
            }
            @Override
            public void onDataError(int errorCode, String errorMessage) {
                Toast.makeText(ShopAuthorityActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onSuccess(int statusCode, String msg, Object data) {
                try {
                    Toast.makeText(ShopAuthorityActivity.this, R.string.OPERATE_SUCCESS, Toast.LENGTH_SHORT).show();
                    // The list is fetched again from the server instead of the row being inserted
                    // locally, so the rows shown are the ones the server returns.
                    refresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        sender.sendRequest(this, "post");
    }

    /**
     * Binds each Contact to an item_shop_authority row showing its name and phone, with a delete
     * control.
     */
    private class ShopAuthorityAdapter extends BaseAdapter {
        private Context context;
        private List<Contact> items;

        public ShopAuthorityAdapter(Context context, List<Contact> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids shift when rows are removed or the list is
            // reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Contact item = items.get(position);
            ViewHolder holder = null;

            // Only a fresh view is inflated and given a holder; a recycled view already carries
            // its holder as its tag, which the next step reads back.
            if (convertView == null) {
                // Inflating with the parent but with attachToRoot false gives the row the parent's
                // layout params without adding it to the list yet.
                convertView = LayoutInflater.from(context).inflate(R.layout.item_shop_authority, parent, false);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_authority_name);
                holder.phoneView = (TextView) convertView.findViewById(R.id.tv_authority_phone);
                holder.deleteView = (TextView) convertView.findViewById(R.id.tv_authority_delete);
                convertView.setTag(holder);
            }
            holder = (ViewHolder) convertView.getTag();
            holder.position = position;

            holder.nameView.setText(item.getName());
            holder.phoneView.setText(item.getPhone());

            // The listener is replaced on every bind because recycled views are reused for other
            // rows; it captures this position's Contact, so the delete targets the row now shown.
            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!AppUtils.tryAcquireClick()) {
                        return;
                    }
                    TipDialog tipdialog = new TipDialog(ShopAuthorityActivity.this,
                            R.style.AppDialogStyle,
                            new TipDialog.OnTipButtonListener() {
                        @Override
                        public void onRightClick() {
                            // Only the right button deletes, using the id of the contact captured
                            // at bind time; the left button does nothing here.
                            deleteAuthority(item.getId());
                        }
                        @Override
                        public void onLeftClick() {}
                    });
                    tipdialog.setTitle(getString(R.string.shop_authority_delete_tip))
                             .setMessage(getString(R.string.shop_authority_delete_confirm))
                             .setLeftText(getString(R.string.str_colse_space))
                             .setRightText(getString(R.string.str_ok_space))
                             .show();
                }
            });

            return convertView;
        }

        private class ViewHolder {
            public TextView nameView;
            public TextView phoneView;
            public TextView deleteView;
            public int position;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before the first load, since the load's callbacks use listView and
        // adapter.
        super.onCreate(savedInstanceState);
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);
        setContentView(R.layout.activity_shop_authority);
        initViews();
        loadAuthorities();
    }

    @Override
    protected void onDestroy() {
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the default handling runs, so returning from the network error screen does not
        // retry the load.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
