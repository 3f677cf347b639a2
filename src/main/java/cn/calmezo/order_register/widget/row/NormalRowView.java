/*
 * Displays a NormalRow inflated from the general row layout, with an icon, label, optional
 * description and a trailing arrow image. bind stores the item and listener, refresh applies them,
 * and a tap on the content area reports the item's action to the listener. A row without an action
 * is drawn as a plain white information row that can show its description.
 */
package cn.calmezo.order_register.widget.row;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.calmezo.order_register.R;

public class NormalRowView extends BaseRowView implements View.OnClickListener {
    private Context context;

    private NormalRow item;
    private RowActionListener listener;
    private LinearLayout contentLayout;
    private ImageView iconImage;
    private TextView titleView;
    private TextView descView;
    private ImageView actionImage;

    public NormalRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    public NormalRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public NormalRowView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // Inflating with this view as root attaches the layout's children to it, so the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.widget_general_row, this);
        actionImage = (ImageView) findViewById(R.id.mWidgetRowActionImg);
        titleView = (TextView) findViewById(R.id.mWidgetRowLabel);
        iconImage = (ImageView) findViewById(R.id.mWidgetRowIconImg);
        actionImage.setImageResource(R.drawable.enter_icon);
        descView = (TextView) findViewById(R.id.mWidgetRowDesc);
        contentLayout = (LinearLayout) findViewById(R.id.general_row_ll_content);
    }

    @Override
    public void onClick(View view) {
        // Only the content layout is registered with this listener, and only in refresh, so any
        // other id is ignored.
        switch (view.getId()) {
            case R.id.general_row_ll_content:
                if (listener != null) {
                    listener.onAction(item.action);
                }
                break;
        }
    }

    @Override
    public void bind(RowItem item, RowActionListener listener) {
        // The cast throws ClassCastException for any other RowItem type; GroupView sends only
        // NormalRow items here.
        this.item = (NormalRow) item;
        this.listener = listener;
    }

    @Override
    public void refresh() {
        if (item != null) {
            iconImage.setBackgroundResource(item.iconRes);
            titleView.setText(item.text);
            // With an action the content area becomes clickable, and showArrow picks VISIBLE or
            // INVISIBLE; INVISIBLE keeps the arrow's space so the row width stays the same.
            if (item.action != null) {
                contentLayout.setOnClickListener(this);
                if (item.showArrow) {
                    actionImage.setVisibility(View.VISIBLE);
                } else {
                    actionImage.setVisibility(View.INVISIBLE);
                }
            } else {
                // Without an action the arrow is removed from the layout entirely, and the
                // description is shown only when it is non-empty.
                setBackgroundColor(Color.WHITE);

                actionImage.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(item.desc)) {
                    descView.setText(item.desc);
                    descView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            setVisibility(View.GONE);
        }

    }

}
