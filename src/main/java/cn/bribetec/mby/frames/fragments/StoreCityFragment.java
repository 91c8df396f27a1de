/*
 * Lists delivery cities and, on a tap, asks the server for that city's stores. onCreateView loads
 * the city names from DeliveryCityData, then setupViews binds the title bar and the list;
 * CityAdapter reads cities, so loading comes first. A tap passes the row id, which is the city id
 * found by name, to requestStores. requestStores builds the URL with HttpModule and starts a
 * DataRequester. A non-empty JSONArray reply records that id and opens StoreAddrFragment with the
 * array as its data. Failures and empty replies show a toast or a dialog instead.
 */
package cn.bribetec.mby.frames.fragments;

import android.app.Activity;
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
import android.widget.Toast;

import cn.bribetec.base.frames.BaseFragmentActivity;
import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.DeliveryCityData;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

import java.util.List;

import org.json.JSONArray;

public class StoreCityFragment extends UMBaseFragment {

    private List<String> cities;
    /**
     * Held as a field but only assigned and configured in setupViews.
     */
    private ListView cityList;

    private void setupViews() {
        TitleBar titleBar = (TitleBar) findChildView(R.id.tb_store_city);
        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {

            @Override
            public void onLeftClick(View v) {
                Activity activity = getActivity();
                // Finishes the activity without setting a result.
                activity.finish();
            }

            @Override
            public void onRightClick(View v, boolean newAdded) {

            }
        });

        cityList = (ListView) findChildView(R.id.lv_store_city);
        CityAdapter adapter = new CityAdapter();
        cityList.setAdapter(adapter);
        cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }

                // id is the value from CityAdapter.getItemId, i.e. the city id from
                // DeliveryCityData, not the row position.
                requestStores(id);
            }
        });
    }

    private void loadCities() {
        // Only names are loaded here; each row's id is looked up by name later, in getItemId.
        cities = DeliveryCityData.getInstance().getCityNames(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateView(R.layout.fragment_store_city);
        loadCities();
        setupViews();
        return getRootView();
    }

    /**
     * The id is sent as given to HttpModule.buildDeliverAddress and, on a non-empty reply, stored
     * as the selected address id.
     */
    private void requestStores(final long addressId) {
        String url = HttpModule.buildDeliverAddress(addressId);
        DataRequester dataRequester = new DataRequester(url, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int httpCode) {
                // The HTTP code is not inspected; every transport failure shows the same generic
                // toast.
                Toast.makeText(getActivity(), R.string.HTTP_POST_FAILED, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDataError(int errorCode, String message) {
                // When AppUtils.showDialogForCode returns true, it has handled the error and the
                // toast is skipped; otherwise the server message is shown.
                if (AppUtils.showDialogForCode(getActivity(), errorCode, message)) {
                    return;
                }

                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int code, String message, Object data) {
                // The reply can arrive after the fragment has left its activity; this check keeps
                // the cast and fragment switch below from running against a null activity.
                if (getActivity() == null) {
                    return;
                }

                // The payload is treated as a JSONArray or null; the empty check below covers both
                // null and zero entries.
                JSONArray jsonAddr = (JSONArray) data;
                if (jsonAddr != null && jsonAddr.length() > 0) {
                    // The selected id is recorded only when the city has at least one store.
                    DeliveryCityData.getInstance().setSelectedAddressId(addressId);
                    BaseFragmentActivity frameActivity = (BaseFragmentActivity) getActivity();
                    // The array becomes StoreAddrFragment's getData(), which loadAddresses parses
                    // instead of reading DeliveryCityData.
                    frameActivity.showFragmentWithData(StoreAddrFragment.class, jsonAddr);
                } else {
                    Toast.makeText(getActivity(), R.string.STORE_ADDR_EMPTY, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Starts the request; all outcomes are handled by the callback above.
        dataRequester.fetchAndLog();
    }

    /**
     * Keeps a row's TextView so recycled rows only need their text reset.
     */
    private class CityViewHolder {

        public TextView nameView;
    }

    private class CityAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return cities.size();
        }

        @Override
        public Object getItem(int position) {
            return cities.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Resolves the id by name through DeliveryCityData on every call, so a tap costs one
            // lookup.
            return DeliveryCityData.getInstance().getCityIdByName(getActivity(), cities.get(position));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are built in code: a vertical LinearLayout with centred scaled text and a
            // divider line, tagged with its holder.
            if (convertView == null) {
                LinearLayout convert = new LinearLayout(getActivity());
                convertView = convert;
                // AbsListView.LayoutParams is needed because the row's direct parent is the
                // ListView.
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                convertView.setLayoutParams(layoutParams);
                convert.setOrientation(LinearLayout.VERTICAL);

                TextView textView = new TextView(getActivity());
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                textParams.topMargin = textParams.bottomMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x20"));
                textView.setLayoutParams(textParams);
                textView.setGravity(Gravity.CENTER);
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

                CityViewHolder holder = new CityViewHolder();
                holder.nameView = textView;
                convertView.setTag(holder);
            }
            // Both new and recycled rows fall through to here, so the name always matches the
            // current position.
            CityViewHolder holder = (CityViewHolder) convertView.getTag();
            holder.nameView.setText(cities.get(position));

            return convertView;
        }
    }
}
