/*
 * Shows one site's details and its employees, and lets the user add an employee, reset an
 * employee's password or mark one as departed. The screen first fills from the Site extra and the
 * local database. A refresh then asks UserService for the site and its users, and onSitesLoaded or
 * onError ends that refresh. Add and departure store their target in newUser or userToFire before
 * calling the service, so onCompleted can apply the change locally and refresh again. Bill counts
 * for an employee are fetched over HTTP on the first tap of that row, and later taps open an
 * options popup.
 */
package cn.calmezo.order_register.ui.activity;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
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
import cn.calmezo.order_register.network.LoginApi;
import cn.calmezo.order_register.network.UserService;
import cn.calmezo.order_register.util.AppUtils;
import cn.calmezo.order_register.util.CommonUtils;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.widget.ClearEditText;
import cn.calmezo.order_register.widget.MyEditText;
import cn.calmezo.order_register.widget.MyScrollView;
import cn.calmezo.order_register.widget.WaitDialog;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SiteInfoActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener
        ,View.OnClickListener, UserService.UserCallback, MyScrollView.OnScrollListener {
    private MyEditText siteNameEdit;
    private TextView addressText;
    private TextView totalBillText;
    private TextView todayBillText;
    private MyEditText employeeAmountEdit;
    private MyEditText leaderNameEdit;
    private MyEditText leaderTelEdit;
    private MyEditText officeTelEdit;
    private MyEditText companyNameEdit;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView employeeList;
    private EmployeeAdapter employeeAdapter;
    private Site site;
    /**
     * Backing list for EmployeeAdapter. The adapter reads this field on every call, so replacing
     * the reference and then notifying is enough to show a new list.
     */
    private List<UserInfo> employees = new ArrayList<>();
    private UserService presenter;
    /**
     * Employee waiting for assignUser to finish. onCompleted adds it to the list and the database,
     * then clears it.
     */
    private UserInfo newUser;
    private PopupWindow popupWindow;
    /**
     * Employee waiting for markUserDeparture to finish. onCompleted removes it from the list and
     * the database, then clears it.
     */
    private UserInfo userToFire;
    private MyScrollView scrollView;
    private LinearLayout topLayout;
    /**
     * Bottom edge of topLayout, read once the window has focus. onScrolled compares the scroll
     * offset against it, and it stays 0 until focus arrives.
     */
    private int topBottom;
    /**
     * onScrolled moves this bar between the two frames below, depending on how far the content has
     * scrolled.
     */
    private LinearLayout addEmployeeLayout;
    private FrameLayout addEmployeeLayout1;
    private FrameLayout addEmployeeLayout2;

    @Override
    protected void setLayout() {
        setContentViewWithToolbar(R.layout.activity_site_info, R.string.site_info_title, -1, 0);
    }

    @Override
    protected void initViews() {
        siteNameEdit = (MyEditText) findViewById(R.id.met_site_name);
        addressText = (TextView) findViewById(R.id.met_address);
        leaderNameEdit = (MyEditText) findViewById(R.id.met_leader_name);
        leaderTelEdit = (MyEditText) findViewById(R.id.met_leader_tel);
        officeTelEdit = (MyEditText) findViewById(R.id.met_office_tel);
        companyNameEdit = (MyEditText) findViewById(R.id.met_company_name);
        employeeAmountEdit = (MyEditText) findViewById(R.id.met_employee_amount);
        TextView addEmployeeText = (TextView) findViewById(R.id.site_info_tv_add_employee);
        addEmployeeText.setOnClickListener(this);
        todayBillText = (TextView) findViewById(R.id.mBillTodayMet);
        totalBillText = (TextView) findViewById(R.id.mBillAllMet);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.site_info_srl);
        refreshLayout.setSize(SwipeRefreshLayout.LARGE);
        refreshLayout.setColorSchemeResources(R.color.app_primary_color,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light
        );
        refreshLayout.setOnRefreshListener(this);
        employeeList = (RecyclerView) findViewById(R.id.site_info_rv_employee);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this) {
            // the list scrolls together with the surrounding scroll view
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        employeeList.setLayoutManager(layoutManager);
        employeeAdapter = new EmployeeAdapter();
        employeeList.setAdapter(employeeAdapter);
        employeeList.addItemDecoration(new DividerItemDecoration(this, R.drawable.list_higher_divider));
        topLayout = (LinearLayout) findViewById(R.id.site_info_ll_top);
        addEmployeeLayout = (LinearLayout) findViewById(R.id.site_info_ll_add_employee);
        addEmployeeLayout1 = (FrameLayout) findViewById(R.id.site_info_fl_add_employee1);
        addEmployeeLayout2 = (FrameLayout) findViewById(R.id.site_info_fl_add_employee2);
        scrollView = (MyScrollView) findViewById(R.id.site_info_sv);
        scrollView.setOnScrollListener(this);
    }

    @Override
    protected void initList() {
        // The site comes from the launching intent. When it is absent, nothing is prefilled and
        // the refresh below supplies everything.
        site = (Site) getIntent().getSerializableExtra("site");
        if (site != null) {
            siteNameEdit.setText(site.getName());
            addressText.setText(site.getAddr());
            leaderNameEdit.setText(site.getLeaderName());
            leaderTelEdit.setText(site.getLeaderTel());
            officeTelEdit.setText(site.getOfficeTel());
            // Only type 1 sites show a company name. Other types hide the field.
            if (site.getSiteType() == 1) {
                companyNameEdit.setText(site.getCompanyName());
            } else {
                companyNameEdit.setVisibility(View.GONE);
            }
            todayBillText.setText(site.getSiteBillCountToday());
            totalBillText.setText(site.getSiteBillCount());
            // Cached employees are shown at once so the list has content while the network refresh
            // runs. A null result from the database becomes an empty list, so the adapter never
            // reads null.
            employees = OrderRegisterDb.getInstance(this).getUsersBySite(site.getId());
            showEmployees(employees != null ? employees : new ArrayList<UserInfo>());
        }

        // UserService is a shared instance, so setting this activity as its listener routes that
        // instance's callbacks here.
        presenter = UserService.getInstance(this);
        presenter.setListener(this);
        // Posting defers the spinner and the first refresh until the view is attached and laid
        // out. This way the first network load starts without a pull gesture.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                onRefresh();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Layout positions are settled once the window gains focus, so the threshold is read here.
        // In initViews, getBottom would still be 0.
        if (hasFocus) {
            topBottom = topLayout.getBottom();
        }
    }

    @Override
    public void onScrolled(int l, int t, int oldl, int oldt) {
        // 切换添加员工按钮的父View
        if (t >= topBottom) {
            // When the offset t reaches topBottom (for example topBottom 300 and t 320), the bar
            // moves to addEmployeeLayout2. The parent check stops it being moved again on every
            // scroll event; a view must be removed from its old parent before it can be added to a
            // new one.
            if (addEmployeeLayout.getParent() != addEmployeeLayout2) {
                addEmployeeLayout1.removeView(addEmployeeLayout);
                addEmployeeLayout2.addView(addEmployeeLayout);
            }
        } else {
            // Scrolling back above the threshold returns the bar to addEmployeeLayout1.
            if (addEmployeeLayout.getParent() != addEmployeeLayout1) {
                addEmployeeLayout2.removeView(addEmployeeLayout);
                addEmployeeLayout1.addView(addEmployeeLayout);
            }
        }
    }

    @Override
    public void onCompleted() {
        // Applies the pending add. The new user joins the in-memory list and the database with the
        // current time as its creation time. It is then cleared so a later completion does not add
        // it twice.
        if (newUser != null) {
            employees.add(newUser);
            newUser.setCreateTime(System.currentTimeMillis());
            OrderRegisterDb.getInstance(this).saveUserInfo(newUser);
            newUser = null;
        }
        // Applies the pending departure. Status 3 is set, then the user is deleted from the
        // database and dropped from the list. It is the same object taken from employees, so
        // remove finds it.
        if (userToFire != null) {
            userToFire.setStatus((byte) 3);
            OrderRegisterDb.getInstance(this).deleteUserInfo(userToFire);
            employees.remove(userToFire);
            userToFire = null;
        }
        // The count is updated locally first, then the refresh replaces the list with the server's
        // version. When neither field is set, only the refresh runs.
        employeeAmountEdit.setText(String.valueOf(employees.size()));
        refreshLayout.setRefreshing(true);
        onRefresh();
    }

    public void showEmployees(List<UserInfo> employees) {
        this.employees = employees;
        employeeAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSitesLoaded(List<UserInfo> employees, Site site) {
        // Ends both the wait dialog opened in onRefresh and the pull spinner.
        WaitDialog.dismissIfShowing();
        refreshLayout.setRefreshing(false);
        // The server's site replaces the intent's copy, so later adds and refreshes use its id.
        this.site = site;
        siteNameEdit.setText(site.getName());
        leaderNameEdit.setText(site.getLeaderName());
        leaderTelEdit.setText(site.getLeaderTel());
        addressText.setText(site.getAddr());
        officeTelEdit.setText(site.getOfficeTel());
        if (site.getSiteType() == 1) {
            companyNameEdit.setText(site.getCompanyName());
        } else {
            companyNameEdit.setVisibility(View.GONE);
        }
        totalBillText.setText(" " + site.getSiteBillCount());
        todayBillText.setText(" " + site.getSiteBillCountToday());
        this.employees = employees;
        employeeAmountEdit.setText(String.valueOf(this.employees.size()));
        employeeAdapter.notifyDataSetChanged();
        // The server list is handed to the database, so the cache that initList reads can follow
        // the server.
        OrderRegisterDb.getInstance(this).replaceUsers(employees);
    }

    @Override
    public void onError(String message) {
        // A failure closes the dialog and the spinner too. The data already on screen stays as it
        // was.
        WaitDialog.dismissIfShowing();
        refreshLayout.setRefreshing(false);
        MessageUtils.showToast(this, message);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.site_info_tv_add_employee:
                showAddEmployeeDialog();
                break;
        }
    }

    private void showAddEmployeeDialog() {
        final Dialog dialog = new Dialog(this, R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_add_employee);
        dialog.findViewById(R.id.dialog_add_employee_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dialog_add_employee_btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is checked before anything is sent. If it fails, the dialog stays
                // open and shakes.
                ClearEditText telNumEdit = (ClearEditText) dialog.findViewById(R.id.dialog_add_employee_edt_tel_num);
                String tel = telNumEdit.getText().toString();
                if (!CommonUtils.isPhoneNumber(tel)) {
                    MessageUtils.showToast(SiteInfoActivity.this, "员工手机号格式不正确！");
                    // The shake is a 5 dp horizontal move run through 5 CycleInterpolator cycles
                    // over 1000 ms. The content swings back and forth five times in one second.
                    Animation shake = new TranslateAnimation(0, AppUtils.dpToPx(SiteInfoActivity.this, 5), 0, 0);
                    shake.setInterpolator(new CycleInterpolator(5));
                    shake.setDuration(1000);
                    LinearLayout contentLayout = (LinearLayout) dialog.findViewById(R.id.dialog_add_employee_ll_content);
                    contentLayout.clearFocus();
                    contentLayout.setAnimation(shake);
                } else {
                    // For a valid number, the dialog closes and the new user is built and held in
                    // newUser until onCompleted.
                    dialog.dismiss();
                    newUser = new UserInfo();
                    newUser.setAccount(tel);
                    try {
                        // The initial password is the last four characters of the number, so a
                        // number ending in 1234 gives 1234. This matches the rule stated in the
                        // reset-password dialog. A string shorter than four characters would make
                        // substring throw, and the catch then leaves the password unset.
                        newUser.setPwd(tel.substring(tel.length() - 4));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The operator id comes from the application-wide site, not from this screen's
                    // site.
                    newUser.setOperatorId(MyApplication.getInstance().site.getOperatorId());
                    newUser.setRole((byte) 0);
                    // a site login has no site until the refresh answers; onRefresh reads its id the same way
                    newUser.setSiteId(site != null ? site.getId()
                            : PreferenceUtils.getInstance(context).getString("key_site_id"));
                    // Status 0 is the value the adapter shows with the grey label.
                    newUser.setStatus((byte) 0);
                    newUser.setTel(tel);
                    newUser.setOperatorType((byte) 2);
                    // The result arrives through onCompleted or onError.
                    presenter.assignUser(newUser);
                }
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onRefresh() {
        // Without a network, the spinner stops at once and no dialog is shown.
        if (MyApplication.getInstance().isNetworkAvailable()) {
            final String siteId;
            // A site login takes the site id from preferences. Any other entry uses the site
            // passed in the intent, so that path needs the Site extra.
            if ("siteLogin".equals(getIntent().getAction())) {
                siteId = PreferenceUtils.getInstance(context).getString("key_site_id");
            }else {
                siteId = site.getId();
            }
            WaitDialog.showDialog(this, "加载网点信息...");
            // The answer arrives in onSitesLoaded or onError.
            presenter.refreshSiteAndUsers(siteId);
        } else {
            MessageUtils.showToast(this, getString(R.string.error_msg_no_net));
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Rows read the activity's employees field directly. Each row view uses the adapter as its
     * click listener, and the position stored as the view's tag identifies the row.
     */
    class EmployeeAdapter extends RecyclerView.Adapter<EmployeeAdapter.EmployeeViewHolder>
            implements View.OnClickListener {

        @Override
        public EmployeeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(SiteInfoActivity.this)
                    .inflate(R.layout.item_employee, parent, false);
            view.setOnClickListener(this);
            return new EmployeeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(EmployeeViewHolder employeeViewHolder, int position) {
            // onItemClick uses this position tag to find the employee.
            employeeViewHolder.itemView.setTag(position);
            UserInfo employee = employees.get(position);
            String name = employee.getName();
            // A missing name, or the literal text "null", is shown as "--".
            if (TextUtils.isEmpty(name) || TextUtils.equals(name, "null")) {
                employeeViewHolder.nameText.setText("--");
            } else {
                employeeViewHolder.nameText.setText(name);
            }
            employeeViewHolder.telText.setText(employee.getTel());
            // Statuses 0, 1 and 2 each get their own label and text colour.
            switch(employee.getStatus()) {
                case 0:
                    employeeViewHolder.statusText.setText("未登录");
                    employeeViewHolder.statusText.setTextColor(Color.parseColor("#858585"));
                    break;
                case 1:
                    employeeViewHolder.statusText.setText("未激活");
                    employeeViewHolder.statusText.setTextColor(Color.parseColor("#ff2828"));
                    break;
                case 2:
                    employeeViewHolder.statusText.setText("在职");
                    employeeViewHolder.statusText.setTextColor(Color.parseColor("#2282e6"));
                    break;
            }

            // A value of -1 in either count means the counts are not loaded yet, so only the bare
            // labels are shown. Once loadUserBillCount fills them, each count follows its label
            // after a space.
            if (employee.getBillTotalCnt() != -1 && employee.getBillTodayCnt() != -1) {
                employeeViewHolder.totalCountText.setText(getString(R.string.lb_bill_total_cnt) + " " +
                        employee.getBillTotalCnt());
                employeeViewHolder.todayCountText.setText(getString(R.string.lb_bill_today_cnt) + " " +
                        employee.getBillTodayCnt());
            } else {
                employeeViewHolder.totalCountText.setText(R.string.lb_bill_total_cnt);
                employeeViewHolder.todayCountText.setText(R.string.lb_bill_today_cnt);
            }
        }

        @Override
        public int getItemCount() {
            return employees.size();
        }

        @Override
        public void onClick(View v) {
            onItemClick(v);
        }

        class EmployeeViewHolder extends RecyclerView.ViewHolder {
            TextView nameText;
            TextView telText;
            TextView statusText;
            TextView totalCountText;
            TextView todayCountText;

            public EmployeeViewHolder(View itemView) {
                super(itemView);
                nameText = (TextView) itemView.findViewById(R.id.tv_employee_name);
                telText = (TextView) itemView.findViewById(R.id.tv_employee_tel);
                statusText = (TextView) itemView.findViewById(R.id.tv_user_status);
                totalCountText = (TextView) itemView.findViewById(R.id.mBillTotalCntTxv);
                todayCountText = (TextView) itemView.findViewById(R.id.mBillTodayCntTxv);
            }
        }

        /**
         * The first tap on a row whose counts are still -1 fetches them. Once both counts are
         * known, taps toggle the options popup instead.
         */
        private void onItemClick(View view) {
            int pos = (Integer) view.getTag();
            final UserInfo employee = employees.get(pos);
            if (employee.getBillTodayCnt() != -1 && employee.getBillTotalCnt() != -1) {
                togglePopup(employee);
            } else {
                loadUserBillCount(employee, view);
            }
        }
    }

    /**
     * Confirming stores the employee in userToFire before the service call, so onCompleted knows
     * which one to remove.
     */
    private void showFireDialog(final UserInfo employee) {
        final Dialog dialog = new Dialog(this, R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_logout);
        ((TextView) dialog.findViewById(R.id.dialog_tv_message)).setText("确认离职[" + employee.getAccount() + "]的用户?");
        dialog.findViewById(R.id.dialog_logout_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dialog_logout_btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                userToFire = employee;
                presenter.markUserDeparture(employee);
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Uses the same layout as the departure dialog; only the message and the confirm action
     * differ. No pending field is set, so onCompleted has nothing local to apply.
     */
    private void showResetPasswordDialog(final UserInfo employee) {
        final Dialog dialog = new Dialog(this, R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_logout);
        ((TextView) dialog.findViewById(R.id.dialog_tv_message)).setText("确认将用户["+employee.getAccount()+"]的密码重置为手机后四位?");
        dialog.findViewById(R.id.dialog_logout_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dialog_logout_btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                presenter.resetPassword(employee.getAccount());
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * If a popup is showing, the tap only closes it. Otherwise a new popup is built for this
     * employee.
     */
    private void togglePopup(final UserInfo employee) {
        if (popupWindow != null && popupWindow.isShowing()) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        } else {
            showUserOptionPopup(employee);
        }
    }

    /**
     * Each call inflates a new popup and stores it in popupWindow. The option handlers dismiss
     * that popup before opening their dialog.
     */
    private void showUserOptionPopup(final UserInfo employee) {
        final View popupView = getLayoutInflater().inflate(R.layout.pop_dialog_user_option, null);
        TextView cancelText = (TextView) popupView.findViewById(R.id.pw_tv_cancel);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        TextView resetPasswordText = (TextView) popupView.findViewById(R.id.pw_tv_resetPwd);
        resetPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                showResetPasswordDialog(employee);
            }
        });
        TextView fireText = (TextView) popupView.findViewById(R.id.pw_tv_fire);
        fireText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                showFireDialog(employee);
            }
        });

        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(R.style.pop_win_anim_style);
        // Dims the activity window from full to half opacity while the popup is open. The dismiss
        // listener reverses this, so every way of closing the popup restores the window.
        AppUtils.fadeWindowAlpha(this, 1.0f, 0.5f);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppUtils.fadeWindowAlpha(SiteInfoActivity.this, 0.5f, 1f);
            }
        });
        // Shown across the bottom of the content layout, at full width.
        popupWindow.showAtLocation((View) findViewById(R.id.site_info_ll_content), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Fetches one user's bill counts with a GET that carries the stored session id and the user
     * id. The counts are written into both the UserInfo and the tapped row's views.
     */
    private void loadUserBillCount(final UserInfo user, final View view) {
        String baseUrl = "http://server.example:8080/supervision/supervisionApp/users/getUserBillCount";
        String params = "sessionId" + "=" + PreferenceUtils.getInstance(context).getString("key_target_id", "")
                + "&userId" + "=" + user.getId();
        String urlString = baseUrl + "?" + params;
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET, urlString, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                // The row cannot be clicked while the request runs, so repeated taps do not start
                // duplicate requests. Success and failure both make it clickable again.
                view.setClickable(false);
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                MessageUtils.logDebug(responseInfo.result);
                view.setClickable(true);
                JSONObject result = AppUtils.parseJson(responseInfo.result);
                // Result code 2 starts a login and then repeats this same request for either login
                // type; a failed login returns to home. Code 1 carries the counts in msgBody, and
                // any other code shows the server's message.
                if (result != null) {
                    int code = result.optInt("result");
                    if (code == 2) {
                        LoginApi.LoginCallback callback = new LoginApi.LoginCallback() {
                            @Override
                            public void onAccountLogin() {
                                loadUserBillCount(user, view);
                            }

                            @Override
                            public void onSiteLogin() {
                                loadUserBillCount(user, view);
                            }

                            @Override
                            public void onError(String message) {
                                AppUtils.logoutToHome(context);
                            }
                        };
                        AppUtils.setupLogin(context, callback);
                    }else if (code == 1) {
                        JSONObject body = result.optJSONObject("msgBody");
                        // The counts are stored on the UserInfo, so later binds and taps treat
                        // them as loaded. The row's views are updated in place rather than through
                        // the adapter.
                        user.setBillTotalCnt(body.optInt("userBillCount"));
                        user.setBillTodayCnt(body.optInt("userBillCountToday"));

                        ((TextView) view.findViewById(R.id.mBillTotalCntTxv)).setText(getString(R.string.lb_bill_total_cnt) + " " +
                                user.getBillTotalCnt());
                        ((TextView) view.findViewById(R.id.mBillTodayCntTxv)).setText(getString(R.string.lb_bill_today_cnt) + " " +
                                user.getBillTodayCnt());
                    } else {
                        MessageUtils.showToast(SiteInfoActivity.this, result.optString("message"));
                    }
                } else {
                    // Reached when the response body does not parse as JSON.
                    MessageUtils.showToast(SiteInfoActivity.this, context.getString(R.string.error_msg_server_invalid));
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // A transport failure shows the message string the HTTP library supplies.
                MessageUtils.showToast(SiteInfoActivity.this, s);
                view.setClickable(true);
            }
        });
    }
}
