/*
 * Edits which order fields are shown, keeping separate per-account settings for sending and for
 * receiving. The intent action "send" selects send mode, which also reveals the show/hide choice;
 * any other action uses the pickup keys. initList loads each checkbox from preferences, and an
 * unset value means checked. The submit button validates the choices, writes them back under the
 * same keys and closes the screen.
 */
package cn.calmezo.order_register.ui.activity;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.core.BaseActivity;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.util.PreferenceUtils;

public class PickupSettingActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Set in setLayout from the intent action and read by initList and onClick, so setLayout must
     * run before them.
     */
    private boolean sendMode;

    private LinearLayout topLayout;

    private RadioButton showRadio;

    private RadioButton hideRadio;

    private CheckBox productNameCb;

    private CheckBox productNumberCb;

    private CheckBox shippingAddressCb;

    private CheckBox receivingAddressCb;

    private Button submitBtn;

    private PreferenceUtils settings;

    /**
     * Used as a prefix on every key, so each account keeps its own settings. For example, account
     * A1 stores its value under A1key_send_setting_product_name.
     */
    private String account;

    @Override
    protected void setLayout() {
        if ("send".equals(getIntent().getAction())) {
            sendMode = true;
        }
        // The title is chosen by mode: the send title in send mode, otherwise the receive title.
        setContentViewWithToolbar(R.layout.activity_pickup_setting,
                sendMode ? R.string.send_setting_title : R.string.receive_setting_title,
                0);
    }

    @Override
    protected void initViews() {
        topLayout = (LinearLayout) findViewById(R.id.pickup_setting_ll_top);
        showRadio = (RadioButton) findViewById(R.id.pickup_setting_rb_show);
        hideRadio = (RadioButton) findViewById(R.id.pickup_setting_rb_hide);
        productNameCb = (CheckBox) findViewById(R.id.pickup_setting_cb_product_name);
        productNumberCb = (CheckBox) findViewById(R.id.pickup_setting_cb_product_number);
        shippingAddressCb = (CheckBox) findViewById(R.id.pickup_setting_cb_shipping_address);
        receivingAddressCb = (CheckBox) findViewById(R.id.pickup_setting_cb_receiving_address);
        submitBtn = (Button) findViewById(R.id.pickup_setting_btn_submit);
        submitBtn.setOnClickListener(this);
    }

    @Override
    protected void initList() {
        settings = PreferenceUtils.getInstance(this);
        account = settings.getString("key_account");
        if (sendMode) {
            // Only send mode shows the top layout and restores the radio choice, where an unset
            // value selects show.
            topLayout.setVisibility(View.VISIBLE);
            if (settings.getBoolean(account +"key_send_setting_show_send", true)) {
                showRadio.setChecked(true);
            } else {
                hideRadio.setChecked(true);
            }
            productNameCb.setChecked(settings.getBoolean(account +"key_send_setting_product_name", true));
            productNumberCb.setChecked(settings.getBoolean(account +"key_send_setting_product_number", true));
            shippingAddressCb.setChecked(settings.getBoolean(account +"key_send_setting_shipping_address", true));
            receivingAddressCb.setChecked(settings.getBoolean(account +"key_send_setting_receiving_address", true));

        } else {
            productNameCb.setChecked(settings.getBoolean(account +"key_pickup_setting_product_name", true));
            productNumberCb.setChecked(settings.getBoolean(account +"key_pickup_setting_product_number", true));
            shippingAddressCb.setChecked(settings.getBoolean(account +"key_pickup_setting_shipping_address", true));
            receivingAddressCb.setChecked(settings.getBoolean(account +"key_pickup_setting_receiving_address", true));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pickup_setting_btn_submit: {
                // A quantity without a product name is refused: with number checked and name
                // unchecked, a toast appears, nothing is saved and the screen stays open. Name
                // checked on its own is allowed.
                if (productNumberCb.isChecked() && !productNameCb.isChecked()) {
                    MessageUtils.showToast(this, "勾选了数量必须勾选品名");
                } else {
                    if (sendMode) {
                        // Writes exactly the keys initList reads for this mode, so the next visit
                        // shows the saved state.
                        settings.putBoolean(account +"key_send_setting_show_send", showRadio.isChecked());
                        settings.putBoolean(account +"key_send_setting_product_name", productNameCb.isChecked());
                        settings.putBoolean(account +"key_send_setting_product_number", productNumberCb.isChecked());
                        settings.putBoolean(account +"key_send_setting_shipping_address", shippingAddressCb.isChecked());
                        settings.putBoolean(account +"key_send_setting_receiving_address", receivingAddressCb.isChecked());
                    } else {
                        settings.putBoolean(account +"key_pickup_setting_product_name", productNameCb.isChecked());
                        settings.putBoolean(account +"key_pickup_setting_product_number", productNumberCb.isChecked());
                        settings.putBoolean(account +"key_pickup_setting_shipping_address", shippingAddressCb.isChecked());
                        settings.putBoolean(account +"key_pickup_setting_receiving_address", receivingAddressCb.isChecked());
                    }
                    MessageUtils.showToast(this, "设置成功");
                    finish();
                }
                break;
            }
        }
    }
}
