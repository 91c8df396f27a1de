/*
 * Displays a swipeable set of web images passed in the intent as the "images" URL list, opening on
 * the URL given as "image". onCreate binds the views and the save listener before setupViewPager,
 * which needs the bound pager and label. A page-change listener keeps currentIndex and the
 * "position/total" label in step with the pager. The save button hands the URL at currentIndex to
 * ImageSaver together with a folder on external storage.
 */
package cn.bribetec.mby.frames;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.bribetec.mby.R;
import cn.bribetec.mby.adapter.ImagePagerAdapter;
import cn.bribetec.mby.controls.ImageSaver;

import java.util.ArrayList;

public class ShowImageFromWebActivity extends Activity implements View.OnClickListener {

    private String imageUrl;

    private ArrayList<String> imageUrls;

    private ViewPager viewPager;

    private TextView indexText;

    private Button saveButton;

    /**
     * Position of the last page selected by swiping; saveCurrentImage reads the URL at this index.
     */
    private int currentIndex;

    private ImagePagerAdapter imageAdapter;

    private void bindViews() {
        viewPager = (ViewPager) findViewById(R.id.vp_image_browser);
        indexText = (TextView) findViewById(R.id.tv_image_index);
        saveButton = (Button) findViewById(R.id.btn_save);
    }

    private void setupViewPager() {
        imageUrls = getIntent().getStringArrayListExtra("images");
        imageUrl = getIntent().getStringExtra("image");
        int index = imageUrls.indexOf(imageUrl);
        imageAdapter = new ImagePagerAdapter(this, imageUrls);
        viewPager.setAdapter(imageAdapter);
        final int size = imageUrls.size();
        // The counter shows only for more than one image; for example, the third of five images
        // reads "3/5".
        if (size > 1) {
            indexText.setVisibility(View.VISIBLE);
            indexText.setText((index + 1) + "/" + size);
        } else {
            indexText.setVisibility(View.GONE);
        }
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int index) {
                currentIndex = index;
                // The modulo keeps the label within 1..size; with 4 images, page index 5 would
                // read "2/4".
                int actualIndex = index % size;
                indexText.setText((actualIndex + 1) + "/" + size);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        viewPager.setCurrentItem(index);
    }

    private void bindListeners() {
        saveButton.setOnClickListener(this);
    }

    private void saveCurrentImage() {
        String imageUrl = imageUrls.get(currentIndex);
        // Images go to an ImagesFromWebView folder at the root of external storage.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ImagesFromWebView";
        ImageSaver.saveImage(imageUrl, path, this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_save:
                saveCurrentImage();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image_from_web);
        bindViews();
        bindListeners();
        setupViewPager();
    }

}
