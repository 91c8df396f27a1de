/*
 * Binds color products to rows that each have an editable quantity, and writes every typed
 * quantity back onto its BaseData, so the products list itself carries the selection. Each bind
 * removes the row's previous TextWatcher and installs one bound to the current product. Only after
 * that does it set the field's text, so setText runs the new watcher, which updates the price line
 * and the stored counts for this product. The price line is visible only while the field holds
 * text. The unit label depends on whether the product type is 2.
 */
package cn.bribetec.mby.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.bribetec.base.ui.UIEditText;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.controls.RoundAngleImageView;
import cn.bribetec.mby.data.BaseData;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class SelectColorProductAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<BaseData> products = null;
    private ImageLoader imageLoader;
    /**
     * Static, so every instance shares it. Both branches of afterTextChanged assign it before it
     * is read, so each call decides visibility only from its own text.
     */
    private static boolean hasInput = false;
    private DisplayImageOptions imageOptions;

    public SelectColorProductAdapter(Context context,
            List<BaseData> products) {
        super();

        this.context = context;
        inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.products = products;

        // Sets loading and error drawables, disk caching and RGB_565 decoding, with no explicit
        // memory-cache setting.
        imageOptions = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.img_loading)
        .showImageOnFail(R.drawable.img_error)
        .cacheOnDisc(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
        imageLoader = ImageLoader.getInstance();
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

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SelectColorViewHolder holder;
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.item_select_color_product,
                    parent, false);
            holder = new SelectColorViewHolder();
            holder.preview = (RoundAngleImageView) convertView.findViewById(R.id.iv_product_preview);
            holder.definedId = (TextView) convertView.findViewById(R.id.tv_product_definedid_id);
            holder.productTitle = (TextView) convertView.findViewById(R.id.tv_product_title);
            holder.price = (TextView) convertView.findViewById(R.id.tv_pro_price);
            holder.countInput = (UIEditText) convertView.findViewById(R.id.et_large_cargo_count);
            holder.unitLabel = (TextView) convertView.findViewById(R.id.tv_large_cargo_unit);
            convertView.setTag(holder);
        }
        else
        {
            holder = (SelectColorViewHolder) convertView.getTag();
        }

        // The watcher created below captures this product, so a watcher left on a recycled row
        // would keep writing to the product it was first bound to.
        final BaseData product = products.get(position);

        holder.position = position;

        // The defined-id view shows the color name, and the title view shows the color number.
        holder.definedId.setText(product.getProColorName());
        holder.productTitle.setText(product.getProColorNumber());
        // Type 2 uses the fixed tiao string resource as its unit, and every other type uses the
        // product's knit large-cargo unit name.
        if(product.getProductType()!=2){
            holder.unitLabel.setText(product.getKnitLargeCargoUnitName());
        }
        else
        {
            holder.unitLabel.setText(context.getResources().getString(R.string.product_price_large_cargo_tiao));
        }


        // 设置图片
        String url = HttpModule.getProductSmallImageUrl(product.getFileName());
        imageLoader.displayImage(url, holder.preview, imageOptions, null);

        // The old watcher must be removed first; otherwise the setText further down would fire it
        // and overwrite the previous product's counts with this product's value.
        if (holder.watcher != null) {
            holder.countInput.removeTextChangedListener(holder.watcher);
        }
        // Both quantities are written back to the product. Example: typing "12" on a type-2
        // product stores selectTiaoNumber "12" and selectNumber "12"; on any other type it stores
        // selectTiaoNumber "0" and selectNumber "12".
        holder.watcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String number = holder.countInput.getText().toString();
                // Empty input hides the price and resets the type-2 label. The quantities stored
                // on the product are reset to "0".
                if (TextUtils.isEmpty(number)) {
                    hasInput = false;
                    try {
                        product.setSelectTiaoNumber("0");
                        product.setSelectNumber("0");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(product.getProductType()==2){
                        holder.unitLabel.setText(context.getResources().getString(R.string.product_price_large_cargo_tiao));
                    }

                }
                else
                {

                    // The price text shows the unit price and unit name, not the typed quantity,
                    // so it only needs setting while the field has text.
                    String priceFormat =context.getResources().getString(R.string.product_price_fmt_knit);
                    String priceFormatted = String.format(priceFormat,
                            AppUtils.formatTwoDecimals(product.getPrice()), product.getKnitLargeCargoUnitName());
                    holder.price.setText(priceFormatted);
                    try {
                        product.setSelectTiaoNumber(product.getProductType()==2?s.toString():"0");
                        product.setSelectNumber(s.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    hasInput = true;
                }
                // INVISIBLE keeps the price's space in the row, so the layout does not shift as
                // text appears or is cleared.
                holder.price.setVisibility(hasInput?View.VISIBLE:View.INVISIBLE);
            }


        };
        holder.countInput.addTextChangedListener(holder.watcher);
        // A recycled row shows this product's count ("0" as empty); the watcher then sets its price
        // and their visibility.
        holder.countInput.setText("0".equals(product.getSelectNumber()) ? "" : product.getSelectNumber());


        return convertView;
    }

    private class SelectColorViewHolder {
        private RoundAngleImageView preview;
        private TextView definedId;
        private TextView productTitle;
        private TextView price;
        private UIEditText countInput;
        private TextView unitLabel;
        /**
         * Kept on the holder so that the next bind of this view can remove it.
         */
        private TextWatcher watcher;

        public int position;
    }


}
