/*
 * Base RecyclerView holder: a click on the whole item view calls onItemClick with the view and the
 * holder's adapter position, and bindData fills the row.
 */
package cn.calmezo.order_register.widget.pull;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 列表条目ViewHolder基类：点击条目时回调onItemClick(v, 条目位置)
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the item is being
                // removed or is not yet laid out, so onItemClick may receive -1.
                onItemClick(v, getAdapterPosition());
            }
        });
    }

    public abstract void bindData(int position);

    public abstract void onItemClick(View view, int position);
}
