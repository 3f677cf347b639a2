/*
 * Shows the sign-in form, prefilled from saved preferences, and routes the user once the server
 * answers. onCreate may skip the form and go straight to HomeActivity. A submit click validates
 * the fields, disables the button and calls the LoginApi presenter. The presenter answers through
 * onAccountLogin, onSiteLogin or onError, and each of these dismisses the wait dialog and
 * re-enables the button. Both input fields share one TextWatcher, which swaps their left icons as
 * they become empty or filled.
 */
package cn.calmezo.order_register.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.core.AppLifecycleTracker;
import cn.calmezo.order_register.core.BaseActivity;
import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.network.LoginApi;
import cn.calmezo.order_register.util.AppUtils;
import cn.calmezo.order_register.util.CommonUtils;
import cn.calmezo.order_register.util.Crypto;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.entities.UserInfo;
import cn.calmezo.order_register.widget.ClearEditText;
import cn.calmezo.order_register.widget.WaitDialog;

import com.umeng.analytics.MobclickAgent;

/**
 * 类名：LoginActivity
 * 包：cn.calmezo.order_register.ui.activity
 */

public class LoginActivity extends BaseActivity implements TextWatcher,View.OnClickListener, LoginApi.LoginCallback {

    private ClearEditText accountEdit;
    private ClearEditText pwdEdit;
    private TextView versionText;
    private TextView telText;
    private TextView forgetPwdText;
    private Button submitBtn;
    private LoginApi presenter;
    /**
     * Holds the text of whichever field is being edited, captured in beforeTextChanged so that
     * afterTextChanged can tell whether the field was empty before the edit.
     */
    private String lastInput;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When a site is already loaded and always_online is set (a successful login sets it), the
        // form is bypassed. HomeActivity gets needLogin=true only when a network is connected.
        if (MyApplication.getInstance().site != null
                && PreferenceUtils.getInstance(this).getBoolean("always_online")) {
            Intent i = new Intent(this, HomeActivity.class);
            if (CommonUtils.isNetworkConnected(this)) {
                i.putExtra("needLogin", true);
            }
            startActivity(i);
            finish();
        }
        // There is no return after finish(), so the state update and the base setup below run in
        // both cases.
        AppLifecycleTracker.getInstance().setState(1);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setLayout() {
        setContentViewWithToolbar(R.layout.activity_login, -1, 2);
    }

    @Override
    protected void initViews() {
        submitBtn = (Button) findViewById(R.id.mLoginSubmitBtn);
        submitBtn.setOnClickListener(this);
        accountEdit = (ClearEditText) findViewById(R.id.login_edt_account);
        pwdEdit = (ClearEditText) findViewById(R.id.login_edt_pwd);

        // The password is kept encrypted under key_password and is decrypted before it is shown.
        accountEdit.setText(PreferenceUtils.getInstance(this).getString("key_account", ""));

        String pwd = PreferenceUtils.getInstance(this).getString("key_password", "");
        pwdEdit.setText(Crypto.decrypt(pwd));
        // The listeners are added after the prefill, so setting the saved text does not run
        // afterTextChanged. That is why the icons are chosen explicitly below.
        accountEdit.addTextChangedListener(this);
        pwdEdit.addTextChangedListener(this);

        versionText = (TextView) findViewById(R.id.tv_version_name);

        telText = (TextView) findViewById(R.id.tv_fea_tel);

        forgetPwdText = (TextView) findViewById(R.id.login_tv_forgetPassword);
        forgetPwdText.setOnClickListener(this);

        // A field that is empty after trim gets the selector icon and a filled one gets the plain
        // icon, matching what afterTextChanged sets later.
        setIconDrawable(accountEdit, "".equals(accountEdit.getText().toString().trim()) ?
                R.drawable.selector_username_icon : R.drawable.username_icon);
        setIconDrawable(pwdEdit, "".equals(pwdEdit.getText().toString().trim()) ?
                R.drawable.selector_password_icon : R.drawable.password_icon);
    }

    @Override
    protected void initList() {
        presenter = LoginApi.create(this);
        presenter.setCallback(this);

        PackageManager manager;
        PackageInfo info = null;
        manager = this.getPackageManager();
        try {
            info = manager.getPackageInfo(this.getPackageName(),0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Shows the version name with a leading V; for example, versionName 2.3.1 is shown as
        // V2.3.1.
        String version = info.versionName;
        versionText.setText("V"+version);

        telText.setOnClickListener(this);
        telText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        telText.getPaint().setAntiAlias(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_tv_forgetPassword: {
                startActivity(new Intent(this, ResetPasswordActivity.class));
                break;
            }
            case R.id.mLoginSubmitBtn: {
                // The checks run in order and stop at the first hit: empty account, empty
                // password, the 772 prefix, then no network. A request is sent only when all of
                // them pass.
                String account = accountEdit.getText().toString();
                String pwd = pwdEdit.getText().toString();
                if (TextUtils.isEmpty(account)) {
                    if (accountEdit.hasFocus()) {
                        accountEdit.clearFocus();
                    } else {
                        accountEdit.requestFocus();
                    }
                    accountEdit.setShakeAnimation();
                    MessageUtils.showToast(this, "账号不能为空");
                } else if (TextUtils.isEmpty(pwd)) {
                    if (pwdEdit.hasFocus()) {
                        pwdEdit.clearFocus();
                    }
                    pwdEdit.requestFocus();
                    pwdEdit.setShakeAnimation();
                    MessageUtils.showToast(this, "密码不能为空");
                } else if (account.length() >= 3 && account.substring(0, 3).equals("772")) {
                    showContactDialog(this,getString(R.string.lb_sys_upgrade_notice));
                } else if (!MyApplication.getInstance().isNetworkAvailable()) {
                    MessageUtils.showToast(this, getString(R.string.error_msg_no_net));
                } else {
                    final UserInfo info = new UserInfo(account, pwd);
                    // The button stays unclickable until a callback re-enables it, which blocks a
                    // second request while the wait dialog is showing.
                    submitBtn.setClickable(false);
                    WaitDialog.showDialog(this, "正在登录...");
                    // The route is chosen by length alone: a 6-character code such as 123456 goes
                    // to siteLogin, and an 11-character account goes to accountLogin.
                    if (account.length() < 11) {
                        presenter.siteLogin(info);
                    } else {
                        presenter.accountLogin(info);
                    }
                }
                break;
            }
            case R.id.tv_fea_tel:{
                // Builds a tel: URI from the displayed text; ACTION_VIEW on it opens the dialer
                // with the number filled in.
                Uri uri = Uri.parse("tel:"+telText.getText().toString());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * 联系客服
     * @param context
     */
    public void showContactDialog(final Context context,String msg){
        // Reuses the logout dialog layout with a new message and a relabelled confirm button.
        // Cancel only dismisses the dialog; confirm dismisses it and dials through the passed
        // context. Because the dialog is not cancelable, one of the two buttons must be used to
        // close it.
        final Dialog dialog = new Dialog(this, R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_logout);
        TextView tv = (TextView) dialog.findViewById(R.id.dialog_tv_message);
        tv.setText(msg);
        dialog.findViewById(R.id.dialog_logout_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView btnConfirm = (TextView) dialog.findViewById(R.id.dialog_logout_btn_confirm);
        btnConfirm.setText("联系客服");
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Uri uri = Uri.parse("tel:10000000000");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onAccountLogin() {
        WaitDialog.dismissIfShowing();
        // Routes on the status held by the application's userInfo. Status 0 or 1 opens
        // ReplenishInfoActivity, 2 signs the user in, and 3 keeps the form with the account field
        // focused. Any other value only re-enables the button.
        switch (MyApplication.getInstance().userInfo.getStatus()) {
            case 0:
            case 1: {
                startActivity(new Intent(this, ReplenishInfoActivity.class));
                finish();
                break;
            }
            case 2: {
                // Records state 2 and sets always_online so the next onCreate can skip the form.
                // It also reports the account to MobclickAgent before opening HomeActivity.
                AppLifecycleTracker.getInstance().setState(2);
                PreferenceUtils.getInstance(this).putBoolean("always_online", true);
                MobclickAgent.onProfileSignIn(MyApplication.getInstance().userInfo.getAccount());
                startActivity(new Intent(this, HomeActivity.class));
                finish();
                break;
            }
            case 3: {
                accountEdit.requestFocus();
                MessageUtils.showToast(this, getString(R.string.error_msg_user_invalid));
                break;
            }
        }
        submitBtn.setClickable(true);
    }

    @Override
    public void onSiteLogin() {
        WaitDialog.dismissIfShowing();
        UserInfo site = MyApplication.getInstance().userInfo;
        // Statuses 0, 1 and 2 share one path, and status 3 is rejected like an invalid account.
        switch (site.getStatus()) {
            case 0:
            case 1:
            case 2: {
                // Checks the saved password decrypted from preferences, not the text in the field.
                // If it equals 111111, ModifyPwdActivity opens with isFirstLogin=true and this
                // activity is not finished.
                String storedPwd = PreferenceUtils.getInstance(context).getString("key_password");
                String pwd = Crypto.decrypt(storedPwd);
                if ("111111".equals(pwd)) {
                    startActivity(new Intent(this, ModifyPwdActivity.class)
                            .putExtra("isFirstLogin", true));
                    MessageUtils.showToast(this, "首次登录，请修改密码！");
                    break;
                }
                // Runs the same sign-in steps as onAccountLogin, but the destination is
                // SettingActivity.
                AppLifecycleTracker.getInstance().setState(2);
                PreferenceUtils.getInstance(this).putBoolean("always_online", true);
                MobclickAgent.onProfileSignIn(site.getAccount());
                startActivity(new Intent(this, SettingActivity.class));
                finish();
                break;
            }
            case 3: {
                accountEdit.requestFocus();
                MessageUtils.showToast(this, getString(R.string.error_msg_user_invalid));
                break;
            }
        }
        submitBtn.setClickable(true);
    }

    @Override
    public void onError(String msg) {
        WaitDialog.dismissIfShowing();
        // Focus follows keywords in the message. User or site-code wording focuses the account
        // field, and password wording focuses the password field. The account keywords are checked
        // first, and any other message leaves focus unchanged.
        if (msg.contains("用户") || msg.contains("网点代码")) {
            accountEdit.requestFocus();
        } else if (msg.contains("密码")) {
            pwdEdit.requestFocus();
        }
        MessageUtils.showToast(getApplicationContext(), msg);
        submitBtn.setClickable(true);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        lastInput = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Both fields share this watcher, so the focused view tells which one changed. Edits made
        // while neither field has focus leave the icons unchanged.
        View focus = this.getCurrentFocus();//获取当前获得焦点的组件
        if (focus != null) {
            switch (focus.getId()) {
                case R.id.login_edt_account: {
                    // Typing the first character (old text empty) sets the plain icon, and
                    // clearing the last one sets the selector icon. If both hold, the second call
                    // wins.
                    if ("".equals(lastInput)) {
                        setIconDrawable(accountEdit,R.drawable.username_icon);
                    }
                    if("".equals(s.toString())){
                        setIconDrawable(accountEdit, R.drawable.selector_username_icon);
                    }
                    break;
                }
                case R.id.login_edt_pwd:{
                    if ("".equals(lastInput)) {
                        setIconDrawable(pwdEdit,R.drawable.password_icon);
                    }
                    if("".equals(s.toString())){
                        setIconDrawable(pwdEdit, R.drawable.selector_password_icon);
                    }
                    break;
                }
            }
        }
    }

    public void setIconDrawable(EditText editText,int drawable) {
        // Bounds are set to the intrinsic size because setCompoundDrawables draws with the bounds
        // it is given.
        Drawable icon = getResources().getDrawable(drawable);
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        // 图标显示在左侧，其余位置保留原有图标
        editText.setCompoundDrawables(icon,
                editText.getCompoundDrawables()[1],
                editText.getCompoundDrawables()[2],
                editText.getCompoundDrawables()[3]);
        // 设置图标与文字的间距
        editText.setCompoundDrawablePadding(AppUtils.dpToPx(this, 10.0F));
    }

}
