/*
 * Adds a listener hook to NestedScrollView: each scroll position change is reported after the base
 * class has handled it.
 */
package cn.calmezo.order_register.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.support.v4.widget.NestedScrollView;

// A NestedScrollView, unlike a ScrollView, measures its child's RecyclerView with all its rows.
public class MyScrollView extends NestedScrollView {

    /**
     * Null until setOnScrollListener is called; only one listener is held, and each call replaces
     * it.
     */
    private OnScrollListener mOnScrollListener;

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        mOnScrollListener = onScrollListener;
    }

    public MyScrollView(Context context) {
        super(context, null);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollListener != null) {
            // The arguments are the new and old horizontal and vertical scroll offsets in pixels,
            // in the base class's order.
            mOnScrollListener.onScrolled(l, t, oldl, oldt);
        }
    }

    public interface OnScrollListener {
        void onScrolled(int l, int t, int oldl, int oldt);
    }
}
