/*
 * Builds the settings screen, whose rows, logout target and back behaviour depend on the
 * "key_site_login" preference. setLayout reads that flag and builds one group of rows for the
 * ContainerView; row taps come back through onAction, which opens other screens or runs an update
 * check. initViews and initList fill in the support phone, site name, site code and a user label
 * from MyApplication's site and userInfo. Logout goes through a confirm dialog that clears saved
 * login data and sends the user to the login or home screen. A toolbar menu item toggles a share
 * popup at the bottom of the screen that dims the window while it is shown.
 */
package cn.calmezo.order_register.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.core.AppLifecycleTracker;
import cn.calmezo.order_register.core.BaseActivity;
import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.entities.Site;
import cn.calmezo.order_register.entities.UserInfo;
import cn.calmezo.order_register.util.AppUtils;
import cn.calmezo.order_register.util.Constants;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.util.UpdateManager;
import cn.calmezo.order_register.widget.row.ContainerView;
import cn.calmezo.order_register.widget.row.NormalRow;
import cn.calmezo.order_register.widget.row.RowActionEnum;
import cn.calmezo.order_register.widget.row.RowActionListener;
import cn.calmezo.order_register.widget.row.RowGroup;
import cn.calmezo.order_register.widget.row.ToggleRow;

import com.balysv.materialripple.MaterialRippleLayout;

import java.util.ArrayList;

/**
 * 设置界面
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener, RowActionListener {

    private ContainerView rowContainer;

    @Override
    protected void setLayout() {
        // Read here because the toolbar call and buildRows just below already depend on it;
        // initList, onAction, the logout dialog and onBackPressed reuse the same field.
        siteLogin = PreferenceUtils.getInstance(this).getBoolean("key_site_login");
        setContentViewWithToolbar(R.layout.activity_setting, R.string.setting_title, R.menu.menu_setting, siteLogin ? -1 : 0);
        rowContainer = (ContainerView) findViewById(R.id.mWidgetContainerView);
        buildRows();
    }

    private TextView logoutView;
    private FrameLayout transparentLayer;
    private TextView supportTelView;
    private TextView siteNameView;
    private TextView siteCodeView;
    private TextView userLabelView;
    private boolean siteLogin;

    @Override
    protected void initViews() {
        this.logoutView = (TextView) findViewById(R.id.setting_tv_logout);
        this.logoutView.setOnClickListener(this);
        // Adds a red ripple at 10% alpha on touch to the logout text.
        MaterialRippleLayout.on(logoutView).rippleColor(Color.parseColor("#FF0000")).rippleAlpha(0.1f).rippleHover(true).create();
        this.transparentLayer = (FrameLayout) findViewById(R.id.setting_fl_transparent);
        this.supportTelView = (TextView) findViewById(R.id.mSupportTel);
        String tel = MyApplication.getInstance().site.getFaeTel();
        // Falls back to a fixed default number when the site's tel is empty or is the literal text
        // "null".
        if (!TextUtils.isEmpty(tel) && !TextUtils.equals("null", tel)) {
            this.supportTelView.setText(tel);
        } else {
            this.supportTelView.setText("400-000-0000");
        }
        this.supportTelView.setOnClickListener(this);
        // Underlined and anti-aliased to show the number can be tapped; a tap opens the dialer
        // through onClick.
        this.supportTelView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        this.supportTelView.getPaint().setAntiAlias(true);

        this.siteNameView = (TextView) findViewById(R.id.setting_tv_site_name);
        this.siteCodeView = (TextView) findViewById(R.id.setting_tv_site_code);
        this.userLabelView = (TextView) findViewById(R.id.setting_tv_user_label);

    }

    @Override
    protected void initList() {
        Site site = MyApplication.getInstance().site;
        if (site != null) {
            this.siteNameView.setText(site.getName());
            this.siteCodeView.setText("网点代码: " + site.getSiteCode());
        }

        // In site login mode the label reads "leader name, leader phone"; otherwise it reads "user
        // name, account", and it stays blank when userInfo is null.
        if (siteLogin) {
            this.userLabelView.setText(String.format("%s, %s", site.getLeaderName(), site.getLeaderTel()));
        } else {
            UserInfo userInfo = MyApplication.getInstance().userInfo;
            if (userInfo != null) {
                this.userLabelView.setText(String.format("%s, %s", userInfo.getName(), userInfo.getAccount()));
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Sizes transparentLayer to cover the space from the bottom of the logout view to the
        // bottom of the display, plus 2 px. Example: a display height of 1920 with the view at y
        // 1500 and 100 tall gives 1920 - 1500 - 100 + 2 = 322. It runs on every focus change, when
        // layout positions are already known.
        final int[] location = new int[2];
        logoutView.getLocationOnScreen(location);
        ViewGroup.LayoutParams params = this.transparentLayer.getLayoutParams();
        params.height = this.getWindowManager().getDefaultDisplay().getHeight() - location[1] - logoutView.getHeight() + 2;
        this.transparentLayer.setLayoutParams(params);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mSupportTel:
                // ACTION_VIEW on a tel: URI opens the dialer with the number filled in instead of
                // calling directly.
                Uri uri = Uri.parse("tel:" + supportTelView.getText().toString());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;
            case R.id.setting_tv_logout:
                showLogoutDialog();
                break;
        }
    }

    private void buildRows() {
        final ArrayList<RowGroup> settingGroups = new ArrayList<>();
        // Raw list because it holds both NormalRow and ToggleRow items.
        final ArrayList rows = new ArrayList<>();

        rows.add(new NormalRow(R.drawable.vip_mng_icon, "常用客户管理", RowActionEnum.VIP_CUSTOMER, true));
        // Site-login users get the site info row, plus carrier management when the site type is 3;
        // other users get the pickup and send settings rows.
        if (siteLogin) {
            rows.add(new NormalRow(R.drawable.site_info_icon, "网点信息（人员管理）", RowActionEnum.SITE_MANAGE, true));
            if (MyApplication.getInstance().site.getSiteType() == 3) {
                rows.add(new NormalRow(R.drawable.agent_icon, "代办点承运公司管理", RowActionEnum.SET_BUSINESS, true));
            }
        } else {
            rows.add(new NormalRow(R.drawable.setting_icon, "收件采集-设置", RowActionEnum.PICKUP_SETTING, true));
            rows.add(new NormalRow(R.drawable.setting_icon, "派件采集-设置", RowActionEnum.SEND_SETTING, true));
        }
        // The mobile-upload toggle defaults to on when it has never been saved.
        boolean isChecked = PreferenceUtils.getInstance(this).getBoolean("key_upload_net_type", true);
        rows.add(new ToggleRow(R.drawable.network_icon, "是否允许移动网络上传", isChecked));
        rows.add(new NormalRow(R.drawable.modify_password_icon, "修改密码", RowActionEnum.MDF_PASSWORD, true));

        String versionName = PreferenceUtils.getInstance(this).getString(Constants.KEY_VERSION_NAME);
        String versionCode = PreferenceUtils.getInstance(this).getString("versionCode");
        // The update row shows "versionName_versionCode"; for example, "1.2" and "15" give
        // "检查更新(1.2_15)".
        versionName += "_" + versionCode;

        rows.add(new NormalRow(R.drawable.update_icon, "检查更新(" + versionName + ")", RowActionEnum.APP_UPGRADE, false));
        settingGroups.add(new RowGroup(rows));

        // Passes this activity as the RowActionListener so row taps arrive in onAction; refresh is
        // called after the groups are set.
        rowContainer.setGroups(settingGroups, this);
        rowContainer.refresh();
    }

    @Override
    public void onAction(RowActionEnum actionEnum) {
        // SEND_SETTING opens the same PickupSettingActivity as PICKUP_SETTING, with the action
        // "send".
        switch (actionEnum) {
            case APP_UPGRADE:
                new UpdateManager(this, true).checkUpdate();
                break;
            case SET_BUSINESS:
                startActivity(new Intent(this, AgentBusinessMngActivity.class));
                break;
            case SITE_MANAGE:
                if (siteLogin) {
                    startActivity(new Intent(this, SiteInfoActivity.class).setAction("siteLogin"));
                } else {
                    startActivity(new Intent(this, SiteMngActivity.class));
                }
                break;
            case MDF_PASSWORD:
                startActivity(new Intent(this, ModifyPwdActivity.class));
                break;
            case VIP_CUSTOMER:
                startActivity(new Intent(this, VipMngActivity.class));
                break;
            case PICKUP_SETTING:
                startActivity(new Intent(this, PickupSettingActivity.class));
                break;
            case SEND_SETTING:
                startActivity(new Intent(this, PickupSettingActivity.class).setAction("send"));
                break;
        }
    }

    protected void showLogoutDialog() {
        final Dialog dialog = new Dialog(this, R.style.CustomDialog);
        // 加载对话框布局文件
        dialog.setContentView(R.layout.dialog_logout);
        dialog.findViewById(R.id.dialog_logout_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dialog_logout_btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Resets the lifecycle tracker state to 0, turns off "always_online" and removes
                // only the saved password; other preferences are kept.
                AppLifecycleTracker.getInstance().setState(0);
                PreferenceUtils.getInstance(SettingActivity.this).putBoolean("always_online", false);
                PreferenceUtils.getInstance(SettingActivity.this).remove("key_password"); //删掉本地密码

                Intent intent;
                // Site users go to LoginActivity. If this screen was opened with isFirstLogin
                // true, the activity finishes before starting login and returns early. Other users
                // go to HomeActivity with key_home_action 2.
                if (siteLogin) {
                    intent = new Intent(SettingActivity.this, LoginActivity.class);
                    if (getIntent().getBooleanExtra("isFirstLogin", false)) { //如果是第一次登录网点用户，登出后跳转至网点登录界面，并且退出当前活动
                        finish();
                        startActivity(intent);
                        return;
                    }
                } else {
                    intent = new Intent(SettingActivity.this, HomeActivity.class);
                    intent.putExtra("key_home_action", 2);
                }
                startActivity(intent);
                finish();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share:
                toggleSharePopup();
                break;
        }
        return true;
    }

    private void toggleSharePopup() {
        // Creates and shows a new popup when none exists or the current one is hidden; otherwise
        // dismisses the one that is showing.
        if (sharePopup == null || !sharePopup.isShowing()) {
            showSharePopup();
        } else {
            if (sharePopup.isShowing()) {
                sharePopup.dismiss();
            }
        }
    }

    private PopupWindow sharePopup;

    private void showSharePopup() {
        View rootView = getLayoutInflater().inflate(R.layout.pop_share_view, null);
        rootView.findViewById(R.id.pop_share_tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharePopup.dismiss();
            }
        });

        // Focusable, with a transparent background drawable set below, so outside touches and the
        // back key reach the popup and can dismiss it.
        sharePopup = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        sharePopup.setOutsideTouchable(true);
        sharePopup.setFocusable(true);
        sharePopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
        sharePopup.setAnimationStyle(R.style.pop_win_anim_style);
        // Dismisses on a touch outside the popup and consumes it; every other event returns false
        // and passes through.
        sharePopup.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                boolean flag = false;
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    sharePopup.dismiss();
                    flag = true;
                }
                return flag;
            }
        });
        // Dims the activity window to 0.5 when the popup opens; the dismiss listener fades it back
        // to 1.0, so every way of closing the popup restores the brightness.
        AppUtils.fadeWindowAlpha(SettingActivity.this, 1.0f, 0.5f);
        sharePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                AppUtils.fadeWindowAlpha(SettingActivity.this, 0.5f, 1.0f);
            }
        });
        // Anchored to the bottom of the root settings layout, full width.
        sharePopup.showAtLocation((View) findViewById(R.id.mSettingLayout), Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onBackPressed() {
        // In site login mode, back opens the launcher's home screen and this activity is not
        // finished; other users get the normal back behaviour.
        if (siteLogin) {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
        } else {
            super.onBackPressed();
        }
    }
}
