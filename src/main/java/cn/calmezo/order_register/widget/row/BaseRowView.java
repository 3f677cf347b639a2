/*
 * Abstract base for settings-style row views: callers first bind a RowItem and a listener, then
 * call refresh to copy the item's data into the inflated child views.
 */
package cn.calmezo.order_register.widget.row;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

@SuppressLint("NewApi")
public abstract class BaseRowView extends LinearLayout {

    public BaseRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BaseRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseRowView(Context context) {
        super(context);
    }

    public abstract void bind(RowItem item, RowActionListener listener);

    public abstract void refresh();
}
