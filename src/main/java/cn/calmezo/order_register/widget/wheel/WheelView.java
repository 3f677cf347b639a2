/*
 * Draws a vertical picker whose texts come from a WheelViewAdapter. The current index sits in a
 * band between two grey lines at the view's middle, with up to visibleItems/2 grey neighbours
 * above and below it. Touch input changes the index only through setCurrentItem. That method
 * ignores out-of-range or unchanged values, repaints, and notifies every registered
 * OnWheelChangedListener with the old and new index. A drag turns its total distance from the
 * touch-down point into whole items, and a short tap moves to the row under the finger. With no
 * adapter or zero items, touches fall through to View's default handling.
 */
package cn.calmezo.order_register.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import cn.calmezo.order_register.widget.wheel.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直滚轮选择控件：显示当前项及上下各若干项，当前项居中高亮。
 * 上下拖动按条目高度逐项移动，点击上方或下方的条目则移到该项；当前项变化时通知监听器。
 */
public class WheelView extends View {
    /**
     * Source of the item count and texts; null counts as zero items.
     */
    private WheelViewAdapter viewAdapter;
    /**
     * Index drawn in the centre band; kept within 0..count-1 when there are items, and 0 when
     * there are none.
     */
    private int currentItem = 0;
    /**
     * Rows used for measuring; drawing shows visibleItems/2 rows on each side of the centre.
     */
    private int visibleItems = 5;
    private List<OnWheelChangedListener> changedListeners = new ArrayList<>();

    private Paint textPaint;
    private Paint linePaint;
    private int itemHeight;
    private int touchSlop;
    /**
     * Touch-down Y and the index at that moment; every MOVE is measured from these, not from the
     * previous event.
     */
    private float downY;
    private int downItem;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics()));
        linePaint = new Paint();
        linePaint.setColor(Color.LTGRAY);
        // Row height is 2.5 times the text size: at density 2 with the default font scale, 16sp is
        // 32px, so a row is 80px.
        itemHeight = (int) (textPaint.getTextSize() * 2.5f);
        // Movement between DOWN and UP that stays below this distance counts as a tap.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        // 条目变少时当前项落到最后一项
        if (currentItem >= getItemsCount()) {
            // No listener is told of this change, unlike in setCurrentItem; with zero items or no
            // adapter the index becomes 0.
            currentItem = Math.max(0, getItemsCount() - 1);
        }
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * 超出范围的位置被忽略；位置改变时通知监听器（animated仅为兼容调用，直接跳到该项）
     */
    public void setCurrentItem(int index, boolean animated) {
        // An unchanged index returns early, so repeated MOVE events over the same item notify only
        // once.
        if (index < 0 || index >= getItemsCount() || index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        invalidate();
        // Iterates over a copy, so a listener may add listeners during the callback without a
        // ConcurrentModificationException.
        for (OnWheelChangedListener listener : new ArrayList<>(changedListeners)) {
            listener.onChanged(this, old, index);
        }
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        // Height depends on the row count, so a new layout pass is needed as well as a redraw.
        requestLayout();
        invalidate();
    }

    public void addChangedListener(OnWheelChangedListener listener) {
        changedListeners.add(listener);
    }

    /**
     * Adds to the same list as addChangedListener, so these listeners are called once per
     * committed index change, including each step during a drag.
     */
    public void addChangingListener(OnWheelChangedListener listener) {
        changedListeners.add(listener);
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is at least two row heights. Height fits visibleItems rows plus vertical padding,
        // e.g. 5 × 80 = 400px without padding. resolveSize then honours the parent's constraint.
        int width = resolveSize(Math.max(getSuggestedMinimumWidth(), itemHeight * 2), widthMeasureSpec);
        int height = resolveSize(itemHeight * visibleItems + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        // The two lines bound the centre row and sit itemHeight apart around the middle.
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);

        // Ascent is negative, so this is the offset from the baseline to the text's vertical
        // middle; subtracting it centres each text on its row.
        float textOffset = (textPaint.descent() + textPaint.ascent()) / 2f;
        int half = visibleItems / 2;
        // With visibleItems 5 this draws rows -2..2. Indices before 0 or past the end are left
        // blank, so item 0 shows empty rows above it.
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (index < 0 || index >= getItemsCount()) {
                continue;
            }
            textPaint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
            CharSequence text = viewAdapter.getItemText(index);
            canvas.drawText(text.toString(), centerX, centerY + i * itemHeight - textOffset, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no items clamp would have no valid index to return, so touches go to the default
        // View handling.
        if (!isEnabled() || getItemsCount() == 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                downItem = currentItem;
                break;
            case MotionEvent.ACTION_MOVE:
                // 手指上移，后面的条目移到中间
                int steps = Math.round((downY - event.getY()) / itemHeight);
                // clamp holds a long drag at the first or last item instead of letting
                // setCurrentItem's range check discard it.
                setCurrentItem(clamp(downItem + steps));
                break;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getY() - downY) < touchSlop) {
                    // 点击：移到被点的条目
                    int offset = Math.round((event.getY() - getHeight() / 2f) / itemHeight);
                    setCurrentItem(clamp(currentItem + offset));
                }
                break;
        }
        // Consuming every event, DOWN included, is what lets the view receive the following MOVE
        // and UP.
        return true;
    }

    private int clamp(int index) {
        // Bounds the index to 0..count-1; callers use it only when count > 0.
        return Math.max(0, Math.min(getItemsCount() - 1, index));
    }
}
