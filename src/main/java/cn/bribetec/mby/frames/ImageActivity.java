/*
 * Shows one image, whose URL comes from the "IMAGE_URL" intent extra, in a zoomable view with no
 * title bar, and closes when the image is tapped. onCreate requests the window feature, sets the
 * layout, fills the URL and loader options in initData, and only then calls showImage, which reads
 * them.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import cn.bribetec.mby.R;
import cn.bribetec.mby.controls.ZoomImageView;
import cn.bribetec.mby.frames.umbase.UMBaseActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageActivity extends UMBaseActivity {

	private String imageUrl;   // 图片 URL

    private ImageLoader imageLoader;   // 缓存加载类
    private DisplayImageOptions displayOptions;   // 缓存显示类


	/**
	 * 初始化数据
	 */
    private void initData() {
        Intent intent = getIntent();
        imageUrl = intent.getStringExtra("IMAGE_URL");


        imageLoader = ImageLoader.getInstance();
        // Shows a stub while downloading and an error image on failure, caches in memory and on
        // disc, and decodes as RGB_565, which uses 2 bytes per pixel instead of the 4 of
        // ARGB_8888.
        displayOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.img_loading)          // 设置图片下载期间显示的图片
                .showImageOnFail(R.drawable.img_error)  // 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true)                        // 设置下载的图片是否缓存在内存中
                .cacheOnDisc(true)                      // 设置下载的图片是否缓存在SD卡中
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

	/**
	 * 显示图片
	 */
	private void showImage() {
        final ZoomImageView imageView = (ZoomImageView) findViewById(R.id.zoom_image);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the image closes the viewer.
                finish();
            }
        });

        imageLoader.displayImage(imageUrl, imageView, displayOptions);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
		// Android requires window features to be requested before setContentView adds content, so
		// this call must stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    setContentView(R.layout.activity_image);
	    
	    // Must run before showImage, which uses imageUrl, imageLoader and displayOptions; all
	    // three are still null until this assigns them.
	    initData();
	    
	    showImage();
	}

}
