/*
 * Lists varieties in rows. Each row shows a name, a defined id, a fixed price label, an optional
 * supplier price, a button for picking colors, and the color products already chosen for that
 * variety. The chosen products come from setColorProducts as a list parallel to the varieties,
 * read by row position and rebuilt into text lines on every bind. The button opens
 * VarietyColorProductActivity and passes the row's position and the variety's id as extras.
 */
package cn.bribetec.mby.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.base.ui.UIButton;
import cn.bribetec.base.ui.UILinearLayout;
import cn.bribetec.base.ui.UITextView;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.data.BaseData;
import cn.bribetec.mby.data.Product;
import cn.bribetec.mby.frames.VarietyColorProductActivity;

import java.util.ArrayList;
import java.util.List;

public class VarietyAdapter2 extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<Product> varieties = null;
    /**
     * The outer index matches positions in varieties. Once this list is set it needs an entry for
     * every row shown, because getView calls colorProducts.get(position). While it is null, no
     * color lines are drawn.
     */
    private ArrayList<ArrayList<BaseData>> colorProducts = null;

    public VarietyAdapter2(Context context,
            List<Product> varieties) {
        super();

        this.context = context;
        inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.varieties = varieties;
    }

    /**
     * Replaces the reference only, so rows show the new selections the next time they are bound.
     */
    public void setColorProducts(ArrayList<ArrayList<BaseData>> colorProducts) {
        this.colorProducts = colorProducts;
    }

    @Override
    public int getCount() {
        if (null != varieties) {
            return varieties.size();
        }
        else
        {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        if (null != varieties) {
            return varieties.get(position);
        }
        else
        {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final VarietyViewHolder holder;
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.item_booking_variety,
                    parent, false);
            holder = new VarietyViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.tv_variety_name);
            holder.id = (TextView) convertView.findViewById(R.id.tv_variety_id);
            holder.price = (TextView) convertView.findViewById(R.id.tv_variety_price);
            holder.supplierPrice = (TextView) convertView.findViewById(R.id.tv_variety_supplier_price);
            holder.selectButton = (UIButton) convertView.findViewById(R.id.btn_select_color);
            holder.colorContainer = (UILinearLayout) convertView.findViewById(R.id.ll_color_products);
            convertView.setTag(holder);
        }
        else
        {
            holder = (VarietyViewHolder) convertView.getTag();
        }

        holder.position = position;

        final Product product = varieties.get(position);
        holder.name.setText(context.getString(R.string.str_variety_name) + product.getProName());
        holder.id.setText(context.getString(R.string.str_variety_id) + product.getDefinedId());
        // The price row is always the label plus a confirm string, and no price value from the
        // product appears in it.
        holder.price.setText(context.getString(R.string.str_variety_price) + context.getString(R.string.str_variety_price_confirm));
        // A supplier price of exactly 0.0 hides the line with GONE, so it takes no space; any
        // other value is shown through formatTwoDecimals.
        if (product.getSupplierPrice() == 0.0) {
            holder.supplierPrice.setVisibility(View.GONE);
        }
        else
        {
            holder.supplierPrice.setVisibility(View.VISIBLE);
            holder.supplierPrice.setText(context.getString(R.string.str_variety_supplier_price) + AppUtils.formatTwoDecimals(product.getSupplierPrice()));
        }

        // A new listener is made on every bind and captures this bind's position and product, so a
        // recycled row launches for the variety it currently shows.
        holder.selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, VarietyColorProductActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("STR_VARIETY_SELECT_INDEX", position);
                bundle.putLong("STR_BOOKING_VARIETY_ID", product.getId());
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });

        // Cleared first because the container may belong to a recycled row; without this, the
        // previous variety's lines would stay and new lines would pile up after them.
        holder.colorContainer.removeAllViews();
        if (null != colorProducts) {
            ArrayList<BaseData> selectedProducts = colorProducts.get(position);
            for (int i = 0; i < selectedProducts.size(); i++) {
                BaseData data = selectedProducts.get(i);

                UITextView textView = new UITextView(context);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                // Margins come from UIAttr scale keys, rounded to whole pixels.
                params.leftMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x100"));
                params.topMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x6"));
                params.bottomMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x6"));
                textView.setLayoutParams(params);

                // Example: for color number A1, quantity 3 and unit U, a non-type-2 line reads "A1
                // 3U     ¥<price>/U". A type-2 line uses the tiao quantity followed by 条 but still
                // shows the price per knit unit name.
                if(data.getProductType() != 2){
                    textView.setText(new StringBuilder().append(data.getProColorNumber()).append("     ").append(data.getSelectNumber()).append(data.getKnitLargeCargoUnitName())
                            .append("     \u00a5").append(AppUtils.formatTwoDecimals(data.getPrice())).append("/").append(data.getKnitLargeCargoUnitName()).toString());
                }
                else
                {
                    textView.setText(new StringBuilder().append(data.getProColorNumber()).append("     ").append(data.getSelectTiaoNumber()).append("条")
                            .append("     \u00a5").append(AppUtils.formatTwoDecimals(data.getPrice())).append("/").append(data.getKnitLargeCargoUnitName()).toString());
                }

                holder.colorContainer.addView(textView);
            }
        }

        return convertView;
    }

    private class VarietyViewHolder {
        public TextView name;
        public TextView id;
        public TextView price;
        public TextView supplierPrice;
        public UIButton selectButton;
        public UILinearLayout colorContainer;

        public int position;
    }
}
