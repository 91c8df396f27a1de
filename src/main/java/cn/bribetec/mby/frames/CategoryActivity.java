/*
 * Shows the products of one top-level category as pager pages, one per second-level category, with
 * an "all" page first. A sort bar of three ItemSort items and an animated indicator sets
 * sortOrder. A price popup sets minPrice and maxPrice, and a sub-category popup sets currentIndex;
 * both push their values into the CategoryFragment list. A right-side drawer hosts
 * CategorySlideFragment, which reports back through onData with slide events or a new top category
 * id. onCreate must run initDrawer, initViews and setupPagerFragments in that order.
 */
package cn.bribetec.mby.frames;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import cn.bribetec.base.frames.BaseFragment;
import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.base.ui.UIViewPager;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.controls.ItemSort;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.data.Category;
import cn.bribetec.mby.frames.fragments.CategoryFragment;
import cn.bribetec.mby.frames.fragments.CategorySlideFragment;
import cn.bribetec.mby.frames.umbase.UMBaseFragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class CategoryActivity extends UMBaseFragmentActivity implements OnClickListener {
	/**
	 * Read from the "CATEGORY_ID" intent extra, defaulting to 0. It is replaced when the drawer
	 * sends a Long id that matches one of categories, and it is handed to every page fragment.
	 */
	private long categoryId;
	private List<Category> categories; //所有一级分类
	private List<Category> subCategories; //二级分类列表
	
	private TitleBar titleBar;
	private ItemSort sortAll;
	private ItemSort sortSell;
	private ItemSort sortPrice;
	/**
	 * The one sort item drawn highlighted. Clicking it again returns early for "all" and toggles
	 * the direction for sell or price.
	 */
	private ItemSort currentSort; //当前选择
	private TextView subTitleView; //二级分类
	private View indicatorView;

	private PopupWindow subPopup; //二级分类浮动层
	/**
	 * Mirrors the checkbox in the price popup. It is re-read from a freshly inflated checkbox each
	 * time the popup opens, so it starts from the layout's check state, not from the last choice.
	 */
	private boolean priceFilterEnabled;
	private DrawerLayout drawerLayout;

	/**
	 * Indexes fragments and subCategories alike. It chooses which page is refreshed and which
	 * popup entry is drawn in the theme color.
	 */
	private int currentIndex = 0; //ViewPager当前显示的页面索引
	private UIViewPager viewPager;
	private List<CategoryFragment> fragments = new ArrayList<>();

	/**
	 * Where the indicator's last animation ended. It is used as the start of the next
	 * TranslateAnimation so that moves chain.
	 */
	private int indicatorX;
	private boolean indicatorInitialized = false; //true-定位完成
	private String sortOrder = ""; //搜索排序：sellUp、sellDown、priceUp、priceDown
	/**
	 * A bound of 0.0001 or less counts as no bound, both when prefilling the popup and when
	 * deciding whether to swap the bounds.
	 */
	private double minPrice = 0, maxPrice = 0; //搜索限定的价格区间

	/**
	 * 创建指示器横向移动的动画效果
	 * @param targetX 指示器左边要移动到的位置
	 * @return 动画
	 */
	private Animation createIndicatorAnimation(int targetX) {
		// The deltas are offsets from the indicator's laid-out position, so each animation starts
		// where the previous one left the view.
		TranslateAnimation animation = new TranslateAnimation(indicatorX, targetX, 0, 0);
		animation.setDuration(300);
		// Fill-after keeps the indicator drawn at targetX once the 300 ms run ends; without it the
		// indicator would jump back to its layout position.
		animation.setFillAfter(true);
		// The target is stored before returning. For example, moving from 0 to a left of 240
		// stores 240, so the next move starts from 240.
		indicatorX = targetX;
		return animation;
	}

	/**
	 * 显示价格区间选择浮动层
	 * @param openView 原始价格区间打开按钮
	 */
	private void showPricePopup(final View openView) {
		// The open button stays hidden while the popup is up; the dismiss listener below makes it
		// visible again.
		openView.setVisibility(View.GONE);

		View popupLayout = getLayoutInflater().inflate(R.layout.popup_price, null);
		final PopupWindow popupWindow = new PopupWindow(popupLayout, LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		final CheckBox cb = (CheckBox) popupLayout.findViewById(R.id.cb_category_price);
		AppUtils.expandTouchArea(cb, new Rect(50, 50, 100, 50));
		View tv = popupLayout.findViewById(R.id.tv_category_price_search);
		final View llMin = popupLayout.findViewById(R.id.ll_category_price_min);
		final EditText etMin = (EditText) popupLayout.findViewById(R.id.et_category_price_min);
		// Only positive bounds are prefilled, so a field left unset stays empty instead of showing
		// 0.
		if (minPrice > 0.0001) {
			etMin.setText(AppUtils.formatTwoDecimals(minPrice));
		}
		final View llMax = popupLayout.findViewById(R.id.ll_category_price_max);
		final EditText etMax = (EditText) popupLayout.findViewById(R.id.et_category_price_max);
		if (maxPrice > 0.0001) {
			etMax.setText(AppUtils.formatTwoDecimals(maxPrice));
		}
		priceFilterEnabled = cb.isChecked();

		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.cb_category_price:
						// Checking or unchecking the box enables or disables both input rows and
						// their focusability. Focus is cleared when unchecked so the fields stop
						// taking input.
						priceFilterEnabled = cb.isChecked();
						llMin.setEnabled(priceFilterEnabled);
						llMin.setFocusable(priceFilterEnabled);
						llMin.setFocusableInTouchMode(priceFilterEnabled);
						llMax.setEnabled(priceFilterEnabled);
						llMax.setFocusable(priceFilterEnabled);
						llMax.setFocusableInTouchMode(priceFilterEnabled);

						if (!priceFilterEnabled) {
							etMin.clearFocus();
							etMax.clearFocus();
						}
						break;

					case R.id.tv_category_price_search:
						popupWindow.dismiss();

						// Each field is parsed on its own, and empty or non-numeric text falls
						// back to 0. For example, min "abc" and max "50" give 0 and 50.
						if (priceFilterEnabled) {
							try {
								minPrice = Double.parseDouble(etMin.getText().toString());
							}
							catch (NumberFormatException e) {
								minPrice = 0;
							}
							try {
								maxPrice = Double.parseDouble(etMax.getText().toString());
							}
							catch (NumberFormatException e) {
								maxPrice = 0;
							}
						}
						else {
							minPrice = maxPrice = 0;
						}

						//Prevent minPrice larger than maxPrice
						if (minPrice > 0.0001 && maxPrice > 0.0001) {
							double lowPrice = Math.min(minPrice, maxPrice);
							maxPrice = Math.max(minPrice, maxPrice);
							minPrice = lowPrice;
						}

						// Every page receives the new range; the third argument is true only for
						// the page at currentIndex.
						for (int i = 0; i < fragments.size(); i++) {
							CategoryFragment fragment = fragments.get(i);
							fragment.setPriceRange(minPrice, maxPrice, i == currentIndex);
						}
						break;
				}
			}
		};
		cb.setOnClickListener(listener);
		tv.setOnClickListener(listener);

		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				openView.setVisibility(View.VISIBLE);
			}
		});
		popupWindow.setAnimationStyle(R.style.LeftInOutAnim);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		// A background drawable is what lets a PopupWindow with outside touch enabled close on a
		// touch outside it.
		popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// The y offset sums the title bar, sub-title and indicator heights so the popup opens just
		// below the sort bar. This runs on a click, after those views have been measured.
		popupWindow.showAtLocation(getContentView(), Gravity.LEFT|Gravity.TOP, 0, titleBar.getHeight() + subTitleView.getHeight() + indicatorView.getHeight());
		popupWindow.update();
	}

	private void initDrawer() {
		drawerLayout = (DrawerLayout) findViewById(R.id.dl_category);
		// Drawer open and close events are forwarded to the slide fragment as "SLIDE_OPENED" and
		// "SLIDE_CLOSED"; slide and state callbacks do nothing.
		drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(View view, float v) {}

			@Override
			public void onDrawerStateChanged(int i) {}

			@Override
			public void onDrawerClosed(View view) {
				sendDataToFragment(CategorySlideFragment.class, "SLIDE_CLOSED");
			}

			@Override
			public void onDrawerOpened(View view) {
				sendDataToFragment(CategorySlideFragment.class, "SLIDE_OPENED");
			}
		});
	}

	/**
	 * 显示CategorySlideFragment页面
	 */
	private void showSlideFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The fragment is looked up by its simple class name, so one that is already attached is
		// reused rather than added a second time.
		BaseFragment fragment = (BaseFragment) fm.findFragmentByTag(CategorySlideFragment.class.getSimpleName());
		if (fragment == null) {
			fragment = new CategorySlideFragment();
		}
		if (!fragment.isAdded()) {
			ft.add(fragment.getContainerId(), fragment, CategorySlideFragment.class.getSimpleName());
		}
		ft.show(fragment);
		ft.commit();
		// The fragment is marked as showing only after the transaction is committed.
		fragment.setShowing(true);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void initViews() {
		categoryId = getIntent().getLongExtra("CATEGORY_ID", 0); //一级分类ID
		categories = AppConfig.getInstance().getCategoriesByType(1);
		Category topCategory = AppConfig.getInstance().findCategoryById(categoryId);
		String topCategoryName = topCategory.getName();

		titleBar = (TitleBar) findViewById(R.id.tb_category);
		titleBar.setTitle(topCategoryName);
		titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
			@Override
			public void onLeftClick(View v) {
				finish();
			}

			@Override
			public void onRightClick(View v, boolean longClick) {
				drawerLayout.openDrawer(Gravity.RIGHT);
			}
		});
		sortAll = (ItemSort) findViewById(R.id.is_category_sort_all);
		sortAll.setSortType(getString(R.string.str_product_sort_all));
		sortAll.setTag(0);
		sortAll.hideArrows();
		sortAll.highlight();
		sortAll.setOnClickListener(this);
		// "all" starts highlighted and current, which matches the empty initial sortOrder.
		currentSort = sortAll;

		sortSell = (ItemSort) findViewById(R.id.is_category_sort_sell);
		sortSell.setSortType(getString(R.string.str_product_sort_sell));
		sortSell.setTag(1);
		sortSell.unhighlight();
		sortSell.setOnClickListener(this);

		sortPrice = (ItemSort) findViewById(R.id.is_category_sort_price);
		sortPrice.setSortType(getString(R.string.str_product_sort_price));
		sortPrice.setTag(2);
		sortPrice.unhighlight();
		sortPrice.setOnClickListener(this);

		// On the first layout pass, the indicator is widened to sortAll's width plus a scaled UI
		// value. On the next pre-draw it is animated to currentSort's left. The flag is set first
		// so later layouts skip this. Resetting the flag to false makes the next layout pass redo
		// both steps.
		sortAll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (!indicatorInitialized) {
					indicatorInitialized = true;
					int w = sortAll.getWidth() + NumberUtils.roundToInt(UIAttr.getUIScale("x2"));
					ViewGroup.LayoutParams params = indicatorView.getLayoutParams();
					params.width = w;
					indicatorView.setLayoutParams(params);
					if (currentSort != null) {
						indicatorView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
							@Override
							public boolean onPreDraw() {
								// The listener removes itself so it runs once. Returning false
								// cancels that drawing pass, so the indicator is first drawn with
								// the animation started.
								indicatorView.getViewTreeObserver().removeOnPreDrawListener(this);
								indicatorView.startAnimation(createIndicatorAnimation(currentSort.getLeft()));
								return false;
							}
						});
					}
				}
			}
		});
		// The layout listener above reads indicatorView only during a later layout pass, after
		// this assignment has run.
		indicatorView = findViewById(R.id.view_indicator);

		// This list backs the sub-category popup; entry i must name the same sub-category as page
		// i.
		subCategories = AppConfig.getInstance().getCategoriesByType(2);
		Category subCategory = new Category();
		subCategory.setName(getString(R.string.str_product_category2_all));
		subCategory.setType(2);
		// The "all" entry sits at index 0 here and in setupPagerFragments, so popup index i and
		// fragments index i name the same sub-category.
		subCategories.add(0, subCategory);
		subTitleView = (TextView) findViewById(R.id.tv_category_sub);
		subTitleView.setOnClickListener(this);

		viewPager = (UIViewPager) findViewById(R.id.id_vp);
		// Swiping is off, so pages change only through setCurrentItem from the sub-category popup.
		viewPager.setCanScroll(false);

		final View openPriceButton = findViewById(R.id.fl_category_price_open);
		openPriceButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showPricePopup(openPriceButton);
			}
		});
	}

	/**
	 * Builds one CategoryFragment per second-level category, plus "all" at position 0. Each page
	 * gets the top id, its sub id and the current sortOrder, with the reload flag false. The
	 * adapter returns these prebuilt instances.
	 */
	private void setupPagerFragments() {
		List<Category> subCategories = AppConfig.getInstance().getCategoriesByType(2);
		Category allCategory = new Category();
		allCategory.setName(getString(R.string.str_product_category2_all));
		allCategory.setType(2);
		subCategories.add(0, allCategory); //添加“全部”选项
		for (Category subCategory : subCategories) {
			CategoryFragment fragment = new CategoryFragment();
			fragment.setTopCateId(categoryId);
			fragment.setSubCateId(subCategory.getId());
			fragment.setKeywordAndReload(sortOrder, false);
			fragments.add(fragment);
		}

		FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return fragments.size();
			}

			@Override
			public Fragment getItem(int position) {
				return fragments.get(position);
			}
		};
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int i) {}

			// Scrolling involving page i makes it load products with the current sortOrder.
			@Override
			public void onPageScrolled(int i, float v, int i2) {
				CategoryFragment fragment = fragments.get(i);
				fragment.loadProducts(false, sortOrder);
			}

			@Override
			public void onPageSelected(int position) {}
		});
		// The first page shown is "all", which is loaded with the current order.
		currentIndex = 0;
		CategoryFragment fragment = fragments.get(currentIndex);
		fragment.loadProducts(false, sortOrder);
	}

	/**
	 * 刷新当前页面
	 */
	private void refreshCurrentFragment() {
		// Only the visible page is reloaded with the new order. Another page receives sortOrder
		// when onPageScrolled calls loadProducts on it.
		CategoryFragment fragment = fragments.get(currentIndex);
		fragment.setKeywordAndReload(sortOrder, true);
	}

	/**
	 * 刷新所有页面内容
	 */
	private void refreshAllFragments() {
		// Every page is cleared and given the new top id, but only the visible page searches
		// again.
		for (CategoryFragment fragment : fragments) {
			fragment.resetList();
			fragment.setTopCateId(categoryId);
		}
		fragments.get(currentIndex).search(sortOrder); //强制刷新
	}

	private void showSubCategoryPopup() {
		LinearLayout root = new LinearLayout(this);
		// The same scaled width is used for the root layout and for the PopupWindow.
		int w = NumberUtils.roundToInt(UIAttr.getUIScale("x250"));
		LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(w, LayoutParams.WRAP_CONTENT);
		root.setLayoutParams(rootParams);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundResource(R.drawable.lb_shade);
		int p = NumberUtils.roundToInt(UIAttr.getUIScale("x20"));
		root.setPadding(p, p, p, p);
		float textSize = UIAttr.getUIScale(getString(R.string.small_text_size));

		// One row is added per sub-category, so row i matches page i. The current row is drawn in
		// the theme color. Dividers go between rows only, so 4 rows get 3 dividers.
		for (int i = 0; i < subCategories.size(); i++) {
			final int index = i;
			final Category category = subCategories.get(index);

			TextView tv = new TextView(this);
			LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			tvParams.topMargin = tvParams.bottomMargin = p;
			tv.setLayoutParams(tvParams);
			tv.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
			tv.setText(category.getName());
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			tv.setTextColor(index == currentIndex ? getResources().getColor(R.color.theme_color1) :
					getResources().getColor(R.color.dark_gray));
			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Picking another row updates the sub-title, switches the page and clears
					// indicatorInitialized so the indicator is resized and repositioned. The popup
					// closes and the field is cleared in either case.
					if (index != currentIndex) {
						indicatorInitialized = false;
						subTitleView.setText(category.getName());
						currentIndex = index;
						viewPager.setCurrentItem(currentIndex);
					}

					if (subPopup != null) {
						subPopup.dismiss();
						subPopup = null;
					}
				}
			});
			root.addView(tv);

			if (index < subCategories.size() - 1) {
				View divide = new View(this);
				LinearLayout.LayoutParams divideParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.micro_divide));
				divide.setLayoutParams(divideParams);
				divide.setBackgroundColor(getResources().getColor(R.color.dark_gray));
				root.addView(divide);
			}
		}

		subPopup = new PopupWindow(root, w, LayoutParams.WRAP_CONTENT);
		subPopup.setAnimationStyle(R.style.RightInOutAnim);
		subPopup.setOutsideTouchable(true);
		subPopup.setFocusable(true);
		subPopup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
		subPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
		subPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// The popup is anchored to the top-right, just below the title bar and the sub-title.
		subPopup.showAtLocation(getContentView(), Gravity.RIGHT|Gravity.TOP, 0, titleBar.getHeight() + subTitleView.getHeight());
		subPopup.update();
	}

	@Override
	public void initFragments() {
		// The drawer's slide fragment is created or shown as the activity's fragments are set up.
		showSlideFragment();
	}

	@Override
	public void onData(Object data) {
		super.onData(data);

		if (data instanceof String) {
			String s = (String) data;
			if (!s.equals("SLIDE_CLOSED")) {
				return;
			}
		}
		else if (data instanceof Long) {
			long id = (Long) data;
			for (Category category : categories) {
				if (category.getId() == id) {
					if (categoryId != id) {
						categoryId = id;
						titleBar.setTitle(category.getName());
						refreshAllFragments();
					}

					break;
				}
			}
		}
		else {
			return;
		}

		drawerLayout.closeDrawers();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_category_sub:
				showSubCategoryPopup();
				return;

			case R.id.is_category_sort_sell:
			case R.id.is_category_sort_price:
			case R.id.is_category_sort_all:
				break;

			default:
				return;
		}

		// The first switch handles the sub-title tap and lets only the three sort items reach this
		// point.
		String order = "";

		// Clicking "all" again returns without a refresh. Clicking the highlighted sell or price
		// item toggles it. Clicking a different item moves the highlight and indicator and uses
		// that item's stored status. A status of 1 gives "Up" and any other value gives "Down".
		switch (v.getId()) {
			case R.id.is_category_sort_all:
				if (currentSort != null) {
					if (currentSort == v) { //当前已经是该选项，直接返回
						return;
					}
					else {
						currentSort.unhighlight();
					}
				}
				currentSort = (ItemSort) v;
				currentSort.highlight();
				indicatorView.startAnimation(createIndicatorAnimation(v.getLeft()));
				order = "";
				break;

			case R.id.is_category_sort_sell:
				if (currentSort != null) {
					if (currentSort == v) {
						currentSort.toggleSortStatus();
						order = (currentSort.getSortStatus() == 1) ? "sellUp" : "sellDown";
						break;
					}
					else {
						currentSort.unhighlight();
					}
				}
				currentSort = (ItemSort) v;
				currentSort.highlight();
				indicatorView.startAnimation(createIndicatorAnimation(v.getLeft()));
				order = (currentSort.getSortStatus() == 1) ? "sellUp" : "sellDown";
				break;

			case R.id.is_category_sort_price:
				if (currentSort != null) {
					if (currentSort == v) {
						currentSort.toggleSortStatus();
						order = (currentSort.getSortStatus() == 1) ? "priceUp" : "priceDown";
						break;
					}
					else {
						currentSort.unhighlight();
					}
				}
				currentSort = (ItemSort) v;
				currentSort.highlight();
				indicatorView.startAnimation(createIndicatorAnimation(v.getLeft()));
				order = (currentSort.getSortStatus() == 1) ? "priceUp" : "priceDown";
				break;
			
			default:
				break;
		}

		// The new order is stored, then only the visible page reloads.
		sortOrder = order;
		refreshCurrentFragment();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Adds this activity to the application's activity list; onDestroy removes it.
		MBYApplication.addActivity(this);
		ActivityHelper.setup(this);
		
		// The layout must be set before initDrawer and initViews look up its views.
		setLayout(R.layout.activity_category, 0);

		// initViews needs viewPager and categoryId to be set before setupPagerFragments uses them.
		initDrawer();
		initViews();
		setupPagerFragments();
    }
	
	@Override
	protected void onDestroy() {
		// Removes this activity from the application's list before the base teardown runs.
		MBYApplication.removeActivity(this);
		super.onDestroy();
	}
}
