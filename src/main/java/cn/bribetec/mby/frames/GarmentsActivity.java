/*
 * Shows one garment album as a pull-to-refresh grid of square, round-cornered images loaded page
 * by page, titled with the album name from the server and shareable from an icon added to the
 * title bar. onCreate reads the album id from the intent, then initViews builds the share button,
 * the grid and its listeners, and calls loadPage(true). loadPage and requestGarments fill
 * garmentsList, which GarmentsAdapter reads directly, and onLoadComplete refreshes the grid or
 * restores the saved page index on failure. Tapping an item routes by its link type.
 */
package cn.bribetec.mby.frames;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.base.ui.UIImageView;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.controls.RCImageView;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.data.GarmentsData;
import cn.bribetec.mby.data.UserSession;
import cn.bribetec.mby.dialog.ShareDialog;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.xyzlf.share.library.bean.ShareEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GarmentsActivity extends UMBaseFragmentActivity {
	public static String TAG = GarmentsActivity.class.getSimpleName();
	/**
	 * The same instance is given to GarmentsAdapter, so its contents are what the grid shows after
	 * notifyDataSetChanged.
	 */
	private ArrayList<GarmentsData> garmentsList = new ArrayList<>();
	private GarmentsAdapter adapter;
	private PullToRefreshGridView gridView;
	/**
	 * Page index from before a first-page reload, put back by onLoadComplete(false); 0 means none.
	 */
	private int savedPageIndex = 0;
	private int pageIndex = 0;
	/**
	 * Integer.MAX_VALUE until the first response, so the scroll listener's end-of-pages test
	 * cannot pass early.
	 */
	private int pageCount = Integer.MAX_VALUE;
	/**
	 * Set by onLoadComplete(true) and cleared by loadPage(true).
	 */
	private boolean hasData = false;
	private boolean loadingMore = false;
	private boolean refreshing = false;
	private int screenHeight;

	private List<String> categoryList = new ArrayList<>();
	/**
	 * From the STR_GARMENTS_ID extra, 0 when absent; used for each page request and both share
	 * addresses.
	 */
	private long garmentsId;//成衣册id

	private UIImageView toTopButton;
	private ShareDialog shareDialog;
	private TitleBar titleBar;
	/**
	 * Set from altas_type_name on each successful page; empty until then, so a share before the
	 * first response has an empty title.
	 */
	private String categoryName = "";
	/**
	 * Rebuilt on every share tap; the QQ handler in showShareDialog writes its URL through this
	 * field.
	 */
	private ShareEntity shareEntity;
	/**
	 * Image name of the first entry of the latest non-empty page, appended to the share image URL.
	 */
	private String coverImage = "";//封面图片


	/**
	 * Reads entries straight from the list it is given, so changes to garmentsList show after
	 * notifyDataSetChanged.
	 */
	private class GarmentsAdapter extends BaseAdapter {
		private ImageLoader imageLoader;
		private DisplayImageOptions displayOptions;
		private Context context;
		private List<GarmentsData> items;

		/**
		 * 构造函数
		 */
		public GarmentsAdapter(Context context, List<GarmentsData> items) {
			this.context = context;
			this.items = items;
			// Shows a loading drawable until the image arrives and an error drawable on failure,
			// caches in memory and on disc, and decodes as RGB_565.
			this.displayOptions = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.img_loading)
					.showImageOnFail(R.drawable.img_error).cacheInMemory(true)
					.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
					.build();
			this.imageLoader = ImageLoader.getInstance();
		}

		/**
		 * Reads the width on each call from the default display's metrics.
		 */
		public int getScreenWidth() {
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics outMetrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(outMetrics);
			return outMetrics.widthPixels;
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
			// The id is the entry's album type id rather than its position.
			return items.get(position).getAltasTypeID();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// This LinearLayout is always replaced below, by the inflated layout or by
			// convertView.
			View v = new LinearLayout(GarmentsActivity.this);
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				v = vi.inflate(R.layout.item_garments, null,
						false);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// Side of each square cell: screen width less three paddings, halved, which fits
				// two cells with three gaps. For example, 1080 px and 16-px padding give (1080 -
				// 48) / 2 = 516.
				layoutParams.width = layoutParams.height = (getScreenWidth() - 3 * context
						.getResources().getDimensionPixelSize(
								R.dimen.small_padding)) / 2;
				v.setLayoutParams(layoutParams);

				holder = new ViewHolder();
				holder.image = (RCImageView) v
						.findViewById(R.id.iv_item_garments);
				int radius = context
						.getResources()
						.getDimensionPixelSize(R.dimen.normal_radius);
				// The same radius goes on all four corners, joined into one bar-separated string,
				// with white as the colour.
				holder.image.setCornerRadii(radius+"|"+radius+"|"+radius+"|"+radius,GarmentsActivity.this.getResources().getColor(R.color.white));
			} else {
				v = convertView;
				// The tag read here was set by setTag at the end of an earlier getView call for
				// this view.
				holder = (ViewHolder) convertView.getTag();
			}

			String imagePath = items.get(position).getAltasImg();
			// The stored image name is turned into a full URL before loading.
			imagePath = HttpModule.getAdvertiseImageUrl(imagePath);
			Log.i("loglog","图册路径"+imagePath);
			this.imageLoader.displayImage(imagePath, holder.image,
					this.displayOptions, AppUtils.getImageListener());
			// Tagging after both branches stores the holder on a freshly inflated view, so a later
			// recycle can read it back.
			v.setTag(holder);
			return v;
		}

		private class ViewHolder {
			public RCImageView image;
		}
	}

	private void requestGarments(long garmentsId, final int pageIndex) {
		// Each of the three callbacks ends in onLoadComplete, which clears loadingMore and stops
		// the refresh animation; the request goes out through fetchAndLog.
		new DataRequester(HttpModule.buildHomeRecommendAltas(garmentsId,
				pageIndex), new ApiClient.ApiCallback() {

			@Override
			public void onFailure(int netWorkFaultType) {
				// Runs before refreshing is cleared, so a failed refresh keeps the old list and
				// restores the saved page index.
				GarmentsActivity.this.onLoadComplete(false);
				if (GarmentsActivity.this.refreshing) {
					GarmentsActivity.this.refreshing = false;
				}
				NavigationHelper.startNetErrorForResult(GarmentsActivity.this);
			}

			@Override
			public void onDataError(int status, String msg) {
				GarmentsActivity.this.onLoadComplete(false);
				if (GarmentsActivity.this.refreshing) {
					GarmentsActivity.this.refreshing = false;
				}
				// When showDialogForCode does not handle the status, the server message goes to a
				// toast.
				if (!AppUtils.showDialogForCode(GarmentsActivity.this, status,
						msg)) {
					Toast.makeText(GarmentsActivity.this, msg,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onSuccess(int status, String msg, Object obj) {
				JSONObject jsonObject = (JSONObject) obj;
				try {
					JSONArray productsJson = jsonObject.getJSONArray("altas");
					if (productsJson.length() == 0) {
						// Tests the field, not the requested page. After loadPage(true) the field
						// is 0, so an empty first page clears the list and completes the load here.
						if (GarmentsActivity.this.pageIndex < 2) {// 商品列表为空
							Toast.makeText(GarmentsActivity.this,
									R.string.str_no_garments,
									Toast.LENGTH_SHORT).show();
							if (GarmentsActivity.this.refreshing) {
								GarmentsActivity.this.garmentsList.clear();
								GarmentsActivity.this.refreshing = false;
							}
							GarmentsActivity.this.gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
							GarmentsActivity.this.onLoadComplete(true);
							return;
						}
					}
					// An empty page beyond the first keeps the requested number, since page_index
					// is not read for it. For example, an empty page 3 of 2 sets pageIndex 3 and
					// updatePagingMode shows the no-more toast.
					int resultPageIndex = productsJson.length() == 0 ? pageIndex
							: jsonObject.getInt("page_index");
					int pageTotal = jsonObject.getInt("page_count");
					GarmentsActivity.this.updatePagingMode(pageTotal, resultPageIndex);
					String alatsTypeName = jsonObject
							.getString("altas_type_name");
					// A missing altas_type_name throws here, which skips the clear and append
					// below.
					GarmentsActivity.this.updateTitle(alatsTypeName);

					GarmentsActivity.this.categoryName = (jsonObject
							.getString("altas_type_name"));

					// The old list is cleared only after the paging and title keys parsed, so a
					// response missing them leaves the shown items in place.
					if (GarmentsActivity.this.refreshing) {
						GarmentsActivity.this.garmentsList.clear();
						GarmentsActivity.this.refreshing = false;
					}

					for (int i = 0; i < productsJson.length(); ++i) {
						jsonObject = productsJson.getJSONObject(i);
						// The first entry's image is kept as the cover for the share image.
						if (i == 0) {
							GarmentsData garments = new GarmentsData(productsJson.getJSONObject( 0));
							coverImage = garments.getAltasImg();
						}
						GarmentsActivity.this.garmentsList
								.add(new GarmentsData(jsonObject));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Runs after a caught JSONException too, so a malformed body still counts as
				// success and refreshes the grid.
				GarmentsActivity.this.onLoadComplete(true);
			}
		}).fetchAndLog();
	}

	/**
	 * Each platform button starts a share with its own fixed channel code and the given entity;
	 * plat is passed through unchanged.
	 */
	private void showShareDialog(final ShareEntity shareEntity, final int plat) {
		shareDialog = new ShareDialog(GarmentsActivity.this,
				R.style.AppDialogStyle, new ShareDialog.ShareListener() {
					@Override
					public void onWechatShare() {
						com.xyzlf.share.library.util.ShareUtil.startShare(GarmentsActivity.this, 1,
								shareEntity, plat);
					}

					@Override
					public void onMomentsShare() {
						com.xyzlf.share.library.util.ShareUtil.startShare(GarmentsActivity.this, 2,
								shareEntity, plat);
					}

					@Override
					public void onQqShare() {
						// Calls setUrl() on the field, not the parameter. From the share button both
						// are the same object, so the spread_tuce address reaches that entity
						// before startShare runs.
						GarmentsActivity.this.shareEntity.setUrl(AppConfig.getWebBaseUrl(true)+"spread_tuce?id="+garmentsId);
						com.xyzlf.share.library.util.ShareUtil.startShare(GarmentsActivity.this, 8,
								shareEntity, plat);
					}
				});

		shareDialog.show();
	}

	private void updateTitle(String title) {
		// Looks the title bar up again on each call and reassigns the field.
		titleBar = (TitleBar) findViewById(R.id.tb_category);
		titleBar.setTitle(title);
	}

	/**
	 * Stores the totals and sets the pull mode. For example, total 4 at page 2 gives BOTH; total 1
	 * at page 1 gives PULL_FROM_START; an index past the total shows the no-more-products toast.
	 */
	private void updatePagingMode(int totalPage, int pageIndex) {
		this.pageCount = totalPage;
		this.pageIndex = pageIndex;

		if (this.pageIndex >= this.pageCount) {
			if (this.pageIndex < 2) {
				this.gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			} else {
				if (this.pageIndex > this.pageCount) {
					Toast.makeText(GarmentsActivity.this,
							R.string.str_product_no_recommend_products,
							Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			this.gridView.setMode(PullToRefreshBase.Mode.BOTH);
		}
	}

	private void readIntentExtras() {
		Intent dataIntent = this.getIntent();
		// Defaults to 0 when the extra is missing, and that id is then used for the requests.
		this.garmentsId = dataIntent.getLongExtra(
				"STR_GARMENTS_ID", 0);

	}

	@Override
	public void initFragments() {

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void initViews() {
		titleBar = (TitleBar) findViewById(R.id.tb_category);
		titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {

			@Override
			public void onRightClick(View v, boolean submit) {

			}

			@Override
			public void onLeftClick(View v) {
				GarmentsActivity.this.finish();
			}
		});

		// The share icon is added inside the title bar's own view group, centred vertically at the
		// right edge with a scaled margin.
		ViewGroup group = (ViewGroup) (titleBar.getTitleBar());
		LinearLayout ll = new LinearLayout(GarmentsActivity.this);
		RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		lparams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		lparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		lparams.rightMargin = NumberUtils.roundToInt(UIAttr
						.getUIScale("x20"));
		ll.setLayoutParams(lparams);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER_HORIZONTAL);
		ImageView imageView = new ImageView(GarmentsActivity.this);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(
				NumberUtils.roundToInt(UIAttr.getUIScale("x40")),
				NumberUtils.roundToInt(UIAttr.getUIScale("x40"))));
		imageView.setImageResource(R.mipmap.icon_share_black);
		ll.addView(imageView);
		group.addView(ll);

		ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A dropped tap builds no entity and sends no share report.
				if (!AppUtils.tryAcquireClick()) {
					return;
				}
				// A fresh entity per tap picks up the current categoryName and coverImage, both
				// set by the latest successful page.
				shareEntity = new ShareEntity(categoryName,"看成衣图册，放心选面料");

			shareEntity.setUrl(AppConfig.getWebBaseUrl(true)+"tuce?id="+garmentsId);
			shareEntity.setImgUrl(AppConfig.getShopsImageUrl(true)+"/"+AppConfig.getInstance().replaceTempPath("recommend")+"/"+coverImage);
				// The share is reported to the server when the dialog opens, before any platform
				// is picked.
				showShareDialog(shareEntity, 20112);
				reportShare();
			}
		});
		Display d = getWindowManager().getDefaultDisplay();
		// updateToTopVisibility compares the scroll offset against twice this height.
		this.screenHeight = d.getHeight();
		this.gridView = (PullToRefreshGridView) findViewById(R.id.ll_garments_content);
		this.toTopButton = (UIImageView) findViewById(R.id.iv_btn_toTop);
		this.toTopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Posted so the jump to the first item runs on the UI thread after pending layout.
				GarmentsActivity.this.gridView.post(new Runnable() {
					@Override
					public void run() {
						PullToRefreshGridView gridView = GarmentsActivity.this.gridView;
						GridView view = gridView.getRefreshableView();
						view.setSelection(0);
					}
				});
			}
		});

		this.adapter = new GarmentsAdapter(GarmentsActivity.this, garmentsList);
		this.gridView.setAdapter(this.adapter);

		// ImageLoader pauses while scrolling or flinging; every event is still forwarded to the
		// inner listener.
		this.gridView.setOnScrollListener(new PauseOnScrollListener(
				ImageLoader.getInstance(), true, true,
				new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {

						// Updates the to-top button, then sets loadingMore when more pages exist
						// and the view is near the end. For example, first 8, visible 4, total 16
						// give 8 + 4 + 4 = 16 >= 16.
						synchronized (GarmentsActivity.this) {
							GarmentsActivity.this.updateToTopVisibility();
							if (GarmentsActivity.this.pageIndex >= GarmentsActivity.this.pageCount
									|| GarmentsActivity.this.loadingMore) {
								return;
							}
							if (firstVisibleItem > 0
									&& totalItemCount > 0
									&& (firstVisibleItem + visibleItemCount + 4 >= totalItemCount)) {
								GarmentsActivity.this.loadingMore = true;
							}
						}

					}
				}));
		// No pulling until a response sets PULL_FROM_START or BOTH.
		this.gridView.setMode(PullToRefreshBase.Mode.DISABLED);
		this.gridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						GarmentsActivity.this.loadPage(true);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						GarmentsActivity.this.loadPage(false);
					}
				});
		this.gridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (!AppUtils.tryAcquireClick()) {
							return;
						}
						// Reads the list by position; the adapter shows this same list.
						GarmentsData garmentsData = garmentsList.get(position);
						// Type 1 opens the entry as a product, 3 starts
						// SupplyCompanyProductActivity with the link value as STR_RECOMMEND_ID, 4
						// starts UnBookingDetailActivity, and 2 or any other value does nothing.
						if (garmentsData.getAltasLinkType() == 1) {
							NavigationHelper.openProductWithoutExtras(GarmentsActivity.this, garmentsData, true);
						} else if (garmentsData.getAltasLinkType() == 2) {
							// no action for this link type
						} else if (garmentsData.getAltasLinkType() == 3) {
							Intent intent = new Intent(GarmentsActivity.this,SupplyCompanyProductActivity.class);
							intent.putExtra("STR_RECOMMEND_ID",garmentsData.getAltasLinkValue());
							startActivity(intent);
						}else if (garmentsData.getAltasLinkType() == 4) {
							Intent intent = new Intent(GarmentsActivity.this,UnBookingDetailActivity.class);
							Bundle bundle = new Bundle();
							// The link value must parse as a long; a non-numeric value makes
							// parseLong throw.
							bundle.putLong("STR_BOOKING_ACTIVITY_ID",Long.parseLong(garmentsData.getAltasLinkValue()));
							intent.putExtras(bundle);
							startActivity(intent);
						}

					}
				});

		this.loadPage(true);
	}

	private void reportShare() {
		// Reports only when the session returns a token; without one nothing is sent.
		if (UserSession.getInstance().getToken(true) != null) {
			new DataRequester(HttpModule.buildShare(), new ApiClient.ApiCallback() {

				@Override
				public void onFailure(int netWorkFaultType) {
					NavigationHelper.startNetErrorForResult(GarmentsActivity.this);
				}

				@Override
				public void onDataError(int status, String msg) {
					if (!AppUtils.showDialogForCode(GarmentsActivity.this,
							status, msg)) {
						Toast.makeText(GarmentsActivity.this, msg,
								Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onSuccess(int status, String msg, Object obj) {

				}
			}).requestWhenOnline(this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MBYApplication.addActivity(this);
		ActivityHelper.setup(this);
		setLayout(R.layout.activity_garments, 0);
		// Must come before initViews, which starts the first request with garmentsId.
		readIntentExtras();
		initViews();
	}

	@Override
	protected void onDestroy() {
		MBYApplication.removeActivity(this);
		super.onDestroy();
	}

	/**
	 * A first-page load saves the index, resets it to 0 and marks a refresh, so page 1 is
	 * requested; otherwise pageIndex plus 1. For example, after page 3 loads, a pull-up asks for
	 * page 4.
	 */
	public void loadPage(boolean firstPage) {
		if (firstPage) {
			this.savedPageIndex = this.pageIndex;
			this.pageIndex = 0;
			this.refreshing = true;
			this.hasData = false;
		}
		requestGarments(garmentsId, this.pageIndex + 1);
	}

	/**
	 * Always ends the pull animation and clears loadingMore. A failure after a refresh puts the
	 * old page index back, so a later pull-up resumes from it.
	 */
	public void onLoadComplete(boolean success) {
		this.loadingMore = false;
		this.gridView.onRefreshComplete();
		if (success) {
			this.hasData = true;
			this.savedPageIndex = 0;
			this.adapter.notifyDataSetChanged();
		} else {
			if (this.savedPageIndex > 0) {
				this.pageIndex = this.savedPageIndex;
				this.savedPageIndex = 0;
			}
		}
	}

	public void updateToTopVisibility() {
		// For example, on a 1280-px screen the button shows from an offset of 2560.
		if (this.getScrollOffset() >= (this.screenHeight * 2)) {
			this.toTopButton.setVisibility(View.VISIBLE);
		} else {
			this.toTopButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Multiplies the first visible row by the top child's height and adds how far that child
	 * is cut off. For example, position 12 in two columns, 300-px children and top -50 give 1850.
	 */
	public int getScrollOffset() {
		PullToRefreshGridView gridView = this.gridView;
		GridView view = gridView.getRefreshableView();
		View topChild = view.getChildAt(0);
		// No child means nothing is laid out yet, so the offset is 0.
		if (topChild == null) {
			return 0;
		}
		int firstVisiblePosition = view.getFirstVisiblePosition();
		int itemHeight = topChild.getHeight();
		// Integer division maps the position to its row; each row is counted at the top child's
		// height.
		return firstVisiblePosition / view.getNumColumns() * itemHeight - topChild.getTop();
	}

}
