/*
 * Shows SearchData results in item_search rows. Each row has a frame sized from the screen width,
 * the product's defined id and name, and a formatted price with its unit. Its image is loaded
 * through the shared ImageLoader. Rows are recycled through a ViewHolder kept in the view tag.
 */
package cn.bribetec.mby.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.bribetec.base.ui.UIImageView;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.controls.RoundAngleImageView;
import cn.bribetec.mby.data.SearchData;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class SearchAdapter extends BaseAdapter {

	private Context context; // 上下文
	private ArrayList<SearchData> results = null; // 搜索数组
	private ImageLoader imageLoader; // 图片加载器
	private DisplayImageOptions options; // 图片加载配置

	public SearchAdapter(Context context) {
		this.context = context;
		// One set of options serves every row: a loading stub, an error image on failure, disc
		// caching, and RGB_565 bitmaps, which take two bytes per pixel instead of four.
		this.options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.img_loading)
				.showImageOnFail(R.drawable.img_error).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build(); // 创建配置过的DisplayImageOption对象
		this.imageLoader = ImageLoader.getInstance();
	}

	/**
	 * This only swaps the reference; the list refreshes only after notifyDataSetChanged is called.
	 * It must run before the adapter is queried, because the getters read results without a null
	 * check.
	 */
	public void setResults(ArrayList<SearchData> results) {
		this.results = results;
	}

	@Override
	public int getCount() {
		return results.size();
	}

	@Override
	public Object getItem(int arg0) {
		return results.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The product id, not the position, serves as the row id.
		return results.get(arg0).getProId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ViewHolder holder;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_search, null, false);
			holder = new ViewHolder();
			holder.frameView = (UIImageView) convertView
					.findViewById(R.id.iv_pro_list_frame);
			// 基于屏幕宽度计算商品图片尺寸
			int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
			int hPadding = 60;

			// Example: a 1080-pixel-wide screen gives (1080 - 60) / 2 = 510 pixels wide and 530
			// high. Sizing happens only when a row is inflated, so recycled rows keep their size.
			int dMiddleImgWidth = (screenWidth - hPadding) / 2;
			int dMiddleImgHeight = dMiddleImgWidth + 20;
			ViewGroup.LayoutParams params = holder.frameView.getLayoutParams();
				// When the frame has no layout params yet, it is left at its inflated size.
				if (params != null) {
					params.height = dMiddleImgHeight;
					params.width = dMiddleImgWidth;
					holder.frameView.setLayoutParams(params);
				}
			holder.imageView = (RoundAngleImageView) convertView
					.findViewById(R.id.iv_item_search);
			holder.definedIdView = (TextView) convertView
					.findViewById(R.id.tv_product_definedid_id);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.tv_item_search_title);
			holder.priceView = (TextView) convertView
					.findViewById(R.id.tv_item_search_price);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SearchData ScrollModel = results.get(position);
		holder.definedIdView.setText(ScrollModel.getDefinedId());
		holder.titleView.setText(ScrollModel.getProName());
		String bookPriceFmt = context.getResources().getString(R.string.product_price_fmt_knit);
		// The format string takes two arguments: the price from AppUtils.formatTwoDecimals and the
		// unit name.
		holder.priceView.setText(String.format(bookPriceFmt,
				AppUtils.formatTwoDecimals(ScrollModel.getPrice()),results.get(position).getKnitLargeCargoUnitName()));
		String bannerImgUrl = HttpModule.getProductMiddleImageUrlIndexed(ScrollModel.getFileName(), R.drawable.img_none1);
		imageLoader.displayImage(bannerImgUrl, holder.imageView, options,
				AppUtils.getImageListener());
		return convertView;
	}

	private class ViewHolder {
		public UIImageView frameView;
		public RoundAngleImageView imageView;
		public TextView titleView;
		public TextView definedIdView;
		public TextView priceView;
	}

}
