/*
 * Shows a horizontally scrolling strip of text tabs kept in step with a ViewPager.
 * setTabItemTitles builds one container holding a tab per title, each tab screen width divided by
 * visibleTabCount wide, and makes tapping a tab select that page. setupWithViewPager registers a
 * page listener that scrolls the strip while paging, highlights the selected tab and forwards each
 * event to an optional TabPageListener. Tabs must exist before page callbacks arrive, since
 * updateTabSelection and updateScroll read the container at child index 0 and tabTitles. viewPager
 * must be set before a tab is tapped.
 */
package cn.bribetec.mby.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.base.ui.UIHorizontalScrollView;
import cn.bribetec.mby.AppStyleables;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.NumberUtils;

import java.util.List;

public class ViewPagerIndicator extends UIHorizontalScrollView {
    public interface TabPageListener{
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
        void onPageSelected(int position);
        void onPageScrollStateChanged(int state);
    }

    private TabPageListener pageChangeListener;
    public ViewPager viewPager;

    private Paint paint;
    private Path path;
    private int triangleWidth;//指示三角形的宽度
    private int triangleHeight;//指示三角形的高度
    /**
     * Divides screen width by 3 in integer math, then takes a sixth: 1080 px gives 360, then 60.
     */
    private final int maxTriangleWidth = (int) (getScreenWidth() / 3 * (1f / 6));//最大三角形宽度
    private int visibleTabCount = 4;//每屏幕显示Tab的数量
    private List<String> tabTitles;

    public ViewPagerIndicator(Context context) {
        this(context, null);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads the styleable's first attribute as the visible tab count. A value of 0 or less
        // falls back to 4, since tab width and scroll steps divide by this count.
        TypedArray a = context.obtainStyledAttributes(attrs, AppStyleables.ItemViewStyleables.viewpager_indicator);
        //设置每屏幕显示Tab的数量
        visibleTabCount = a.getInt(0, 4);
        if (visibleTabCount <= 0) {
            visibleTabCount = 4;
        }
        a.recycle();

        //初始化画笔
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#ffffff00"));
        paint.setStyle(Paint.Style.FILL);//充实矩形
        paint.setPathEffect(new CornerPathEffect(3));//设置圆角半径

        setBackgroundResource(R.drawable.gray_stroke_shape);
    }

    private LinearLayout createTabView(String title) {
        LinearLayout tabWrapper = new LinearLayout(getContext());
        // Each tab takes the screen width divided by visibleTabCount, for example 1080 / 4 = 270
        // px, so that many tabs fill one screen width.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getScreenWidth() / visibleTabCount, LinearLayout.LayoutParams.MATCH_PARENT);
        tabWrapper.setGravity(Gravity.CENTER);
        tabWrapper.setLayoutParams(lp);

        TextView tab = new TextView(getContext());
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int padding = NumberUtils.roundToInt(UIAttr.getUIScale("x10"));
        tab.setPadding(padding*2, padding, padding*2, padding);

        tab.setGravity(Gravity.CENTER);
        tab.setText(title);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIAttr.getUIScale(getResources().getString(R.string.small_text_size)));
        tab.setLayoutParams(lp);

        tabWrapper.addView(tab);
        return tabWrapper;
    }

    /**
     * 初始化三角形指示器
     */
    private void initTriangle() {
        path = new Path();

        // Height is half the width divided by the square root of 2: width 45 gives 22 / 1.414,
        // truncated to 15. The apex sits above the base, at negative y.
        triangleHeight = (int) ((triangleWidth / 2) / Math.sqrt(2));

        //以下面的小三角形为底创建三角形
        path.moveTo(0, 0);
        path.lineTo(triangleWidth, 0);
        path.lineTo(triangleWidth / 2, -triangleHeight);
        path.close();
    }

    public void bindTabClicks(){
        // Relies on the single tab container added by setTabItemTitles. Each listener keeps its
        // own index and reads viewPager only when tapped.
        LinearLayout tabContainer = (LinearLayout) this.getChildAt(0);
        int count = tabContainer.getChildCount();
        for(int i = 0; i < count; i++){
            final int position = i;
            tabContainer.getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
        }
    }

    /**
     * 更新tab状态
     * @param position 当前位置
     */
    protected void updateTabSelection(int position) {
        LinearLayout tabContainer = (LinearLayout) this.getChildAt(0);
        // The casts assume the wrapper-plus-TextView structure built by createTabView. The chosen
        // tab gets white text and the theme3_r_shape background; the others get dark text and no
        // background.
        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            LinearLayout tabWrapper = (LinearLayout)tabContainer.getChildAt(i);
            TextView tab = (TextView)tabWrapper.getChildAt(0);
            if(i == position){
                tab.setTextColor(getResources().getColor(R.color.white));
                tab.setBackgroundResource(R.drawable.theme3_r_shape);
            }else{
                tab.setTextColor(getResources().getColor(R.color.new_black_color66));
                tab.setBackground(null);
            }
        }
    }

    /**
     * 更新滚动状态
     * @param position 当前位置
     * @param offset 偏移量
     */
    public void updateScroll(int position, float offset) {
        int deltaWidth = getScreenWidth() / visibleTabCount;
        LinearLayout tabContainer = (LinearLayout) this.getChildAt(0);
        // Scrolls only while moving towards a following page (offset above 0), from position
        // visibleTabCount - 2 on, not at the second-to-last tab, and only when there are more tabs
        // than fit on one screen.
        if (offset > 0 && position >= (visibleTabCount - 2)
                && position != tabTitles.size() - 2
                && tabContainer.getChildCount() > visibleTabCount){
            // With 4 visible tabs on a 1080 px screen, deltaWidth is 270, and position 3 with
            // offset 0.5 gives 135 + (3 - 2) * 270 = 405. With one visible tab, the step is
            // position * deltaWidth instead.
            int scrollToX = (int) (deltaWidth * offset) + (visibleTabCount == 1? position:position - (visibleTabCount - 2)) * deltaWidth;
            scrollTo(scrollToX, 0);
        }

        invalidate();
    }

    public void setupWithViewPager(ViewPager viewPager, int currentItem) {
        this.viewPager = viewPager;
        // setOnPageChangeListener keeps a single listener on the pager, replacing any set earlier.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageChangeListener != null)
                    pageChangeListener.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //position当前滑动位置，offset偏移量
                updateScroll(position, positionOffset);
                if (pageChangeListener != null)
                    pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                updateTabSelection(position);
                if (pageChangeListener != null)
                    pageChangeListener.onPageSelected(position);
            }
        });
        // Highlights the tab directly so it matches currentItem without waiting for a page
        // callback.
        viewPager.setCurrentItem(currentItem);
        updateTabSelection(currentItem);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Replaces the paint colour on every draw. Then it draws a line at y equal to the canvas
        // height across the full width, before the children, so they paint over it.
        paint.setColor(getResources().getColor(R.color.dark_gray));
        canvas.drawLine(0, canvas.getHeight(), canvas.getWidth(), canvas.getHeight(), paint);
        super.dispatchDraw(canvas);
    }

    public int getScreenWidth() {
        // Returns the display's width in pixels, not this view's width.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Divides in integers before taking a sixth: w 1080 with 4 tabs gives 270 * 1/6 = 45,
        // which is then capped at maxTriangleWidth.
        triangleWidth = (int) (w / visibleTabCount * (1f / 6));
        triangleWidth = Math.min(maxTriangleWidth, triangleWidth);
        //初始化三角形
        initTriangle();
    }

    public void setOnPageChangeListener(TabPageListener listener) {
        this.pageChangeListener = listener;
    }

    public void setTabItemTitles(List<String> datas) {
        // Null or empty titles leave the existing tabs unchanged.
        if (datas != null && datas.size() > 0) {
            this.removeAllViews();
            this.tabTitles = datas;

            LinearLayout container = new LinearLayout(getContext());
            // WRAP_CONTENT width lets the row grow past the screen so it can scroll. The container
            // is the only child, which getChildAt(0) in the other methods expects.
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
            container.setLayoutParams(flp);
            container.setOrientation(LinearLayout.HORIZONTAL);
            this.addView(container);

            for (int i = 0; i < tabTitles.size(); i++) {
                LinearLayout tabLayout = createTabView(tabTitles.get(i));
                container.addView(tabLayout);
            }
            bindTabClicks();
        }
    }

    /**
     * Existing tabs keep the width they were created with. The new count applies at once to
     * updateScroll and to tabs built later.
     */
    public void setVisibleTabCount(int count) {
        this.visibleTabCount = count;
    }
}
