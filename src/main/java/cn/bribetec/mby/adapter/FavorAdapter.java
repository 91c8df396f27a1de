/*
 * Shows saved products as fixed-height rows with a checkbox, image, id, name and recommended
 * price, and reports checkbox changes to the Observer given to the constructor. Each click adds or
 * removes the row's product in a map keyed by list position, then passes that same map to the
 * observer through SelectionObservable. getView restores each checkbox from the map, so checks
 * follow positions rather than recycled views. Images fade in the first time each URI finishes
 * loading.
 */
package cn.bribetec.mby.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.controls.RoundAngleImageView;
import cn.bribetec.mby.data.BaseData;
import cn.bribetec.mby.frames.FavorActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * 收藏夹Adapter
 */
public class FavorAdapter extends BaseAdapter {

    /**
     * Shared by every adapter through the static imageListener. A loaded bitmap fades in over 500
     * ms only if its URI is not yet in recentlyLoadedUris, so an image seen before appears at once
     * when scrolled back into view.
     */
    private static class ImageFadeListener extends SimpleImageLoadingListener {
        /**
         * Entries are added here and never removed in this class, so the list holds every URI that
         * has faded in so far.
         */
        public static final List<String> recentlyLoadedUris = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap is neither animated nor recorded.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !recentlyLoadedUris.contains(imageUri);
                if (firstDisplay) {
                    recentlyLoadedUris.add(imageUri);
                    FadeInBitmapDisplayer.animate(imageView, 500);
                }
            }
        }
    }

    private List<BaseData> items = null;
    private Context context;
    private LayoutInflater inflater;

    private static ImageFadeListener imageListener = new ImageFadeListener();

    // 单击选择
    SelectionObservable selectionObservable;
    /**
     * Keys are list positions, not items. A recycled row checks the same position again, and if
     * the list changes, a key stays with its position rather than its product.
     */
    private Map<Integer, BaseData> selectedItems = new HashMap<>(); // 已选择列表
    /**
     * Read in getView: while false, every checkbox is GONE.
     */
    private boolean selectionMode = false;      // 处于选择模式？


    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;


    /**
     * The caller's observer is registered here, so it receives every selection change from this
     * adapter.
     */
    public FavorAdapter(final Context context, List<BaseData> clips, Observer observer) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = clips;


        selectionObservable = new SelectionObservable();
        selectionObservable.addObserver(observer);

        displayOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.img_loading)         //等待
                .showImageOnFail(R.drawable.img_error)             //错误
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        if (this.items != null)
            return items.size();
        else
            return 0;
    }

    @Override
    public Object getItem(int position) {
        if (this.items != null) {
            return items.get(position);
        } else
            return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View layoutView = convertView;
        if (null == layoutView) {
            layoutView = this.inflater.inflate(R.layout.item_favor, parent, false);

            // 调整每栏的高度
            ViewGroup.LayoutParams linearParams = layoutView.getLayoutParams();
            // The row height is forced to the UI-scaled size for "x200", rounded to whole pixels,
            // replacing the height the layout declared.
            linearParams.height = NumberUtils.roundToInt(UIAttr.getUIScale("x200")); // 栏目的高度
            layoutView.setLayoutParams(linearParams);
            FavorHolder holder = new FavorHolder();
            // 选择按钮
            holder.checkBox = (CheckBox) layoutView.findViewById(R.id.cb_single_select);

            // Set once per inflated row. At click time it reads holder.position, which getView
            // rewrites on every bind, so a recycled row toggles the item it currently shows. The
            // checkbox has already flipped when onClick runs, so isChecked gives the new state.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseData item = items.get(holder.position);
                    if (((CheckBox) v).isChecked()) {   // 状态已经变为“选择”
                        // 增加已选项
                        selectedItems.put(holder.position, item);
                    } else {                              // 状态已经变为“取消选择”
                        // 移除已选项
                        selectedItems.remove(holder.position);

                    }
                    // notify observers of the current selection
                    selectionObservable.notifySelection(selectedItems);

                }
            });
            // 扩展checkbox 的单击区域
            AppUtils.expandTouchArea(holder.checkBox, new Rect(50, 100, 20, 50));


            // 预览图
            holder.preview = (RoundAngleImageView) layoutView.findViewById(R.id.iv_product_preview);
            holder.definedIdView = (TextView) layoutView.findViewById(R.id.tv_product_definedid_id);

            holder.titleView = (TextView) layoutView.findViewById(R.id.tv_product_title);
            holder.detailsView = (TextView) layoutView.findViewById(R.id.tv_product_details);

            holder.priceView = (TextView) layoutView.findViewById(R.id.tv_product_price);
            holder.largeCargoPriceView = (TextView) layoutView.findViewById(R.id.tv_product_large_cargo_price);


            // The details text is replaced only when the adapter was created with a FavorActivity
            // context.
            if (this.context instanceof FavorActivity) {
                holder.detailsView.setText(R.string.str_view_detail); // 查看详情

            }


            layoutView.setTag(holder);
        }
        FavorHolder holder = (FavorHolder) layoutView.getTag();
        holder.position = position;
        // 料号
        holder.definedIdView.setText(items.get(position).getDefinedId());
        // 料名
        holder.titleView.setText(items.get(position).getProName());
        // 报价
        holder.priceView.setText(String.format(context.getResources().getString(R.string.product_price_fmt_recommend),
                AppUtils.formatTwoDecimals(items.get(position).getPrice()), items.get(position).getKnitLargeCargoUnitName()));
        // A recycled checkbox still holds the state of the row it showed before, so it is always
        // set from the map.
        if (selectedItems.containsKey(position)) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }
        // selection mode
        int mode = selectionMode ? View.VISIBLE : View.GONE;
        holder.checkBox.setVisibility(mode);

        // 加载预览图
        String previewUrl = HttpModule.getProductSmallImageUrl(items.get(position).getFileName());
        imageLoader.displayImage(previewUrl, holder.preview, displayOptions, imageListener);


        // 查看详情
        holder.detailsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is replaced on each bind so that it captures the current position.
                // Navigation runs only when AppUtils.tryAcquireClick() returns true.
                if (AppUtils.tryAcquireClick()) {
                    NavigationHelper.openProductWithoutExtras(context, items.get(position), true);
                }
            }
        });

        return layoutView;
    }

    /**
     * Looked up once per inflated row and kept in its tag. position is rewritten on every bind and
     * read by the checkbox listener.
     */
    private class FavorHolder {
        public int position = 0;
        public CheckBox checkBox; // 复选框
        public RoundAngleImageView preview;  // 预览图
        public TextView definedIdView; // 料号
        public TextView titleView; // 料名
        public TextView priceView; // 价格
        public TextView largeCargoPriceView; // 条价格
        public TextView detailsView; // 详情

    }

    private class SelectionObservable extends Observable {

        public void notifySelection(Map<Integer, BaseData> selectedItems) {
            // setChanged must come first, since java.util.Observable skips notification when no
            // change is marked. Observers get the adapter's own map, not a copy, so later clicks
            // change what they hold.
            setChanged();
            notifyObservers(selectedItems);
        }
    }
}
