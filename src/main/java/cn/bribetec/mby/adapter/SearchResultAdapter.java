/*
 * Binds search results to cells that show a product image, title, defined id, unit price and sold
 * count. setSearchResults must supply the list before the view asks for a count, because getCount,
 * getItem and getItemId read it without a null check. Each new cell sizes its image frame from the
 * screen width once. Recycled cells keep that size and only rebind text and image through the
 * holder.
 */
package cn.bribetec.mby.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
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

public class SearchResultAdapter extends BaseAdapter {

    private Context context;
    /**
     * Stays null until setSearchResults is called, and replacing the list does not by itself
     * refresh the view.
     */
    private ArrayList<SearchData> searchResults = null;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;

    public SearchResultAdapter(Context context){
        this.context = context;
        // Caches decoded bitmaps both in memory and on disk, and RGB_565 keeps them at two bytes
        // per pixel.
        imageOptions = new DisplayImageOptions.Builder()
                        .showStubImage(R.drawable.img_loading)
                        .showImageOnFail(R.drawable.img_error)
                        .cacheInMemory(true)
                        .cacheOnDisc(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
        imageLoader = ImageLoader.getInstance();
    }

    public void setSearchResults(ArrayList<SearchData> searchResults){
        this.searchResults = searchResults;
    }

    @Override
    public int getCount() {
        return searchResults.size();
    }

    @Override
    public Object getItem(int position) {
        return searchResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the product id rather than the position, so item ids identify products.
        return searchResults.get(position).getProId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchViewHolder holder;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (null == convertView) {
            // No parent is passed, so the layout params on item_search's root are not applied; the
            // frame's own params are set directly below.
            convertView = inflater.inflate(R.layout.item_search, null,
                    false);
            holder = new SearchViewHolder();
            holder.frame = (UIImageView) convertView.findViewById(R.id.iv_pro_list_frame);
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Two cells share the width left after subtracting 30 × 2 px, and the frame is 20 px
            // taller than it is wide. Example: a 1080 px wide screen gives (1080 − 60) / 2 = 510
            // px wide and 530 px tall.
            int width = (dm.widthPixels - 30 * 2) / 2;
            int height = width + 20;
            ViewGroup.LayoutParams params = holder.frame.getLayoutParams();
            // Sizing is skipped if the frame has no layout params, which leaves its XML size.
            if (null != params) {
                params.height = height;
                params.width = width;
                holder.frame.setLayoutParams(params);
            }
            holder.itemImage = (RoundAngleImageView) convertView.findViewById(R.id.iv_item_search);
            context.getResources().getDimensionPixelSize(R.dimen.normal_radius);
            holder.title = (TextView) convertView.findViewById(R.id.tv_item_search_title);
            holder.definedId = (TextView) convertView.findViewById(R.id.tv_product_definedid_id);
            holder.price = (TextView) convertView.findViewById(R.id.tv_item_search_price);
            holder.soldNum = (TextView) convertView.findViewById(R.id.tv_item_search_sold);
            convertView.setTag(holder);
        }
        else
        {
            holder = (SearchViewHolder) convertView.getTag();
        }

        // Runs for new and recycled cells alike, so every field is overwritten with this
        // position's data.
        SearchData searchData = searchResults.get(position);

        holder.definedId.setText(searchData.getDefinedId());
        holder.title.setText(searchData.getProName());
        String priceFormat =context.getResources().getString(R.string.product_price_fmt_knit);
        // The price goes through AppUtils.formatTwoDecimals and is paired with the knit
        // large-cargo unit name in the localized format string.
        String priceFormatted = String.format(priceFormat,
                AppUtils.formatTwoDecimals(searchData.getPrice()), searchData.getKnitLargeCargoUnitName());
        holder.price.setText(priceFormatted);

        String soldNumFormat =context.getResources().getString(R.string.product_sold_num_fmt);
        // The sold count is converted to a String first, so the format resource receives text
        // rather than a number.
        String soldNumFormatted = String.format(soldNumFormat,
                String.valueOf(searchData.getSoldNum()));
        holder.soldNum.setText(soldNumFormatted);

        String url = HttpModule.getProductMiddleImageUrlIndexed(searchData.getFileName(), R.drawable.img_none1);
        imageLoader.displayImage(url, holder.itemImage, imageOptions, AppUtils.getImageListener());

        return convertView;
    }

    private class SearchViewHolder
    {
        public UIImageView frame;
        public RoundAngleImageView itemImage;
        public TextView title;
        public TextView definedId;
        public TextView price;
        public TextView soldNum;
    }


}
