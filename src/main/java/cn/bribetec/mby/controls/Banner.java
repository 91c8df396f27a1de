/*
 * Shows a swipeable image carousel that auto-advances, with dot indicators and optional overlay
 * panels for samples, a recommend link and a sell button. The two-argument constructor builds the
 * view tree and the scroll handler, and setSourceUrl then supplies the URLs and calls setupPager,
 * which builds the dots and an adapter whose page count is Integer.MAX_VALUE, so paging only ever
 * moves forward and a modulo maps each page to an image. A background thread started on window
 * focus sleeps three seconds per pass and posts to AutoScrollHandler, which advances the page on
 * the handler's thread. currentPage, userScrolling and initialized are shared between the pager
 * callbacks and that handler, while autoScrolling and autoScrollThread are guarded by the Banner
 * monitor.
 */
package cn.bribetec.mby.controls;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.base.ui.UIFrameLayout;
import cn.bribetec.base.ui.UIImageView;
import cn.bribetec.base.ui.UILinearLayout;
import cn.bribetec.base.ui.UITextView;
import cn.bribetec.base.ui.UIViewPager;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.frames.ProductRelationActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class Banner extends UIFrameLayout {
	
	
	/**
	 * Callbacks for the sample panel and the sell button, each fired only after
	 * AppUtils.tryAcquireClick allows the click.
	 */
	public interface BannerListener{
		public void onSampleClick();
		public void onSellClick();
	}
	
	
	/**
	 * Holds the banner through a WeakReference, so a pending message does not keep the view alive;
	 * it receives the empty messages sent by the auto-scroll thread.
	 */
	private static class AutoScrollHandler extends Handler{
		
		private WeakReference<Banner> bannerRef;
		
		public AutoScrollHandler(Banner banner){
			bannerRef = new WeakReference<Banner>(banner);
		}

		@Override
		public void handleMessage(Message msg) {
			// Skips the step if the banner has been collected, while the user is dragging, or
			// before setupPager has set initialized.
			if(bannerRef.get() != null && !bannerRef.get().userScrolling && bannerRef.get().initialized){
				
				// canScroll reflects setupPager's setCanScroll(size > 1), so a single image never
				// auto-advances.
				if(!bannerRef.get().viewPager.canScroll()){
					return;
				}
				
				// The index grows without wrapping because the adapter reports Integer.MAX_VALUE
				// pages, e.g. currentPage 4 becomes 5 and with 3 URLs shows URL index 5 % 3 = 2.
				bannerRef.get().currentPage += 1;
				bannerRef.get().viewPager.setCurrentItem(bannerRef.get().currentPage);
				// Keeps the adapter's position in step so that destroyItem compares against the
				// page just shown.
				bannerRef.get().adapter.setCurrentPosition(bannerRef.get().currentPage);
				
			}
		}
	}
	
	/**
	 * Reuses three ImageViews chosen by position % 3 and picks the URL by position %
	 * imageUrls.size(), so any page number maps to a real image.
	 */
	private class ImagePagerAdapter extends PagerAdapter{
		
		private Context context;
		/**
		 * Last selected page; destroyItem only detaches views at or before it.
		 */
		private int currentPosition;
		private ArrayList<ImageView> pageViews;
		private ImageLoader imageLoader;
		private List<String> imageUrls;
		private DisplayImageOptions displayOptions;
		
		public ImagePagerAdapter(Context context,List<String> urls){
			
			currentPosition = 0;
			pageViews = new ArrayList<>();
			this.context = context;
			
			// Three consecutive positions always map to three different views through position %
			// 3, which covers a current page plus one neighbour on each side.
			for(int i=0;i<3;i++){
				ImageView imgView = new ImageView(this.context);
				LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				imgView.setLayoutParams(layParams);
				pageViews.add(imgView);
			}
			
			imageUrls = urls;
			// A stub image is shown while loading and an error image on failure; images are cached
			// in memory and on disc and decoded as RGB_565.
			displayOptions = new DisplayImageOptions.Builder()
	        .showStubImage(R.drawable.img_loading)
	        .showImageOnFail(R.drawable.img_error)
	        .cacheInMemory(true)
	        .cacheOnDisc(true)
	        .bitmapConfig(Bitmap.Config.RGB_565).build();
			imageLoader = ImageLoader.getInstance();
		}
		
		public void setCurrentPosition(int position){
			currentPosition = position;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ImageView imgView = (ImageView) object;
			// Views at positions after the current page stay attached here; instantiateItem
			// detaches a reused view from its old parent before adding it again.
			if(position <= currentPosition){
				container.removeView(imgView);
			}
		}

		@Override
		public int getCount() {
			// The oversized count lets swiping and auto-scroll keep going forward, with the modulo
			// in instantiateItem mapping back to real images.
			return Integer.MAX_VALUE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imgView = pageViews.get(position%3);
			// A recycled view may still be attached from an earlier position, e.g. position 5
			// reuses the view of position 2, and adding a view that already has a parent throws.
			if(imgView.getParent() != null){
				container.removeView(imgView);
			}
			
			// For 2 URLs, position 7 loads URL index 1; setSourceUrl adds a fallback URL to an
			// empty list before this adapter is built, so the divisor is at least 1.
			String imgUrl = imageUrls.get(position%imageUrls.size());
			imageLoader.displayImage(imgUrl, imgView, displayOptions, AppUtils.getImageListener());
			container.addView(imgView);
			
			return imgView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
	
	
	private UIViewPager viewPager;
	private BannerListener listener;
	private LinearLayout indicatorLayout;
	private UILinearLayout sellButton;
	private LinearLayout sampleContainer;
	private List<String> imageUrls;
	private Context context;
	private ImagePagerAdapter adapter;
	private AutoScrollHandler handler;
	/**
	 * One dot per image, filled by rebuildIndicators and indexed by image position in
	 * updateIndicators.
	 */
	private ArrayList<View> dots = new ArrayList<>();
	/**
	 * The thread and autoScrolling are read and written only inside synchronized blocks on this
	 * Banner.
	 */
	private Thread autoScrollThread = null;
	private boolean autoScrolling = false;
	private int currentPage = 0;//當前頁碼
	private boolean initialized = false;//初始化標示
	private boolean userScrolling = false;//用戶滑屏標示
	/**
	 * Sent to ProductRelationActivity as the "PRO_ID" extra; it stays -1 until setProID is called.
	 */
	private long proId = -1;
	/**
	 * Decides whether populateSampleLayout adds the recommend panel above the sample panel.
	 */
	private boolean connected = false;
	
	
	/**
	 * pos is an image index, not a page number; the selected dot turns orange and the rest white.
	 * It needs one dot per URL, which rebuildIndicators provides whenever there is more than one
	 * image.
	 */
	private void updateIndicators(int pos){
		
		if(imageUrls.size() <= 1){
			indicatorLayout.setVisibility(View.INVISIBLE);
			return;
		}
		indicatorLayout.setVisibility(View.VISIBLE);
		
		for(int i=0;i<imageUrls.size();i++){
			View dot = dots.get(i);
			if(i == pos){
				dot.setBackgroundColor(getResources().getColor(R.color.nav_orange_color));
			}else {
				dot.setBackgroundColor(getResources().getColor(R.color.white));
			}
		}
	}
	
	/**
	 * Adds a RelativeLayout filling the frame, holding the full-size pager, the dots centred at
	 * the bottom, and the sample container at the bottom right; later children draw on top of the
	 * pager.
	 */
	private void initViews (){
		
		RelativeLayout layMain = new RelativeLayout(context);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		layMain.setLayoutParams(layoutParams);
		addView(layMain);
		
		viewPager = new UIViewPager(context);
		RelativeLayout.LayoutParams layParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		viewPager.setLayoutParams(layParams);
		layMain.addView(viewPager);
		
		indicatorLayout = new LinearLayout(context);
		indicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		RelativeLayout.LayoutParams laParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		laParams.rightMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x10"));
		laParams.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
		laParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
		indicatorLayout.setLayoutParams(laParams);
		layMain.addView(indicatorLayout);
		
		sampleContainer = new LinearLayout(context);
		sampleContainer.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		layoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
		sampleContainer.setLayoutParams(layoutParam);
		layMain.addView(sampleContainer);
	}
	
	/**
	 * Adds a second full-size layer above the pager layer, with the button at the bottom left;
	 * each call adds another layer and replaces the sellButton field, and changeSellIcon needs at
	 * least one call first.
	 */
	private void addSellButton(){
		
		RelativeLayout layMain = new RelativeLayout(context);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		layMain.setLayoutParams(layoutParams);
		addView(layMain);
		
		sellButton = new UILinearLayout(context);
		RelativeLayout.LayoutParams layParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layParams.bottomMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x24"));
		layParams.leftMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x16"));
		layParams.width = NumberUtils.roundToInt(UIAttr.getUIScale("x128"));
		layParams.height = NumberUtils.roundToInt(UIAttr.getUIScale("x90"));
		layParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
		layParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
		sellButton.setBackground(getResources().getDrawable(R.mipmap.icon_want_to_sell));
		sellButton.setLayoutParams(layParams);
		sellButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(!AppUtils.tryAcquireClick()){
					return;
				}
				
				if(listener != null){
					listener.onSellClick();
				}
			}
		});
		layMain.addView(sellButton);
	}
	
	/**
	 * Indicators are rebuilt before the adapter so updateIndicators finds the dots; each call
	 * makes a new adapter and listener, resets to page 0, and sets initialized last so
	 * AutoScrollHandler only acts on a ready pager.
	 */
	private void setupPager(){
		
		rebuildIndicators();
		
		adapter = new ImagePagerAdapter(context, imageUrls);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				// DRAGGING pauses auto-advance and IDLE resumes it; SETTLING leaves the flag
				// unchanged.
				if(state == ViewPager.SCROLL_STATE_DRAGGING){
					userScrolling = true;
				}else if(state == ViewPager.SCROLL_STATE_IDLE){
					userScrolling = false;
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
			}
			
			@Override
			public void onPageSelected(int position) {
				// Swipes and auto-scroll both land here, so currentPage follows the page actually
				// shown.
				currentPage = position;
				adapter.setCurrentPosition(currentPage);
				// For example, page 7 with 3 images highlights dot 7 % 3 = 1.
				int currentPosition = currentPage%imageUrls.size();
				updateIndicators(currentPosition);
			}
		});
		
		viewPager.setShowPageCount(imageUrls.size());
		viewPager.setCanScroll(imageUrls.size() > 1);
		updateIndicators(0);
		currentPage = 0;
		viewPager.setCurrentItem(currentPage);
		adapter.setCurrentPosition(currentPage);
		initialized = true;
	}
	
	/**
	 * Clears earlier panels, then adds the recommend panel only when connected, followed by the
	 * sample panel in all cases, stacked vertically so the recommend panel sits above it.
	 */
	private void populateSampleLayout(){
		
		sampleContainer.removeAllViews();
		
		if(connected){
			
			LinearLayout linearLayout = new LinearLayout(context);
			int linLayheight = NumberUtils.roundToInt(UIAttr.getUIScale("x72"));
			int linLayWidth = NumberUtils.roundToInt(UIAttr.getUIScale("x200"));
			LinearLayout.LayoutParams linLayParams = new LinearLayout.LayoutParams(linLayWidth, linLayheight);
			linearLayout.setLayoutParams(linLayParams);
			linearLayout.setBackgroundColor(getResources().getColor(R.color.black));
			// mutate gives this view its own drawable state, so the alpha of 153 out of 255
			// affects only this background.
			Drawable background = linearLayout.getBackground().mutate();
			background.setAlpha(153);
			sampleContainer.addView(linearLayout);
			
			UIImageView imgView = new UIImageView(context);
			
			RelativeLayout.LayoutParams laParams = new RelativeLayout.LayoutParams(NumberUtils.roundToInt(UIAttr.getUIScale("x40")), NumberUtils.roundToInt(UIAttr.getUIScale("x40")));
			laParams.leftMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x18"));
			laParams.topMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x16"));
			imgView.setLayoutParams(laParams);
			imgView.setBackgroundResource(R.mipmap.icon_pro_recommend);
			linearLayout.addView(imgView);
			
			UITextView textView = new UITextView(context);
			
			RelativeLayout.LayoutParams laParams2 = new RelativeLayout.LayoutParams(NumberUtils.roundToInt(UIAttr.getUIScale("x120")), NumberUtils.roundToInt(UIAttr.getUIScale("x72")));
			laParams2.leftMargin = imgView.getRight() + NumberUtils.roundToInt(UIAttr.getUIScale("x16"));
			textView.setLayoutParams(laParams2);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setText(getResources().getString(R.string.str_link_recommTT));
			textView.setTextColor(getResources().getColor(R.color.white));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
			linearLayout.addView(textView);
			
			linearLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					if(!AppUtils.tryAcquireClick()){
						return;
					}
					
					// Opens ProductRelationActivity with proId in a Bundle under "PRO_ID".
					Intent reIntent = new Intent(context,ProductRelationActivity.class);
					Bundle bundle = new Bundle();
					bundle.putLong("PRO_ID", proId);
					reIntent.putExtras(bundle);
					context.startActivity(reIntent);
				}
			});
		}
		
		LinearLayout linearLayout = new LinearLayout(context);
		int linLayheight = NumberUtils.roundToInt(UIAttr.getUIScale("x72"));
		int linLayWidth = NumberUtils.roundToInt(UIAttr.getUIScale("x200"));
		LinearLayout.LayoutParams linLayParams = new LinearLayout.LayoutParams(linLayWidth, linLayheight);
		linearLayout.setLayoutParams(linLayParams);
		linearLayout.setBackgroundColor(getResources().getColor(R.color.black));
		Drawable background = linearLayout.getBackground().mutate();
		background.setAlpha(153);
		// Two pixels of bottom padding under the sample panel.
		int bottomPadding = 2;
		linearLayout.setPadding(0,0,0,bottomPadding);
		
		sampleContainer.addView(linearLayout);
		
		UIImageView imgView = new UIImageView(context);
		
		RelativeLayout.LayoutParams laParams = new RelativeLayout.LayoutParams(NumberUtils.roundToInt(UIAttr.getUIScale("x40")), NumberUtils.roundToInt(UIAttr.getUIScale("x40")));
		laParams.leftMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x18"));
		laParams.topMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x16"));
		imgView.setLayoutParams(laParams);
		imgView.setBackgroundResource(R.mipmap.icon_sample_card_view);
		linearLayout.addView(imgView);
		
		UITextView textView = new UITextView(context);
		
		RelativeLayout.LayoutParams laParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, NumberUtils.roundToInt(UIAttr.getUIScale("x72")));
		laParams2.leftMargin = imgView.getRight() + NumberUtils.roundToInt(UIAttr.getUIScale("x16"));
		textView.setLayoutParams(laParams2);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setText(getResources().getString(R.string.str_product_sample));
		textView.setTextColor(getResources().getColor(R.color.white));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
		linearLayout.addView(textView);
		
		UIImageView imgView2 = new UIImageView(context);
		
		RelativeLayout.LayoutParams laParams3 = new RelativeLayout.LayoutParams(NumberUtils.roundToInt(UIAttr.getUIScale("x24")), NumberUtils.roundToInt(UIAttr.getUIScale("x12")));
		laParams3.leftMargin = textView.getRight() + NumberUtils.roundToInt(UIAttr.getUIScale("x10"));
		laParams3.topMargin = NumberUtils.roundToInt(UIAttr.getUIScale("x30"));
		imgView2.setLayoutParams(laParams3);
		imgView2.setBackgroundResource(R.mipmap.icon_sample_arrow);
		linearLayout.addView(imgView2);
		
		
		// The sample panel reports to the listener instead of starting an activity itself.
		linearLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(!AppUtils.tryAcquireClick()){
					return;
				}
				
				if(listener != null){
					listener.onSampleClick();
				}
			}
		});
	}
	
	/**
	 * Removes old dots before adding new ones, so repeated setSourceUrl calls never pile them up;
	 * with one image or none it hides the indicator row and adds no dots.
	 */
	private void rebuildIndicators(){
		
		indicatorLayout.removeAllViews();
		dots.clear();
		
		if(imageUrls.size() <= 1){
			updateIndicators(0);//隱藏雷的指示點相關
			return;
		}
		
		for(int i=0;i<imageUrls.size();i++){
			View dot = new View(context);
			int width = NumberUtils.roundToInt(UIAttr.getUIScale("x12"));
			LinearLayout.LayoutParams laParams = new LinearLayout.LayoutParams(width, width);
			int margin = NumberUtils.roundToInt(UIAttr.getUIScale("x18"));
			// Each dot is an x12 square with x18 left and bottom margins, so dots are spaced by
			// their left margins.
			laParams.setMargins(margin, 0, 0, margin);
			dot.setLayoutParams(laParams);
			indicatorLayout.addView(dot);
			dots.add(dot);
		}
	}
	
	
	/**
	 * Only calls the superclass; context, views and the scroll handler are set up by the
	 * AttributeSet constructor alone.
	 */
	public Banner(Context context) {
		super(context);
	}
	
	public Banner(Context context,AttributeSet attrs){
		super(context,attrs);
		this.context = context;
		initViews();
		// A Handler created with no Looper argument binds to the calling thread's Looper, which is
		// where handleMessage later runs.
		handler = new AutoScrollHandler(this);
	}
	
	public void showSellButton(){
		addSellButton();
	}
	
	public void changeSellIcon(){
		sellButton.setBackground(getResources().getDrawable(R.mipmap.icon_shop_selling));
	}
	
	//开始自动滚动
	public void startAutoScroll(){
		synchronized (this) {
		// If a thread still exists, for example one sleeping after stopAutoScroll, setting the
		// flag back to true lets it carry on, so no second thread is started.
		if (autoScrollThread == null) {
			autoScrollThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The flag is checked under the same lock that start and stop use; clearing
					// autoScrollThread inside that lock lets the next startAutoScroll create a
					// fresh thread.
					while (true) {
						synchronized (Banner.this) {
							if (!autoScrolling) {
								autoScrollThread = null;
								break;
							}
						}
						try {
							// A message is still sent after the sleep even if stopAutoScroll ran
							// meanwhile, so one more step can follow a stop.
							Thread.sleep(3000);
							handler.sendEmptyMessage(0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			// Set before start so the new thread's first check passes.
			autoScrolling = true;
			autoScrollThread.start();
		}else{
			autoScrolling = true;
		}
		}
	}
	
	//结束自动滚动
	public void stopAutoScroll(){
		synchronized (this) {
			autoScrolling = false;
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Gaining window focus resumes auto-scroll and losing it stops it.
		if(hasFocus){
			startAutoScroll();
		}else{
			stopAutoScroll();
		}
	}
	
	public void setBannerClickListener(UIViewPager.OnPageClickedListener listener){
		// viewPager exists only after the AttributeSet constructor ran.
		if(viewPager != null){
			viewPager.setOnPageClickedListener(listener);
		}
	}
	
	public void setBannerSampleListener(BannerListener listener){
		this.listener = listener;
	}
	
	public void setIsConnection(boolean connection){
		connected = connection; 
	}
	
	public void setProID(long proID){
		proId = proID;
	}
	
	public void setRecommVisible(boolean vis){
		// false leaves any existing panels in place.
		if(vis){
			populateSampleLayout();
		}
	}
	
	/**
	 * Modifies the caller's list, so an empty list must accept add; then rebuilds the pager, dots
	 * and adapter from scratch.
	 */
	public void setSourceUrl(List<String> urls){
		imageUrls = urls;
		if(imageUrls.size() <= 0){
			imageUrls.add(HttpModule.getFallbackImageUrl());
		}
		setupPager();
	}
}
