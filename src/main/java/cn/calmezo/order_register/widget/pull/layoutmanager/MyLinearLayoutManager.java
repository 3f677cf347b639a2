/*
 * Adapts the support library LinearLayoutManager to the PullLayoutManager contract, so
 * pull-to-load code can get the last visible position and the underlying manager through one
 * object.
 */
package cn.calmezo.order_register.widget.pull.layoutmanager;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import cn.calmezo.order_register.widget.pull.LoadMoreAdapter;

public class MyLinearLayoutManager extends LinearLayoutManager implements PullLayoutManager {

    public MyLinearLayoutManager(Context context) {
        super(context);
    }

    public MyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public MyLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The callback is accepted and not kept; this manager holds no reference to the adapter.
     */
    @Override
    public void setPullCallback(LoadMoreAdapter mPullCallBack) {

    }

    @Override
    public RecyclerView.LayoutManager getLayoutManager() {
        return this;
    }

    @Override
    public int getVisibleItemIndex() {
        // Returns the last visible adapter position, or RecyclerView.NO_POSITION when no item is
        // laid out.
        return this.findLastVisibleItemPosition();
    }


}
