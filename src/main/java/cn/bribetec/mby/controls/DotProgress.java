/*
 * Draws a horizontal step indicator: one dot and a centred label per entry, spaced evenly across
 * the width, with the current step highlighted and a dashed line leading to the next step.
 * onMeasure records the view size and sets a flag, and onDraw draws nothing until that flag is
 * set. setData and setProgress replace their state and request a redraw.
 */
package cn.bribetec.mby.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.base.ui.UIView;
import cn.bribetec.mby.R;

import java.util.ArrayList;
import java.util.List;

public class DotProgress extends UIView {

    private Paint paint;
    private Path path;
    private PathEffect dashEffect;

    private int progress = 0;
    private List<String> labels;

    private int height;
    private int width;
    private boolean measured = false;


    public DotProgress(Context context) {
        super(context);
        init();
    }

    public DotProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        labels = new ArrayList<>();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);

        path = new Path();
        // Dashes alternate 10 pixels drawn and 10 pixels skipped, with the pattern shifted by 1
        // pixel.
        dashEffect = new DashPathEffect(new float[]{10, 10, 10, 10}, 1);
    }

    private void drawDots(Canvas canvas){
        int bgColor = getResources().getColor(R.color.dot_nav_orange_color);
        int centerColor = getResources().getColor(R.color.nav_orange_color);
        int textColor = getResources().getColor(R.color.dark_gray);
        paint.setTextSize(UIAttr.getUIScale("x30"));

        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        // A null or empty list draws nothing, which also keeps the division below from dividing by
        // zero.
        if (labels == null || labels.isEmpty()) {
            return;
        }
        // Each label gets an equal column. With width 300 and 3 labels, diff is 100, so dot
        // centres fall at 50, 150 and 250.
        int diff = width/labels.size();
        for (int i=0; i<labels.size(); i++){


            //重置paint的参数
            paint.setStyle(Paint.Style.FILL);
            paint.setPathEffect(null);

            float centerXPos = diff/2 + i*diff;
            float centerYPos = height/2 - UIAttr.getUIScale("x32");
            float textXPos = diff/2 + i*diff;
            // Dots sit x32 above the middle and text x32 below it. Subtracting half of bottom plus
            // top (top is negative) moves the baseline so the glyphs' vertical centre lands on
            // that spot.
            float textYPos = (float)(height/2 + UIAttr.getUIScale("x32") - (fontMetrics.bottom/2.0 + fontMetrics.top/2.0) );

            float centerSize = UIAttr.getUIScale("x15");
            float bgSize = UIAttr.getUIScale("x20");

            float xLineStart = UIAttr.getUIScale("x30");
            float xLineEnd = UIAttr.getUIScale("x20");
            //是否为当前进度的前一个点
            int size = 0;

            // The current step gets a wider background circle under a smaller centre circle, and
            // its label uses the centre colour.
            if (i == progress){

                paint.setStyle(Paint.Style.FILL);
                paint.setColor(bgColor);
                canvas.drawCircle(centerXPos, centerYPos, bgSize, paint);
                paint.setColor(centerColor);
                canvas.drawCircle(centerXPos, centerYPos, centerSize, paint);
                canvas.drawText(labels.get(i), textXPos, textYPos, paint);

                //绘制虚线
                if (progress < labels.size()-1) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(bgColor);
                    paint.setPathEffect(dashEffect);

                    // The dash starts xLineStart right of this dot, clearing the wider circle, and
                    // ends xLineEnd short of the next dot.
                    path.moveTo(centerXPos + xLineStart, centerYPos);
                    path.lineTo(centerXPos + diff - xLineEnd, centerYPos);
                    canvas.drawPath(path, paint);
                    // The path is reset after each use so later dashes do not redraw old segments.
                    path.reset();
                }

            }else {

                // Earlier steps use the background colour and later ones the text colour. The step
                // just before the current one sets size so that its line stops xLineStart short,
                // leaving room for the current step's wider circle.
                if (i < progress) {
                    paint.setColor(bgColor);
                    if (i == progress-1){
                        size = 1;
                    }
                }else {
                    paint.setColor(textColor);
                }
                canvas.drawCircle(centerXPos, centerYPos, centerSize, paint);
                canvas.drawText(labels.get(i), textXPos, textYPos, paint);

                //绘制到下一个点的实线
                if (i < labels.size()-1) {
                    canvas.drawLine(centerXPos + xLineEnd, centerYPos, centerXPos + diff - ((size==1)?xLineStart:xLineEnd), centerYPos, paint);
                }
            }

        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (measured){
            // Drawing waits for measurement because the dot positions come from width and height.
            drawDots(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        height = getMeasuredHeight();
        width = getMeasuredWidth();
        measured = true;
        invalidate();
    }

    public void setData(List<String> items){
        // The caller's list is stored, not copied, and null is accepted because drawDots returns
        // early on it.
        labels = items;
        invalidate();
    }

    public void setProgress(int position){
        // The position is not checked against the label count. At or past the end, every dot draws
        // as completed; below zero, every dot draws as pending.
        this.progress = position;
        invalidate();
    }

}
