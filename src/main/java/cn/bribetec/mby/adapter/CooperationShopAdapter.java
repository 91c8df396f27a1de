/*
 * Shows cooperation shop images in a list, one row per CooperationShopsData, each sized to the
 * screen width less normal_padding with height at 4/10 of that width and rounded corners. setShops
 * has to be called before the list asks for its count, because getCount reads the list directly.
 * Images load through the shared ImageLoader with loading and error drawables and a disc cache.
 */
package cn.bribetec.mby.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.controls.RCImageView;
import cn.bribetec.mby.data.CooperationShopsData;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class CooperationShopAdapter extends BaseAdapter {
    private Context context;
    private DisplayImageOptions displayOptions;
    private ImageLoader imageLoader;
    /**
     * Stays null until setShops; setShops does not call notifyDataSetChanged, so callers need to
     * refresh the list themselves.
     */
    private ArrayList<CooperationShopsData> shops = null;

    public CooperationShopAdapter(Context context){
        this.context = context;
        this.displayOptions  = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.img_loading)
                .showImageOnFail(R.drawable.img_error)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        this.imageLoader = ImageLoader.getInstance();
    }

    /**
     * Returns the width in pixels of the window manager's default display.
     */
    public int getScreenWidth(){
        /**获取屏幕信息*/
        WindowManager windowManager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public void setShops(ArrayList<CooperationShopsData> shops) {
        this.shops = shops;
    }

    @Override
    public int getCount() {
        return this.shops.size();
    }

    @Override
    public Object getItem(int i) {
        return this.shops.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the shop's own cooperation id, so it follows the shop rather than its
        // position.
        return this.shops.get(i).getCooperationShopid();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            // Inflated without a root, so the view gets no layout params of its own and they are
            // set by hand below.
            convertView = inflater.inflate(R.layout.item_cooperation_shop, null, false);
            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int width = getScreenWidth()- this.context.getResources().getDimensionPixelSize(R.dimen.normal_padding);
            params.width = width;
            // Integer arithmetic: a 1080 px screen less 30 px padding gives a width of 1050 and a
            // height of 420.
            params.height = params.width * 4 / 10;
            convertView.setLayoutParams(params);
            final ShopViewHolder holder = new ShopViewHolder();
            holder.imageView = (RCImageView)convertView.findViewById(R.id.iv_item_cooperation_shop);
            int radius = this.context.getResources().getDimensionPixelSize(R.dimen.small_padding);
            // The radius is passed as two values joined by "|", with light_gray as the second
            // argument.
            holder.imageView.setCornerRadii(radius + "|" + radius, this.context.getResources().getColor(R.color.light_gray));
            convertView.setTag(holder);
        }
        // Only the image is updated on each bind; size and corners were set once when the view was
        // created.
        ShopViewHolder holder = (ShopViewHolder)convertView.getTag();
        String shopImageUrl = HttpModule.getShopImageUrl(this.shops.get(position).getCooperationShopImg());
        this.imageLoader.displayImage(shopImageUrl, holder.imageView, displayOptions, AppUtils.getImageListener());
        return convertView;
    }

    private class ShopViewHolder {
        RCImageView imageView;
    }
}
