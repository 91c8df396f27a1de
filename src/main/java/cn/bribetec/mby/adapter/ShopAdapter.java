/*
 * Binds local shops to cells that show a rounded shop image and a name. setShops must supply the
 * list before the view asks for a count, because getCount, getItem and getItemId read it without a
 * null check. New cells get their corner radius and image size once; recycled cells only rebind
 * the name and image.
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

import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.controls.RCImageView;
import cn.bribetec.mby.data.LocalShopsData;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ShopAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<LocalShopsData> shops = null;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;

    public ShopAdapter(Context context){
        this.context = context;
        imageOptions = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.img_loading)
        .showImageOnFail(R.drawable.img_error)
        .cacheOnDisc(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
        imageLoader = ImageLoader.getInstance();
    }

    public void setShops(ArrayList<LocalShopsData> shops){
        this.shops = shops;
    }

    @Override
    public int getCount() {
        return shops.size();
    }

    @Override
    public Object getItem(int position) {
        return shops.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are shop ids, not positions.
        return shops.get(position).getLocalShopid();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShopViewHolder holder;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (null == convertView) {
            // No parent is passed, so the layout params on item_shops' root are not applied, and
            // the image size is set directly below.
            convertView = inflater.inflate(R.layout.item_shops, null,
                    false);
            holder = new ShopViewHolder();
            holder.shopImage = (RCImageView) convertView.findViewById(R.id.iv_item_shops);
            // The pixel radius is passed twice as an "r|r" string, together with the light gray
            // color resource.
            int imageRadius = context.getResources().getDimensionPixelSize(R.dimen.normal_radius);
            holder.shopImage.setCornerRadii(imageRadius + "|" + imageRadius, context.getResources().getColor(R.color.light_gray));
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Two cells share the width left after subtracting 40 × 2 and 20 × 2 px. The height is
            // three fifths of that width plus 10, using integer division. Example: 1080 px gives
            // (1080 − 120) / 2 = 480 px wide and 480 × 3 / 5 + 10 = 298 px tall.
            int width = (dm.widthPixels - 40 * 2 - 20 * 2) / 2;
            int height = width * 3/5 + 10;
            ViewGroup.LayoutParams params = holder.shopImage.getLayoutParams();
            // Without layout params the image keeps its XML size.
            if (null != params) {
                params.height = height;
                params.width = width;
                holder.shopImage.setLayoutParams(params);
            }

            holder.shopName = (TextView) convertView.findViewById(R.id.tv_item_shops_title);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ShopViewHolder) convertView.getTag();
        }

        LocalShopsData shop = shops.get(position);

        holder.shopName.setText(shop.getLocalShopName());
        String url = HttpModule.getShopImageUrl(shop.getLocalShopImg());
        imageLoader.displayImage(url, holder.shopImage, imageOptions, AppUtils.getImageListener());

        return convertView;
    }

    private class ShopViewHolder
    {
        public RCImageView shopImage;
        public TextView shopName;
    }

}
