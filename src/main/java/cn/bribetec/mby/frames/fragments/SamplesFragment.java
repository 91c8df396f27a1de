/*
 * Shows the user's samples in a paged pull-to-refresh list, lets rows be selected and edited,
 * sends them to the server, and keeps an operate bar's select-all box in step with the selection.
 * fetchSamples requests the page after pageIndex, and parseSamples appends the parsed rows to the
 * samples list that SampleAdapter shares by reference. updatePageInfo decides whether further
 * paging stays enabled. Quantity and remark edits are queued in the adapter and pushed by
 * syncEdits when the fragment pauses or its view is destroyed. Selection is a position-keyed map
 * inside the adapter, and its changes reach update() through an Observable.
 */
package cn.bribetec.mby.frames.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.controls.NumberSelector;
import cn.bribetec.mby.controls.OperateBar;
import cn.bribetec.mby.controls.RoundAngleImageView;
import cn.bribetec.mby.data.SampleData;
import cn.bribetec.mby.dialog.LoadingDialog;
import cn.bribetec.mby.dialog.TipDialog;
import cn.bribetec.mby.frames.SampleOrderConfirmActivity;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click handler for both operate-bar buttons and as the Observer that receives
 * selection changes from its adapter's notifier.
 */
public class SamplesFragment extends UMBaseFragment 
	implements Observer, View.OnClickListener
{
	/**
	 * 是否加载过数据
	 */
	private boolean hasLoaded = false;
	/**
	 * 是否正在加载
	 */
	private boolean isLoading = false;
	/**
	 * 是否正在翻页加载（用于滑动加载只能同时拉一个）
	 */
	private boolean isLoadingMore = false;
	/**
	 * 列表
	 */
	private PullToRefreshListView listView;
	/**
	 * 当前页
	 */
	private int pageIndex = 0;
	/**
	 * 总页数
	 */
	private int pageCount = Integer.MAX_VALUE;
	/**
	 * 适配器
	 */
	private SampleAdapter adapter;
	/**
	 * 样本集合
	 */
	private List<SampleData> samples = new ArrayList<SampleData>();
	/**
	 * 操作条
	 */
	private OperateBar operateBar;
	/**
	 * 是否重置
	 */
	private boolean resetRequested = false;
	/**
	 * 待更新的页码
	 */
	private int pendingIndex = 0;
	/**
	 * 是否提交中
	 */
	private boolean isSubmitting = false;

	/**
	 * 根据响应更新页数信息
	 * @param pageCount 总页数
	 * @param pageIndex 当前页
	 */
	private void updatePageInfo(int pageCount, int pageIndex) {
		// The stored page number is what the next fetch builds on, since fetchSamples asks for
		// pageIndex + 1.
		this.pageCount = pageCount;
		this.pageIndex = pageIndex;
		
		// Paging stays enabled only while pages remain: page_index 2 of page_count 3 sets
		// PULL_FROM_END, while 3 of 3 disables the pull gesture. The scroll listener stops on the
		// same comparison.
		if (this.pageIndex >= this.pageCount)
			listView.setMode(PullToRefreshBase.Mode.DISABLED);
		else
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
	}
	
	/**
	 * 解析数据
	 */
	private void parseSamples(JSONObject jd) {

		try {
			// 更新页数
			int pageCount = jd.optInt("page_count", 0);
			// A response without page fields gives 1000 against 0, so pageIndex >= pageCount and
			// paging is switched off.
			int pageIndex = jd.optInt("page_index", 1000);
			// Page info is applied before any product is parsed, so it changes even if a later
			// product throws.
			updatePageInfo(pageCount, pageIndex);
			// 解析数据
			JSONArray ps = jd.optJSONArray("products");
			// 如果需要重置
			if (resetRequested) {
				// The reset flag is consumed here, so only one response clears the list. Without a
				// reset, each page is appended after the rows already shown.
				resetRequested = false;
				samples.clear();
			}
			// 如果有数据
			if (ps != null && ps.length() > 0) {
				
				// Rows are added to the same list object the adapter holds, so no new list has to
				// be handed to it.
				for (int i = 0; i < ps.length(); i++) {
					
					SampleData sample = new SampleData(ps.getJSONObject(i));
					samples.add(sample);
				}

				// The adapter is refreshed only when the page brought rows. An empty page still
				// updates paging and any reset clear.
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			// A parse failure is only printed, and rows added before the failing element stay in
			// the list.
			e.printStackTrace();
		}
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		
		// Runs after inflateView in onCreateView, so the child views exist to be found.
		listView = (PullToRefreshListView) findChildView(R.id.lv_samples);
		// 添加适配器
		adapter = new SampleAdapter(getActivity(), samples, this);
		// The adapter gets the fragment's own samples list and the fragment as selection observer.
		// List changes here appear after notifyDataSetChanged, and selection changes come back
		// through update().
		listView.setAdapter(adapter);
		
		// 滚动监听
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true, new AbsListView.OnScrollListener() {
			
			// The wrapping PauseOnScrollListener pauses image loading while scrolling and flinging
			// (the two true flags) and forwards scroll events here; state changes need no
			// handling.
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Checking and setting isLoadingMore under one lock lets only one scroll-triggered
				// page load start at a time.
				synchronized (SamplesFragment.this) {
					// 已经翻到最后一页了
					if (pageIndex >= pageCount)
						return;

					// 已经在加载中了
					if (isLoadingMore)
						return;

					// 初始时
					if (firstVisibleItem <= 0 ||
						totalItemCount  <= 0)
						return;
					
					// 判断是否到达了加载点
					if (firstVisibleItem + visibleItemCount + 4 >= totalItemCount) {
						// Loading starts once the last visible row is within four of the end:
						// firstVisibleItem 10 with 6 visible and 20 total gives 10 + 6 + 4 = 20 >=
						// 20. While the first row is still at the top, nothing is triggered.
						isLoadingMore = true;
						// The call is forced so that the hasLoaded guard in fetchSamples does not
						// block later pages. Every callback of that request clears isLoadingMore
						// again.
						fetchSamples(getActivity(), true);

						return;
					}
				}
			}
		}));
		// 禁用上下拉
		listView.setMode(PullToRefreshBase.Mode.DISABLED);
		// 设置上拉加载监听
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

				// Pull-up also forces the next page but does not set isLoadingMore. The isLoading
				// guard inside fetchSamples still prevents two requests at once.
				fetchSamples(getActivity(), true);
			}
		});
		// 商品点击跳转到详细页面
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 防止连续点击
				if (!AppUtils.tryAcquireClick())
					return;
				
				// Opens the product for the sample found by the click position in the shared
				// samples list.
				NavigationHelper
						.openProductWithoutExtras(getActivity(), samples.get(position), true);
			}
		});
		
		// 操作栏
		operateBar = (OperateBar) findChildView(R.id.opb_samples);
		// Both operate-bar views route to this fragment's onClick, which tells them apart by view
		// id.
		operateBar.rightSecondView.setText(R.string.str_sample_order);
		operateBar.rightSecondView.setOnClickListener(this);
		operateBar.define2Button.setText(R.string.str_sample_delete);
		operateBar.define2Button.setOnClickListener(this);
		// Checking select-all rebuilds the adapter's selection from the whole list, and unchecking
		// it empties the selection.
		operateBar.setOnSelectedAllListener(new OperateBar.OnSelectedAllListener() {
			
			@Override
			public void onSelectedAllChanged(View select, boolean checked) {
				
				// 更新选择
				adapter.selectAll(checked);
			}
		});
		operateBar.toggleVisibility(false, true);
	}
	
	/**
	 * 移除选中项中的无效样本后打开订单确认
	 */
	private void deleteSelected() {
		// 移除无效样本
		boolean removed = false;
		// Iterates the live values view of the adapter's selection map, so iterator removal drops
		// entries from the selection itself. A status above zero marks a sample invalid, as in
		// hasInvalidSamples.
		Iterator<SampleData> dataIterator = adapter.getSelectedMap().values().iterator();
		while(dataIterator.hasNext()) {
			SampleData data = dataIterator.next();
			if (data.getStatus() > 0) {
				dataIterator.remove();
				removed = true;
			}
		}
		
		// 因为集合改变没有触发观察者更新
		if (removed) {
			// Removal through the iterator bypasses SelectionNotifier, so the rows and the
			// select-all state are refreshed by hand here.
			adapter.notifyDataSetChanged();
			update(null, adapter.getSelectedMap());
			// 如果没有有效数据了
			if (adapter.getSelectedMap().size() == 0) {
				// If every selected sample was invalid, nothing is left to order and the
				// confirmation screen is not opened.
				Toast.makeText(getActivity(), R.string.SAMPLE_EMPTY, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
		// 打开订单
		openConfirm();
	}
	
	/**
	 * 提交选中样本的操作请求
	 */
	private void submitOrder() {
		// 提示框
		final LoadingDialog dialog = LoadingDialog.create(getActivity());
		// The loading dialog is dismissed in each of the four callbacks, whatever the outcome.
		dialog.show();
		// 组装请求数据
		Map<Integer, SampleData> selectedMap = adapter.getSelectedMap();
		Collection<SampleData> selectedDatas = selectedMap.values();
		// Copies the selection into an array in the map's iteration order, sized from the map so
		// that every slot is filled.
		SampleData[] datas = new SampleData[selectedMap.size()];
		int i = 0;
		Iterator<SampleData> selIter = selectedDatas.iterator();
		while(selIter.hasNext()) 
			datas[i++] = selIter.next();
		// 请求数据
		String url = HttpModule.buildSampleShoppingOperate(datas, 0);
		// The URL carries the selected samples with operation code 0. Only a success removes them
		// from the list and clears the selection; failures leave both untouched.
		new DataRequester(url, new ApiClient.SimpleApiCallback() {
			
			@Override
			public void onFailure(int code) {
				dialog.dismiss();
				// A network failure opens the net-error screen for a result, which comes back
				// through onFragmentResult.
				NavigationHelper.startNetErrorForResult(getActivity());
			}
			
			@Override
			public void onDataError(int code, String errMsg) {
				dialog.dismiss();
				Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onSuccess(int code, String msg, Object data) {
				dialog.dismiss();
				
				// 删除选中项
				removeSelected();
			}

			@Override
			public void onAuthFailed() {
				dialog.dismiss();
			}
		}).requestWhenOnline(getActivity());
	}
	
	/**
	 * 提交编辑
	 */
	private synchronized void syncEdits() {
		
		// Reads the adapter's live change list rather than a copy, so a successful request can
		// prune it in place.
		final List<SampleData> changedList = adapter.getChangedSamples();
		
		// 如果待同步的数据>0
		if (!isSubmitting && changedList.size() > 0) {
			// isSubmitting stops a second sync from starting while one is in flight. Every
			// callback resets it, so a failed sync is retried at the next pause or view
			// destruction.
			isSubmitting = true;
			// 组装请求数据
			final SampleData[] datas = new SampleData[changedList.size()];
			int i = 0;
			Iterator<SampleData> it = changedList.iterator();
			while(it.hasNext())
				datas[i++] = it.next();
			// The array is a snapshot of the change list sent with operation code 2, and it fixes
			// which objects this request covers.
			String url = HttpModule.buildSampleShoppingOperate(datas, 2);
			new DataRequester(url, new ApiClient.SimpleApiCallback() {
				
				@Override
				public void onFailure(int code) {
					
					// 用于重开活动后再次提交
					isSubmitting = false;
				}
				
				@Override
				public void onDataError(int code, String errMsg) {
					
					isSubmitting = false;
				}
				
				@Override
				public void onSuccess(int code, String msg, Object data) {
					
					// 请求成功后清空已提交的编辑数据
					Iterator<SampleData> sentIter = changedList.iterator();
					// Only entries identical by reference to the ones sent are removed.
					// recordChange stores a new object for each edit, so an edit made while the
					// request was in flight replaces its sent entry with one that stays for the
					// next sync.
					while (sentIter.hasNext()) {
						SampleData current = sentIter.next();
						for (SampleData sent : datas) {
							if (current == sent) {
								sentIter.remove();
								break;
							}
						}
					}
					isSubmitting = false;
				}

				@Override
				public void onAuthFailed() {

					isSubmitting = false;
				}

			}).requestWhenOnline(getActivity());
		}
	}
	
	/**
	 * 打开确认页面
	 */
	private void openConfirm() {
		// 取出选中项
		Collection<SampleData> selectedDatas = adapter.getSelectedMap().values();
		// Copies the selection before removeSelected clears it, because the values view would
		// otherwise be empty by the time the Intent is built.
		List<SampleData> sendDatas = new ArrayList<SampleData>();
		for (Object obj : selectedDatas) {
			sendDatas.add((SampleData) obj);
		}
		
		// 删除选中项
		removeSelected();
				
		// 打开订单确认页面（传入样本列表）
		Intent confirmIntent = new Intent(getActivity(), SampleOrderConfirmActivity.class);
		// The samples have already been removed from this list and the selection cleared when the
		// confirmation screen opens.
		Bundle data = new Bundle();
		// The list travels under the key SAMPLEORDER_CONFIRM, which the receiving screen reads it
		// by.
		data.putSerializable("SAMPLEORDER_CONFIRM", 
									(Serializable)sendDatas);
		confirmIntent.putExtras(data);
		getActivity().startActivity(confirmIntent);
	}
	
	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		
		// Passes the result to super.onActivityResult. A reload follows only for result codes 101
		// or 8001, and only if no page has loaded yet.
		super.onActivityResult(requestCode, resultCode, data);
		
		// 特定结果码下重新加载数据
		if (resultCode == 101 || 
			resultCode == 8001)
			// 没有加载过执行查询操作
			if (!hasLoaded) 
				fetchSamples(getActivity(), false);
	}
	
	
	/**
	 * 获取样本信息
	 * @param context 上下文
	 * @param forced 是否强制加载
	 */
	public void fetchSamples(final Context context, boolean forced) {
		
		// 正在加载或者已加载过且不是强制加载的情况不执行查询操作
		if (isLoading || (!forced && hasLoaded))
			return;
		// Set before the request goes out and cleared in every callback. A completed first load
		// also blocks non-forced calls, so only forced calls fetch further pages.
		isLoading = true;
		
		// 组装请求数据
		String url = HttpModule.buildSampleList(pageIndex + 1);
		// Always asks for the page after the stored one, so the first load requests page 1 from
		// pageIndex 0.
		new DataRequester(url, new ApiClient.SimpleApiCallback() {
			
			@Override
			public void onFailure(int code) {
				
				// Failure paths clear every loading flag and drop a pending reset, so the next
				// attempt starts from a clean state.
				isLoading = false;
				isLoadingMore = false;
				resetRequested = false;
				// A recorded pendingIndex above zero replaces pageIndex and is then cleared.
				if (pendingIndex > 0) {
					pageIndex = pendingIndex;
					pendingIndex = 0;
				}
				// Ends any pull-gesture indicator so the list leaves its refreshing state.
				listView.onRefreshComplete();
				
				NavigationHelper.startNetErrorForResult(getActivity());
			}
			
			@Override
			public void onDataError(int code, String errMsg) {
				
				isLoading = false;
				isLoadingMore = false;
				resetRequested = false;
				if (pendingIndex > 0) {
					pageIndex = pendingIndex;
					pendingIndex = 0;
				}
				listView.onRefreshComplete();
				
				Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onSuccess(int code, String msg, Object data) {
				// Skips all updates when isAlive() reports false, since they would touch the
				// fragment's views.
				if (!isAlive())
					return;

				// hasLoaded is set before parsing, so later non-forced calls from
				// onActivityCreated or onFragmentResult do nothing.
				hasLoaded = true;
				
				isLoading = false;
				isLoadingMore = false;
				// 重置待更新页码
				pendingIndex = 0;
				// 解析响应
				parseSamples((JSONObject)data);
				
				listView.onRefreshComplete();
			}

			@Override
			public void onAuthFailed() {
				
				isLoading = false;
				isLoadingMore = false;
				resetRequested = false;
				if (pendingIndex > 0) {
					pageIndex = pendingIndex;
					pendingIndex = 0;
				}
				listView.onRefreshComplete();
			}
		}).requestWhenOnline(getActivity());
	}
	

	/**
	 * 移除已经选择的项目
	 */
	public void removeSelected() {
		// 把选择中的样本去除
		Map<Integer, SampleData> selectedMap = adapter.getSelectedMap();
		// Removes each selected sample from the shared list by equals. Selection keys are row
		// positions, which shift once rows go, so the selection is cleared right after.
		for(SampleData data : selectedMap.values()) {
			
			if (samples.contains(data))
				samples.remove(data);
		}
		
		// 清空选择
		adapter.clearSelection();
	}
	/**
	 * 选中样本中是否有无效商品
	 */
	public boolean hasInvalidSamples() {
		// Scans only the selected samples, and a status above zero is what counts as invalid.
		Map<Integer, SampleData> selectedMap = adapter.getSelectedMap();
		for(SampleData data : selectedMap.values()) {
			
			if (data.getStatus() > 0)
				return true;
		}
		
		return false;
	}
	/**
	 * 适配器
	 */
	private class SampleAdapter extends BaseAdapter {
		
		/**
		 * This is the same list object as the fragment's samples, so the fragment's additions and
		 * removals are what this adapter shows.
		 */
		private List<SampleData> samples;
		private Context context;
		// 单选结果集合
		private Map<Integer, SampleData> selectedSamples = new HashMap<Integer, SampleData>();
		// 记录样本编辑内容
		private List<SampleData> changedSamples = new ArrayList<SampleData>();
		// 获取焦点的位置（恢复刷新后获取焦点）
		private int focusedPosition = -1;
		/**
		 * Observable that reports the selection map to the fragment's update() after each change.
		 */
		SelectionNotifier notifier;
		private DisplayImageOptions displayOptions;
		private ImageLoader imageLoader;
		
		
		public SampleAdapter(Context context, List<SampleData> samples, Observer observer) {
			
			this.context = context;
			this.samples = samples;
			
			// 初始化被观察者
			notifier = new SelectionNotifier();
			// The fragment passed in becomes the observer of selection changes. The shared image
			// options below also cache on disc and decode as RGB_565.
			notifier.addObserver(observer);
			// 初始化图片加载器
			displayOptions = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.img_loading)          // 设置图片下载期间显示的图片
					.showImageOnFail(R.drawable.img_error)  // 设置图片加载失败时显示的图片
					.cacheOnDisc(true) 
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
			imageLoader = ImageLoader.getInstance();
		}
		
		// 设置备注
		private void showRemarkDialog(final SampleData sample) {
			
			// 备注弹出框
			final Dialog dialog = new Dialog(getActivity(), R.style.AppDialogStyle);
			// Builds the remark dialog on the activity, prefilled with the sample's current
			// remark.
			View dView = LayoutInflater.from(getActivity())
					.inflate(R.layout.dialog_sample_order, null);
			dView.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.WRAP_CONTENT));
			final EditText descEdit = (EditText) dView.findViewById(R.id.et_sample_desc);
			descEdit.setText(sample.getRemark());
			
			View.OnClickListener dialogClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 防止连续点击
					if (!AppUtils.tryAcquireClick())
						return;
				
					// Clicks are throttled. Close saves the remark and dismisses, refresh only
					// dismisses, and any other id returns without dismissing.
					switch (v.getId()) {
					
						case R.id.btn_sample_refresh:
							break;
							
						case R.id.btn_sample_close:
							
							String value = descEdit.getText().toString();
							// The remark is written into the live sample, and a new object built
							// from it is queued for syncing. A selected sample also re-notifies
							// the selection so the operate bar can refresh.
							sample.setRemark(value);
							recordChange(sample);
							// 更新操作条上显示的数量
							if (selectedSamples.containsValue(sample))
								notifier.notifySelection(selectedSamples);
							break;

						default:
							return;
					}
					dialog.dismiss();
				}
			};
			dView.findViewById(R.id.btn_sample_close).setOnClickListener(dialogClickListener);
			dView.findViewById(R.id.btn_sample_refresh).setOnClickListener(dialogClickListener);
			dialog.setContentView(dView);
			dialog.show();
		}
		
		// 通知选择集合的变化
		private class SelectionNotifier extends Observable {
			
			public void notifySelection(Map<Integer, SampleData> selected) {
				// setChanged is required, because Observable.notifyObservers does nothing unless
				// the changed flag is set.
				setChanged();
				notifyObservers(selected);
			}
		}
		// 记录对样本的编辑（产品id相同或样本id相同视为同一个样本）
		private void recordChange(SampleData sample) {
			// 移除已经编辑过的
			Iterator<SampleData> changedIter = changedSamples
					.iterator();
			
			SampleData change;
			// Drops the first queued entry with the same product id, or the same non-zero sample
			// id, before appending a new object built from the sample. Repeated edits of one
			// sample therefore replace each other instead of piling up.
			while (changedIter
					.hasNext()) {
				
				change = changedIter.next();
				// 产品id相同，或样本id非0且相同
				if (change.getProId() == sample.getProId() ||
					(0 != sample.getSysId() &&	change.getSysId() == sample.getSysId())) {
					changedIter.remove();
					break;
				}
			}
			// 更新编辑
			changedSamples.add(new SampleData(sample));
		}
		
		/**
		 * Returns the live map, not a copy, so callers that remove from it change the selection
		 * directly, as deleteSelected does.
		 */
		public Map<Integer, SampleData> getSelectedMap() {
			
			return selectedSamples;
		}
		// 全选
		public void selectAll(boolean checked) {
			// Keys are list positions 0 to size - 1. After rebuilding, rows redraw with the new
			// check state and the observers are told.
			selectedSamples.clear();
			
			if (checked)
				for (int i = 0; i < samples.size(); i++)
					selectedSamples.put(i, samples.get(i));
			// 更新界面
			notifyDataSetChanged();
			// 通知
			notifier.notifySelection(selectedSamples);
		}
		
		public void clearSelection() {
			selectedSamples.clear();
			// 更新界面
			notifyDataSetChanged();
			notifier.notifySelection(selectedSamples);
		}
		
		/**
		 * Live list shared with syncEdits, which prunes sent entries from it.
		 */
		public List<SampleData> getChangedSamples() {
			return changedSamples;
		}

		@Override
		public int getCount() {
			
			return samples.size();
		}

		@Override
		public Object getItem(int position) {
			
			return samples.get(position);
		}

		@Override
		public long getItemId(int position) {
			
			// Item ids are simply positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Listeners are attached once per newly inflated row and read holder.position at click
			// time, so a recycled row acts on the sample it currently shows.
			if (null == convertView) {
				
				convertView = LayoutInflater.from(context).inflate(R.layout.item_sample, parent, false);
				
				final ViewHolder holder = new ViewHolder();
				// 单选
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_single_select);
				holder.checkBox.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The checkbox's own state after the click decides whether the position is
						// added to or removed from the selection.
						SampleData selected = samples.get(holder.position);
						
						// 改变按钮状态
						if (((CheckBox)v).isChecked())
							selectedSamples.put(holder.position, selected);
						else
							selectedSamples.remove(holder.position);
						
						notifier.notifySelection(selectedSamples);
					}
				});
				AppUtils.expandTouchArea(holder.checkBox, new Rect(50, 100, 20, 50));
				// 预览图
				holder.preview = (RoundAngleImageView) convertView
						.findViewById(R.id.iv_product_preview);
				holder.preview.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// 防止连续点击
						if (!AppUtils.tryAcquireClick())
							return;
						
						NavigationHelper.openProductWithoutExtras(context, 
								samples.get(holder.position), true);
					}
				});
				// 设置
				holder.optionView = (TextView) convertView.findViewById(R.id.tv_product_option);
				holder.optionView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// 防止连续点击
						if (!AppUtils.tryAcquireClick())
							return;
					
						SampleData sample = (SampleData) getItem(holder.position);
						
						showRemarkDialog(sample);
					}
				});
				// 标题
				holder.titleView = (TextView) convertView.findViewById(R.id.tv_product_title);
				// 备注
				holder.remarkView = (TextView) convertView
						.findViewById(R.id.tv_product_remark);
				// 数量选择框
				holder.numberSelector = (NumberSelector) convertView
						.findViewById(R.id.ns_product_num);
				// 最小值为1
				holder.numberSelector.setMinNumber(1);
				// 数量变更改变商品对应的数量值
				holder.numberSelector
						.setOnNumberChangedListener(new NumberSelector.OnNumberChangedListener() {

							@Override
							public void onNumberChanged(double number) {
								
								// An edit is recorded only when the number really differs, so a
								// callback carrying the stored value queues nothing. A selected
								// row still re-notifies the selection.
								SampleData sample = (SampleData) getItem(holder.position);
								// 数量变更记录编辑信息
								if (sample.getNumber() != number) {
									sample.setNumber(number);
									recordChange(sample);
								}
								
								// 已经选中的通知选择变化
								if (selectedSamples.containsValue(sample))
									notifier.notifySelection(selectedSamples);
							}
						});
				// 记录获取焦点的位置
				holder.numberSelector.getEditView().setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						
						// Remembers the row whose quantity field was last touched so getView can
						// return focus to it after a redraw. Returning false lets the edit field
						// handle the touch as usual.
						if (event.getAction() == MotionEvent.ACTION_UP)
							focusedPosition = holder.position;
						
						return false;
					}
				});
				// 计量商品数量
				holder.numberText = (TextView) convertView.findViewById(R.id.tv_product_num);
				// 状态
				holder.errorIcon = (ImageView) convertView.findViewById(R.id.iv_sample_error);
				convertView.setTag(holder);
			}
			
			ViewHolder holder = (ViewHolder) convertView.getTag();
			// Position is refreshed on every bind, which is what the listeners above rely on.
			holder.position = position;
			// 设置数据
			holder.titleView.setText(samples.get(position).getProName());
			holder.remarkView.setText(samples.get(position).getRemark());
			holder.numberSelector.setNumber(samples.get(position).getNumber());
			holder.numberText.setText("" + samples.get(position).getNumber());
			// 检测无效
			int status = samples.get(position).getStatus();
			// Invalid samples show an error icon and a read-only quantity text instead of the
			// selector. Both branches set all three views because rows are recycled.
			if (status > 0) {
				holder.errorIcon.setVisibility(View.VISIBLE);
				holder.errorIcon.setImageResource(AppUtils.getErrorDrawable(status));
				holder.numberSelector.setVisibility(View.GONE);
				holder.numberText.setVisibility(View.VISIBLE);
			} else {
				holder.errorIcon.setVisibility(View.GONE);
				holder.numberSelector.setVisibility(View.VISIBLE);
				holder.numberText.setVisibility(View.GONE);
			}
			// Check state comes from the selection map by position, set both ways because the row
			// may be recycled.
			if (selectedSamples.containsKey(position))
				holder.checkBox.setChecked(true);
			else
				holder.checkBox.setChecked(false);
			
			// 重新获取焦点
			if (focusedPosition != -1 && focusedPosition == position)
				holder.numberSelector.getEditView().requestFocus();
			else {
				holder.numberSelector.getEditView().clearFocus();
			}
			
			String previewImage = samples.get(position).getFileName();
			String previewUrl = HttpModule.getProductSmallImageUrl(previewImage);
			// Images load asynchronously through the shared loader, using this adapter's options
			// and the listener from AppUtils.
			imageLoader.displayImage(previewUrl, holder.preview, displayOptions, AppUtils.getImageListener());
			
			return convertView;
		}
		
		/**
		 * Per-row view cache kept in the row's tag.
		 */
		private class ViewHolder {
			// 选择
			public CheckBox checkBox;
			// 预浏览图
			public RoundAngleImageView preview;
			// 设置
			public TextView optionView;
			// 标题
			public TextView titleView;
			// 备注或者颜色型号
			public TextView remarkView;
			// 数量选择（无效状态时隐藏）
			public NumberSelector numberSelector;
			// 计量商品数量（错误状态时使用）
			public TextView numberText;
			// 无效提示
			public ImageView errorIcon;
			// 当前view在列表中的位置
			public int position;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);

		// The first load is non-forced, so it does nothing if a page has already loaded.
		fetchSamples(getActivity(), false);
	}
	@Override
	public void onClick(View v) {
		// 防止连续点击
		if (!AppUtils.tryAcquireClick())
			return;
		
		// Every click is throttled by AppUtils before the id is checked.
		switch(v.getId()) {
		
			// 删除
			case R.id.btn_opb_define2: 
				// With a selection, the define2 button sends it to the server, and submitOrder
				// removes it locally on success.
				if (adapter.getSelectedMap().size() > 0)
					submitOrder();
				else
					Toast.makeText(getActivity(), R.string.PLZ_SELECT_PRODUCT, Toast.LENGTH_SHORT).show();
				
				break;
			// 下单
			case R.id.tv_opb_right_2nd:
				
				// Ordering needs a selection. If any selected sample is invalid, the tip dialog's
				// right button drops the invalid ones and continues, while the left button does
				// nothing.
				if (adapter.getSelectedMap().size() > 0)
					if (hasInvalidSamples()) {
						TipDialog tipDialog = new TipDialog(getActivity(),
								R.style.AppDialogStyle, new TipDialog.OnTipButtonListener() {
									
									@Override
									public void onRightClick() {
										// 移除无效样本后下单
										deleteSelected();
									}
									
									@Override
									public void onLeftClick() {
										// nothing
									}
								});
						tipDialog.setMessage(getString(R.string.SAMPLE_DATAS_CONTAIN_ERROR));
						tipDialog.show();
					} else
						deleteSelected();
				else
					Toast.makeText(getActivity(), R.string.PLZ_SELECT_PRODUCT, Toast.LENGTH_SHORT).show();
				break;
		}
	}
	
	
	// 视图
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The layout is inflated before initViews, which looks up children inside it.
		inflateView(R.layout.fragment_samples);
		
		initViews();
		
		return getRootView();
	}
	
	@Override
	public void onDestroyView() {
		
		// 提交编辑
		syncEdits();
		
		// Edits are synced before the superclass tears down the view. The isSubmitting guard stops
		// this call from starting a second request while a sync begun in onPause is still running.
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		
		syncEdits();
		
		super.onPause();
	}
	
	/**
	 * 选中列表改变的时候改变全选按钮的状态
	 */
	@Override
	public void update(Observable observable, Object data) {
		
		// The data is the adapter's selection map, from either the notifier or deleteSelected.
		// Select-all is ticked only for a non-empty list that is fully selected: 5 of 5 ticks it,
		// while 0 of 0 leaves it unticked.
		Map<Integer, SampleData> selected = (Map<Integer, SampleData>) data;
		boolean isAllSelected = samples.size() > 0 && 
								selected.size() == samples.size();
		operateBar.setAllSelectChecked(isAllSelected);
	}
}
