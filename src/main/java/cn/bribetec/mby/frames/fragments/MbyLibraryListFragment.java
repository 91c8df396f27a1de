/*
 * Shows library shelf groups as stacked rows inside mLayoutAllBg. Data comes either from
 * setItemList, given by the caller, or from reload, which fetches the children of itemId and
 * rebuilds the list in loadItems. addBookRows turns each inner list of books into a pair of grids:
 * one grid of covers via BookGridAdapter, and one grid of names and prices via BookInfoAdapter. A
 * group's title shows on its first row, and a "look more" link shows on its last row when has_more
 * is 1. Data set before onCreateView is kept and drawn once the view exists.
 */
package cn.bribetec.mby.frames.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.base.ui.UIImageView;
import cn.bribetec.base.ui.UIRelativeLayout;
import cn.bribetec.base.ui.UITextView;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.data.LibraryBookData;
import cn.bribetec.mby.data.LibraryItemListData;
import cn.bribetec.mby.frames.LibraryMoreActivity;
import cn.bribetec.mby.frames.LibraryProductActivity;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 精品屋列表
 */
public class MbyLibraryListFragment extends UMBaseFragment {

	private View mView;

	private LinearLayout mLayoutAllBg;
	private LayoutInflater mLayoutInflater;
	/**
	 * Shared list filled by setItemList and by loadItems and read by showItemList; each fill
	 * clears it first.
	 */
	private ArrayList<LibraryItemListData> mLibraryItemDatas = new ArrayList<LibraryItemListData>();

	/**
	 * Copies the elements into this fragment's own list, so later adds or removes on the caller's
	 * list do not change what is shown.
	 */
	public void setItemList(ArrayList<LibraryItemListData> items) {
		mLibraryItemDatas.clear();
		mLibraryItemDatas.addAll(items);
		showItemList();
	}

	private void showItemList() {
		// Before onCreateView the container is null, so drawing waits until onCreateView calls
		// showItemList.
		if (mLayoutAllBg == null) {
			return;
		}
		mLayoutAllBg.removeAllViews();
		for (LibraryItemListData item : mLibraryItemDatas) {
			addBookRows(item.getBookForShelfArray(), item);
		}
	}

	/**
	 * reload uses the id set here; itemId stays null until this is called.
	 */
	public void setItemId(String id) {
		itemId = id;
	}

	public void setItemName(String name) {
		itemName = name;
	}

	private String itemId;
	private String itemName;

	public void reload() {
		loadItems(itemId);
	}

	/**
	 * Each inner list becomes two child views. Title rule: a level-1 group hides the title on
	 * every row; otherwise only row 0 shows it, e.g. a level-2 group with three rows shows its
	 * title once, above row 0.
	 */
	private void addBookRows(ArrayList<ArrayList<LibraryBookData>> araylistlistbook, final LibraryItemListData itemData) {
		for (int i = 0; i < araylistlistbook.size(); i++) {
			View cView = mLayoutInflater.inflate(R.layout.item_library_book, null);
			UIRelativeLayout mLayout = (UIRelativeLayout) cView.findViewById(R.id.top_layout);
			TextView Title = (TextView) cView.findViewById(R.id.tv_top_title);
			//顶层嵌套
			//一级专区 隐藏上面的标题
			if (Integer.parseInt(itemData.getLevel()) == 1) {
				mLayout.setVisibility(View.GONE);
			} else {
				if (i != 0) {
					mLayout.setVisibility(View.GONE);
				} else {
					mLayout.setVisibility(View.VISIBLE);
					Title.setText(itemData.getItem_name());
				}

			}

			// A new adapter is made per row, each bound to that row's list only.
			BookGridAdapter adapter = new BookGridAdapter(getActivity(), araylistlistbook.get(i));
			((GridView) cView.findViewById(R.id.listView)).setAdapter(adapter);
			((GridView) cView.findViewById(R.id.listView)).setOnItemClickListener(new GridView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// getItem returns from the clicked row's own list, so position is an index
					// within that row.
					LibraryBookData mLibraryBookData= (LibraryBookData) parent.getAdapter().getItem(position);
					try {
						Intent intent = new Intent(getActivity(), LibraryProductActivity.class);
						intent.putExtra("STR_BOOK_ID", mLibraryBookData.getBook_id());
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
			// The cover grid is added before its info grid, so each book's name and price appear
			// under its covers.
			mLayoutAllBg.addView(cView);
			View info = mLayoutInflater.inflate(R.layout.item_library_book_info, null);
			UIRelativeLayout mLookMoreLay = (UIRelativeLayout) info.findViewById(R.id.rl_look_more);
			// Look-more appears only on the last row of a group with has_more 1, e.g. with three
			// rows only row index 2 shows it and opens LibraryMoreActivity with the item id.
			int hasMore = Integer.parseInt(itemData.getHas_more());
			//查看是否能够更多
			if (hasMore == 1) {
				//最后一行
				if (i == araylistlistbook.size() - 1) {
					mLookMoreLay.setVisibility(View.VISIBLE);

					mLookMoreLay.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							//进入查看更多
							Intent mIntent = new Intent(getActivity(), LibraryMoreActivity.class);
							Bundle mBundle = new Bundle();
							mBundle.putString("STR_LIBRARY_MORE_ITEM_ID", itemData.getItem_id());
							mIntent.putExtras(mBundle);
							startActivity(mIntent);
						}
					});

				} else {
					mLookMoreLay.setVisibility(View.GONE);
				}
			} else {
				mLookMoreLay.setVisibility(View.GONE);
			}

			//添加书籍名称和价格
			BookInfoAdapter infoAdapter = new BookInfoAdapter(getActivity(), araylistlistbook.get(i),hasMore);
			((GridView) info.findViewById(R.id.book_info_view)).setAdapter(infoAdapter);
			mLayoutAllBg.addView(info);
		}

	}

	//加载子项数据
	private void loadItems(String id) {
		// Success replaces both the list and all the drawn rows; failures keep what is already
		// shown.
		new DataRequester(HttpModule.buildLibraryItemChildren(id), new ApiClient.ApiCallback() {

			@Override
			public void onFailure(int code) {
				NavigationHelper.startNetErrorForResult(getActivity());
			}

			@Override
			public void onDataError(int code, String errMessage) {
				Toast.makeText(getActivity(), errMessage, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int code, String message, Object data) {
				try {
					mLibraryItemDatas.clear();
					JSONObject joBody = (JSONObject) data;
					// If "currentItemBooks" is absent, optJSONArray gives null and the loop throws
					// into the catch; the list has already been cleared but the old views remain.
					JSONArray jaItems = joBody.optJSONArray("currentItemBooks");
					for (int i = 0; i < jaItems.length(); i++) {
						JSONObject jo = jaItems.getJSONObject(i);
						LibraryItemListData mLibraryItemData = new LibraryItemListData(jo);
						mLibraryItemDatas.add(mLibraryItemData);
					}
					//清除布局
					mLayoutAllBg.removeAllViews();
					//展示设置
					for (int j = 0; j < mLibraryItemDatas.size(); j++) {
						LibraryItemListData mLibraryItemData = mLibraryItemDatas.get(j);
						addBookRows(mLibraryItemDatas.get(j).getBookForShelfArray(), mLibraryItemData);
					}
				} catch (Exception e) {
					(e).printStackTrace();
				}
			}
		}).fetchAndLog();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View cView = inflater.inflate(R.layout.fragment_mby_library_list, null);
		// Kept so addBookRows can inflate rows later, including from network callbacks.
		mLayoutInflater = inflater;
		mView = cView;
		mLayoutAllBg = (LinearLayout) cView.findViewById(R.id.all_bg);
		showItemList();
		return cView;
	}

	//获取屏幕宽度
	public int getScreenWidth() {
		// Uses getContext, so it works only while the fragment is attached.
		WindowManager wm = (WindowManager) getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		return outMetrics.widthPixels;
	}

	private class BookGridAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;
		private ArrayList<LibraryBookData> books;
		private Context context;

		ImageLoader imageLoader;

		DisplayImageOptions options;

		BookGridAdapter(Context context, ArrayList<LibraryBookData> mLibraryBookData) {
			this.mLayoutInflater = LayoutInflater.from(context);
			this.books = mLibraryBookData;
			this.context = context;
			// 图片加载配置
			options = new DisplayImageOptions.Builder().showStubImage(R.drawable.img_loading).showImageOnFail(R.drawable.img_error).cacheInMemory(true)
					.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
			imageLoader = ImageLoader.getInstance();
		}

		@Override
		public int getCount() {
			// A null or empty list gives 0, so getView is not called for it.
			if (books == null || books.size() <= 0) {
				return 0;
			} else {
				return books.size();
			}
		}

		@Override
		public Object getItem(int position) {
			return books.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BookGridHolder holder = null;
			// Sizing and view lookups are done only when a cell is inflated; recycled cells reuse
			// the holder kept in the tag.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_library_book_sub, null);
				holder = new BookGridHolder();
				holder.imageView = (UIImageView) convertView.findViewById(R.id.iv_book_image);
				holder.imageLayout = (UIRelativeLayout) convertView.findViewById(R.id.rl_each_book_image);
				//每行3个，设置高度
				int width = (getScreenWidth() - 40 - 216 - 120) / 3;
				int height = (width * 3 / 2);
				ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
				if (params != null) {
					params.height = height;
					params.width = width;
					holder.imageView.setLayoutParams(params);
				}
				holder.nameTextView = (UITextView) convertView.findViewById(R.id.tv_book_name);
				holder.priceTextView = (UITextView) convertView.findViewById(R.id.tv_book_price);
				convertView.setTag(holder);
			} else {
				holder = (BookGridHolder) convertView.getTag();
			}

			// Positions come from below getCount, so books is non-empty by the time this runs.
			LibraryBookData mLibraryBookData = books.get(position);
			if (books == null || books.size() <= 0) {
				return convertView;
			}

			// Only the cover is set here; names and prices are shown by the separate info grid.
			try {
				//显示图片
				String bookurl = HttpModule.getLibraryImageUrl(mLibraryBookData.getImg());
				imageLoader.displayImage(bookurl, holder.imageView, options,
						AppUtils.getImageListener());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		// 各行View保持类
		private class BookGridHolder {
			UIImageView imageView;
			TextView nameTextView;
			TextView priceTextView;
			UIRelativeLayout imageLayout;
		}

	}

	//书籍adapter
	private class BookInfoAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;
		//书籍数据
		private ArrayList<LibraryBookData> books;
		//上下文
		private Context context;
		//1 有更多 0 无更多
		private int hasMore;

		ImageLoader imageLoader;

		DisplayImageOptions options;

		BookInfoAdapter(Context context, ArrayList<LibraryBookData> mLibraryBookData,int hasMore) {
			this.mLayoutInflater = LayoutInflater.from(context);
			this.books = mLibraryBookData;
			this.context = context;
			this.hasMore=hasMore;
			// 图片加载配置
			options = new DisplayImageOptions.Builder().showStubImage(R.drawable.img_loading).showImageOnFail(R.drawable.img_error).cacheInMemory(true)
					.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
			imageLoader = ImageLoader.getInstance();
		}

		@Override
		public int getCount() {
			// Same count rule as the cover grid, so both grids in a pair have the same number of
			// cells.
			if (books == null || books.size() <= 0) {
				return 0;
			} else {
				return books.size();
			}
		}

		@Override
		public Object getItem(int position) {
			return books.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BookInfoHolder holder = null;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_library_book_info_sub, null);
				holder = new BookInfoHolder();

				holder.nameTextView = (UITextView) convertView.findViewById(R.id.tv_book_name);
				holder.priceTextView = (UITextView) convertView.findViewById(R.id.tv_book_price);
				convertView.setTag(holder);
			} else {
				holder = (BookInfoHolder) convertView.getTag();
			}

			LibraryBookData mLibraryBookData = books.get(position);
			if (books == null || books.size() <= 0) {
				return convertView;
			}

			try {
				//显示名称和价格
				holder.nameTextView.setText(mLibraryBookData.getBook_name());
				// The price is turned into an int with AppUtils.parseIntSafe and inserted into the
				// book_pric_fmt string; any exception while setting the texts is caught, and the
				// cell is still returned.
				holder.priceTextView.setText(String.format(getString(R.string.book_pric_fmt),AppUtils.parseIntSafe(mLibraryBookData.getPrice())));
			} catch (Exception e) {
				e.printStackTrace();
			}


			return convertView;
		}

		// 各行View保持类
		private class BookInfoHolder {
			TextView nameTextView;
			TextView priceTextView;
		}

	}

}
