/*
 * Shows the user's booking records in a pull-to-refresh list and opens BookingDetailActivity for a
 * tapped row. onCreateView builds the list and adapter, and onActivityCreated then starts the
 * first loadBookings. The adapter shares the bookings list, which parseBookings clears and refills
 * from the server's JSON array. The list's pull mode is set to disabled, and a pull-up listener is
 * registered that calls loadBookings with refresh true. The request callbacks clear the loading
 * flags and end the refresh indicator.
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
import cn.bribetec.mby.frames.BookingDetailActivity;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class BookedFragment extends UMBaseFragment {

    // 预约列表
    private PullToRefreshListView listView;
    // 预约列表适配器
    private BookingListAdapter adapter;


    /**
     * hasLoaded is set after a successful response; isLoading is checked at the start of
     * loadBookings to refuse a new request; isRefreshing and isLoadingMore are reset by the
     * callbacks.
     */
    private boolean hasLoaded = false;
    private boolean isLoading = false;
    private boolean isRefreshing = false;


    /**
     * <br/>功能简述: 列表视图的数据源
     */
    private List<BookingRecord> bookings = new ArrayList<BookingRecord>();

    private boolean isLoadingMore = false;

    /**
     * <br/>功能简述: 分析预约数据
     */
    private void parseBookings(Object data) {
        // The cast comes before clear, so data that is not a JSONArray throws and leaves the old
        // list as it was. Otherwise the list is replaced, not appended, and a null or empty array
        // leaves it empty. The same list object is kept because the adapter holds this reference.
        try {
            JSONArray entities = (JSONArray) data;
            bookings.clear();
            if (entities != null && entities.length() > 0) {
                for (int i = 0; i < entities.length(); ++i) {
                    BookingRecord booking = new BookingRecord(entities.getJSONObject(i));
                    bookings.add(booking);
                }
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            // If a record fails to parse partway, the records already added stay and the adapter
            // is still refreshed so the list matches the data.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * <br/>功能简述: 初始化页面所有控件
     */
    private void initViews() {
        listView = (PullToRefreshListView) findChildView(R.id.lv_booked);
        // 预约列表
        adapter = new BookingListAdapter(getActivity(), bookings);
        listView.setAdapter(adapter);
        // PauseOnScrollListener pauses ImageLoader while scrolling and flinging, and passes scroll
        // events on to the inner listener.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
                true, true, new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int count) {
                synchronized (BookedFragment.this) {
                    return;
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }
        }));

        // 关闭下拉刷新
        listView.setMode(PullToRefreshBase.Mode.DISABLED);

        // 刷新监听
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 重新加载数据
                loadBookings(getActivity(), true);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!AppUtils.tryAcquireClick())
                    return;
                // The item is read through parent.getAdapter(), which keeps position valid when
                // the pull-to-refresh list wraps the adapter with extra header rows.
                BookingRecord booking = (BookingRecord)parent.getAdapter().getItem(position);
                Intent intent = new Intent(getActivity(),BookingDetailActivity.class);
                Bundle bundle = new Bundle();
                // Only the booking id is passed on, under the key STR_BOOKING_ACTIVITY_ID.
                bundle.putLong("STR_BOOKING_ACTIVITY_ID", booking.getBookingId());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    /**
     * <br/>功能简述: 载入所有预约信息
     */
    public void loadBookings(final Context context, final boolean refresh) {
        // No request is made while isLoading is true. context is used only for the error toast;
        // the other steps use getActivity().
        if (isLoading) {
            return;
        }

        String url = HttpModule.buildBookingList();
        new DataRequester(url, new ApiClient.SimpleApiCallback() {
            @Override
            public void onAuthFailed() {
                // Each non-success path clears all three loading flags and stops the refresh
                // indicator, so the list is ready for another load.
                isLoading = false;
                isRefreshing = false;
                isLoadingMore = false;
                listView.onRefreshComplete();

            }

            @Override
            public void onFailure(int code) {
                isLoading = false;
                isRefreshing = false;
                isLoadingMore = false;
                listView.onRefreshComplete();
                NavigationHelper.startNetErrorForResult(getActivity());
            }

            @Override
            public void onDataError(int code, String message) {
                isLoading = false;
                isRefreshing = false;
                isLoadingMore = false;
                listView.onRefreshComplete();
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int code, String message, Object data) {
                // Results are applied only while the view exists; otherwise the flags and the list
                // stay as they were.
                if (isViewCreated()) {
                    hasLoaded = true;
                    isLoading = false;
                    isRefreshing = false;
                    parseBookings(data);
                    listView.onRefreshComplete();
                }
            }
        }).requestWhenOnline(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here, after onCreateView has created listView and the adapter that the
        // callbacks use.
        loadBookings(getActivity(), false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateView(R.layout.fragment_booked);
        initViews();
        return getRootView();
    }


    /**
     * <br/>功能简述: 列表适配器
     */
    private class BookingListAdapter extends BaseAdapter {

        private class ViewHolder {
            public TextView nameView;
            public TextView timeView;
            public TextView activityStatusView;
            public TextView bookingStatusView;
            public int position;
        }

        private Context context;
        private List<BookingRecord> bookings;

        /**
         * The adapter keeps the fragment's own bookings list, so changes made by parseBookings
         * appear once notifyDataSetChanged is called.
         */
        public BookingListAdapter(Context context, List<BookingRecord> bookings) {
            this.context = context;
            this.bookings = bookings;
        }

        @Override
        public int getCount() {
            return bookings.size();
        }

        @Override
        public Object getItem(int position) {
            return bookings.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when no recycled view is given; the ViewHolder stored as its
            // tag avoids repeating findViewById on reused rows.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_un_booking_list, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_booking_name);
                holder.timeView = (TextView) convertView.findViewById(R.id.tv_booking_time);
                holder.activityStatusView = (TextView) convertView.findViewById(R.id.tv_activity_status);
                holder.bookingStatusView = (TextView) convertView.findViewById(R.id.tv_booking_status);

                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // Each row shows four labelled lines: name, time, activity status and booking status,
            // each read from the record at this position.
            holder.position = position;
            holder.nameView.setText("活动名："+bookings.get(position).getName());
            holder.timeView.setText("活动时间："+ bookings.get(position).getTime());
            holder.activityStatusView.setText("活动状态：" + bookings.get(position).getActivityTypeName());
            holder.bookingStatusView.setText("预订状态：" + bookings.get(position).getBookingTypeName());
            return convertView;
        }
    }
}
