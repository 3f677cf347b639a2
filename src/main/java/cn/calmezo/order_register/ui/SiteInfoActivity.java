package cn.calmezo.order_register.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.core.BaseActivity;
import cn.calmezo.order_register.core.DividerDecoration;
import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.db.DatabaseHelper;
import cn.calmezo.order_register.entities.Site;
import cn.calmezo.order_register.entities.UserInfo;
import cn.calmezo.order_register.privilege.BillCallback;
import cn.calmezo.order_register.privilege.BillPresenter;
import cn.calmezo.order_register.privilege.RequestCallback;
import cn.calmezo.order_register.privilege.UserPresenter;
import cn.calmezo.order_register.util.AppUtils;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.util.PrefsHelper;
import cn.calmezo.order_register.widget.MyEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the site passed in the "site" extra, its bill counts, and its employees. The cached
 * employee list is shown first, then replaced by the network result.
 */
public class SiteInfoActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, RequestCallback, BillCallback {
    private EmployeeAdapter employeeAdapter;
    private SwipeRefreshLayout refreshLayout;
    UserPresenter userPresenter;
    private BillPresenter billPresenter;
    private TextView billTodayView;
    private TextView billAllView;
    PopupWindow userPopup;
    /**
     * Only one of these is meant to be set per request. onSuccess applies whichever is non-null
     * and then clears it.
     */
    UserInfo pendingAddUser;
    UserInfo pendingRemoveUser;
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
    protected void initLayout() {
        setupContentView(R.layout.activity_site_info, R.string.site_info_title, -1, 0);
    }

    @Override
    protected void initView() {
        siteNameEdt = (MyEditText) findViewById(R.id.met_site_name);
        addressView = (TextView) findViewById(R.id.met_address);
        leaderNameEdt = (MyEditText) findViewById(R.id.met_leader_name);
        leaderTelEdt = (MyEditText) findViewById(R.id.met_leader_tel);
        officeTelEdt = (MyEditText) findViewById(R.id.met_office_tel);
        companyNameEdt = (MyEditText) findViewById(R.id.met_company_name);
        employeeAmountEdt = (MyEditText) findViewById(R.id.met_employee_amount);

        TextView tv_add_employee = (TextView) findViewById(R.id.tv_add_employee);
        tv_add_employee.setOnClickListener(this);

        billTodayView = (TextView) findViewById(R.id.mBillTodayMet);
        billAllView = (TextView) findViewById(R.id.mBillAllMet);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(this);

        RecyclerView employeesView = (RecyclerView) findViewById(R.id.rv_employee);
        employeesView.setLayoutManager(new LinearLayoutManager(this));
        employeeAdapter = new EmployeeAdapter(this);
        employeesView.setAdapter(employeeAdapter);
        employeesView.addItemDecoration(new DividerDecoration(this, R.drawable.list_divider));
    }

    @Override
    protected void initData() {
        billPresenter = new BillPresenter(this);
        billPresenter.setCallback((BillCallback) this);

        Intent intent = getIntent();
        // The "site" extra must be present; the fields below read it with no null check.
        site = (Site) intent.getSerializableExtra("site");
        siteNameEdt.setText(site.getName());

        addressView.setText(site.getAddr());
        leaderNameEdt.setText(site.getLeaderName());
        leaderTelEdt.setText(site.getLeaderTel());
        officeTelEdt.setText(site.getOfficeTel());
        // The company name is shown only for site type 1; for other types the field is hidden.
        if (site.getSiteType() == 1) {
            companyNameEdt.setText(site.getCompanyName());
        } else {
            companyNameEdt.setVisibility(View.GONE);
        }
        billTodayView.setText(site.getSiteBillCountToday());
        billAllView.setText(site.getSiteBillCount());
        // This shows the cached employees through onListLoaded, which also writes them back to the
        // database and stops the spinner.
        employees = DatabaseHelper.getInstance(this).getEmployees(site.getId());
        onListLoaded(employees);

        // userPresenter must be set before onRefresh, which calls it.
        userPresenter = UserPresenter.getInstance((Activity)this);
        userPresenter.setCallback((RequestCallback) this);
        // The spinner is turned on after the cached load, because onListLoaded turns it off.
        refreshLayout.setRefreshing(true);
        onRefresh();
    }

    @Override
    public void onSuccess() {
        // An added employee is appended to the list, stamped with the current time, and inserted
        // locally. A removed employee is kept in the database with status 3 and only dropped from
        // the in-memory list.
        if (pendingAddUser != null) {
            // result onSuccess.
            employees.add(pendingAddUser);
            pendingAddUser.setCreateTime(System.currentTimeMillis());
            DatabaseHelper.getInstance(this).insertUser(pendingAddUser);
            pendingAddUser = null;
        }

        if (pendingRemoveUser != null) {
            // result onSuccess.
            pendingRemoveUser.setStatus((byte) 3);
            DatabaseHelper.getInstance(this).updateUser(pendingRemoveUser);
            employees.remove(pendingRemoveUser);
            pendingRemoveUser = null;
        }

        // update employees.
        employeeAmountEdt.setText(String.valueOf(employees.size()));
        employeeAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBillsLoaded(List list) {
        // Only the first element is read, so the list must hold at least one Site.
        Site site = (Site) list.get(0);
        billAllView.setText(site.getSiteBillCount());
        billTodayView.setText(site.getSiteBillCountToday());
    }

    @Override
    public void onListLoaded(List list) {
        refreshLayout.setRefreshing(false);
        // An empty result keeps the current list and the local copy; only the count reads "0". A
        // non-empty result replaces the list and is saved to the database.
        if (list.size() < 1) {
            // no employee ever add.
            employeeAmountEdt.setText("0");
        } else {
            employees = list;
            employeeAmountEdt.setText(String.valueOf(employees.size()));
            employeeAdapter.notifyDataSetChanged();
            DatabaseHelper.getInstance(this).saveUsers(list);
        }
    }

    @Override
    public void onError(String msg) {
        // Any error stops the spinner, so a failed refresh does not keep spinning.
        refreshLayout.setRefreshing(false);
        MessageUtils.showNotice(this, msg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_add_employee:
                showAddEmployeeDialog();
                break;
        }
    }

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
        // When online, two separate requests start. The employee load uses key_targetid, which
        // defaults to "", and the bill load runs alongside it. When offline, only a notice is
        // shown and the spinner stops.
        if (MyApplication.getInstance().isNetworkAvailable()) {
            String userId = PrefsHelper.getInstance(this).getString("key_targetid", "");
            userPresenter.loadEmployees(userId, site.getId());
            billPresenter.loadBills();
        } else {
            MessageUtils.showNotice(this, this.getString(R.string.error_msg_no_net));
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * The dialog names the account, shown in brackets. The user is handed to the confirm listener.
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
     * The dialog names the account and says the password will be reset to the last four digits of
     * the phone number.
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
     * A popup is shown for this employee when none exists or the current one is hidden; otherwise
     * the open one is dismissed.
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
     * Each call builds a new popup whose reset and fire actions are bound to this user, replacing
     * the userPopup reference.
     */
    private void showUserPopup(final UserInfo user) {
        // inflate custom layout.
        View layout = getLayoutInflater().inflate(R.layout.pop_dialog_user_op, null);

        LinearLayout cancel = (LinearLayout) layout.findViewById(R.id.mLinearCancel);
        cancel.setOnClickListener(new UserOpCancelListener(this));

        // reset user password.
        TextView resetPwdTv = (TextView) layout.findViewById(R.id.mResetPwdTv);
        resetPwdTv.setOnClickListener(new ResetPwdClickListener(this, user));

        // fire employee.
        TextView fireTv = (TextView) layout.findViewById(R.id.mFireTxv);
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
        AppUtils.setBackgroundAlpha(this, 0.5f);
        userPopup.setOnDismissListener(new UserOpDismissListener(this));

        // The popup is pinned to the bottom of mContentLayout at full width.
        userPopup.showAtLocation(findViewById(R.id.mContentLayout), Gravity.BOTTOM, 0, 0);
    }


}
