/*
 * Contract that lets pull-to-load code work with a layout manager: it supplies a visible item
 * index and returns itself as a RecyclerView.LayoutManager.
 */
package cn.calmezo.order_register.widget.pull.layoutmanager;

import android.support.v7.widget.RecyclerView;

import cn.calmezo.order_register.widget.pull.LoadMoreAdapter;

public interface PullLayoutManager {

    public void setPullCallback(LoadMoreAdapter mPullCallBack);

    public int getVisibleItemIndex();

    public RecyclerView.LayoutManager getLayoutManager();

}
