/*
 * Pages through a list of image paths, one zoomable image per page. Each page is built when the
 * pager asks for it and removed when the pager drops it. instantiateItem returns the page view
 * itself, which is why isViewFromObject can compare by identity.
 */
package cn.bribetec.mby.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.bribetec.mby.R;
import cn.bribetec.mby.controls.ImageSaver;

import com.github.chrisbanes.photoview.PhotoViewAttacher;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片浏览适配
 */
public class ImagePagerAdapter extends PagerAdapter {

    private List<String> imagePaths;
    private Activity activity;

    public ImagePagerAdapter(Activity activity, ArrayList<String> imagePaths) {
        this.activity = activity;
        this.imagePaths = imagePaths;
    }

    /**
     * Each page gets a new PhotoViewAttacher that fits the image centred at scale 1.
     * ImageSaver.validateArgs receives the activity, view, path and attacher before the load
     * starts. The page is added to the container before it is returned.
     */
    public View createPage(ViewGroup container, int position) {
        View page = View.inflate(activity, R.layout.item_image_browser, null);
        ImageView photoView = (ImageView) page.findViewById(R.id.pv_show_image);
        String imagePath = imagePaths.get(position);
        PhotoViewAttacher mAttacher = new PhotoViewAttacher(photoView);
        mAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mAttacher.setScale(1.0f);
        ImageSaver.validateArgs(activity, photoView, imagePath, mAttacher);
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(imagePath, photoView);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object here is the view instantiateItem returned, so it can be removed directly.
        container.removeView((View) object);

    }

    @Override
    public int getCount() {
        return this.imagePaths.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return createPage(container, position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
