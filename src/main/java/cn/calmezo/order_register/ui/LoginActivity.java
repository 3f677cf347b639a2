/*
 * Signs a user in. The account and password fields are pre-filled from preferences. A tap on
 * submit checks the input, the account prefix and the network, then shows a wait dialog and sends
 * the credentials through LoginApi. The callback then routes on the returned user's status. When a
 * site is stored and always_online is set, the form is skipped and HomeActivity opens at once. The
 * submit button is made unclickable for each request, and onAccountLogin or onError makes it
 * clickable again.
 */
package cn.calmezo.order_register.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.core.AppLifecycleTracker;
import cn.calmezo.order_register.core.BaseActivity;
import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.entities.UserInfo;
import cn.calmezo.order_register.network.LoginApi;
import cn.calmezo.order_register.util.StringUtils;
import cn.calmezo.order_register.util.Crypto;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.util.CommonUtils;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.widget.WaitDialog;

import com.umeng.analytics.MobclickAgent;

/**
 * Login activity.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, LoginApi.LoginCallback {
    /**
     * Account input; its text becomes the UserInfo account on submit, and its first three
     * characters pick the upgrade-notice path.
     */
    private EditText mAccountEdtTil;
    private EditText mPasswordEdtTil;
    /**
     * Created in initList. Every login request from onClick goes through it, and results come back
     * to this activity as LoginCallback.
     */
    private LoginApi mLoginpresenter;
    private Button mSubmitBtn;
    /**
     * Shows "V" followed by the package versionName, set in initList.
     */
    private TextView mVerionTv;
    /**
     * Its text is both shown and dialled: a tap builds a tel: URI from whatever the label shows.
     */
    private TextView tvFeaTel;

    /**
     * The shortcut to HomeActivity does not return, so setState(1) and super.onCreate still run
     * after finish() on that path.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //本地存在网点信息且 always_online = true 时直接进入主页
        if (MyApplication.getInstance().site != null && PreferenceUtils.getInstance(this).getBoolean("always_online")) {
            Intent intent = new Intent(this, HomeActivity.class);

            // The needLogin extra is added only when CommonUtils.isNetworkConnected returns true;
            // otherwise HomeActivity gets no such extra.
            if (CommonUtils.isNetworkConnected(this)) {
                intent.putExtra("needLogin", true);
            }
            startActivity(intent);
            finish();
        }
        AppLifecycleTracker.getInstance().setState(1);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setLayout() {
        setContentViewWithToolbar(R.layout.activity_login, -1, 2);
    }

    @Override
    protected void initViews() {
        mSubmitBtn = (Button) findViewById(R.id.mLoginSubmitBtn);
        mSubmitBtn.setOnClickListener(this);
        mAccountEdtTil = (EditText) findViewById(R.id.login_edt_account);
        mPasswordEdtTil = (EditText) findViewById(R.id.login_edt_pwd);
        // Both fields are pre-filled from preferences. The password is kept encrypted and is
        // decrypted here; ModifyPwdActivity writes it with Crypto.encrypt.
        mAccountEdtTil.setText(PreferenceUtils.getInstance(this).getString("key_account", ""));
        String pwd = PreferenceUtils.getInstance(this).getString("key_password", "");
        mPasswordEdtTil.setText(Crypto.decrypt(pwd));
        mVerionTv = (TextView) findViewById(R.id.tv_version_name);
        tvFeaTel = (TextView) findViewById(R.id.tv_fea_tel);
    }

    @Override
    protected void initList() {
        mLoginpresenter = LoginApi.create(this);
        // Login results reach this activity only through this callback, as onAccountLogin or
        // onError.
        mLoginpresenter.setCallback(this);
        PackageManager packageManager = getPackageManager();
        PackageInfo info = null;
        // Looks up this app's own package to read its versionName for the label; a
        // NameNotFoundException is only printed.
        try {
            info = packageManager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionName = info.versionName;
        mVerionTv.setText("V" + versionName);
        tvFeaTel.setOnClickListener(this);
        // setFlags replaces the paint flags with underline alone, so setAntiAlias is called
        // afterwards to turn anti-aliasing back on.
        tvFeaTel.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvFeaTel.getPaint().setAntiAlias(true);
    }

    /**
     * Routes on the status of the userInfo held by MyApplication. Status 0 or 1 opens
     * ReplenishInfoActivity. Status 2 sets app state 2, saves always_online, reports the sign-in
     * to MobclickAgent and opens HomeActivity. Status 3 only shows a toast. Any other value only
     * re-enables the button.
     */
    @Override
    public void onAccountLogin() {
        WaitDialog.dismissIfShowing();
        int status = MyApplication.getInstance().userInfo.getStatus();

        switch (status) {
            case 0:
            case 1:
                Intent intent = new Intent(this, ReplenishInfoActivity.class);
                startActivity(intent);
                finish();
                break;

            case 2:
                AppLifecycleTracker.getInstance().setState(2);
                // This is the flag onCreate checks, together with a stored site, to bypass the
                // form on a later launch; SettingActivity's logout sets it back to false.
                PreferenceUtils.getInstance(this).putBoolean("always_online", true);
                MobclickAgent.onProfileSignIn(MyApplication.getInstance().userInfo.getAccount());
                startActivity(new Intent(this, HomeActivity.class));
                finish();
                break;

            case 3:
                // INVALID USER.
                MessageUtils.showToast(this, this.getString(R.string.error_msg_user_invalid));
                break;

            default:
                break;
        }
        // Runs for every status, so the button is usable again on the toast-only and
        // unknown-status paths, where the activity stays open.
        mSubmitBtn.setClickable(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mLoginSubmitBtn:
                String accountStr = mAccountEdtTil.getText().toString();
                String passwordStr = mPasswordEdtTil.getText().toString();

                // A blank account or password stops here with a toast, and nothing is sent.
                if (!(StringUtils.isNotBlank(accountStr) && StringUtils.isNotBlank(passwordStr))) {
                    MessageUtils.showToast(this, "用户名和密码不能为空！");
                    break;
                }
                // Accounts shorter than three characters skip the prefix check. An account
                // starting with "772", for example "7721234", gets the upgrade notice dialog and
                // no login request.
                if (accountStr.length() >= 3) {
                    String prefix = accountStr.substring(0, 3);
                    if (prefix.equals("772")) {
                        showMessageDialog(LoginActivity.this, this.getString(R.string.lb_sys_upgrade_notice));
                        break;
                    }
                }
                // Offline input is rejected before the wait dialog and the button lock, so neither
                // needs undoing.
                if (!MyApplication.getInstance().isNetworkAvailable()) {
                    MessageUtils.showToast(this, this.getString(R.string.error_msg_no_net));
                    break;
                }
                UserInfo account = new UserInfo(accountStr, passwordStr);
                WaitDialog.showDialog(this, "正在登录...");
                // The button stays disabled until onAccountLogin or onError, so a second tap
                // cannot send a duplicate request.
                mSubmitBtn.setClickable(false);
                mLoginpresenter.accountLogin(account);

                break;

            case R.id.tv_fea_tel:
                //拨打电话
                Uri telUri = Uri.parse("tel:" + tvFeaTel.getText().toString());
                // ACTION_VIEW on a tel: URI opens the dialler with the number filled in; it does
                // not place the call by itself.
                Intent intent = new Intent(Intent.ACTION_VIEW, telUri);
                startActivity(intent);
                break;
        }
    }

    /**
     * Two-button notice: "确认" only dismisses, while "联系客服" dismisses and then opens the dialler on
     * a fixed support number through the given context.
     */
    public void showMessageDialog(Context context, String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setTitle("提示");
        alertDialogBuilder.setPositiveButton("确认", new LoginAlertOkListener(this));
        alertDialogBuilder.setNegativeButton("联系客服", new ContactSupportListener(this, context));
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Empty: this screen only calls accountLogin, so there is no site-login result to handle.
     */
    @Override
    public void onSiteLogin() {
    }

    /**
     * Undoes the submit state set in onClick: hides the wait dialog and shows the error text as a
     * toast.
     */
    @Override
    public void onError(String errorMsg) {
        WaitDialog.dismissIfShowing();
        MessageUtils.showToast(getApplicationContext(), errorMsg);
        // CLICK BUTTON AGAIN.
        mSubmitBtn.setClickable(true);

    }

    /**
     * The activity argument is not stored; the button only closes the dialog.
     */
    static class LoginAlertOkListener implements DialogInterface.OnClickListener {
        LoginAlertOkListener(LoginActivity activity) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * Keeps only the Context it is given, which onClick uses to start the dialler after closing
     * the dialog.
     */
    static class ContactSupportListener implements DialogInterface.OnClickListener {
        private final Context context;

        ContactSupportListener(LoginActivity activity, Context context) {
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // 拨打客服电话
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:10000000000"));
            context.startActivity(intent);
        }
    }

}
