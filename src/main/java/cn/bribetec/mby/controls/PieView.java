/*
 * Draws a ring chart. Each value becomes a stroked arc whose angle is its share of total, coloured
 * from sliceColors, with its label placed on the ring at the arc's middle and a centre text below
 * it all. setData stores the arrays and redraws. onSizeChanged fixes the centre, a radius of one
 * third of the smaller side, and the arc bounds that drawing needs, and onMeasure gives any
 * wrap_content side 600 px.
 */
package cn.bribetec.mby.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.bribetec.mby.AppStyleables;

import java.text.DecimalFormat;
import java.util.Random;

public class PieView extends View {
    private Rect centerTextBounds = new Rect();
    private Rect labelBounds = new Rect();

    /**
     * values, sliceColors and labels are parallel arrays: entry i of each describes one slice.
     */
    private int[] values;
    private int[] sliceColors;
    private String[] labels;
    private int total;
    private Random random = new Random();
    private int centerX;
    private int centerY;
    private float radius;
    private float textSize = 50f;
    private float labelTextSize = 24f;
    private int textColor = Color.BLACK;
    private int labelColor = Color.BLACK;

    private Paint textPaint;
    private Paint arcPaint;
    private Paint linePaint;
    private RectF oval;
    /**
     * Ring thickness: arcs are stroked rather than filled, so the ring spans strokeWidth, centred
     * on radius.
     */
    private float strokeWidth = 360f;
    private int displayMode;

    public PieView(Context context) {
        super(context);
        initPaints();
    }

    public PieView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attribute indices are 0 text colour, 1 text size, 2 stroke width, 3 label colour and 4
        // label text size; a missing attribute keeps the field's default.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AppStyleables.Styleable.PieView);
        textSize = typedArray.getDimension(1, textSize);
        labelTextSize = typedArray.getDimension(4, labelTextSize);
        strokeWidth = typedArray.getDimension(2, strokeWidth);
        textColor = typedArray.getColor(0, textColor);
        labelColor = typedArray.getColor(3, labelColor);
        typedArray.recycle();
        initPaints();
    }

    private void initPaints() {
        arcPaint = new Paint();
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);

        textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);

        linePaint = new Paint();
        linePaint.setStrokeWidth(2f);
        linePaint.setTextSize(labelTextSize);
        linePaint.setAntiAlias(true);
        linePaint.setColor(labelColor);
    }

    /**
     * Sets what the ring shows and redraws it. Mode 1 shows "不计分" in the center instead of the
     * total.
     */
    public void setData(int[] values, int[] sliceColors, String[] labels, int total, int displayMode) {
        this.values = values;
        this.sliceColors = sliceColors;
        this.labels = labels;
        this.total = total;
        this.displayMode = displayMode;
        invalidate();
    }

    private void drawPie(Canvas canvas) {
        if (values == null || values.length == 0)
            return;

        // startAngle is an int, so each += truncates the float sweep.
        int startAngle = 0;
        for (int i = 0; i < values.length; i++) {
            float frac = ((float) values[i]) / ((float) total);
            // Every slice but the last is rounded up to whole degrees, and the last takes what is
            // left so the ring closes at 360. Example: values {1, 3} with total 4 give 90, then
            // 270.
            float sweepAngle = i == (values.length - 1) ? (360 - startAngle)
                    : ((float) Math.ceil(360 * frac));
            drawSlice(canvas, startAngle, sweepAngle, sliceColors[i]);
            startAngle += sweepAngle;
            if (values[i] > 0)
                drawLabel(canvas, startAngle + 90 - sweepAngle / 2, i, frac);
        }

        String text = "";
        int startX = centerX;
        if (displayMode == 1) {
            text = "不计分";
            // Moves the string a further 130 px left, on top of the centring by its width.
            startX -= 130;
        } else {
            text += total;
        }
        textPaint.getTextBounds(text, 0, text.length(), centerTextBounds);
        startX -= centerTextBounds.width() / 2;
        // Adding half the text height to centerY places the baseline so the text sits roughly
        // centred vertically.
        canvas.drawText(text, startX, centerY
                + centerTextBounds.height() / 2, textPaint);
    }

    private void drawSlice(Canvas canvas, float startAngle, float sweepAngle,
            int color) {
        arcPaint.setColor(color);
        // Each non-empty arc is lengthened by half a degree so it overlaps the next one and leaves
        // no seam.
        if (sweepAngle != 0)
            sweepAngle += 0.5F;
        canvas.drawArc(oval, startAngle, sweepAngle, false, arcPaint);
    }

    private void drawLabel(Canvas canvas, float angle, int i, float frac) {
        // Example, slice 0 of {1, 3}: angle 135 gives x = centerX + 0.71·radius and y = centerY +
        // 0.71·radius. That is the lower right, the middle of the canvas arc from 0 to 90.
        float startX = getPointOnCircle(angle)[0];
        float startY = getPointOnCircle(angle)[1];

        linePaint.getTextBounds(labels[i], 0, labels[i].length(), labelBounds);
        // Centred horizontally on the point and raised 20 px.
        canvas.drawText(labels[i], startX - labelBounds.width() / 2, startY
                + labelBounds.height() / 2 - 20f, linePaint);

        DecimalFormat fmt = new DecimalFormat("0.0");
        String text = fmt.format(frac * 100F) + "%";
        linePaint.getTextBounds(text, 0, text.length(), labelBounds);
    }

    private float[] getPointOnCircle(float angle) {
        // The angle is in degrees clockwise from 12 o'clock; y is subtracted because screen y
        // grows downward.
        float x = centerX + (float) (Math.sin(Math.toRadians(angle)) * radius);
        float y = centerY - (float) (Math.cos(Math.toRadians(angle)) * radius);
        return new float[] { x, y };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawPie(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int MAX_SIZE = 600;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // An AT_MOST side, as from wrap_content, becomes 600 px; EXACTLY and UNSPECIFIED keep the
        // size that super.onMeasure chose.
        if (widthMode == MeasureSpec.AT_MOST
                && heightMode == MeasureSpec.AT_MOST)
            setMeasuredDimension(MAX_SIZE, MAX_SIZE);
        else if (widthMode == MeasureSpec.AT_MOST)
            setMeasuredDimension(MAX_SIZE, heightSize);
        else if (heightMode == MeasureSpec.AT_MOST)
            setMeasuredDimension(widthSize, MAX_SIZE);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth,
            int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        this.centerX = getMeasuredWidth() / 2;
        this.centerY = getMeasuredHeight() / 2;
        // Integer division makes the radius a whole number of pixels.
        radius = Math.min(getMeasuredWidth(), getMeasuredHeight()) / 3;
        oval = new RectF(centerX - radius, centerY - radius, centerX + radius,
                centerY + radius);
    }
}
