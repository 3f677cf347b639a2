/*
 * Vertical container that turns a list of RowGroup objects into stacked GroupView children.
 * setGroups only stores the list and listener; nothing is built until refresh, which creates one
 * GroupView per group, passes each the shared listener, refreshes it and appends it with a 12.5dp
 * top margin.
 */
package cn.calmezo.order_register.widget.row;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cn.calmezo.order_register.util.AppUtils;

import java.util.ArrayList;

public class ContainerView extends LinearLayout {

    private Context context;

    private ArrayList<RowGroup> groups;
    private RowActionListener listener;

    @SuppressLint("NewApi")
    public ContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ContainerView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
    }

    public void setGroups(ArrayList<RowGroup> groups, RowActionListener listener) {
        this.groups = groups;
        this.listener = listener;
    }

    /**
     * Views are appended without removing existing ones, so a second call adds another full set of
     * groups. A null or empty list hides the container.
     */
    public void refresh() {
        if (groups != null && groups.size() > 0) {
            // One params object is reused for every group, so the 12.5dp margin sits above each
            // group, the first one included.
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.topMargin = AppUtils.dpToPx(getContext(), 12.5f);

            for (RowGroup group : groups) {
                GroupView groupView = new GroupView(context);
                groupView.setGroup(group, listener);
                groupView.refresh();
                addView(groupView, params);
            }

            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }
}
