/*
 * Settings screen for the signed-in user. It shows the site name, the user label and the support
 * phone. It builds a row list whose entries depend on the user's role and site type, and routes
 * row actions to other screens or to an update check. Logout goes through a confirmation dialog
 * that clears always_online and the stored password before handing over to HomeActivity. A share
 * popup, toggled from the toolbar menu, dims the window while open and restores it on dismiss.
 */
package cn.calmezo.order_register.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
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
import cn.calmezo.order_register.widget.row.RowItem;
import cn.calmezo.order_register.widget.row.ToggleRow;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends BaseActivity implements View.OnClickListener, RowActionListener {
    private TextView mLoginUserLabel;
    private TextView mSupportTel;
    private TextView mSiteNameTv;
    /**
     * Recreated on each showSharePopup; the listeners below reach it through the activity to
     * dismiss it.
     */
    PopupWindow sharePopup;
    /**
     * Holds the row groups; setupRows fills it and registers this activity for its row actions.
     */
    private ContainerView mSettingRow;
    /**
     * setup activity layout.
     */
    @Override
    protected void setLayout() {
        // setupRows runs here, right after the layout is set, so the container is found before
        // rows are added; it reads MyApplication's userInfo role without a check.
        setContentViewWithToolbar(R.layout.activity_setting, R.string.setting_title, R.menu.menu_setting, 0);
        mSettingRow = (ContainerView) findViewById(R.id.mWidgetContainerView);
        setupRows();
    }

    @Override
    protected void initViews() {
        findViewById(R.id.setting_tv_logout).setOnClickListener(this);
        mSupportTel = (TextView) findViewById(R.id.mSupportTel);
        // This reads site without a null check, unlike initList.
        String faeTel = MyApplication.getInstance().site.getFaeTel();
        // No number, empty or the literal text "null", shows the fixed default instead.
        if (!TextUtils.isEmpty(faeTel) && !TextUtils.equals("null", faeTel)) {
            mSupportTel.setText(faeTel);
        } else {
            mSupportTel.setText("400-123-4567");
        }
        mSupportTel.setOnClickListener(this);
        mSupportTel.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mSupportTel.getPaint().setAntiAlias(true);
        mSiteNameTv = (TextView) findViewById(R.id.setting_tv_site_name);
        mLoginUserLabel = (TextView) findViewById(R.id.setting_tv_user_label);
    }

    @Override
    protected void initList() {
        // Site and user are both null-checked here; a missing one leaves that label with the
        // layout's text.
        Site site = MyApplication.getInstance().site;
        if (site != null) {
            mSiteNameTv.setText(site.getName());
        }

        UserInfo info = MyApplication.getInstance().userInfo;
        if (info != null) {
            // For example, name "Admin" and account "a01" show "Admin,a01".
            mLoginUserLabel.setText(String.format("%s,%s", info.getName(), info.getAccount()));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // call support.
            case R.id.mSupportTel:
                Uri telUri = Uri.parse("tel:" + mSupportTel.getText().toString());
                Intent intent = new Intent(Intent.ACTION_VIEW, telUri);
                startActivity(intent);
                break;

            case R.id.setting_tv_logout:
                showLogoutDialog();
                break;
        }
    }

    /**
     * Role 1 gets rows for customer management and site management; other roles get customer
     * management only. Role 1 at a site of type 3 also gets the business-range row. Every user
     * then gets the mobile-upload toggle, password change and update check, in that order, all in
     * one group. For role 1 at a type 3 site that makes six rows.
     */
    private void setupRows()
    {
        ArrayList<RowGroup> groups = new ArrayList();
        ArrayList<RowItem> rows = new ArrayList();

        boolean isAgentRole = MyApplication.getInstance().userInfo.getRole() == 1;

        if(isAgentRole)
        {
            rows.add(new NormalRow(R.drawable.ic_site_mng, "常用客户管理", RowActionEnum.VIP_CUSTOMER, true));
            rows.add(new NormalRow(R.drawable.ic_site_mng, "网点管理/员工管理", RowActionEnum.SITE_MANAGE, true));
        }
        else
        {
            rows.add(new NormalRow(R.drawable.ic_site_mng, "常用客户管理", RowActionEnum.VIP_CUSTOMER, true));
        }

        if (isAgentRole && MyApplication.getInstance().site
                .getSiteType() == 3) {
            rows.add(new NormalRow(R.drawable.ic_business_area, "配置业务范围", RowActionEnum.SET_BUSINESS, true));
        }

        // 移动网络是否上传
        boolean allowMobileUpload = PreferenceUtils.getInstance(this).getBoolean("key_upload_net_type", true);
        // The toggle starts on when the key was never stored, since the default passed is true.
        rows.add(new ToggleRow(R.drawable.ic_setting_nets, "是否允许移动网络上传", allowMobileUpload));

        rows.add(new NormalRow(R.drawable.login_upass11, "修改密码", RowActionEnum.MDF_PASSWORD, true));

        String versionName = PreferenceUtils.getInstance(this).getString(Constants.KEY_VERSION_NAME);
        // The label joins the stored version name and versionCode with "_". For example, "1.0" and
        // "12" give "检查更新(1.0_12)".
        String desc = versionName + "_" + PreferenceUtils.getInstance(this).getString("versionCode");
        rows.add(new NormalRow(R.drawable.ic_setting_upgrade, "检查更新(" + desc + ")", RowActionEnum.APP_UPGRADE, false));

        groups.add(new RowGroup(rows));

        // The container needs refresh() after setGroups to draw the new rows.
        mSettingRow.setGroups(groups, this);
        mSettingRow.refresh();
    }

    /**
     * Actions without a case here are ignored.
     */
    @Override
    public void onAction(RowActionEnum action) {
        switch (action) {
            case APP_UPGRADE:
                new UpdateManager(this, true).checkUpdate();
                break;

            case SITE_MANAGE:
                startActivity(new Intent(this, SiteMngActivity.class));
                break;

            case MDF_PASSWORD:
                startActivity(new Intent(this, ModifyPwdActivity.class));
                break;

            case SET_BUSINESS:
                startActivity(new Intent(this, AgentBusinessMngActivity.class));
                break;

            case VIP_CUSTOMER:
                startActivity(new Intent(this, VipMngActivity.class));
                break;
        }
    }

    /**
     * Nothing is cleared until the positive button is pressed; cancel only closes the dialog.
     */
    protected void showLogoutDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("确认退出登录？");
        alertDialogBuilder.setTitle("提示");
        alertDialogBuilder.setPositiveButton("确认", new LogoutConfirmListener(this));
        alertDialogBuilder.setNegativeButton("取消", new LogoutCancelListener(this));
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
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

    /**
     * A second tap on the share item closes the open popup instead of stacking a new one.
     */
    private void toggleSharePopup() {
        if (sharePopup == null || !sharePopup.isShowing()) {
            showSharePopup();
        } else {
            if (sharePopup.isShowing()) {
                sharePopup.dismiss();
            }
        }
    }

    private void showSharePopup() {
        // inflate custom layout.
        View layout = getLayoutInflater().inflate(R.layout.pop_share_view, null);

        TextView cancel = (TextView) layout.findViewById(R.id.pop_share_tv_cancel);
        cancel.setOnClickListener(new ShareCancelListener(this));

        // The true argument makes the popup focusable, so it takes focus while shown.
        sharePopup = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
        sharePopup.setOutsideTouchable(true);
        sharePopup.setFocusable(true);
        //点击PopupWindow以外的区域，PopupWindow消失
        sharePopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_addpic));
        //设置动画
        sharePopup.setAnimationStyle(R.style.pop_win_anim_style);
        //设置OnTouchListener
        sharePopup.setTouchInterceptor(new ShareTouchListener(this));
        //设置背景颜色变暗
        AppUtils.fadeWindowAlpha(this, 1f, 0.5f);
        // ShareDismissListener fades alpha back from 0.5 to 1, so every way of closing, whether
        // cancel, outside touch or toggle, undoes the dimming.
        sharePopup.setOnDismissListener(new ShareDismissListener(this));

        // Anchored to the bottom of mSettingLayout at full width, with no offset.
        sharePopup.showAtLocation((View) findViewById(R.id.mSettingLayout), Gravity.BOTTOM, 0, 0);
    }

    /**
     * 确认退出登录：清除本地密码和自动登录标记，由主页（key_home_action 2）转到登录界面。
     */
    static class LogoutConfirmListener implements DialogInterface.OnClickListener {
        private final SettingActivity activity;

        LogoutConfirmListener(SettingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // State 0 is set before the flags change. With always_online false, the next
            // LoginActivity launch shows the form, and with key_password removed, its password
            // field falls back to the default.
            AppLifecycleTracker.getInstance().setState(0);
            PreferenceUtils.getInstance(activity).putBoolean("always_online", false);
            PreferenceUtils.getInstance(activity).remove("key_password"); //删掉本地密码
            Intent intent = new Intent(activity, HomeActivity.class);
            // finish() closes settings once HomeActivity has been started with the logout action.
            intent.putExtra("key_home_action", 2);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * 取消退出登录：只关闭对话框。
     */
    static class LogoutCancelListener implements DialogInterface.OnClickListener {
        private final SettingActivity activity;

        LogoutCancelListener(SettingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * 分享弹窗的“取消”：关闭弹窗。
     */
    static class ShareCancelListener implements View.OnClickListener {
        private final SettingActivity activity;

        ShareCancelListener(SettingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Reads the current sharePopup, which is set because this cancel view belongs to that
            // popup.
            activity.sharePopup.dismiss();
        }
    }

    /**
     * 点击分享弹窗以外的区域时关闭弹窗。
     */
    static class ShareTouchListener implements View.OnTouchListener {
        private final SettingActivity activity;

        ShareTouchListener(SettingActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only ACTION_OUTSIDE is consumed and closes the popup; other touches pass on to the
            // popup content.
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                activity.sharePopup.dismiss();
                return true;
            }
            return false;
        }
    }

    /**
     * 分享弹窗关闭后恢复窗口亮度。
     */
    static class ShareDismissListener implements PopupWindow.OnDismissListener {
        private final SettingActivity activity;

        ShareDismissListener(SettingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onDismiss() {
            AppUtils.fadeWindowAlpha(activity, 0.5f, 1f);
        }
    }
}
