/*
 * Shows booking activities fetched from the server and opens a detail screen when one is tapped.
 * onActivityCreated triggers the first load, and the pull-up handler calls loadBookings with force
 * set. The flags are shared between loadBookings's callbacks and parseBookings: loading blocks
 * overlapping requests, loaded stops unforced repeats, and resetRequested makes the next parse
 * clear the list. The adapter holds the same list object as bookings, so parsed records appear
 * once notifyDataSetChanged is called.
 */
package cn.bribetec.mby.frames.fragments;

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

import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.data.BookingRecord;
import cn.bribetec.mby.frames.UnBookingDetailActivity;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class UnBookingFragment extends UMBaseFragment {

    private PullToRefreshListView listView;
    private BookingAdapter adapter;

    /**
     * The adapter keeps this same list object, so it must be changed in place rather than
     * reassigned.
     */
    private List<BookingRecord> bookings = new ArrayList<BookingRecord>();

    /**
     * True after the first successful reply; unforced loads then return at once.
     */
    private boolean loaded = false;
    /**
     * True while a request is in flight; every error callback resets it.
     */
    private boolean loading = false;
    private boolean refreshing = false;

    /**
     * When set, the next successful parse empties the list before appending. Each error callback
     * clears it, so a failed reload keeps the old records.
     */
    private boolean resetRequested = false;

    /**
     * Appends every record in the array. A null or empty array leaves the list and views as they
     * were. An exception stops the loop: records added before it stay, and the adapter is told.
     */
    private void parseBookings(final Object data) {
        try {
            JSONArray jsonArray = (JSONArray) data;

            // Clearing happens before the array is checked for content.
            if (resetRequested) {
                resetRequested = false;
                bookings.clear();
            }

            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    // getJSONObject throws for a non-object entry, which ends the loop and jumps
                    // to the catch.
                    BookingRecord item = new BookingRecord(jsonArray.getJSONObject(i));
                    bookings.add(item);
                }

                // update views
                adapter.notifyDataSetChanged();
            }

        } catch (Exception e) {
            e.printStackTrace();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // First load is unforced; once it succeeds, later unforced calls do nothing.
        loadBookings(getActivity(), false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateView(R.layout.fragment_un_booking);

        initViews();
        return getRootView();
    }

    private void initViews() {
        listView = (PullToRefreshListView) findChildView(R.id.lv_un_booking);
        adapter = new BookingAdapter(getActivity(), bookings);
        listView.setAdapter(adapter);

        // Universal Image Loader's PauseOnScrollListener pauses image loading during scrolls and
        // flings (the two true flags) and passes scroll events on to the inner listener.
        PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), true, true, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                synchronized (UnBookingFragment.this) {

                }
            }
        });
        listView.setOnScrollListener(listener);

        // DISABLED turns off both the pull-down and the pull-up gesture on the list.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // force skips the loaded check but still waits out a running request.
                loadBookings(getActivity(), true);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
                // The item is fetched from the list, because getItemId returns only the position,
                // not the booking id.
                BookingRecord item = (BookingRecord) parent.getAdapter().getItem(position);
                Intent intent = new Intent(getActivity(), UnBookingDetailActivity.class);
                Bundle bundle = new Bundle();
                long id1 = item.getId();
                bundle.putLong("STR_BOOKING_ACTIVITY_ID", id1);
                intent.putExtras(bundle);
                startActivity(intent);
            }

        });
    }

    /**
     * Returns at once while loading, or when already loaded and force is false. For example,
     * loaded=true with force=false does nothing, while force=true starts a new request.
     */
    public void loadBookings(final Context context, boolean force) {
        // condition for loading
        if (loading || (!force && loaded)) {
            return;
        }
        loading = true;

        String url = HttpModule.buildBookingActivityList();
        DataRequester dataRequester = new DataRequester(url, new ApiClient.SimpleApiCallback() {

            // Auth failure resets the flags and stops the refresh indicator without showing any
            // message.
            @Override
            public void onAuthFailed() {
                loading = false;
                refreshing = false;
                resetRequested = false;

                listView.onRefreshComplete();
            }

            @Override
            public void onFailure(int httpCode) {
                loading = false;
                refreshing = false;
                resetRequested = false;

                listView.onRefreshComplete();

                // A network failure opens the network error screen for a result, after the flags
                // are reset.
                NavigationHelper.startNetErrorForResult(getActivity());
            }

            @Override
            public void onDataError(int code, String message) {
                loading = false;
                refreshing = false;
                resetRequested = false;

                listView.onRefreshComplete();

                // The toast uses the context passed to loadBookings rather than the current
                // activity.
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int code, String message, Object data) {
                // Skips all work if the fragment is no longer alive when the reply arrives.
                if (!UnBookingFragment.this.isAlive()) {
                    return;
                }
                // loaded is set before parsing, so a reply that fails to parse still counts as
                // loaded.
                loaded = true;
                loading = false;
                refreshing = false;

                parseBookings(data);

                // Stops the pull-to-refresh indicator only after the new rows are in the adapter.
                listView.onRefreshComplete();
            }
        });
        dataRequester.requestWhenOnline(getActivity());
    }

    private class BookingAdapter extends BaseAdapter {

        private Context context;
        /**
         * The same list object as the fragment's bookings field, so additions there show up here.
         */
        private List<BookingRecord> bookings;

        public BookingAdapter(Context context, List<BookingRecord> bookings) {
            this.context = context;
            this.bookings = bookings;
        }

        @Override
        public int getCount() {
            return bookings.size();
        }

        @Override
        public Object getItem(int i) {
            return bookings.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Item ids are positions, not booking ids.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {

                // Passing the parent with false applies the XML root's layout params without
                // attaching the row yet.
                convertView = LayoutInflater.from(context).inflate(R.layout.item_un_booking_list, parent, false);
                BookingViewHolder holder = new BookingViewHolder();

                holder.nameView = (TextView) convertView.findViewById(R.id.tv_booking_name);
                holder.timeView = (TextView) convertView.findViewById(R.id.tv_booking_time);
                holder.statusView = (TextView) convertView.findViewById(R.id.tv_activity_status);
                holder.bookingStatusView = (TextView) convertView.findViewById(R.id.tv_booking_status);

                convertView.setTag(holder);
            }
            BookingViewHolder holder = (BookingViewHolder) convertView.getTag();
            holder.position = position;

            // Each line is a fixed label followed by one field of the BookingRecord at this
            // position.
            holder.nameView.setText("活动名：" + bookings.get(position).getName());
            holder.timeView.setText("活动时间：" + bookings.get(position).getTime());
            holder.statusView.setText("活动状态：" + bookings.get(position).getActivityTypeName());
            holder.bookingStatusView.setText("预订状态：" + bookings.get(position).getBookingTypeName());

            return convertView;
        }

        private class BookingViewHolder {
            public TextView nameView;
            public TextView timeView;
            public TextView statusView;
            public TextView bookingStatusView;

            public int position;
        }
    }
}
