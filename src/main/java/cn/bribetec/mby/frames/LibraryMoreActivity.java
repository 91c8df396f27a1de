/*
 * Shows a paged grid of books for the library category in the "STR_LIBRARY_MORE_ITEM_ID" extra,
 * with pull-to-refresh. loadPage sends one page request through DataRequester. On success the
 * callback fills the shared book and category lists, updates the page counters and the grid's pull
 * mode, sets the titles and notifies the adapter. Scrolling near the end, pulling up and pulling
 * down all lead to loadPage, and its loading flag allows only one request at a time. Tapping a
 * book opens LibraryProductActivity with that book's id. A network failure opens an error screen,
 * and onActivityResult handles what it returns.
 */
package cn.bribetec.mby.frames;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.base.ui.UIImageView;
import cn.bribetec.base.ui.UIRelativeLayout;
import cn.bribetec.base.ui.UITextView;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.ItemData;
import cn.bribetec.mby.data.LibraryBookData;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功  能：图书馆-图书类别-图书列表
 */
public class LibraryMoreActivity extends UMBaseFragmentActivity {

	private TitleBar titleBar;   // 标题栏
	/**
	 * Category id sent with every book request. onCreate replaces it whenever the intent carries
	 * extras.
	 */
	private String itemId = "0";

	private PullToRefreshGridView gridView;   // 刷新控件
    private LibraryBookAdapter adapter;   // 列表适配器


    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;   // 缓存

    private String shopId;   // 商家标识

    /**
     * This same list instance is handed to the adapter, so changes made here appear in the grid
     * once notifyDataSetChanged is called.
     */
    private ArrayList<LibraryBookData> books = new ArrayList<LibraryBookData>();  // 图书
    private ArrayList<ItemData> categories = new ArrayList<ItemData>();   // 类别

    /**
     * Starts at Integer.MAX_VALUE so that the "pageIndex >= pageCount" checks let loading proceed
     * until the first response reports the real page count.
     */
    private int pageCount = Integer.MAX_VALUE;   // 总页数
    /**
     * Holds pageIndex while a refresh has reset it to 0. A failed request restores it from here,
     * and a successful one clears it.
     */
    private int savedPageIndex = 0;   // 保存页号
    /**
     * Last page the server reported loading. Every request asks for pageIndex + 1.
     */
    private int pageIndex = 0;   // 页号
    /**
     * True while a request is in flight. loadPage drops any call made while it is set, and every
     * callback clears it.
     */
    private boolean loading = false;    // 普通加载标志
    /**
     * Set by the first successful response. onActivityResult retries the load only while this is
     * still false.
     */
    private boolean loaded = false;    // 加载过标志
    /**
     * Keeps onScroll from starting another load for every scroll event while a scroll-triggered
     * request is pending. The callbacks clear it.
     */
    private boolean scrollLoading = false;  // 滚动加载标志
    /**
     * Marks the pending request as a refresh, so that a successful response clears both lists
     * before filling them.
     */
    private boolean refreshing = false;   // 刷新加载标志

    @Override
    public void initFragments() {  }

    /**
     * New intents are forwarded here and change nothing. itemId keeps the value read in onCreate.
     */
    private void handleIntent(Intent intent) {
    }
    
    // ViewHolder 模式获取Item
    private class LibraryBookAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        /**
         * Same list object as the activity's books field.
         */
        private ArrayList<LibraryBookData> books;
    	private Context context;

        /**
         * 构造函数
         * @param context 环境
         * @param books 数据
         */
        public LibraryBookAdapter(Context context, ArrayList<LibraryBookData> books) {
            this.inflater = LayoutInflater.from(context);
            this.books = books;
            this.context = context;

            // Assigns the outer activity's displayOptions and imageLoader fields, so they exist
            // only after initViews builds the adapter. Unlike ImageActivity, covers here are
            // cached on disc but not in memory.
            displayOptions = new DisplayImageOptions.Builder()
                    .showStubImage(R.drawable.img_loading)        // 设置图片下载期间显示的图片
                    .showImageOnFail(R.drawable.img_error)    // 设置图片加载或解码过程中发生错误显示的图片
                    .cacheOnDisc(true)                            // 设置下载的图片是否缓存在SD卡中
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            imageLoader = ImageLoader.getInstance();
        }

        @Override
        public int getCount() {
            // A null or empty list gives 0 rows.
            if (books != null && books.size() > 0) {
                return books.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            // The item-click listener uses this to get the tapped LibraryBookData. Like
            // ArrayList.get, it throws for a position outside the list.
            return books.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler works from the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder holder;

            // Inflation, cover sizing and view lookups happen only for a new row view. Recycled
            // rows reuse the ViewHolder stored in their tag.
            if (convertView == null) {
                // 获得 Item 布局文件
            	convertView = inflater.inflate(R.layout.item_library_book_more, null);
            	
            	holder = new ViewHolder();
            	holder.coverImage = (UIImageView) convertView.findViewById(R.id.iv_book_image);
                // 三列封面宽度，高度为宽度的 1.5 倍
            	int width = (getScreenWidth() - 40 - 216 - 120) / 3;
            	// On a 1080-pixel-wide screen: width = (1080 − 40 − 216 − 120) / 3 = 704 / 3 = 234
            	// with integer division, and height = 234 * 3 / 2 = 351. The subtracted amounts
            	// are raw pixels and do not scale with density.
            	int height = width * 3 / 2;

            	ViewGroup.LayoutParams layoutParams = holder.coverImage.getLayoutParams();
                // Without layout params the cover keeps the size set in the row layout.
                if (layoutParams != null) {
                	layoutParams.height = height;
                	layoutParams.width = width;
                	holder.coverImage.setLayoutParams(layoutParams);
                }
            	
            	holder.nameView = (UITextView) convertView.findViewById(R.id.tv_book_name);
            	
            	holder.priceView = (UITextView) convertView.findViewById(R.id.tv_book_price);
            	
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            LibraryBookData book = books.get(position);
            
            if (books != null && books.size() > 0) {
                holder.nameView.setText(book.getBook_name());
                // AppUtils.parseIntSafe turns the price string into an integer before it fills the
                // book_pric_fmt format resource.
                holder.priceView.setText(String.format(getString(R.string.book_pric_fmt), AppUtils.parseIntSafe(book.getPrice())));

                // HttpModule turns the book's image path into a full URL. Binding again on every
                // getView lets a recycled row switch to its new book's cover.
                String url = HttpModule.getLibraryImageUrl(book.getImg());
                imageLoader.displayImage(url, holder.coverImage, displayOptions, AppUtils.getImageListener());
            }

            return convertView;
        }

        // ViewHolder 模式优化获取列表项
        private class ViewHolder {
        	public TextView nameView;		//书名
        	public TextView priceView;      //价格

            public UIImageView coverImage;   // 封面
        }
    }

    /**
     * 更新页数
     * @param pageCount 总页数
     * @param pageIndex 当前页数
     */
    private void updatePageState(int pageCount, int pageIndex) {
        // Example: with page_count 5, page 5 leaves only pull-down refresh; page 3 enables both
        // directions, so pulling up loads page 4.
        this.pageCount = pageCount;
        this.pageIndex = pageIndex;

        if (this.pageIndex >= this.pageCount) {
            gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            return;
        } else {
            gridView.setMode(PullToRefreshBase.Mode.BOTH);
        }
    }
	
	/**
	 * 初始化控件
	 */
	private void initViews() {
        // 标题栏
        titleBar = (TitleBar) findViewById(R.id.tb_library_more);
        // The left button closes the screen; the right button does nothing.
        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View v) {  LibraryMoreActivity.this.finish();  }

            @Override
            public void onRightClick(View v, boolean checked) {

            }
        });

    	gridView = (PullToRefreshGridView) findViewById(R.id.gv_library_more);

        adapter = new LibraryBookAdapter(this, books);
        gridView.setAdapter(adapter);

        // PauseOnScrollListener pauses image loading while the grid scrolls and while it flings
        // (the two true arguments), and passes each scroll event on to the inner listener.
        gridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
                true, true, new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Locks on the activity, the same monitor LibraryProductActivity's listener uses
                // on itself, so the check and the setting of scrollLoading happen as one step.
                synchronized (LibraryMoreActivity.this) {
                    // Once the last page has loaded, scrolling requests nothing more.
                    if (pageIndex >= pageCount) {
                        return;
                    }

                    // 滑动滚动
                    if (!scrollLoading && firstVisibleItem > 0 && totalItemCount > 0) {
                        // Loads when the view is within 4 items of the end and not at the very
                        // top. Example: firstVisibleItem 12, visibleItemCount 9, totalItemCount 24
                        // gives 12 + 9 + 4 = 25 >= 24, so page pageIndex + 1 is requested.
                        if ((firstVisibleItem + visibleItemCount + 4) >= totalItemCount) {
                            scrollLoading = true;
                            loadPage(pageIndex + 1);
                        }
                    }
                }
            }
        }));

        // Pulling stays off until the first response calls updatePageState to choose the mode.
        gridView.setMode(PullToRefreshBase.Mode.DISABLED);

        // 刷新加载处理
        gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                // Pull-down reloads from page 1 through refreshData.
                refreshData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                // Pull-up asks for the next page, and loadPage ignores it if a request is already
                // in flight.
                loadPage(pageIndex + 1);
            }
        });

        // 单击图书跳转到图书产品列表
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Returns without navigating when AppUtils.tryAcquireClick turns the click down.
                if (!AppUtils.tryAcquireClick()) return;

                LibraryBookData data = (LibraryBookData) parent.getAdapter().getItem(position);

                Intent intent = new Intent(LibraryMoreActivity.this, LibraryProductActivity.class);
                // LibraryProductActivity.initData reads this same "STR_BOOK_ID" key.
                intent.putExtra("STR_BOOK_ID", data.getBook_id());
                startActivity(intent);
            }
        });

        ILoadingLayout loadingLayout = gridView.getLoadingLayoutProxy();
        loadingLayout.setPullLabel(getString(R.string.PULL_TO_REFRESH));        // 下拉Pull刷新
        loadingLayout.setRefreshingLabel(getString(R.string.PULL_REFRESHING));  // 正在刷新
        loadingLayout.setReleaseLabel(getString(R.string.PULL_RELEASE));        // 放开刷新
    }

    /**
     * 更新标题和图标
     */
    private void updateTitle() {
        // With categories A and B, the title becomes A and the top bar shows B. With only A, the
        // top bar is hidden. With none, the title is left as it was and the top bar is hidden.
        if (categories.size() != 0) {
            ItemData itemData = categories.get(0);
            titleBar.setTitle(itemData.getItemName());
        }

        // 三级分类
        UIRelativeLayout thirdLayout = (UIRelativeLayout) findViewById(R.id.top_layout);

        if (categories.size() > 1) {
            thirdLayout.setVisibility(View.VISIBLE);

            ItemData itemData = categories.get(1);

            UITextView thirdText = (UITextView) findViewById(R.id.tv_top_title);
            thirdText.setText(itemData.getItemName());
        } else {
            thirdLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 开始刷新
     */
    private void refreshData() {
        // Ignored while a request is in flight. Otherwise it saves the current page, resets to 0
        // so that page 1 is requested, and flags the request as a refresh.
        if (!loading) {
            savedPageIndex = pageIndex;
            pageIndex = 0;
            refreshing = true;
            loadPage(pageIndex + 1);
        }
    }

    /**
     * 图书加载
     * @param pageIndex 页数
     */
    public void loadPage(final int pageIndex) {
        // A call made while loading is dropped without a request. The parameter hides the field of
        // the same name, and the field changes only when a successful response calls
        // updatePageState.
        if (loading) return;

        loading = true;

        // The URL is built from the requested page number and itemId.
        String url = HttpModule.buildLibraryItemBooks(pageIndex, itemId);
        new DataRequester(url, new ApiClient.ApiCallback() {

            @Override
            public void onFailure(int resultCode) {
                loading = false;
                scrollLoading = false;
                refreshing = false;

                // Example: the user is on page 3 and pulls to refresh, so savedPageIndex is 3 and
                // pageIndex is 0. If that refresh fails, pageIndex returns to 3, so the next
                // pull-up asks for page 4 and not page 1.
                if (savedPageIndex > 0) {
                    LibraryMoreActivity.this.pageIndex = savedPageIndex;
                    savedPageIndex = 0;
                }

                // Ends the pull indicator whether the request came from a pull, a scroll or
                // startup.
                gridView.onRefreshComplete();
                
                // The error screen's result code comes back through onActivityResult, which may
                // retry the load or close this screen.
                NavigationHelper.startNetErrorForResult(LibraryMoreActivity.this);
            }

            @Override
            public void onDataError(int resultCode, String resultMessage) {
                loading = false;
                scrollLoading = false;
                refreshing = false;

                if (savedPageIndex > 0) {
                    LibraryMoreActivity.this.pageIndex = savedPageIndex;
                    savedPageIndex = 0;
                }

                gridView.onRefreshComplete();
                
                // Shows the server's message to the user.
                Toast.makeText(LibraryMoreActivity.this, resultMessage, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int resultCode, String resultMessage, Object result) {
                gridView.onRefreshComplete();

                loading = false;
                loaded = true;
                scrollLoading = false;
                savedPageIndex = 0;

                // A refresh replaces both lists; any other page is appended to the book list,
                // while categories are replaced by each response.
                if (refreshing) {
                    refreshing = false;
                    books.clear();
                    categories.clear();
                }
                // The callback relies on the result being a JSON object.
                JSONObject object = (JSONObject) result;

                try {
                    // 类别数据
                    JSONArray categoryArray = object.getJSONArray("item");
                    categories.clear();

                    for (int i = 0;  i < categoryArray.length(); i++) {
                        JSONObject itemObject = categoryArray.getJSONObject(i);
                        ItemData categoryData = new ItemData(itemObject);

                        categories.add(categoryData);
                    }

                    // 图书数据
                    JSONArray booksArray = object.getJSONArray("books");

                    for (int i = 0; i < booksArray.length(); i++) {
                        JSONObject booksObject = booksArray.getJSONObject(i);
                        LibraryBookData bookData = new LibraryBookData(booksObject);

                        books.add(bookData);
                    }

                    shopId = object.getString("shopid");
                    // The field pageIndex now takes the server's page_index, so the next request
                    // asks for page_index + 1.
                    updatePageState(object.getInt("page_count"), object.getInt("page_index"));
                    updateTitle();
                    
                    // Runs only if every key above parsed.
                    adapter.notifyDataSetChanged();

                } catch (JSONException e) {
                    // A missing key skips every later step. For example, with no "books" key the
                    // categories are already replaced, but the books, page state, title and grid
                    // are not updated. The loading flags were cleared before parsing, so a new
                    // request can still start.
                    e.printStackTrace();
                }
            }
        }).fetchAndLog();
    }

    /**
     * Width of the default display in pixels; the cover sizing in getView subtracts raw pixel
     * amounts from it.
     */
    public int getScreenWidth() {
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Switches on resultCode, not requestCode. Codes 101 and 8001 go on to the retry below,
        // 102 closes this screen, and any other code does nothing more.
        switch (resultCode) {
            case 101:
                break;

            case 102:
                finish();
                return;

            case 8001:
                break;

            default:
                return;
        }

        // Before any success pageIndex is still 0, so the retry requests page 1.
        if (!loaded) {
            loadPage(pageIndex + 1);
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

        // Registered with MBYApplication here and removed again in onDestroy.
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);
	    setContentView(R.layout.activity_library_more);

        Intent intent = getIntent();

		Bundle bundle = intent.getExtras();
        if (bundle != null) {
        	itemId = bundle.getString("STR_LIBRARY_MORE_ITEM_ID");
        }

        // 初始化控件
        initViews();

        // Runs after initViews because the callbacks use gridView and the adapter. This first
        // request is for page 1.
        loadPage(pageIndex + 1);
	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }

}
