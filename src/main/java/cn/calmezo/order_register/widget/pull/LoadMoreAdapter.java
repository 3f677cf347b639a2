/*
 * Adds an optional footer row after the content rows of a RecyclerView adapter. Subclasses supply
 * the content count, the content view holders and, if needed, their view types. While showFooter
 * is true, this class adds one to the count and gives the last position type 100. Every holder is
 * a BaseViewHolder, and binding goes to its bindData.
 */
package cn.calmezo.order_register.widget.pull;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.calmezo.order_register.R;

/**
 * 带底部加载更多Footer的适配器
 *
 */
public abstract class LoadMoreAdapter extends RecyclerView.Adapter {
    /**
     * Subclass view types must differ from 100, or content rows of that type would get footer
     * holders.
     */
    private static final int VIEW_TYPE_FOOTER = 100;

    protected boolean showFooter;

    public LoadMoreAdapter() {

    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createItemViewHolder only returns BaseViewHolder instances.
        bindItemViewHolder((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return viewType == VIEW_TYPE_FOOTER ? createFooterViewHolder(parent) : createContentViewHolder(parent, viewType);
    }

    protected abstract BaseViewHolder createContentViewHolder(ViewGroup parent, int viewType);

    /**
     * In a staggered grid, the footer's layout params are set to full span so the footer takes a
     * row of its own.
     */
    public void bindItemViewHolder(BaseViewHolder holder, int position) {
        // 瀑布流布局下footer占满整行
        if (showFooter && position == getItemCount() - 1
                && holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams()).setFullSpan(true);
        }
        holder.bindData(position);
    }

    @Override
    public int getItemCount() {
        return getContentCount() + (showFooter ? 1 : 0);
    }

    protected abstract int getContentCount();

    @Override
    public int getItemViewType(int position) {
        if (showFooter && position == getItemCount() - 1) {
            return VIEW_TYPE_FOOTER;
        } else
            return getNormalViewType(position);
    }

    protected int getNormalViewType(int position) {
        return 0;
    }

    protected BaseViewHolder createFooterViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_pull_to_refresh_footer, parent, false);
        return new FooterViewHolder(view);
    }

    private class FooterViewHolder extends BaseViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindData(int position) {
            // Footer无需数据绑定
        }

        @Override
        public void onItemClick(View view, int position) {

        }
    }

    /**
     * 是否显示footer
     */
    public void setShowFooter(boolean show) {
        // The flag is set before notifying, so getItemCount already reflects it: with 10 content
        // rows, showing inserts at position 10 (count 11), and hiding removes position 10 (count
        // 10).
        showFooter = show;
        if (show) {
            notifyItemInserted(getItemCount() - 1);
        } else {
            notifyItemRemoved(getItemCount());
        }

    }


}
