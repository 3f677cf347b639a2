/*
 * Displays a ProfileRow as a fixed launcher icon, title, detail text and an arrow image. bind
 * stores the item and listener; refresh fills the views and decides from the item's action whether
 * the row is clickable, and a tap anywhere on the row forwards that action to the listener.
 */
package cn.calmezo.order_register.widget.row;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.calmezo.order_register.R;

public class ProfileRowView extends BaseRowView implements View.OnClickListener {
	private Context context;

	private ProfileRow item;
	private RowActionListener listener;

	private ImageView iconImage;
	private TextView titleView;
	private TextView detailView;
	private ImageView actionImage;

	public ProfileRowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initViews();
	}

	public ProfileRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}

	public ProfileRowView(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	private void initViews() {
		LayoutInflater.from(context).inflate(R.layout.widget_profile_row, this);
		actionImage = (ImageView) findViewById(R.id.mWidgetRowActionImg);
		iconImage = (ImageView) findViewById(R.id.mWidgetRowIconImg);
		titleView = (TextView) findViewById(R.id.mWidgetRowLabel);
		detailView = (TextView) findViewById(R.id.mWidgetRowDetailLabel);

		actionImage.setImageResource(R.drawable.ic_input_arror);
	}

	@Override
	public void onClick(View view) {
		// The whole row is the click target, and the action is reported only when a listener was
		// bound.
		if (listener != null) {
			listener.onAction(item.action);
		}
	}

	@Override
	public void bind(RowItem item, RowActionListener listener) {
		this.item = (ProfileRow) item;
		this.listener = listener;
	}

	@Override
	public void refresh() {
		if (item != null) {

			iconImage.setBackgroundResource(R.mipmap.ic_launcher);
			titleView.setText(item.title);
			detailView.setText(item.detail);
			// With an action the row gets the selector background and the arrow; without one its
			// listener is cleared, clicking is turned off and the arrow removed, so refreshing can
			// switch a row between the two states.
			if (item.action != null) {
				setOnClickListener(this);
				setBackgroundResource(R.drawable.widgets_general_row_selector);
				actionImage.setVisibility(View.VISIBLE);
			} else {
				setOnClickListener(null);
				setClickable(false);
				setBackgroundColor(Color.WHITE);
				actionImage.setVisibility(View.GONE);
			}

			// Set explicitly so a row hidden by an earlier refresh with no item shows again.
			setVisibility(View.VISIBLE);
		} else {
			setVisibility(View.GONE);
		}

	}

}
