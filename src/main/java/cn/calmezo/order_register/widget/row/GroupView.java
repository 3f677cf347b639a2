/*
 * Renders one RowGroup as a white vertical block of row views with thin divider lines between
 * them. setGroup copies the group's items, title and listener; refresh then picks a concrete
 * BaseRowView for each item by its class, binds and refreshes it, and appends it.
 */
package cn.calmezo.order_register.widget.row;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.util.AppUtils;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class GroupView extends LinearLayout {

    private Context context;
    private String title;
    private ArrayList<RowItem> rows;

    private RowActionListener listener;

    public GroupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public GroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GroupView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundResource(android.R.color.transparent);
    }

    /**
     * Reads group.items directly, so a null group throws a NullPointerException here.
     */
    public void setGroup(RowGroup group, RowActionListener listener) {
        this.rows = group.items;
        this.title = group.title;
        this.listener = listener;
    }

    /**
     * Like ContainerView.refresh, this appends without clearing, and a null or empty item list
     * hides the whole group.
     */
    public void refresh() {
        if (rows != null && rows.size() > 0) {
            BaseRowView rowView = null;
            // Divider height is 0.5dp converted to pixels; this single params object is shared by
            // every divider.
            LayoutParams splitLineLp = new LayoutParams(LayoutParams.MATCH_PARENT,
                    AppUtils.dpToPx(getContext(), 0.5f));
            int lineColor = getResources().getColor(R.color.divide_line);
            for (int i = 0; i < rows.size(); i++) {
                RowItem item = rows.get(i);

                // NormalRow, ProfileRow and ToggleRow each map to their matching view class, whose
                // bind casts the item back to that type.
                if (item instanceof NormalRow) {
                    rowView = new NormalRowView(context);
                } else if (item instanceof ProfileRow) {
                    rowView = new ProfileRowView(context);
                } else if (item instanceof ToggleRow) {
                    rowView = new ToggleRowView(context);
                }
                rowView.bind(item, listener);
                rowView.refresh();
                addView(rowView);


                //add line
                if (i != rows.size() - 1) {
                    View seperatorView = new View(context);
                    seperatorView.setBackgroundColor(lineColor);
                    addView(seperatorView, splitLineLp);
                }
            }

            // White goes behind the rows once any are added; init had left the group transparent.
            setBackgroundColor(Color.WHITE);
        } else {
            setVisibility(View.GONE);
        }
    }

}
