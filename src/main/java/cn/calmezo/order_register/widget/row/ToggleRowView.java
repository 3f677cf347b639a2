/*
 * Displays a ToggleRow with an icon, label and a ToggleButton tied to the key_upload_net_type
 * preference. bind stores only the item and drops the listener argument. Turning the switch on
 * writes true and sends a connectivity broadcast when the stored value was false; turning it off
 * opens a confirmation dialog whose confirm button stores false and whose cancel button turns the
 * switch back on.
 */
package cn.calmezo.order_register.widget.row;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.util.PreferenceUtils;

public class ToggleRowView extends BaseRowView implements
        CompoundButton.OnCheckedChangeListener {

    private ToggleRow item;
    private ImageView iconImage;
    private TextView titleView;
    private ToggleButton toggle;
    private Context context;

    public ToggleRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    public ToggleRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public ToggleRowView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.widget_toggle_row, this);
        iconImage = (ImageView) findViewById(R.id.mWidgetRowIconImg);
        titleView = (TextView) findViewById(R.id.mWidgetRowLabel);
        toggle = (ToggleButton) findViewById(R.id.mWidgetRowToggleBtn);
        // The listener is attached before refresh sets the initial state, so that setChecked can
        // itself run onCheckedChanged.
        toggle.setOnCheckedChangeListener(this);
    }

    @Override
    public void bind(RowItem item, RowActionListener listener) {
        this.item = (ToggleRow) item;
    }

    @Override
    public void refresh() {
        if (item != null) {
            titleView.setText(item.text);
            iconImage.setBackgroundResource(item.iconRes);
            // CompoundButton calls the listener only on a real change: on a fresh unchecked
            // button, true runs the on branch and may write and broadcast, while false changes
            // nothing and opens no dialog.
            toggle.setChecked(item.checked);
            if (item.action != null) {
                // The action here only changes the background; no click handler is set for toggle
                // rows.
                setBackgroundResource(R.drawable.widgets_general_row_selector);
            } else {
                setBackgroundColor(Color.WHITE);
            }
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }

    /**
     * The dialog cannot be dismissed with back or an outside touch, so one of its two buttons
     * always settles the switch state.
     */
    protected void showNetOffDialog() {
        final Dialog dialog = new Dialog(getContext(), R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_logout);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_tv_title);
        tvTitle.setText(context.getString(R.string.toggle_net_dialog_title));
        TextView tvMessage = (TextView) dialog.findViewById(R.id.dialog_tv_message);
        tvMessage.setText(context.getString(R.string.toggle_net_text_on));

        dialog.findViewById(R.id.dialog_logout_btn_cancel).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // Re-checking runs onCheckedChanged with true, which broadcasts only if
                        // the stored preference is false.
                        toggle.setChecked(true);
                    }
                });

        dialog.findViewById(R.id.dialog_logout_btn_confirm).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // Confirming leaves the switch off and stores false; no broadcast is sent
                        // on this path.
                        PreferenceUtils.getInstance(context).putBoolean("key_upload_net_type", false);
                    }
                });
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.mWidgetRowToggleBtn:
                if (isChecked) {
                    // The default of true means a missing preference counts as on, so the first
                    // switch-on writes nothing and sends nothing.
                    if (!PreferenceUtils.getInstance(context).getBoolean("key_upload_net_type", true)) {
                        PreferenceUtils.getInstance(context).putBoolean("key_upload_net_type", true);
                        Intent intent = new Intent();
                        // Sent as an implicit broadcast with no extras, reaching only receivers
                        // that match this action string.
                        intent.setAction("cn.calmezo.CONNECTIVITY_CHANGE");
                        context.sendBroadcast(intent);
                    }
                } else {
                    showNetOffDialog();
                }
                break;
            default:
                break;
        }
    }

}
