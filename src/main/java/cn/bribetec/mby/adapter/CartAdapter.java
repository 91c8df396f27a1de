/*
 * Binds a list of cart OptionData rows to item_cart views, keeps a separate list of selected rows
 * and a list of rows whose number was edited, and reports changes to one Observer through a
 * private Observable. getView builds a CartViewHolder once per recycled view, and its listeners
 * read whichever row is currently bound through holder.position. The options button opens
 * ProductOptionsPopup, first loading price ranges when protype is not 1. It then posts the edit,
 * and on success copies the new values into the row, moves the row to the head of the list and
 * notifies. Rows whose status is above 0 count as unavailable and are kept out of the selection
 * unless includeUnavailable is set.
 */
package cn.bribetec.mby.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.controls.NumberSelector;
import cn.bribetec.mby.controls.RoundAngleImageView;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.data.BaseData;
import cn.bribetec.mby.data.OptionData;
import cn.bribetec.mby.data.PriceRangeData;
import cn.bribetec.mby.dialog.LoadingDialog;
import cn.bribetec.mby.frames.ProductOptionsPopup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 @Description：购物车适配器
 */
public class CartAdapter extends BaseAdapter implements View.OnClickListener{

	/**
	 * Only the observer passed to the constructor is registered; the payload is selectedItems in
	 * most calls but the whole items list after an options edit.
	 */
	SelectionObservable selectionObservable;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * getCount and getItem treat null as an empty list, but getView, selectAll and the row
	 * listeners index it directly.
	 */
	private List<OptionData> items = null;
	/**
	 * Copies of rows whose number was edited through the selector, at most one per proId and sysId
	 * pair, exposed by getChangedItems.
	 */
	private List<OptionData> changedItems = new ArrayList<>();
	/**
	 * Matched against rows by proId and sysId rather than by identity, so an entry here may be a
	 * different object from the one now in items.
	 */
	private ArrayList<OptionData> selectedItems = new ArrayList<>();
	private DisplayImageOptions displayOptions;
	private ImageLoader imageLoader;
	/**
	 * Static, so one listener and its list of loaded URLs is shared by every CartAdapter instance.
	 */
	private static FadeInImageListener fadeInListener = new FadeInImageListener();

	/**
	 * While false, rows whose status is above 0 cannot be checked and selectAll skips them.
	 */
	private boolean includeUnavailable = false;
	/**
	 * Position of the row whose number box was last touched, or -1 for none; getView gives that
	 * row's edit box the focus back when it is rebound.
	 */
	private int focusedPosition = -1;

	/**
	 * con must be an Activity at runtime, because the network-failure callbacks cast it to
	 * Activity.
	 */
	public CartAdapter(Context con, List<OptionData> it, Observer observer) {
		this.context = con;
		this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = it;
		this.selectionObservable = new SelectionObservable();
		this.selectionObservable.addObserver(observer);
		// Images show a loading drawable until ready and an error drawable on failure, are cached
		// on disc, and decode as RGB_565, which uses half the memory of ARGB_8888.
		this.displayOptions  = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.img_loading)
				.showImageOnFail(R.drawable.img_error)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		this.imageLoader = ImageLoader.getInstance();
	}

	/**
	 * setChanged has to come first because java.util.Observable only notifies observers while its
	 * changed flag is set, and notifyObservers clears it again.
	 */
	private class SelectionObservable extends Observable {
		public void notifySelection(List<OptionData> list) {
			super.setChanged();
			super.notifyObservers(list);
		}
	}

    /**
     * Both callers in getView and the options callback pass false, so the price text is always
     * filled from product_price_fmt1 with the price formatted to two decimals.
     */
    private void setPriceText(TextView priceView, OptionData item, boolean isPreChecked) {
        String priceFormatString = this.context.getResources().getString(R.string.product_price_fmt1);
        if (!isPreChecked) {
            priceView.setText(String.format(priceFormatString, AppUtils.formatTwoDecimals(item.getPrice())));
        }else{
            priceView.setVisibility(View.GONE);
        }
    }

    /**
     * The row itself is left untouched until the server accepts the edit: the popup's values go
     * into a copy, that copy is posted with buildShoppingOperate operation 2, and only onSuccess
     * writes the values back into item.
     */
    private void showOptions(final CartViewHolder holder, final OptionData item) {
        ProductOptionsPopup.showOptions(this.context, item, new ProductOptionsPopup.OptionsCallback() {
            @Override
            public void onOptionsConfirmed(Bundle bundle) {
                if (bundle != null) {
                    // bundle数据传递回来，更新cartData
                    final OptionData data = new OptionData(item);
                    // A missing knit type reads as 0; type 0 takes the count from OPTIONS_COUNT, 1
                    // from OPTIONS_SAMPLE_COUNT and any other value from OPTIONS_LARGECARGO_COUNT,
                    // with a missing count read as 0.
                    int knitType = bundle.getInt("OPTIONS_KINT_TYPE", 0);
                    String numberKey =
                            knitType == 0 ? "OPTIONS_COUNT" :
                                    (knitType == 1 ? "OPTIONS_SAMPLE_COUNT" : "OPTIONS_LARGECARGO_COUNT");
                    data.setNumber(bundle.getDouble(numberKey, 0));
                    data.setProductType(bundle.getInt("STR_OPTIONS_PRODUCT_TYPE", 0));
                    data.setKnitType(knitType);
                    data.setKnitUnitName(bundle.getString("OPTIONS_KINT_UNIT_NAME", ""));
                    data.setDeliveryDate(bundle.getString("OPTIONS_DATE", ""));
                    data.setProcessReq(bundle.getString("OPTIONS_PROCESS", ""));
                    data.setQualityReq(bundle.getString("OPTIONS_QUALITY", ""));
                    data.setPackageReq(bundle.getString("OPTIONS_PACKAGE", ""));
                    data.setTiaoNumber(bundle.getInt("STR_OPTIONS_TIAO_NUMBER", 0));
                    data.setIsTiao(bundle.getInt("STR_OPTIONS_IS_TIAO", 0));
                    // The price is not stored in the copy, so it is held in this final local and
                    // applied to item only in onSuccess; getDouble without a default gives 0.0
                    // when the key is absent.
                    final double price = bundle.getDouble("OPTIONS_PRICE");
                    String postUrl = HttpModule.buildShoppingOperate(new BaseData[]{data}, 2);
                    ApiClient.SimpleApiCallback callback = new ApiClient.SimpleApiCallback(){
                        @Override
                        public void onAuthFailed(){}

                        @Override
                        public void onFailure(int errcode) {
                            NavigationHelper.startNetErrorForResult((Activity) context);
                        }

                        @Override
                        public void onDataError(int errcode, String msg) {
                            // When showDialogForCode returns true it has already shown the error,
                            // so the toast is skipped.
                            if (AppUtils.showDialogForCode(context, errcode, msg)) {
                                return;
                            }
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(int code, String msg, Object exObj) {
                            // 更新界面
                            item.setKnitUnitName(data.getKnitUnitName());
                            item.setProductType(data.getProductType());
                            item.setKnitType(data.getKnitType());
                            item.setNumber(data.getNumber());
                            item.setDeliveryDate(data.getDeliveryDate());
                            item.setProcessReq(data.getProcessReq());
                            item.setQualityReq(data.getQualityReq());
                            item.setPackageReq(data.getPackageReq());
                            item.setPrice(price);
                            item.setTiaoNumber(data.getTiaoNumber());
                            item.setIsTiao(data.getIsTiao());
                            // While the holder still shows this item, the visible row is updated
                            // directly as well as through notifyDataSetChanged, so the holder
                            // shows the new number straight away.
                            if (holder.position < items.size() && items.get(holder.position) == item) {
                                holder.numberSelector.setNumber(item.getNumber());
                                holder.numView.setText(String.format(context.getString(R.string.product_knit_num_fmt), AppUtils.formatOneDecimal(data.getNumber()), data.getKnitUnitName()));
                                setPriceText(holder.priceView, item, false);
                            }
                            // 更新items集合
                            updateCartItem(item);
                            // 刷新界面
                            CartAdapter.this.notifyDataSetChanged();
                            // Observers get the whole items list here, not selectedItems as in the
                            // other notifications.
                            selectionObservable.notifySelection(items);
                        }
                    };
                    DataRequester mDataRequester = new DataRequester(postUrl, callback);
                    mDataRequester.requestWhenOnline(context);
                }
            }

            // Dismissing the popup without confirming changes nothing.
            @Override
            public void onOptionsDismissed(Bundle bundle) {

            }
        });
    }

	/*
	*	购物车修改
	 */
    // 更新items集合
    private void updateCartItem(OptionData cartItem) {
            // This is the caller's own list, because the constructor keeps the reference, so these
            // changes also change the caller's list. The item's own row matches first; otherwise a
            // row matches on the same proId, or on the same sysId when it is nonzero. The first
            // match is removed and the item is put back at the head, so an edited row moves to the
            // top. With no match the list grows by one.
            List<OptionData> msList = this.items;
            for (int i = 0; i < msList.size(); i++) {
                if (msList.get(i) == cartItem) {
                    // Removing by index and returning at once means the list is never changed
                    // while it is being iterated.
                    msList.remove(i);
                    msList.add(0, cartItem);
                    return;
                }
            }
            // This match uses OR, unlike the selection checks that need proId and sysId both
            // equal: with rows (proId 7, sysId 1) and (7, 2), an item (7, 3) replaces the first.
            for (OptionData ms : msList) {
                if (ms.getProId() == cartItem.getProId() ||
                        (cartItem.getSysId() != 0 && ms.getSysId() == cartItem.getSysId())) {
                    // The break right after remove stops the for-each iterator from advancing over
                    // a changed list, which would throw ConcurrentModificationException.
                    msList.remove(ms);
                    break;
                }
            }
            msList.add(0, cartItem);
    }

	// 更新changedItems集合
	private void recordChange(OptionData item) {
            // At most one entry is kept per cart row, matched on both proId and sysId. The stored
            // entry is a new OptionData, so later edits to the row do not change what was
            // recorded.
            List<OptionData> csList = this.changedItems;
            for (OptionData cs : csList) {
                if (cs.getProId() == item.getProId() && cs.getSysId() == item.getSysId()) {
                    // As in updateCartItem, the loop ends immediately after remove so the iterator
                    // is never used on the changed list.
                    csList.remove(cs);
                    break;
                }
            }
            csList.add(new OptionData(item));
	}

	/*
	 * 购物车选中
	 */

	public ArrayList<OptionData> getSelectedItems() {
		// Returns the live list, so a caller that changes it changes the adapter's selection
		// without any notification or redraw.
		return this.selectedItems;
	}

	/**
	 * Turning the flag off also drops unavailable rows that are already selected; turning it on
	 * leaves the selection as it is.
	 */
	public void setIncludeUnavailable(boolean include) {
		this.includeUnavailable = include;
		if (!this.includeUnavailable) {
			removeUnavailable();
		}
	}

	/**
	 * Observers receive the now empty list and every row is redrawn unchecked.
	 */
	public void clearSelection() {
		this.selectedItems.clear();
		this.notifyDataSetChanged();
		this.selectionObservable.notifySelection(this.selectedItems);
	}

	/**
	 * Rebuilds the selection from items in list order, so it ends empty when selected is false; it
	 * notifies even when the selection did not change.
	 */
	public void selectAll(boolean selected) {
		this.selectedItems.clear();
		if (selected) {
			for (int i = 0; i < this.items.size(); i++) {
				if (this.includeUnavailable || this.items.get(i).getStatus() <= 0) {
					this.selectedItems.add(this.items.get(i));
				}
			}
		}
		this.notifyDataSetChanged();
		this.selectionObservable.notifySelection(this.selectedItems);
	}

	/**
	 * Iterator.remove lets entries be dropped while walking the list; the redraw and notification
	 * happen only when at least one entry was removed.
	 */
	public void removeUnavailable() {
		boolean hasChanged = false;
		Iterator<OptionData> iterator = selectedItems.iterator();
		while(iterator.hasNext()) {
			if (iterator.next().getStatus() > 0){
				iterator.remove();
				hasChanged = true;
			}
		}
		if (hasChanged) {
			this.notifyDataSetChanged();
			this.selectionObservable.notifySelection(this.selectedItems);
		}
	}

	/**
	 * Returns the live list that recordChange keeps.
	 */
	public List<OptionData> getChangedItems() {
		return changedItems;
	}

	private static class FadeInImageListener extends SimpleImageLoadingListener {
		/**
		 * URLs are only ever added, so each distinct image fades in only the first time it is
		 * shown, in any cart list, and the list grows by one per new image.
		 */
		public static final List<String> loadedUrls = Collections.synchronizedList(new LinkedList<String>()); // 已加载过图片的url集合

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A failed load delivers no bitmap and nothing is animated; later displays of a known
			// URL appear without the 500 ms fade.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !loadedUrls.contains(imageUri);
				if (firstDisplay) {
					loadedUrls.add(imageUri);
					FadeInBitmapDisplayer.animate(imageView, 500); // 500ms 动画效果
				}
			}
		}
	}

	/**
	 * Listeners are attached to these views once, when the row view is created, so they rely on
	 * position being rewritten on each bind to act on the row shown now.
	 */
	private class CartViewHolder {
		public CheckBox selectBox;
		public RoundAngleImageView previewImage;
		public TextView definedIdView;
		public TextView titleView;
		public TextView priceView;
		public TextView numView;
		public Button optsButton;    // 修改规格
		public ImageView errorView;
		public NumberSelector numberSelector;
		public TextView moreView;
		public TextView sampleFeeView;
		public TextView sampleFeeDeleteView;
		public int position;
	}
	
	@Override
	public int getCount() {
		// A null list is reported as zero rows.
		if (this.items != null) {
			return this.items.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (this.items != null) {
			return this.items.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids do not follow a row when updateCartItem moves it to the
		// top.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {		
		// A recycled view already carries its holder and listeners, so inflation and listener
		// setup happen only for new views.
		if (convertView == null) {
			
			// Passing the parent with attach false gives the view layout params of the parent's
			// type, which the next lines change; with no parent getLayoutParams could return null.
			convertView = this.inflater.inflate(R.layout.item_cart, parent, false);
			// 根据比例设置高度
			ViewGroup.LayoutParams params = convertView.getLayoutParams();
			// The row height is the UI scale value for "x200", rounded to whole pixels.
			params.height = NumberUtils.roundToInt(UIAttr.getUIScale("x200"));
			convertView.setLayoutParams(params);
			
			final CartViewHolder holder = new CartViewHolder();
			holder.selectBox = (CheckBox) convertView.findViewById(R.id.cb_single_select);
			holder.selectBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Looks up the row bound to the holder at click time, not the one bound when
					// this listener was made.
					OptionData item = items.get(holder.position);
					// Checking an unavailable row while they are excluded is undone with a toast
					// and leaves the selection unchanged; unchecking such a row still goes
					// through.
					if (item.getStatus() > 0	&& !includeUnavailable) {
						CheckBox cb = (CheckBox)view;
						if (cb.isChecked()) {
							cb.setChecked(false);
							Toast.makeText(context, R.string.PRODUCT_NOT_SELL, Toast.LENGTH_SHORT).show();
							return;
						}
					}
					// Any earlier entry for the same proId and sysId is replaced by the current
					// object, so the selection holds at most one entry per pair and it is the
					// object now in items.
					OptionData oldItem = null;
					for (OptionData p : selectedItems) {
						if (p.getProId() == item.getProId() && p.getSysId() == item.getSysId()) {
							oldItem = p;
							break;
						}
					}
					if (((CheckBox)view).isChecked()) {
						if (oldItem != null) {
							selectedItems.remove(oldItem);
						}
						selectedItems.add(item);						 
					} else {
						if (oldItem != null) {
							selectedItems.remove(oldItem);
						}
					}
					// Every row is redrawn so all checkboxes match the selection list again.
					CartAdapter.this.notifyDataSetChanged();
					selectionObservable.notifySelection(selectedItems);
				}
			});
			AppUtils.expandTouchArea(holder.selectBox, new Rect(50, 100, 20, 50));
			
			holder.previewImage = (RoundAngleImageView) convertView.findViewById(R.id.iv_product_preview);
			holder.previewImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// When tryAcquireClick returns false the tap is ignored.
					if (!AppUtils.tryAcquireClick()) {
						return;
					}
					NavigationHelper.openProductWithoutExtras(context, items.get(holder.position), true);
				}
			});
			
			holder.definedIdView = (TextView) convertView.findViewById(R.id.tv_product_definedid);
			holder.titleView = (TextView) convertView.findViewById(R.id.tv_product_title);
			holder.moreView = (TextView) convertView.findViewById(R.id.tv_product_more);
			holder.priceView = (TextView) convertView.findViewById(R.id.tv_product_price);
			holder.optsButton = (Button) convertView.findViewById(R.id.btn_product_opts);
			AppUtils.expandTouchArea(holder.optsButton, new Rect(0, 200, 50, 20));
			holder.numberSelector = (NumberSelector) convertView.findViewById(R.id.ns_product_num);
			holder.numberSelector.setMinNumber(1);
			holder.numberSelector.setOnNumberChangedListener(new NumberSelector.OnNumberChangedListener() {
				@Override
				public void onNumberChanged(double newNumber) {
					// Only a real change is written into the row and recorded; the observer is
					// told whenever the row is in the selection, so selection totals can follow
					// the new number.
					OptionData item = (OptionData) getItem(holder.position);
					if (item.getNumber() != newNumber) {
						item.setNumber(newNumber);
						recordChange(item);
					}
					// 刷新选中的条目
					if (selectedItems.contains(item)) {
						selectionObservable.notifySelection(selectedItems);
					}
				}
			});
			// 只在选中数量框后，才保存位置
			holder.numberSelector.getEditView().setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					// The row is recorded on finger-up, and returning false leaves the touch to
					// the edit view so it still takes focus and places the cursor.
					if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
						focusedPosition = holder.position;
					}
					return false;
				}
			});
			holder.numView = (TextView) convertView.findViewById(R.id.tv_product_num);
			holder.sampleFeeView = (TextView) convertView.findViewById(R.id.tv_cart_sample_cut_fee);
			holder.sampleFeeDeleteView = (TextView) convertView.findViewById(R.id.tv_cart_sample_cut_fee_delete);
			holder.errorView = (ImageView) convertView.findViewById(R.id.iv_product_error);
			convertView.setTag(holder);
		}
		
		// 更新内容
		final CartViewHolder holder = (CartViewHolder) convertView.getTag();
		final OptionData item = this.items.get(position);
		// Set on every bind, before any listener can fire for this view, so recycled listeners act
		// on this position.
		holder.position = position;
		// The checked state comes from a proId and sysId match, not from identity.
		boolean isPreChecked = false;
		for (OptionData ms : this.selectedItems) {
			if (ms.getProId() == item.getProId() && ms.getSysId() == item.getSysId()) {
				isPreChecked = true;
				break;
			}
		}
		holder.selectBox.setChecked(isPreChecked);
		holder.definedIdView.setText(item.getDefinedId());
		holder.titleView.setText(item.getProName());
		holder.numberSelector.setNumber(item.getNumber());
		try {
			// Only isTiao nonzero together with productType 2 uses the tiao format with tiaoNumber
			// and a whole number; every other case shows the knit format with one decimal.
			if (item.getIsTiao() == 0) {
				holder.numView.setText(String.format(this.context.getString(R.string.product_knit_num_fmt), AppUtils.formatOneDecimal(item.getNumber()), item.getKnitUnitName()));
			} else if (item.getProductType() == 2) {
				holder.numView.setText(String.format(this.context.getString(R.string.product_tiao_num_fmt), 
						item.getTiaoNumber(), AppUtils.formatNoDecimals(item.getNumber()), item.getKnitUnitName()));
			} else {
				holder.numView.setText(String.format(this.context.getString(R.string.product_knit_num_fmt), AppUtils.formatOneDecimal(item.getNumber()), item.getKnitUnitName()));
			}
		} catch (Exception e) {
			// If formatting throws, the text is left as it was, which on a recycled view may be
			// another row's text.
			e.printStackTrace();
		}

		// 样品剪裁费用
		String samplePriceFormatString = this.context.getResources().getString(R.string.product_price_fmt_sample_cut1);
		String samplePriceFormatString2 = this.context.getResources().getString(R.string.product_price_fmt_sample_cut2);
		// The total is number times sampleCutFee, so 3 units at a fee of 5.0 give 15.0 before
		// formatting; both strings are built for every row.
		String areTotal=String.format(samplePriceFormatString, AppUtils.formatTwoDecimals(item.getNumber() * item.getSampleCutFee()));
		String areSampleCutFee=String.format(samplePriceFormatString2, AppUtils.formatTwoDecimals(item.getSampleCutFee()));
		// Both fee lines start hidden so a recycled view never keeps another row's fee.
		holder.sampleFeeView.setVisibility(View.GONE);
		holder.sampleFeeDeleteView.setVisibility(View.GONE);
		// The outer test allows number up to sampleCutNumber but both inner branches need number
		// strictly below it, so with a cut number of 5, 3 units and discount 0 show the plain
		// line, discount 1 shows the struck line, and 5 units or any other discount value show
		// neither.
		if (item.getSampleCutFee() != 0 && !(item.getNumber() > AppConfig.getInstance().getSampleCutNumber())){
			// 购买数量小于剪裁数量且样品剪裁费用不打折时
			if (AppConfig.getInstance().getSampleCutNumber() > item.getNumber() && item.getSampleCutFeeDiscount() == 0) {
				holder.sampleFeeView.setVisibility(View.VISIBLE);
				holder.sampleFeeDeleteView.setVisibility(View.GONE);
				holder.sampleFeeView.setText(areTotal + areSampleCutFee);
				// 购买数量小于剪裁数量且样品剪裁费用打折时，显示删除线
			} else if (AppConfig.getInstance().getSampleCutNumber() > item.getNumber() && item.getSampleCutFeeDiscount() == 1) {
				holder.sampleFeeView.setVisibility(View.GONE);
				holder.sampleFeeDeleteView.setVisibility(View.VISIBLE);
				holder.sampleFeeDeleteView.setText(areTotal + areSampleCutFee);
				// setFlags replaces all of the paint's flags with strike-through alone.
				holder.sampleFeeDeleteView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			}
		}
		// 判断错误码
		int errcode = item.getStatus();
		// A status above 0 marks the row unavailable, and the icon is chosen by that status code.
		if (errcode > 0) {
			holder.errorView.setVisibility(View.VISIBLE);
			holder.errorView.setImageResource(AppUtils.getErrorDrawable(errcode));
		} else {
			holder.errorView.setVisibility(View.GONE);
		}
		setPriceText(holder.priceView, item, false);
		// Binding any other position only clears that row's focus, so focus comes back whenever
		// the touched row is bound.
		if (this.focusedPosition != -1 && this.focusedPosition == position) {
			holder.numberSelector.getEditView().requestFocus();
		} else { // 处理回收
			holder.numberSelector.getEditView().clearFocus();
		}
		// 加载图片（由ImageLoader完成）
		String imageUrl = HttpModule.getProductSmallImageUrl(item.getFileName());
		this.imageLoader.displayImage(imageUrl, holder.previewImage, this.displayOptions, fadeInListener);
		// 设置点击事件
		holder.optsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				if (!AppUtils.tryAcquireClick()) {
					return;
				}
				// Unavailable rows ignore the options button.
				if (item.getStatus() > 0) { // 商品不可用
					return;
				}
				// protype 1 opens the popup at once; every other value first loads the product's
				// price ranges and stores them on item so the popup can use them.
				if (item.getProtype() == 1) {
					showOptions(holder, item);
				} else {
					// 从服务器获取该商品的价格区间
					final LoadingDialog loadingProgressDialog = LoadingDialog.create(context);
					loadingProgressDialog.show();
					DataRequester productDataRequester =
							new DataRequester(HttpModule.buildProductPriceSystem(item.getProId()), new ApiClient.SimpleApiCallback() {
								public void onAuthFailed() {
									loadingProgressDialog.dismiss();
								}

								public void onDataError(int errcode, String msg) {
									loadingProgressDialog.dismiss();
									if (AppUtils.showDialogForCode(CartAdapter.this.context, errcode, msg)) {
										return;
									}
									Toast.makeText(CartAdapter.this.context, msg, Toast.LENGTH_SHORT).show();
								}

								public void onFailure(int errcode) {
									loadingProgressDialog.dismiss();
									NavigationHelper.startNetErrorForResult((Activity) CartAdapter.this.context);
								}

								public void onSuccess(int code, String msg, Object exObj) {
									loadingProgressDialog.dismiss();
									JSONObject jsonObject = (JSONObject) exObj;
									// 价格区间
									ArrayList<PriceRangeData> priceRange = new ArrayList<>();
									JSONArray jsonArray = jsonObject.optJSONArray("price_range");
									// A missing price_range array leaves the list empty, and each
									// entry is built by PriceRangeData from its JSON object.
									for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
										JSONObject object = jsonArray.optJSONObject(i);
										PriceRangeData priceRangeData = new PriceRangeData(object);
										priceRange.add(priceRangeData);
									}
									item.setPriceRange(priceRange);
									showOptions(holder, item);
								}
							});
					productDataRequester.requestWhenOnline(context);
				}
			}
		});
		
		return convertView;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

			default:
				break;
		}
	}
}
