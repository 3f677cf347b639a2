/*
 * Generic ListView adapter over a caller-supplied list. The count, the items and the ids come
 * straight from that list. Each row view comes from ViewHolder.get, which inflates a new row
 * layout or reuses a recycled one, and the subclass's convert then fills it for the item at that
 * position.
 */
package cn.calmezo.order_register.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter{
    protected Context context;
    protected LayoutInflater inflater;
    protected List<T> items;
    private int layoutId; //listview 中每行的进行展示的布局

    public BaseListAdapter(Context context, List<T> items, int layoutId){

        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.layoutId = layoutId;
    }

    public int getCount() {
        // Reads the list size on every call, so the list must not be null, and changes to it show
        // only after notifyDataSetChanged.
        return items.size();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView brings back its holder and cached child views, so convert must
        // set every row field, or the row keeps showing the previous item's values.
        ViewHolder holder = ViewHolder.get(context, convertView, parent, layoutId, position);
        convert(holder, getItem(position));
        return holder.getRootView();
    }

    public abstract void convert(ViewHolder holder, T t);
}
