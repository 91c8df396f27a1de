/*
 * Lists news entries with a cover image, title, description and time. The data comes from setInfos
 * rather than the constructor. getView recycles rows through an InfoHolder in the view tag and
 * loads the cover by URL, clearing it when there is none. Row ids are the entries' own info ids.
 */
package cn.bribetec.mby.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.controls.RCImageView;
import cn.bribetec.mby.data.MbyInformationData;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 资讯内容适配
 */
public class InfoListAdapter extends BaseAdapter {


    /**
     * Null until setInfos is called. getCount, getItem and getItemId dereference it directly, so
     * data must be set before the list asks for rows.
     */
    private ArrayList<MbyInformationData> infos = null;

    private Context context;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    /**
     * 资讯封面、标题、描述、时间
     */
    private class InfoHolder {
        public RCImageView preview; // 封面
        public TextView titleView; // 标题
        public TextView describeView; // 描述
        public TextView timeView; // 时间
    }


    public InfoListAdapter(Context context) {
        this.context = context;
        displayOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.img_loading)         //等待
                .showImageOnFail(R.drawable.img_error)             //错误
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        imageLoader = ImageLoader.getInstance();
    }

    /*
        设置数据源
        */
    public void setInfos(ArrayList<MbyInformationData> datas) {
        // Replaces the list reference only; it does not call notifyDataSetChanged.
        this.infos = datas;
    }


    @Override
    public int getCount() {
        return infos.size();
    }

    @Override
    public Object getItem(int arg0) {
        return infos.get(arg0);

    }

    @Override
    public long getItemId(int arg0) {
        // Ids come from the entry, so they stay with an entry even when its position changes.
        return infos.get(arg0).getInfoId();

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup arg2) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        InfoHolder holder;
        if (convertView == null) {
            // Inflated without a parent, so the root's layout parameters from XML are not applied.
            convertView = inflater.inflate(R.layout.item_mby_info, null, false);
            // build holder
            holder = new InfoHolder();
            holder.preview = (RCImageView) convertView.findViewById(R.id.iv_item_mby_info_preview);
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_item_mby_info_title);
            holder.describeView = (TextView) convertView.findViewById(R.id.tv_item_mby_info_describe);
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_item_mby_info_time);

            convertView.setTag(holder);
        } else {
            holder = (InfoHolder) convertView.getTag();
        }
        MbyInformationData info = infos.get(position);

        holder.titleView.setText(info.getInfoTitle());
        holder.describeView.setText(info.getInfoDescribe());
        holder.timeView.setText(info.getInfoTime());
        final String url = HttpModule.getNewsImageUrl(info.getInfoImg());

        Log.v("logcat",url);

        // With no URL, any load still pending for this recycled image view is cancelled and the
        // image is cleared. The previous entry's cover therefore cannot stay or arrive late.
        if (!url.isEmpty()) {
            imageLoader.displayImage(url, holder.preview, displayOptions, AppUtils.getImageListener());
        } else {
            imageLoader.cancelDisplayTask(holder.preview);
            holder.preview.setImageDrawable(null);
        }


        return convertView;

    }


}
