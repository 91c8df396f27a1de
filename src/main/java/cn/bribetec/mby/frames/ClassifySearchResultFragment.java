/*
 * Shows product search results in a pull-to-refresh grid, one page at a time, and appends each
 * page as it arrives. loadProducts builds the request URL from the keyword, sort field and page,
 * using the category name when searchType is 1 and the filter values otherwise. Its callbacks
 * update paging, add SearchData items to products and refresh the adapter. The adapter holds that
 * same list. Scrolling near the end or pulling from the end asks for the next page, and pulling
 * from the start clears the list and reloads. The loading, loadingMore and requestSerial fields
 * keep requests from overlapping, and onCreateView must run before any load because loading uses
 * productGrid and adapter.
 */
package cn.bribetec.mby.frames;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.base.ui.UIImageView;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.controls.RoundAngleImageView;
import cn.bribetec.mby.data.SearchData;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassifySearchResultFragment extends UMBaseFragment
{
	public static String logTag = "ClassifySearchResultFragment";

	// 查询关键字
	private String keyword;
	// 加载结束标记
	private boolean loaded = false;
	// 排序标记
	private String sortField = "";
	// 产品列表
	private PullToRefreshGridView productGrid;
	// 当前加载状态，加载中不重复加载
	private boolean loading = false;
	// 正在加载更多
	private boolean loadingMore = false;
	// 列表数据
	private List<SearchData> products = new ArrayList<SearchData>();
	// 筛选条件
	private ArrayList<ArrayList<String>> filterValues = new ArrayList<ArrayList<String>>();
	// 产品列表适配器
	private ProductAdapter adapter;
	// 显示方式，是否是从分类处进入的
	private int searchType = 0;
	// 当前页码
	private int pageIndex = 0;
	// 总页数
	private int pageCount = Integer.MAX_VALUE;
	// 正序/倒序标志
	private boolean descending = false;
	// 当前产品所属分类名称
	private String categoryName;
	// 返回顶部
	private UIImageView toTopButton;
	// 屏幕高度
	private int screenHeight;
	// Serial of the latest request; responses of older requests are ignored.
	private int requestSerial = 0;

	/**
	 * 更新分页状态
	 *
	 * @param pageCount
	 * @param pageIndex
	 */
	private void updatePaging(int pageCount, int pageIndex)
	{
		// Stores the server's paging and picks the allowed pull direction. With pageCount 5 and
		// pageIndex 1 the mode is PULL_FROM_END, so the next pull asks for page 2. With 1 and 1 it
		// is PULL_FROM_START, which leaves only refresh. With 3 and 3 nothing changes, and only a
		// pageIndex above pageCount, from page 2 on, shows the no-more-products toast.
		this.pageCount = pageCount;
		this.pageIndex = pageIndex;
		// 判断分页状态
		if (this.pageIndex >= this.pageCount)
		{
			if (this.pageIndex >= 2)
			{
				if (this.pageIndex > this.pageCount)
				{
					Toast.makeText(getActivity(), R.string.str_product_no_recommend_products, Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				productGrid.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}
		}
		else
		{
			productGrid.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		}
	}

	// 初始化视图
	private void initViews()
	{

		productGrid = (PullToRefreshGridView) findChildView(R.id.gv_child_category);
		// The screen height is the unit for deciding when the back-to-top button appears.
		screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
		toTopButton = (UIImageView) findChildView(R.id.iv_btn_category_toTop);

		toTopButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The jump to the first item is posted to the grid's queue rather than done inside
				// the click handler.
				productGrid.post(new Runnable()
				{
					@Override
					public void run()
					{
						productGrid.getRefreshableView().setSelection(0);
					}
				});


			}
		});

		adapter = new ProductAdapter(getActivity(), products);

		productGrid.setAdapter(adapter);
		// PauseOnScrollListener pauses image loading while the grid is scrolled or flung, and
		// passes every scroll event on to the inner listener below.
		productGrid.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true, new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// Runs on every scroll callback: it updates the button first, then stops if the
				// last page is reached or a load-more is already running.
				synchronized (ClassifySearchResultFragment.this)
				{
					updateToTopVisibility();

					if (pageIndex >= pageCount)
					{
						return;
					}

					if (loadingMore)
					{
						return;
					}

					// 加载更多
					if (firstVisibleItem > 0 && totalItemCount > 0)
					{
						if (firstVisibleItem + visibleItemCount + 4 >= totalItemCount)
						{
							loadingMore = true;
							loadProducts(true, descending, keyword, sortField);
						}
					}
				}
			}
		}));
		// Starts in PULL_FROM_END, and updatePaging changes the mode once the first response
		// arrives.
		productGrid.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		// 设置加载监听
		productGrid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>()
		{
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView)
			{
				// Pulling from the start reloads from the first page; pulling from the end loads
				// page pageIndex + 1 and appends it.
				if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START)
				{
					products.clear();
					pageIndex = 0;
					adapter.notifyDataSetChanged();
				}
				loadProducts(true, descending, keyword, sortField);
			}
		});
		ILoadingLayout proxy = productGrid.getLoadingLayoutProxy();
		proxy.setPullLabel(getString(R.string.PULL_TO_REFRESH));
		proxy.setRefreshingLabel(getString(R.string.PULL_REFRESHING));
		proxy.setReleaseLabel(getString(R.string.PULL_RELEASE));
		// 产品列表点击事件
		productGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// tryAcquireClick blocks repeated taps, and position indexes products directly
				// because the adapter shows that same list.
				if (!AppUtils.tryAcquireClick())
				{
					return;
				}

				NavigationHelper.openProductWithoutExtras(getActivity(), products.get(position), true);
			}
		});
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data)
	{
		super.onFragmentResult(requestCode, resultCode, data);

		// A load starts only for result code 8001 and only while no response has yet succeeded.
		// loaded is set in onSuccess and cleared by the reload methods.
		if (resultCode == 8001)
		{
			if (!loaded)
			{
				loadProducts(false, descending, keyword, sortField);
			}
		}
	}

	public void setCategoryName(String name)
	{
		this.categoryName = name;
	}

	// 设置查询关键字
	public void updateKeyword(String newKey, boolean reload)
	{
		String oldKey = keyword;
		keyword = newKey;

		// Clearing loading lets the forced request go out even if one is still running. The older
		// request's response is then dropped by the serial check.
		if (reload)
		{
			products.clear();
			adapter.notifyDataSetChanged();
			pageIndex = 0;
			loading = false;
			loadProducts(true, descending, keyword, sortField);
		}
	}

	// 设置筛选数据
	public void setFilterValues(ArrayList<ArrayList<String>> filterValues)
	{
		this.filterValues = filterValues;
	}

	// 加载产品列表
	public void loadProducts(boolean forceLoad, boolean descending, String keyword, String sortField)
	{
		// keyword must not be null because equals is called on it. A keyword that differs from the
		// stored one forces a load.
		if (!keyword.equals(this.keyword))
		{
			this.keyword = keyword;
			forceLoad = true;
		}

		// 如果列表无数据自动加载，加载中不重复加载数据
		if ((products.size() == 0 || forceLoad) && !loading)
		{
			loading = true;
			// Each request takes a new serial, and its callbacks act only if no later request has
			// been made since.
			final int serial = ++requestSerial;
			// get url
			String url;
			// 根据显示类型得到请求地址
			if (searchType == 1)
			{
				// 根据分类显示的话
				url = HttpModule.buildTagProductsSearch(this.keyword, categoryName, sortField, pageIndex + 1);
			}
			else
			{
				url = HttpModule.buildTagsSearch(this.keyword, filterValues, descending, sortField, pageIndex + 1);
			}
			// json request parser
			DataRequester dr = new DataRequester(url, new ApiClient.ApiCallback()
			{
				@Override
				public void onFailure(final int statusCode)
				{
					// A stale response returns without touching any flag, because the newer
					// request still owns them.
					if (serial != requestSerial)
					{
						return;
					}
					loading = false;
					loadingMore = false;
					productGrid.onRefreshComplete();
					NavigationHelper.startNetErrorForResult(getActivity());
				}

				@Override
				public void onDataError(final int code, final String message)
				{
					if (serial != requestSerial)
					{
						return;
					}
					// When AppUtils shows a dialog for this code, only the loading flags and
					// refresh state are reset.
					if (AppUtils.showDialogForCode(getActivity(), code, message))
					{
						loading = false;
						loadingMore = false;
						productGrid.onRefreshComplete();
					}
					else
					{
						loading = false;
						loadingMore = false;
						productGrid.onRefreshComplete();
						Toast.makeText(getActivity(), R.string.DATA_FORMAT_WRONG, Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onSuccess(final int code, final String message, final Object data)
				{
					if (serial != requestSerial)
					{
						return;
					}
					try
					{
						JSONObject results = (JSONObject) data;

						// Paging is applied before the items are appended. From here on pageIndex
						// holds the server's page_index, which the next request increments.
						updatePaging(results.getInt("page_count"), results.getInt("page_index"));

						JSONArray productObj = results.getJSONArray("products");

						for (int i = 0; i < productObj.length(); i++)
						{
							JSONObject productJson = productObj.getJSONObject(i);
							SearchData product = new SearchData(productJson);
							products.add(product);
						}

						// The empty-result toast is shown only when a page at an index below 2
						// comes back with no products.
						if (productObj.length() == 0 && pageIndex < 2)
						{
							Toast.makeText(getActivity(), R.string.str_no_products, Toast.LENGTH_SHORT).show();
						}

						adapter.notifyDataSetChanged();
					}
					catch (JSONException e)
					{

						e.printStackTrace();
					}
					finally
					{
						// This block runs even after a JSONException, so the flags are cleared and
						// loaded becomes true whether or not parsing succeeded.
						loading = false;
						loaded = true;
						loadingMore = false;
						productGrid.onRefreshComplete();
					}
				}
			});

			// The request is started here, and its result comes back only through the callbacks
			// above.
			dr.fetchAndLog();
		}
	}

	// 重新加载数据
	public void reloadWithKeyword(String keyword)
	{
		products.clear();
		adapter.notifyDataSetChanged();
		pageIndex = 0;
		loaded = false;
		loading = false;
		// A null keyword keeps the current one, so passing null reloads the same search.
		if (keyword != null)
		{
			this.keyword = keyword;
		}
		loadProducts(true, descending, this.keyword, sortField);
	}

	// 重新加载数据
	public void reloadWithSort(String sortField)
	{
		// Resets the list in the same way as reloadWithKeyword but keeps the keyword, then forces
		// a load with the new sort field.
		products.clear();
		adapter.notifyDataSetChanged();
		pageIndex = 0;
		loaded = false;
		loading = false;
		this.sortField = sortField;
		loadProducts(true, descending, this.keyword, this.sortField);
	}

	// 设置当前页面打开类型
	public void setSearchType(int type)
	{
		this.searchType = type;
	}

	/**
	 * 控制返回定部的显示与隐藏
	 */
	public void updateToTopVisibility()
	{
		Log.i(logTag, "滚动距离：" + getScrollOffset() + "---屏幕高度：" + screenHeight);
		// With a screen height of 1920 the button shows once the estimated offset reaches 3840.
		toTopButton.setVisibility(getScrollOffset() >= screenHeight * 2 ? View.VISIBLE : View.GONE);
	}

	/**
	 * 滚动的距离
	 *
	 * @return
	 */
	public int getScrollOffset()
	{
		GridView grid = productGrid.getRefreshableView();
		View c = grid.getChildAt(0);
		if (c == null)
		{
			return 0;
		}
		int firstVisiblePosition = grid.getFirstVisiblePosition();
		int top = c.getTop();
		// Estimated offset. At position 6 in two columns with child height 400 and top -100, it
		// is 100 + 1200 = 1300. Returns 0 before any child exists.
		return -top + (firstVisiblePosition / grid.getNumColumns()) * c.getHeight();
	}

	/**
	 * 重置列表状态
	 */
	public void resetList()
	{
		// Also restores pageCount to its unbounded start value. The null check lets this be called
		// before onCreateView has created the adapter, and loading and the pull mode are left
		// unchanged.
		pageIndex = 0;
		pageCount = Integer.MAX_VALUE;
		products.clear();
		if (this.adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout must be inflated before initViews, which looks up its child views.
		inflateView(R.layout.fragment_category_search_result);
		initViews();
		return getRootView();
	}

	/**
	 * 商品列表适配器
	 */
	private class ProductAdapter extends BaseAdapter
	{

		// Context
		private Context context;
		// Products
		private List<SearchData> items;
		// ImageLoader --> show display image
		private DisplayImageOptions displayOptions;
		private ImageLoader imageLoader;

		/**
		 * ProductAdapter
		 *
		 * @param context
		 * @param items
		 */
		public ProductAdapter(Context context, List<SearchData> items)
		{
			// items is the fragment's products list object itself, so changes made there appear
			// after notifyDataSetChanged.
			this.context = context;
			this.items = items;

			// Shows a loading stub until the image is ready and an error image on failure. It
			// caches on disc and decodes as RGB_565.
			displayOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.img_loading).showImageOnFail(R.drawable.img_error).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
			imageLoader = ImageLoader.getInstance();
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			ViewHolder holder;
			// A new row is inflated and its views are looked up only once. Recycled rows get them
			// back from the tag.
			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.item_search, parent, false);
				holder = new ViewHolder();
				holder.frameView = (UIImageView) convertView.findViewById(R.id.iv_pro_list_frame);
				// The frame is sized for two columns. A 1080-pixel-wide screen gives (1080 - 60) /
				// 2 = 510 wide and 530 high.
				int width = (context.getResources().getDisplayMetrics().widthPixels - 60) / 2;
				int height = width + 20;
				ViewGroup.LayoutParams layoutParams = holder.frameView.getLayoutParams();
				if (layoutParams != null)
				{
					layoutParams.height = height;
					layoutParams.width = width;
					holder.frameView.setLayoutParams(layoutParams);

				}
				holder.imageView = (RoundAngleImageView) convertView.findViewById(R.id.iv_item_search);
				getResources().getDimensionPixelSize(R.dimen.normal_radius);
				holder.titleView = (TextView) convertView.findViewById(R.id.tv_item_search_title);
				holder.definedIdView = (TextView) convertView.findViewById(R.id.tv_product_definedid_id);
				holder.priceView = (TextView) convertView.findViewById(R.id.tv_item_search_price);
				holder.soldView = (TextView) convertView.findViewById(R.id.tv_item_search_sold);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			SearchData product = items.get(position);
			// 获取当前图片地址
			String imageUrl = HttpModule.getProductMiddleImageUrlIndexed(product.getFileName(),R.drawable.img_none1);
			// 加载图片
			imageLoader.displayImage(imageUrl, holder.imageView, displayOptions, AppUtils.getImageListener());
			String proName = product.getProName();
			// 查询结果页中的产品ID
			String definedId = product.getDefinedId();
				holder.definedIdView.setText(definedId);

			holder.titleView.setText(proName);
			String formatter = context.getResources().getString(R.string.product_price_fmt_knit);
			holder.priceView.setText(String.format(formatter, AppUtils.formatTwoDecimals(product.getPrice()), product.getKnitLargeCargoUnitName()));

			return convertView;
		}

		private class ViewHolder
		{
			UIImageView frameView;
			RoundAngleImageView imageView;
			TextView titleView;
			TextView priceView;
			TextView soldView;
            public TextView definedIdView;
        }
	}
}
