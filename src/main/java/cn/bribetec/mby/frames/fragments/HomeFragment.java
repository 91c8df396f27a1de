/*
 * Builds the home tab from the server's 'home' response. onCreateView inflates the layout, wires
 * the search entry and a RecyclerView driven by a VirtualLayoutManager and one DelegateAdapter,
 * then requests the data. On success each group with items becomes an optional title row plus a
 * grid whose rows split the width evenly, and the whole adapter list is replaced at once. A tap
 * records the click and then opens the screen its link type selects. The loaded flag lets a return
 * from the net-error screen fetch again only while no load has succeeded.
 */
package cn.bribetec.mby.frames.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.mby.R;
import cn.bribetec.mby.adapter.SingleLayoutAdapter;
import cn.bribetec.mby.adapter.SingleLayoutDelegate;
import cn.bribetec.mby.adapter.SparseViewHolder;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.data.AdvertGroup;
import cn.bribetec.mby.data.ClickTypeLinkData;
import cn.bribetec.mby.data.GarmentsData;
import cn.bribetec.mby.frames.AdvertiseProductActivity;
import cn.bribetec.mby.frames.ClassifyActivity;
import cn.bribetec.mby.frames.GarmentsActivity;
import cn.bribetec.mby.frames.LocalShopContentActivity;
import cn.bribetec.mby.frames.LocalShopsActivity;
import cn.bribetec.mby.frames.MbyActivityDetailActivity;
import cn.bribetec.mby.frames.MbyActivityListActivity;
import cn.bribetec.mby.frames.MbyCooperationShopsListActivity;
import cn.bribetec.mby.frames.MbyInfoContentActivity;
import cn.bribetec.mby.frames.MbyInfoListActivity;
import cn.bribetec.mby.frames.MbyLibraryActivity;
import cn.bribetec.mby.frames.SearchResultActivity;
import cn.bribetec.mby.frames.SupplyCompanyProductActivity;
import cn.bribetec.mby.frames.UnBookingDetailActivity;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.alibaba.android.vlayout.layout.GridLayoutHelper;
import com.alibaba.android.vlayout.layout.SingleLayoutHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home tab: the 'home' advert groups, each a title row and a grid of its items (lcm columns), and
 * a search entry. An item opens the screen its link_type names.
 */
public class HomeFragment extends UMBaseFragment {

    /**
     * Created in initViews; showGroups swaps its whole list of sub-adapters on each success.
     */
    private DelegateAdapter delegateAdapter;
    /**
     * Set on the first successful reply, even when the view is gone by then.
     */
    private boolean loaded = false;

    private void initViews() {
        findChildView(R.id.tv_home_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationHelper.openSearch(getActivity());
            }
        });
        RecyclerView recyclerView = (RecyclerView) findChildView(R.id.rv_home);
        VirtualLayoutManager layoutManager = new VirtualLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        delegateAdapter = new DelegateAdapter(layoutManager, false);
        recyclerView.setAdapter(delegateAdapter);
    }

    private void requestHome() {
        new DataRequester(HttpModule.buildHome(), new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code) {
                NavigationHelper.startNetErrorForResult(getActivity());
            }

            @Override
            public void onDataError(int code, String msg) {
                if (!AppUtils.showDialogForCode(getActivity(), code, msg)) {
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSuccess(int code, String msg, Object object) {
                // Set before the view check, so a reply that arrives after the view is destroyed
                // still counts as loaded and its data is dropped.
                loaded = true;
                if (isViewCreated()) {
                    // The reply data is expected to be a JSONArray of groups.
                    showGroups((JSONArray) object);
                }
            }
        }).fetchWithFallback(getActivity());
    }

    private void showGroups(JSONArray groups) {
        List<DelegateAdapter.Adapter> adapters = new ArrayList<>();
        for (int i = 0; i < groups.length(); i++) {
            final AdvertGroup group = new AdvertGroup(groups.optJSONObject(i));
            // A group without items adds nothing, not even its title row.
            if (group.getAllItems().isEmpty()) {
                continue;
            }
            if (!group.getTitle().isEmpty()) {
                adapters.add(new SingleLayoutAdapter(getActivity(), new SingleLayoutHelper(), R.layout.item_home_title, 1, 1) {
                    @Override
                    public void bindHolder(SparseViewHolder holder, int position) {
                        ((TextView) holder.findView(R.id.tv_home_title)).setText(group.getTitle());
                    }
                });
            }
            // Every row is split into equal cells: a row of n items spans lcm / n columns each.
            final GridLayoutHelper gridHelper = new GridLayoutHelper(group.getLcm());
            // position is counted across the whole DelegateAdapter, so getStartPosition is
            // subtracted to index this group. E.g. lcm 6 and row sizes [2,2,3,3,3]: the first two
            // items span 3 columns each and the next three span 2, filling two rows of 6.
            gridHelper.setSpanSizeLookup(new GridLayoutHelper.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return group.getLcm() / group.getColumnCounts().get(position - getStartPosition());
                }
            });
            // One cell per item; bindItem treats position as an index into this group's item list.
            adapters.add(new SingleLayoutDelegate(getActivity(), gridHelper, R.layout.item_home_advert, group.getAllItems().size(), 2) {
                @Override
                public void bindHolder(SparseViewHolder holder, int position) {
                    bindItem(holder, group, position);
                }
            });
        }
        // Groups appear in reply order, each title row before its grid.
        delegateAdapter.setAdapters(adapters);
    }

    private void bindItem(SparseViewHolder holder, final AdvertGroup group, int position) {
        final AdvertGroup.AdvertItem item = group.getAllItems().get(position);
        ImageView image = (ImageView) holder.findView(R.id.iv_home_advert);
        TextView words = (TextView) holder.findView(R.id.tv_home_words);
        image.setVisibility(item.img.isEmpty() ? View.GONE : View.VISIBLE);
        if (!item.img.isEmpty()) {
            // Cell width is the screen width divided by the item's row size; height keeps the
            // image's aspect. E.g. 1080 px and 3 per row give 360; a 300x200 image gets height
            // 240, and an imgWidth of 0 gives a square 360.
            int width = getResources().getDisplayMetrics().widthPixels / group.getColumnCounts().get(position);
            image.getLayoutParams().height = item.imgWidth > 0 ? (int) (width * item.imgHeight / item.imgWidth) : width;
            ImageLoader.getInstance().displayImage(HttpModule.getAdvertiseImageUrl(item.img), image, AppUtils.getImageListener());
        }
        // Empty words hide the text, so an item can show image, text, both or neither.
        words.setVisibility(item.words.isEmpty() ? View.GONE : View.VISIBLE);
        words.setText(item.words);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.tryAcquireClick()) {
                    openLink(group, item);
                }
            }
        });
    }

    private void openLink(AdvertGroup group, AdvertGroup.AdvertItem item) {
        // The click is recorded for every link type, including those that open nothing.
        ClickTypeLinkData clickData = new ClickTypeLinkData();
        clickData.setAdvTypeId(String.valueOf(group.getId()));
        clickData.setLinkType(item.linkType);
        clickData.setLinkValue(item.linkValue);
        AppUtils.recordClickLink(item.linkType, clickData);
        String value = item.linkValue;
        switch (item.linkType) {
            // Builds an empty product holding only the link value and opens it.
            case 1: // product by definedid, as GarmentsActivity opens its type 1
                GarmentsData product = new GarmentsData(new JSONObject());
                product.setAltasLinkValue(value);
                NavigationHelper.openProductWithoutExtras(getActivity(), product, true);
                break;
            case 3: open(SupplyCompanyProductActivity.class, "STR_RECOMMEND_ID", value); break;
            // The cases that parse value need a numeric link_value; anything else throws
            // NumberFormatException.
            case 4: open(UnBookingDetailActivity.class, "STR_BOOKING_ACTIVITY_ID", Long.parseLong(value)); break;
            case 5: open(AdvertiseProductActivity.class, "STR_RECOMMEND_ID", Long.parseLong(value)); break;
            case 6: open(GarmentsActivity.class, "STR_GARMENTS_ID", Long.parseLong(value)); break;
            case 7: open(MbyLibraryActivity.class, "STR_LIBRARAY_ID", Long.parseLong(value)); break;
            // List screens get no extra.
            case 8: open(MbyInfoListActivity.class, null, null); break;
            case 9: open(MbyInfoContentActivity.class, "STR_MBY_INFO_ID", Long.parseLong(value)); break;
            case 10: open(MbyActivityListActivity.class, null, null); break;
            case 11: open(MbyActivityDetailActivity.class, "STR_MBY_ACTIVITY_ID", Long.parseLong(value)); break;
            case 12: open(LocalShopsActivity.class, null, null); break;
            case 13: open(LocalShopContentActivity.class, "STR_LOCAL_SHOP_ID", Long.parseLong(value)); break;
            case 14: open(MbyCooperationShopsListActivity.class, null, null); break;
            case 15: open(SearchResultActivity.class, "SEARCH_KEY", value); break;
            case 16:
                // Classify is opened with the flag 1 and the tag id as a string.
                Intent intent = new Intent(getActivity(), ClassifyActivity.class);
                intent.putExtra("CLASSIFY_HOME_ENTER_FLAG", 1);
                intent.putExtra("CLASSIFY_HOME_ENTER_TAG_ID", value);
                startActivity(intent);
                break;
            default: // 0 and 2: no jump
                break;
        }
    }

    private void open(Class<?> screen, String key, Object value) {
        Intent intent = new Intent(getActivity(), screen);
        // A Long goes in as a long extra, any other non-null value is cast to String, and a null
        // value adds no extra so the key is ignored.
        if (value instanceof Long) {
            intent.putExtra(key, ((Long) value).longValue());
        } else if (value != null) {
            intent.putExtra(key, (String) value);
        }
        startActivity(intent);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // Result code 8001 refetches only while no load has succeeded; other codes do nothing.
        if (resultCode == 8001 && !loaded) {
            requestHome();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view must be inflated before initViews finds its children; each new view requests
        // the data again.
        inflateView(R.layout.fragment_home);
        initViews();
        requestHome();
        return getRootView();
    }
}
