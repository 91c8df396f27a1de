/*
 * Binds color products to rows that show a preview image, a color number and a checkbox, and
 * tracks which rows are selected. The selection is held in a map keyed by row position. Both click
 * listeners update that map, and getView reads it to restore each recycled row's checkbox. After
 * every change the whole live map is pushed, through a private Observable, to the observer passed
 * to the constructor. That observer therefore sees the same map object that getSelectedProducts
 * returns.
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
import android.widget.TextView;

import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.controls.RoundAngleImageView;
import cn.bribetec.mby.data.BaseData;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class ProductColorAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<BaseData> products = null;
    /**
     * Keys are list positions, not product ids, so the map matches the products only while the
     * list keeps its order.
     */
    private Map<Integer, BaseData> selectedProducts = new HashMap<Integer, BaseData>();
    SelectionNotifier selectionNotifier;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;

    public ProductColorAdapter(Context context,
            List<BaseData> products, Observer observer) {
        super();

        this.context = context;
        inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.products = products;

        selectionNotifier = new SelectionNotifier();
        // This observer is the only one registered, and it receives the selection map on every
        // checkbox or preview click.
        selectionNotifier.addObserver(observer);

        // Shows a loading drawable while fetching and an error drawable on failure, caches on
        // disk, and decodes as RGB_565, which uses two bytes per pixel instead of four.
        imageOptions = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.img_loading)
        .showImageOnFail(R.drawable.img_error)
        .cacheOnDisc(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Returns the live map, not a copy, so callers see later clicks, and any change they make
     * alters the adapter's own selection.
     */
    public Map<Integer, BaseData> getSelectedProducts() {
        return selectedProducts;
    }


    @Override
    public int getCount() {
        if (null != products) {
            return products.size();
        }
        else
        {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        if (null != products) {
            return products.get(position);
        }
        else
        {
            return null;
        }
    }

    /**
     * The id is simply the position, matching the keys of selectedProducts.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ColorViewHolder holder;
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.item_product_color,
                    parent, false);
            holder = new ColorViewHolder();
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_single_select);
            AppUtils.expandTouchArea(holder.checkBox, new Rect(50 , 100, 20, 50));

            holder.preview = (RoundAngleImageView) convertView.findViewById(R.id.iv_product_preview);

            holder.colorNumber = (TextView) convertView.findViewById(R.id.tv_product_color_number);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ColorViewHolder) convertView.getTag();
        }

        // The listeners below read holder.position when clicked, so a recycled view must be
        // stamped with the row it now shows.
        holder.position = position;

        holder.colorNumber.setText(products.get(position).getProColorNumber());
        // Listeners are replaced on every bind, and the holder they capture stays the same object
        // for the life of the view.
        holder.preview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap on the preview toggles the checkbox first and then records the new state,
                // so tapping the image acts like tapping the box.
                holder.checkBox.toggle();
                BaseData product = products.get(holder.position);
                if (holder.checkBox.isChecked()) {
                    selectedProducts.put(holder.position, product);
                }
                else
                {
                    selectedProducts.remove(holder.position);
                }

                selectionNotifier.notifySelectionChanged(selectedProducts);
            }

        });

        holder.checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BaseData product = products.get(holder.position);
                // A CheckBox has already flipped its state before onClick runs, so isChecked here
                // gives the new state.
                if (((CheckBox)v).isChecked()) {
                    selectedProducts.put(holder.position, product);
                }
                else
                {
                    selectedProducts.remove(holder.position);
                }

                selectionNotifier.notifySelectionChanged(selectedProducts);
            }

        });


        // The checkbox must be set from the map on every bind, or a recycled view keeps the
        // previous row's tick. setChecked does not fire the click listeners, so this never
        // notifies the observer.
        if (selectedProducts .containsKey(position)) {
            holder.checkBox.setChecked(true);
        }
        else
        {
            holder.checkBox.setChecked(false);
        }

        String imageUrl = HttpModule.getProductSmallImageUrl(products.get(position).getFileName());
        imageLoader.displayImage(imageUrl, holder.preview, imageOptions, null);

        return convertView;
    }

    private class ColorViewHolder {
        private CheckBox checkBox;
        private RoundAngleImageView preview;
        private TextView colorNumber;

        public int position;
    }

    private class SelectionNotifier extends Observable
    {
        /**
         * setChanged must come before notifyObservers, because Observable only notifies when it is
         * marked changed; notifying then clears the mark.
         */
        public void notifySelectionChanged(Map<Integer, BaseData> selections)
        {
            setChanged();
            notifyObservers(selections);
        }
    }
}
