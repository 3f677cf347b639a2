/*
 * Shows one site, passed in the "site" intent extra, with its details, bill counts and employees,
 * and lets the manager add an employee, reset a password or mark someone as departed. Employees
 * are shown first from the local database, then refreshed from the server through UserService
 * while SiteApi reloads the bill counts. Add and departure requests record the user in
 * pendingAddUser or pendingRemoveUser. onCompleted applies that change to the list, the database
 * and the count, and onError drops it. EmployeeAdapter reads the activity's employees list
 * directly, so each change to that list is followed by notifyDataSetChanged.
 */
package cn.calmezo.order_register.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.core.BaseActivity;
import cn.calmezo.order_register.core.DividerItemDecoration;
import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.db.OrderRegisterDb;
import cn.calmezo.order_register.entities.Site;
import cn.calmezo.order_register.entities.UserInfo;
import cn.calmezo.order_register.network.SiteApi.SiteCallback;
import cn.calmezo.order_register.network.SiteApi;
import cn.calmezo.order_register.network.UserService.UserCallback;
import cn.calmezo.order_register.network.UserService;
import cn.calmezo.order_register.util.AppUtils;
import cn.calmezo.order_register.util.CommonUtils;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.widget.MyEditText;

import java.util.ArrayList;
import java.util.List;

public class SiteInfoActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, UserCallback, SiteCallback {
    private EmployeeAdapter employeeAdapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Shared UserService from getInstance; initList makes this activity its listener, so user
     * results arrive in onCompleted, onSitesLoaded(List, Site) and onError.
     */
    UserService userPresenter;
    /**
     * Loads the bill counts; its results come back through onSitesLoaded(List) and onSubmitted.
     */
    private SiteApi billPresenter;
    private TextView billTodayView;
    private TextView billAllView;
    /**
     * Recreated by each showUserPopup; the popup's listeners dismiss it through this field.
     */
    PopupWindow userPopup;
    /**
     * Only one of these is meant to be set per request. onCompleted applies whichever is non-null
     * and then clears it.
     */
    UserInfo pendingAddUser;
    UserInfo pendingRemoveUser;
    /**
     * The site being shown, read from the intent; its id keys the employee queries and becomes the
     * siteId of new employees.
     */
    Site site;

    // views.
    private MyEditText siteNameEdt;
    private MyEditText leaderNameEdt;
    private MyEditText leaderTelEdt;
    private MyEditText officeTelEdt;
    private MyEditText companyNameEdt;
    private MyEditText employeeAmountEdt;
    private TextView addressView;

    // datas.
    List employees = new ArrayList();

    @Override
    protected void setLayout() {
        setContentViewWithToolbar(R.layout.activity_site_info, R.string.site_info_title, -1, 0);
    }

    @Override
    protected void initViews() {
        siteNameEdt = (MyEditText) findViewById(R.id.met_site_name);
        addressView = (TextView) findViewById(R.id.met_address);
        leaderNameEdt = (MyEditText) findViewById(R.id.met_leader_name);
        leaderTelEdt = (MyEditText) findViewById(R.id.met_leader_tel);
        officeTelEdt = (MyEditText) findViewById(R.id.met_office_tel);
        companyNameEdt = (MyEditText) findViewById(R.id.met_company_name);
        employeeAmountEdt = (MyEditText) findViewById(R.id.met_employee_amount);

        TextView tv_add_employee = (TextView) findViewById(R.id.site_info_tv_add_employee);
        tv_add_employee.setOnClickListener(this);

        billTodayView = (TextView) findViewById(R.id.mBillTodayMet);
        billAllView = (TextView) findViewById(R.id.mBillAllMet);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.site_info_srl);
        refreshLayout.setOnRefreshListener(this);

        RecyclerView employeesView = (RecyclerView) findViewById(R.id.site_info_rv_employee);
        employeesView.setLayoutManager(new LinearLayoutManager(this));
        employeeAdapter = new EmployeeAdapter(this);
        employeesView.setAdapter(employeeAdapter);
        employeesView.addItemDecoration(new DividerItemDecoration(this, R.drawable.list_divider));
    }

    @Override
    protected void initList() {
        // SiteApi is created for each screen here, unlike the shared UserService obtained below.
        billPresenter = new SiteApi(this);
        billPresenter.setCallback(this);

        Intent intent = getIntent();
        // The extra is required: the lines below read the site without a null check.
        site = (Site) intent.getSerializableExtra("site");
        siteNameEdt.setText(site.getName());

        addressView.setText(site.getAddr());
        leaderNameEdt.setText(site.getLeaderName());
        leaderTelEdt.setText(site.getLeaderTel());
        officeTelEdt.setText(site.getOfficeTel());
        // Only site type 1 shows the company name; every other type hides the field.
        if (site.getSiteType() == 1) {
            companyNameEdt.setText(site.getCompanyName());
        } else {
            companyNameEdt.setVisibility(View.GONE);
        }
        billTodayView.setText(site.getSiteBillCountToday());
        billAllView.setText(site.getSiteBillCount());
        // This shows the cached employees through onSitesLoaded, which also writes them back to the
        // database and stops the spinner.
        employees = OrderRegisterDb.getInstance(this).getUsersBySite(site.getId());
        onSitesLoaded(employees, site);

        userPresenter = UserService.getInstance(this);
        userPresenter.setListener(this);
        // The spinner is turned on after the cached load, because onSitesLoaded turns it off.
        refreshLayout.setRefreshing(true);
        onRefresh();
    }

    /**
     * Applies the change recorded before the request. An added user is appended, stamped with the
     * local time and saved. A departed user is saved with status 3 and removed from the list. With
     * five employees, a completed add shows "6". When neither is set, only the count and list are
     * redrawn.
     */
    @Override
    public void onCompleted() {
        if (pendingAddUser != null) {
            // result onCompleted.
            employees.add(pendingAddUser);
            pendingAddUser.setCreateTime(System.currentTimeMillis());
            OrderRegisterDb.getInstance(this).saveUserInfo(pendingAddUser);
            pendingAddUser = null;
        }

        if (pendingRemoveUser != null) {
            // result onCompleted.
            pendingRemoveUser.setStatus((byte) 3);
            OrderRegisterDb.getInstance(this).saveUserInfo(pendingRemoveUser);
            // remove matches by equals, so it finds the element because pendingRemoveUser is the
            // very object taken from employees when the row's popup was built.
            employees.remove(pendingRemoveUser);
            pendingRemoveUser = null;
        }

        // update employees.
        employeeAmountEdt.setText(String.valueOf(employees.size()));
        employeeAdapter.notifyDataSetChanged();
    }

    /**
     * Bill-count result from SiteApi: only the first element is read, as a Site, and its totals
     * replace those shown.
     */
    @Override
    public void onSitesLoaded(List list) {
        Site site = (Site) list.get(0);
        billAllView.setText(site.getSiteBillCount());
        billTodayView.setText(site.getSiteBillCountToday());
    }

    @Override
    public void onSubmitted() {
        // SiteApi calls this after submitSite only, which this screen never does.
    }

    /**
     * Called with the cached list from initList and with the server result. Each time it stops the
     * spinner and replaces employees; the loaded site is not read.
     */
    @Override
    public void onSitesLoaded(List list, Site loaded) {
        refreshLayout.setRefreshing(false);
        // An empty result empties the list shown, the local copy stays; the count reads "0". A
        // non-empty result replaces the list and is saved to the database.
        if (list.size() < 1) {
            // no employee ever add.
            employees = list;
            employeeAmountEdt.setText("0");
            employeeAdapter.notifyDataSetChanged();
        } else {
            employees = list;
            employeeAmountEdt.setText(String.valueOf(employees.size()));
            employeeAdapter.notifyDataSetChanged();
            OrderRegisterDb.getInstance(this).replaceUsers(list);
        }
    }

    @Override
    public void onError(String msg) {
        // Any error stops the spinner, so a failed refresh does not keep spinning, and drops the
        // add or departure that failed, so that a later onCompleted does not apply it.
        refreshLayout.setRefreshing(false);
        pendingAddUser = null;
        pendingRemoveUser = null;
        MessageUtils.showToast(this, msg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.site_info_tv_add_employee:
                showAddEmployeeDialog();
                break;
        }
    }

    /**
     * The dialog's EditText goes to the confirm listener, which reads its text only when the
     * button is pressed.
     */
    private void showAddEmployeeDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("请输入员工手机号码");
        View view = getLayoutInflater().inflate(R.layout.pop_dialog_phoneet, null);
        final EditText phoneEdt = (EditText) view.findViewById(R.id.et_input);
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setPositiveButton("确认", new EmployeeAddConfirmListener(this, phoneEdt));
        alertDialogBuilder.setNegativeButton("取消", new EmployeeAddCancelListener(this));
        AlertDialog alertDialog = alertDialogBuilder.create();
        //弹出对话框
        alertDialog.show();
    }

    @Override
    public void onRefresh() {
        // When online, two separate requests start. The employee load uses key_target_id, which
        // defaults to "", and the bill load runs alongside it. When offline, only a notice is
        // shown and the spinner stops.
        if (MyApplication.getInstance().isNetworkAvailable()) {
            // The employee result, onSitesLoaded(List, Site), or onError stops the spinner; the
            // bill result does not touch it.
            userPresenter.refreshSiteAndUsers(site.getId());
            billPresenter.loadSite();
        } else {
            MessageUtils.showToast(this, this.getString(R.string.error_msg_no_net));
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * The departure is sent only from the positive button; the message names the account, for
     * example "确认离职[13800000000]的用户？".
     */
    private void confirmDismissUser(final UserInfo user) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("确认离职[" + user.getAccount() + "]的用户？");
        alertDialogBuilder.setTitle("提示");
        alertDialogBuilder.setPositiveButton("确认", new DismissConfirmListener(this, user));
        alertDialogBuilder.setNegativeButton("取消", new DismissCancelListener(this));
        AlertDialog alertDialog = alertDialogBuilder.create();
        //弹出对话框
        alertDialog.show();
    }

    /**
     * Only the account goes into the reset request, and no pending user is recorded for it.
     */
    private void confirmResetPassword(final UserInfo user) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("确认将用户[" + user.getAccount() + "]的密码重置为手机后四位？");
        alertDialogBuilder.setTitle("提示");
        alertDialogBuilder.setPositiveButton("确认", new ResetPwdConfirmListener(this, user));
        alertDialogBuilder.setNegativeButton("取消", new ResetPwdCancelListener(this));
        AlertDialog alertDialog = alertDialogBuilder.create();
        //弹出对话框
        alertDialog.show();
    }

    /**
     * A tap on any row while a popup is open closes it instead of opening a second one, even when
     * the row belongs to a different employee.
     */
    private void toggleUserPopup(UserInfo employee) {
        if (userPopup == null || !userPopup.isShowing()) {
            showUserPopup(employee);
        } else {
            if (userPopup.isShowing()) {
                userPopup.dismiss();
            }
        }
    }

    /**
     * Each call builds a new popup bound to this user, so reset and departure act on the row that
     * was tapped.
     */
    private void showUserPopup(final UserInfo user) {
        // inflate custom layout.
        View layout = getLayoutInflater().inflate(R.layout.pop_dialog_user_option, null);

        TextView cancel = (TextView) layout.findViewById(R.id.pw_tv_cancel);
        cancel.setOnClickListener(new UserOpCancelListener(this));

        // reset user password.
        TextView resetPwdTv = (TextView) layout.findViewById(R.id.pw_tv_resetPwd);
        resetPwdTv.setOnClickListener(new ResetPwdClickListener(this, user));

        // fire employee.
        TextView fireTv = (TextView) layout.findViewById(R.id.pw_tv_fire);
        fireTv.setOnClickListener(new FireClickListener(this, user));

        userPopup = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
        userPopup.setOutsideTouchable(true);
        userPopup.setFocusable(true);
        //点击PopupWindow以外的区域，PopupWindow消失
        userPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_addpic));
        //设置动画
        userPopup.setAnimationStyle(R.style.pop_win_anim_style);
        //设置OnTouchListener
        userPopup.setTouchInterceptor(new UserOpTouchListener(this));
        //设置背景颜色变暗
        AppUtils.fadeWindowAlpha(this, 1f, 0.5f);
        // UserOpDismissListener restores alpha from 0.5 to 1 however the popup is closed.
        userPopup.setOnDismissListener(new UserOpDismissListener(this));

        // The popup is pinned to the bottom of site_info_ll_content at full width.
        userPopup.showAtLocation((View) findViewById(R.id.site_info_ll_content), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Shows the screen's employees in item_employee rows; a tap on a row toggles that employee's
     * popup.
     */
    static class EmployeeAdapter extends RecyclerView.Adapter<EmployeeAdapter.EmployeeViewHolder> {
        private final SiteInfoActivity activity;

        EmployeeAdapter(SiteInfoActivity activity) {
            this.activity = activity;
        }

        @Override
        public EmployeeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_employee, parent, false);
            return new EmployeeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(EmployeeViewHolder holder, int position) {
            // The position indexes the activity's current employees list, which is why every
            // change to that list is followed by notifyDataSetChanged.
            final UserInfo employee = (UserInfo) activity.employees.get(position);
            String name = employee.getName();
            // Empty names and the literal text "null" both show "--".
            holder.nameText.setText(TextUtils.isEmpty(name) || "null".equals(name) ? "--" : name);
            holder.telText.setText(employee.getTel());
            // Only statuses 0, 1 and 2 set a label and color here; any other value leaves the
            // status view unchanged.
            switch (employee.getStatus()) {
                case 0:
                    holder.statusText.setText("未登录");
                    holder.statusText.setTextColor(Color.parseColor("#858585"));
                    break;
                case 1:
                    holder.statusText.setText("未激活");
                    holder.statusText.setTextColor(Color.parseColor("#ff2828"));
                    break;
                case 2:
                    holder.statusText.setText("在职");
                    holder.statusText.setTextColor(Color.parseColor("#2282e6"));
                    break;
            }
            // A -1 in either count means both lines show their labels alone; otherwise each shows
            // label, a space and the number, for example "<total label> 12".
            if (employee.getBillTotalCnt() != -1 && employee.getBillTodayCnt() != -1) {
                holder.totalCountText.setText(activity.getString(R.string.lb_bill_total_cnt) + " " + employee.getBillTotalCnt());
                holder.todayCountText.setText(activity.getString(R.string.lb_bill_today_cnt) + " " + employee.getBillTodayCnt());
            } else {
                holder.totalCountText.setText(R.string.lb_bill_total_cnt);
                holder.todayCountText.setText(R.string.lb_bill_today_cnt);
            }
            // A new listener on each bind captures this row's employee, so a rebound row toggles
            // the popup for the user it now shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.toggleUserPopup(employee);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Read through activity on each call, so a list reassigned by onSitesLoaded is picked
            // up.
            return activity.employees.size();
        }

        /**
         * Holds the five text views of item_employee, found once per created view.
         */
        static class EmployeeViewHolder extends RecyclerView.ViewHolder {
            TextView nameText;
            TextView telText;
            TextView statusText;
            TextView totalCountText;
            TextView todayCountText;

            EmployeeViewHolder(View itemView) {
                super(itemView);
                nameText = (TextView) itemView.findViewById(R.id.tv_employee_name);
                telText = (TextView) itemView.findViewById(R.id.tv_employee_tel);
                statusText = (TextView) itemView.findViewById(R.id.tv_user_status);
                totalCountText = (TextView) itemView.findViewById(R.id.mBillTotalCntTxv);
                todayCountText = (TextView) itemView.findViewById(R.id.mBillTodayCntTxv);
            }
        }
    }

    /** Adds the typed phone number as a new employee of the site; its password is the last four digits. */
    static class EmployeeAddConfirmListener implements DialogInterface.OnClickListener {
        private final SiteInfoActivity activity;
        private final EditText phoneEdt;

        EmployeeAddConfirmListener(SiteInfoActivity activity, EditText phoneEdt) {
            this.activity = activity;
            this.phoneEdt = phoneEdt;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The number must pass CommonUtils.isPhoneNumber; otherwise only a toast shows and no
            // request is sent.
            String tel = phoneEdt.getText().toString();
            if (!CommonUtils.isPhoneNumber(tel)) {
                MessageUtils.showToast(activity, "员工手机号格式不正确！");
                return;
            }
            UserInfo user = new UserInfo();
            user.setAccount(tel);
            // For example, "13812345678" gives the password "5678".
            user.setPwd(tel.substring(tel.length() - 4));
            // operatorId is taken from MyApplication's site, while siteId comes from the site
            // shown on this screen.
            user.setOperatorId(MyApplication.getInstance().site.getOperatorId());
            user.setRole((byte) 0);
            user.setSiteId(activity.site.getId());
            user.setStatus((byte) 0);
            user.setTel(tel);
            user.setOperatorType((byte) 2);
            // Set before the request so that onCompleted can find it; onError clears it.
            activity.pendingAddUser = user;
            activity.userPresenter.assignUser(user);
        }
    }

    static class EmployeeAddCancelListener implements DialogInterface.OnClickListener {
        EmployeeAddCancelListener(SiteInfoActivity activity) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /** Marks the employee as departed on the server; onCompleted then drops it from the list. */
    static class DismissConfirmListener implements DialogInterface.OnClickListener {
        private final SiteInfoActivity activity;
        private final UserInfo user;

        DismissConfirmListener(SiteInfoActivity activity, UserInfo user) {
            this.activity = activity;
            this.user = user;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Recorded first so that onCompleted can mark it status 3 and remove it from the list.
            activity.pendingRemoveUser = user;
            activity.userPresenter.markUserDeparture(user);
        }
    }

    static class DismissCancelListener implements DialogInterface.OnClickListener {
        DismissCancelListener(SiteInfoActivity activity) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    static class ResetPwdConfirmListener implements DialogInterface.OnClickListener {
        private final SiteInfoActivity activity;
        private final UserInfo user;

        ResetPwdConfirmListener(SiteInfoActivity activity, UserInfo user) {
            this.activity = activity;
            this.user = user;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // No pending user is set here, so a successful reset changes no employee in the list.
            activity.userPresenter.resetPassword(user.getAccount());
        }
    }

    static class ResetPwdCancelListener implements DialogInterface.OnClickListener {
        ResetPwdCancelListener(SiteInfoActivity activity) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    static class UserOpCancelListener implements View.OnClickListener {
        private final SiteInfoActivity activity;

        UserOpCancelListener(SiteInfoActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.userPopup.dismiss();
        }
    }

    static class ResetPwdClickListener implements View.OnClickListener {
        private final SiteInfoActivity activity;
        private final UserInfo user;

        ResetPwdClickListener(SiteInfoActivity activity, UserInfo user) {
            this.activity = activity;
            this.user = user;
        }

        @Override
        public void onClick(View v) {
            // The popup closes, undoing the dim, before the confirmation dialog opens.
            activity.userPopup.dismiss();
            activity.confirmResetPassword(user);
        }
    }

    static class FireClickListener implements View.OnClickListener {
        private final SiteInfoActivity activity;
        private final UserInfo user;

        FireClickListener(SiteInfoActivity activity, UserInfo user) {
            this.activity = activity;
            this.user = user;
        }

        @Override
        public void onClick(View v) {
            activity.userPopup.dismiss();
            activity.confirmDismissUser(user);
        }
    }

    static class UserOpTouchListener implements View.OnTouchListener {
        UserOpTouchListener(SiteInfoActivity activity) {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // true would intercept the touch; the popup handles it itself.
            return false;
        }
    }

    static class UserOpDismissListener implements PopupWindow.OnDismissListener {
        private final SiteInfoActivity activity;

        UserOpDismissListener(SiteInfoActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onDismiss() {
            AppUtils.fadeWindowAlpha(activity, 0.5f, 1f);
        }
    }
}
