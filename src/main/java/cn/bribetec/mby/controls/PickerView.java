/*
 * Draws a vertical wheel picker: the selected string sits large in a central band between two
 * lines, and its neighbours shrink and fade above and below it. A drag shifts scrollOffset, and
 * each time the offset passes one item step the selected index moves by one and the offset resets.
 * On release, a Timer fires ScrollTask every 10 ms; the task posts to MessageHandler, which eases
 * the offset back to zero on the handler's thread and then tells the listener. onMeasure must run
 * before drawing, because it derives the text sizes and sets the measured flag that onDraw checks.
 */
package cn.bribetec.mby.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.bribetec.base.ui.UIView;
import cn.bribetec.mby.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PickerView extends UIView {
    public interface OnSelectedListener {
        void onSelected(View v, String selected);
    }

    /**
     * Holds the view only weakly, so a message still queued after the view is dropped does nothing
     * instead of keeping the view alive. It is built in initState, so it runs on the thread that
     * constructed the view.
     */
    private static class MessageHandler extends Handler {
        private WeakReference<PickerView> viewRef;

        MessageHandler(PickerView v) {
            viewRef = new WeakReference<PickerView>(v);
        }

        @Override
        public void handleMessage(Message msg) {
            PickerView v = viewRef.get();
            if (v == null)
                return;

            // Each tick moves the offset 2 px toward zero, and once the offset is within 2 px it
            // snaps to zero. Example: an offset of 7 goes to 5, then 3, then 1, and snaps to 0 on
            // the fourth tick, 40 ms at the 10 ms period.
            if (Math.abs(v.scrollOffset) < 2F) {
                v.scrollOffset = 0F;
                // Only a tick from a live task cancels it and notifies; a stray message arriving
                // after cancellation only redraws.
                if (v.scrollTask != null) {
                    v.scrollTask.cancel();
                    v.scrollTask = null;
                    v.notifySelectionChanged();
                }
            } else {
                // offset / |offset| is the sign, so this subtracts 2 when the offset is positive
                // and adds 2 when it is negative.
                v.scrollOffset = v.scrollOffset
                        - v.scrollOffset / Math.abs(v.scrollOffset) * 2F;
            }

            v.invalidate();
        }
    }

    private MessageHandler handler;

    private List<String> items;
    /**
     * previousIndex holds the index before the last step, and onTouchUp uses it to decide whether
     * to notify.
     */
    private int currentIndex;
    private int previousIndex;

    /**
     * These are defaults only; onMeasure replaces both text sizes and the spacing.
     */
    private float selectedTextSize = 80F;
    private float normalTextSize = 40F;
    private float itemSpacing = 20F;

    private int centerAlpha = 255;
    private int otherAlpha = 100;

    private int viewWidth;
    private int viewHeight;

    private int textColor = 0x333333;
    private Paint paint;

    private float lastTouchY;

    private Rect clipRect = new Rect();

    /**
     * Vertical shift of the centre item in pixels. A positive value means the list was dragged
     * down, which brings the previous item toward the centre; onTouchMove keeps the value within
     * plus or minus getMoveMaxLen().
     */
    private float scrollOffset = 0F;

    private Timer timer;
    private ScrollTask scrollTask;

    private OnSelectedListener listener;

    /**
     * Set by onMeasure; onDraw draws nothing until the sizes are known.
     */
    private boolean measured = false;

    public PickerView(Context context) {
        super(context);
        initState();
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initState();
    }

    /**
     * A parabola 1 - (offset/M)^2, with M = getMoveMaxLen(). It is 1 at the centre, falls to 0 one
     * item step away, and is clamped to 0 beyond that; an offset of M/2 gives 0.75.
     */
    private float getScale(float currOffset) {
        float moveMaxLen = getMoveMaxLen();
        if (currOffset >= moveMaxLen || currOffset <= -moveMaxLen)
            return 0;
        return (float) (1.0 - 1.0 / Math.pow(moveMaxLen, 2) * Math.pow(
                currOffset, 2));
    }

    /**
     * A string of 25 or more chars becomes its first three chars plus "...", so a 30-char item
     * shows as 6 chars.
     */
    private String abbreviate(String text) {
        if (text.length() >= 25)
            return text.substring(0, 3) + "...";
        return text;
    }

    private void notifySelectionChanged() {
        if (listener != null)
            listener.onSelected(this, getSelected());
    }

    private void drawItems(Canvas canvas) {
        // y and y2 are the top and bottom of the centre band: half the selected text size plus
        // half the spacing on each side of the vertical middle.
        int y = (int) (viewHeight / 2 - this.selectedTextSize / 2 - this.itemSpacing / 2);
        int y2 = (int) (viewHeight / 2 + this.selectedTextSize / 2 + this.itemSpacing / 2);

        if (this.items.size() > 0) {
            float scale = getScale(this.scrollOffset);
            float textSize = this.normalTextSize + (this.selectedTextSize - this.normalTextSize) * scale;
            paint.setTextSize(textSize);
            paint.setAlpha(this.centerAlpha);
            float x = (float) (viewWidth / 2.0);
            // Subtracting the mean of the font's top and bottom metrics turns the wanted vertical
            // centre, viewHeight/2 + scrollOffset, into a baseline.
            float y3 = (float) ((float) (viewHeight / 2.0 + this.scrollOffset) - (paint.getFontMetricsInt().bottom / 2.0 + paint.getFontMetricsInt().top / 2.0));
            String currChooseText = abbreviate(this.items.get(this.currentIndex));

            // draw center
            clipRect.set(0, y, viewWidth, y2);
            // Each band is drawn under its own clip, so an item crossing a line is drawn partly at
            // full alpha and partly faded.
            canvas.save();
            canvas.clipRect(clipRect);
            canvas.drawText(currChooseText, x, y3, paint);
            // Inside the centre band only the neighbour moving in needs drawing: the previous item
            // when dragged down, the next item when dragged up.
            if (this.scrollOffset > 0 && this.currentIndex > 0) {
                drawItem(canvas, 1, -1);
            }
            if (this.scrollOffset < 0 && this.currentIndex < this.items.size() - 1) {
                drawItem(canvas, 1, 1);
            }
            canvas.restore();

            // draw top
            clipRect.set(0, 0, viewWidth, y);
            canvas.save();
            canvas.clipRect(clipRect);
            paint.setAlpha(this.otherAlpha);
            // The current item is drawn again, faded, so the part of it that slides past a line
            // stays visible outside the band.
            canvas.drawText(currChooseText, x, y3, paint);
            int i = 1;
            // Draws every item above the selection, not only the visible ones; the clip hides the
            // ones that fall off screen.
            while (this.currentIndex - i >= 0) {
                drawItem(canvas, i, -1);
                i++;
            }
            canvas.restore();

            // draw bottom
            clipRect.set(0, y2, viewWidth, viewHeight);
            canvas.save();
            canvas.clipRect(clipRect);
            paint.setAlpha(this.otherAlpha);
            canvas.drawText(currChooseText, x, y3, paint);
            int i2 = 1;
            while (this.currentIndex + i2 < this.items.size()) {
                drawItem(canvas, i2, 1);
                i2++;
            }
            canvas.restore();
        }
        paint.setAlpha(this.otherAlpha);
        canvas.drawLine(0, y, viewWidth, y + 1, paint);
        canvas.drawLine(0, y2, viewWidth, y2 - 1, paint);
    }

    private void drawItem(Canvas canvas, int i, int type) {
        // The i-th neighbour sits one full step M from the centre, plus normal size plus spacing
        // for each further item, on the side given by type (-1 above, 1 below). Example: i = 2
        // below sits M + normal + spacing from the centre, shifted by scrollOffset.
        float offsetScl = getMoveMaxLen() + (i - 1) * (this.normalTextSize + this.itemSpacing);
        float currOffset = this.scrollOffset + type * offsetScl;
        float anScale = getScale(currOffset);
        // 计算attr
        float anTextSize = this.normalTextSize + (this.selectedTextSize - this.normalTextSize) * anScale;

        paint.setTextSize(anTextSize);
        float aY = (float) ((float) (viewHeight / 2.0 + currOffset) - (paint.getFontMetricsInt().bottom / 2.0 + paint.getFontMetricsInt().top / 2.0));
        String text = abbreviate(this.items.get(this.currentIndex + type * i));

        canvas.drawText(text, (float) (viewWidth / 2.0), aY, paint);
    }

    private void onTouchDown(MotionEvent event) {
        // A new touch stops any settling animation but keeps the offset, so the drag continues
        // from where it was.
        if (this.scrollTask != null) {
            this.scrollTask.cancel();
            this.scrollTask = null;
        }
        this.lastTouchY = event.getY();
    }

    private void initState() {
        items = new ArrayList<>();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(textColor);
        this.handler = new MessageHandler(this);
    }

    private void onTouchMove(MotionEvent event) {
        float moveY = event.getY() - this.lastTouchY;

        // A drag past either end adds nothing: dragging down at the first item or up at the last
        // item is ignored.
        if (moveY > 0 && this.currentIndex <= 0
                || moveY < 0 && this.currentIndex >= this.items.size() - 1) {

        } else
            this.scrollOffset += moveY;

        // Passing one step selects the previous item and restarts the offset at 0; the bound at 0
        // keeps the index in range.
        if (this.scrollOffset > getMoveMaxLen()) {
            this.previousIndex = this.currentIndex;
            this.currentIndex = Math.max(0, this.currentIndex - 1);
            this.scrollOffset = 0;
        }

        if (this.scrollOffset < -getMoveMaxLen()) {
            this.previousIndex = this.currentIndex;
            this.currentIndex = Math.min(this.items.size() - 1, this.currentIndex + 1);
            this.scrollOffset = 0;
        }

        // Each move is measured from the previous event rather than the down point, so each event
        // adds only its own delta.
        this.lastTouchY = event.getY();
        invalidate();

    }

    private void onTouchUp(MotionEvent event) {
        // Released at rest: no animation is needed, and the listener is told only if a step
        // changed the index.
        if (Math.abs(scrollOffset) < 0.0001) {
            this.scrollOffset = 0;
            if (previousIndex != currentIndex)
                notifySelectionChanged();
            return;
        }

        if (this.scrollTask != null) {
            this.scrollTask.cancel();
            this.scrollTask = null;
        }
        // A fresh task is made each time because a TimerTask cannot be scheduled twice. The timer
        // thread is made once and reused until detach.
        this.scrollTask = new ScrollTask(handler);
        if (this.timer == null)
            this.timer = new Timer();
        this.timer.schedule(this.scrollTask, 0, 10);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching cancels the timer but leaves scrollTask set, so a settle that detaching
        // interrupted resumes here with a new task and a new timer.
        if (this.scrollTask != null) {
            this.scrollTask = new ScrollTask(handler);
            if (this.timer == null)
                this.timer = new Timer();
            this.timer.schedule(this.scrollTask, 0, 10);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        super.onDetachedFromWindow();
    }

    private float getMoveMaxLen() {
        // One item step: the distance from the centre at which a neighbour takes the centre slot.
        // Sizes 100 and 80 with spacing 20 give 110.
        return (this.selectedTextSize + this.normalTextSize) / 2 + this.itemSpacing;
    }

    public String getSelected() {
        // Stays empty when the index is out of range, for example when the list is empty.
        String selected = "";
        try {
            selected = this.items.get(this.currentIndex);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return selected;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (measured)
            drawItems(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.viewHeight = getMeasuredHeight();
        this.viewWidth = getMeasuredWidth();
        this.itemSpacing = getResources().getDimension(R.dimen.normal_divide);
        // Text sizes follow the measured height: a height of 800 gives 100 for the selected item
        // and 80 for the others. viewHeight / 8 is integer division.
        this.selectedTextSize = this.viewHeight / 8;
        this.normalTextSize = this.selectedTextSize * 0.8f;
        measured = true;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp(event);
                break;
        }
        // Returning true for every event, including DOWN, keeps the rest of the gesture coming to
        // this view.
        return true;
    }

    /**
     * Keeps the caller's list itself; currentIndex is kept unless it lies past the new list's end.
     */
    public void setData(List<String> data) {
        this.items = data;
        // Example: index 7 with a new 5-item list becomes 4; with an empty list it becomes 0.
        if (this.currentIndex >= data.size())
            this.currentIndex = Math.max(0, data.size() - 1);
        invalidate();
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Notifies on every call, even when the index does not change, and does not itself call
     * invalidate.
     */
    public void setSelected(int index) {
        this.previousIndex = currentIndex;
        this.currentIndex = index;
        notifySelectionChanged();
    }

    public void setSelected(String text) {
        int index = items.indexOf(text);
        // Text that is not in the list selects index 0; a duplicated string selects its first
        // position.
        setSelected(index == -1 ? 0 : index);
    }

    /**
     * Runs on the Timer thread and only posts an empty message, so every state change happens in
     * MessageHandler.
     */
    class ScrollTask extends TimerTask {
        Handler target;

        public ScrollTask(Handler target) {
            this.target = target;
        }

        @Override
        public void run() {
            target.sendMessage(target.obtainMessage());
        }
    }
}
