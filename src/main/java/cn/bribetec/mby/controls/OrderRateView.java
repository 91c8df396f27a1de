/*
 * Product rating row: it inflates a layout with a rounded product image, a text box and a star
 * rating. It loads the product's small image by id and reports whether both a rating and some text
 * have been entered.
 */
package cn.bribetec.mby.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.bribetec.base.ui.UIFrameLayout;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.HttpModule;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 订单商品评价View
 */
public class OrderRateView extends UIFrameLayout {
	private StarRateView starRate;

	private RCImageView productImage;
	private EditText contentEdit;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4, and images are cached in memory
	 * and on disc.
	 */
	private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.img_loading)
			.showImageOnFail(R.drawable.img_error)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

	public OrderRateView(Context context) {
		super(context);
		initViews();
	}

	private void initViews() {

		// Supplies full-width, wrap-content LinearLayout params only when the view has none yet.
		if (getLayoutParams() == null) {
			setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		inflate(getContext(), R.layout.item_order_rate, this);

		productImage = (RCImageView) findViewById(R.id.iv_item_order_rate);
		int cornerRadius = getResources().getDimensionPixelSize(R.dimen.normal_radius);
		// The four radii are joined by "|", so a radius of 8 px gives "8|8|8|8".
		productImage.setCornerRadii(cornerRadius+"|"+cornerRadius+"|"+cornerRadius+"|"+cornerRadius,getResources().getColor(R.color.white));

		contentEdit = (EditText) findViewById(R.id.et_item_order_rate);
		starRate = (StarRateView) findViewById(R.id.srv_item_rate);

	}

	public boolean isComplete() {
		// Text made only of spaces has a length above 0 and therefore counts as content.
		return getRateContent().length() > 0 && getRate() > 0;
	}

	public int getRate(){
		return starRate.getRate();
	}

	public String getRateContent() {
		return contentEdit.getText().toString();
	}

	public void setProImageResource(String penId) {
		String proImageUrl = HttpModule.getProductSmallImageUrl(penId);
		imageLoader.displayImage(proImageUrl, productImage, displayOptions, AppUtils.getImageListener());
	}
}
