/*
 * Inflates one list row and caches its child views by id, so later lookups skip findViewById. The
 * holder is stored as the root view's tag, which is how a recycled row hands back its holder.
 * setText and setOnClickListener return the holder so calls can be chained.
 */
package cn.calmezo.order_register.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 *
 *         用于ListView中：负责装载listview_item view 布局
 */
public class ViewHolder {
    private SparseArray<View> views; // 存储布局中的各个页面元素
    private Context context;
    private View rootView;
    private int position;
    private int layoutId;

    public ViewHolder(Context context, ViewGroup parent, int layoutId, int position){
        this.context = context;
        this.layoutId = layoutId;
        this.position = position;
        this.views = new SparseArray<View>();
        // With attachToRoot false, the row gets the parent's layout params but is left for the
        // ListView to add.
        rootView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        rootView.setTag(this);
    }

    /**
     * A non-null convertView must have been made here, since its tag is cast to ViewHolder. Only
     * the position is updated, and the cached child views are kept.
     */
    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position){
        ViewHolder viewHolder = null;
        if(convertView == null){
            viewHolder = new ViewHolder(context, parent, layoutId, position);
        }
        else{
            viewHolder = (ViewHolder)convertView.getTag();
            viewHolder.position = position;
        }
        return viewHolder;
    }

    /**
     * 通过控件的Id获取对于的控件，如果没有则加入views
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int viewId){
        // A lookup tries the cache first. A null result is stored too, so an id missing from the
        // layout is searched again on every call.
        View view = views.get(viewId);
        if(view == null){
            view = rootView.findViewById(viewId);
            views.put(viewId, view);
        }
        return(T)view;
    }

    public View getRootView(){
        return rootView;
    }

    public ViewHolder setText(int viewId, String text){
        // The unchecked cast takes effect at this assignment, so an id naming a view that is not a
        // TextView throws ClassCastException here.
        TextView textView = findView(viewId);
        textView.setText(text);
        return this;
    }

    public ViewHolder setOnClickListener(int viewId, View.OnClickListener l){
        View view = findView(viewId);
        view.setOnClickListener(l);
        return this;
    }
}
