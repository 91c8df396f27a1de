/*
 * Shows store addresses and lets the user pick one or go on to choose a city. onCreateView
 * inflates the layout and fills addresses and storeIds through loadAddresses. It then wires the
 * title bar and the list in setupViews; the adapter reads both lists, so they must be loaded
 * first. Addresses come from DeliveryCityData or from a JSONArray passed in as fragment data,
 * which StoreCityFragment supplies. Picking an address stores it and returns it as result 501,
 * while the extra last row opens StoreCityFragment.
 */
package cn.bribetec.mby.frames.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.bribetec.base.frames.BaseFragmentActivity;
import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.DeliveryCityData;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreAddrFragment extends UMBaseFragment {

    /**
     * Row texts, index-matched with storeIds, plus one trailing city-selection label. In the JSON
     * path both lists grow together, so addresses ends one entry longer than storeIds.
     */
    private List<String> addresses;
    private List<Long> storeIds;

    public StoreAddrFragment() {
        setDiscardOnLeave(false);
    }

    private void setupViews() {
        TitleBar titleBar = (TitleBar) findChildView(R.id.tb_store_addr);
        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {

            @Override
            public void onLeftClick(View v) {
                Activity activity = getActivity();
                // Closes the whole activity without calling setResult, so the caller gets
                // Android's default cancelled result.
                activity.finish();
            }

            @Override
            public void onRightClick(View v, boolean newAdded) {

            }
        });

        ListView addrList = (ListView) findChildView(R.id.lv_store_addr);
        addrList.setAdapter(new AddressAdapter());
        addrList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When AppUtils.tryAcquireClick refuses, the tap is dropped and nothing happens.
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }

                //选择城市
                if (position == addresses.size() - 1) {
                    BaseFragmentActivity frameActivity = (BaseFragmentActivity) getActivity();
                    frameActivity.showFragment(StoreCityFragment.class);

                } else {
                    String addr = addresses.get(position);
                    // Records the choice in the shared DeliveryCityData singleton before returning
                    // it to the caller.
                    DeliveryCityData.getInstance().setCurrentAddress(addr);
                    Activity activity = getActivity();
                    Intent intent = new Intent();

                    intent.putExtra("STORE_SELECT_ADDR", addr);
                    // The id comes from getItemId, which is the store id for address rows: with
                    // storeIds [12, 40], tapping row 0 sends 12.
                    intent.putExtra("STORE_SELECT_ID", id);
                    // Result code 501 carries both extras back to the activity that started this
                    // one.
                    activity.setResult(501, intent);
                    activity.finish();
                }
            }
        });
    }

    /**
     * With no fragment data, ids and names come from DeliveryCityData. Otherwise the data is read
     * as an array of objects with "id" and "address". Non-object entries are skipped, a missing id
     * becomes 0 and a missing address becomes "". Example: [{"id":7,"address":"A"}, 5] yields
     * storeIds [7] and addresses ["A", city label].
     */
    private void loadAddresses() {

        if (getData() == null) {
            storeIds = DeliveryCityData.getInstance().getAddressIds(getActivity());
            addresses = DeliveryCityData.getInstance().getAddressNames(getActivity());
        } else {
            JSONArray jsonAddr = (JSONArray) getData();

            storeIds = new ArrayList<>();
            addresses = new ArrayList<>();

            for (int i = 0; i < jsonAddr.length(); ++i) {
                JSONObject jso = jsonAddr.optJSONObject(i);
                if (jso != null) {
                    storeIds.add(jso.optLong("id", 0));
                    addresses.add(jso.optString("address", ""));
                }
            }
        }
        // The city label is added only when a list exists; setupViews relies on it being the final
        // row.
        if (addresses != null) {
            addresses.add(getString(R.string.str_city_select));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateView(R.layout.fragment_store_addr);
        // Must run before setupViews, because the adapter created there reads addresses and
        // storeIds directly.
        loadAddresses();
        setupViews();
        return getRootView();
    }

    /**
     * Keeps a row's TextView so a recycled row is rebound without being built again.
     */
    private class AddressViewHolder {

        public TextView addressView;
    }

    private class AddressAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return addresses.size();
        }

        @Override
        public Object getItem(int position) {
            return addresses.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The last entry is the city selection item and has no store id
            if (position < storeIds.size()) {
                return storeIds.get(position);
            }
            // Falls back to the position: with two store ids, the city row at position 2 gets id
            // 2.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are built in code as a vertical LinearLayout: centred text, then a thin
            // divider. Margins and divider height are sized through UIAttr.getUIScale.
            if (convertView == null) {
                LinearLayout convert = new LinearLayout(getActivity());
                convertView = convert;
                // AbsListView.LayoutParams is used because the row's parent is the ListView
                // itself.
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                convertView.setLayoutParams(layoutParams);
                convert.setOrientation(LinearLayout.VERTICAL);

                TextView textView = new TextView(getActivity());
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                textParams.topMargin = textParams.bottomMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x20"));
                textView.setLayoutParams(textParams);
                textView.setGravity(Gravity.CENTER);
                // COMPLEX_UNIT_PX applies the scaled value as raw pixels, with no further density
                // conversion.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        UIAttr.getUIScale(getString(R.string.middle_text_size)));
                textView.setTextColor(getResources().getColor(R.color.theme_color1));
                convert.addView(textView);

                View lineView = new View(getActivity());
                LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        NumberUtils.roundToInt(UIAttr.getUIScale("x2")));
                lineView.setLayoutParams(viewParams);
                lineView.setBackgroundResource(R.color.dark_gray);
                convert.addView(lineView);

                AddressViewHolder holder = new AddressViewHolder();
                holder.addressView = textView;
                convertView.setTag(holder);
            }
            // Fresh and recycled rows both reach this point, so the text is always rebound for the
            // current position.
            AddressViewHolder holder = (AddressViewHolder) convertView.getTag();
            holder.addressView.setText(addresses.get(position));

            return convertView;
        }
    }

}
