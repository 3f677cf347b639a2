/*
 * Wraps a RecyclerView in a SwipeRefreshLayout and reports two kinds of load to one listener: a
 * pull-to-refresh, and a load-more when the user scrolls down near the end of the list.
 * refreshState is shared by the pull callback, the scroll listener and finishLoading, and it
 * records which load is running. The caller must call finishLoading when its data arrives, to hide
 * the spinner or the footer and return to the normal state. setLayoutManager must be called before
 * setAdapter, and a listener must be set before any load starts.
 */
package cn.calmezo.order_register.widget.pull;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.widget.pull.layoutmanager.PullLayoutManager;

public class PullRecycler extends FrameLayout implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;

    private PullLayoutManager layoutManager;
    private LoadMoreAdapter adapter;

    private OnLoadListener loadListener;

    private int refreshState = RefreshState.STATE_NORMAL;

    private boolean loadingMore = false; // 是否加载更多
    private boolean pullEnabled = true; // 是否启用下拉刷新

    public PullRecycler(Context context) {
        super(context);
        initView();
    }

    public PullRecycler(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PullRecycler(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.widget_pull_to_refresh, this, true);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setColorSchemeResources(R.color.app_primary_color,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        swipeRefresh.setSize(SwipeRefreshLayout.LARGE);

        swipeRefresh.setOnRefreshListener(this); // 下拉刷新监听
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setNestedScrollingEnabled(false); // 禁止嵌套滚动

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            // 处理滚动到底触发加载更多事件
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Load-more starts only in the normal state, with loadingMore set, near the end
                // and while scrolling down (dy > 0). Switching the state to loading-more at once
                // stops later scroll events from starting it again.
                if (refreshState == RefreshState.STATE_NORMAL && loadingMore && isNearEnd() && dy > 0) {
                    refreshState = RefreshState.STATE_LOADING_MORE;
                    adapter.setShowFooter(true); // 显示footer
                    // 禁用下拉刷新
                    swipeRefresh.setEnabled(false);
                    // Pull stays disabled while loading more, because a refresh here would
                    // overwrite refreshState and finishLoading would then leave the footer
                    // showing.
                    loadListener.onLoad(RefreshState.STATE_LOADING_MORE);
                }
            }
        });
    }

    /**
     * 是否滑到底部
     */
    private boolean isNearEnd() {
        // Near the end means fewer than 5 items remain after the index from getVisibleItemIndex:
        // with 30 items, index 26 gives 4 and starts loading, while index 25 gives 5 and does not.
        int visible = layoutManager.getVisibleItemIndex();
        return layoutManager.getLayoutManager().getItemCount() - visible < 5; // 提前加载更多数据
    }

    public void setLayoutManager(PullLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        recyclerView.setLayoutManager(layoutManager.getLayoutManager());

    }

    public void addItemDecoration(RecyclerView.ItemDecoration itemDecoration) {
        if (itemDecoration != null) { // 设置分隔线
            recyclerView.addItemDecoration(itemDecoration);
        }
    }

    /**
     * The layout manager must already be set, since the adapter is also passed to it as the pull
     * callback.
     */
    public void setAdapter(LoadMoreAdapter adapter) {
        this.adapter = adapter;
        recyclerView.setAdapter(adapter);
        layoutManager.setPullCallback(adapter);
    }

    public void setRefreshing() {
        // The call is posted to the view's message queue. onRefresh is then called directly,
        // because setting refreshing from code does not notify the refresh listener.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
                onRefresh();
            }

        });
    }

    public void setOnRefreshListener(OnLoadListener onLoadListener) {
        this.loadListener = onLoadListener;
    }

    @Override
    public void onRefresh() {
        refreshState = RefreshState.STATE_REFRESHING;
        loadListener.onLoad(refreshState);
    }

    // 加载完成及重置刷新状态
    public void finishLoading() {
        // The normal state has no case, so calling this with no load running only resets the
        // state.
        switch (refreshState) {
            case RefreshState.STATE_REFRESHING:
                swipeRefresh.setRefreshing(false);
                break;
            case RefreshState.STATE_LOADING_MORE:
                adapter.setShowFooter(false); // 隐藏footer
                if (pullEnabled)  {
                    swipeRefresh.setEnabled(true);
                }
                break;
        }
        refreshState = RefreshState.STATE_NORMAL;
    }

    public void setSelection(int position) {
        recyclerView.scrollToPosition(position);
    }

    public interface OnLoadListener {
        void onLoad(int loadState);
    }

    // 刷新状态
    private interface RefreshState {
        int STATE_NORMAL = 0;
        int STATE_REFRESHING = 1;
        int STATE_LOADING_MORE = 2;
    }
}
