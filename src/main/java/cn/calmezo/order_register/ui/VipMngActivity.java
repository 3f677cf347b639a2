package cn.calmezo.order_register.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.core.BaseListActivity;
import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.db.OrderRegisterDb;
import cn.calmezo.order_register.entities.Site;
import cn.calmezo.order_register.entities.VipCustomer;
import cn.calmezo.order_register.util.AppUtils;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.widget.WaitDialog;
import cn.calmezo.order_register.widget.pull.BaseViewHolder;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;

public class VipMngActivity extends BaseListActivity<VipCustomer> {

    EditText searchEdit;
    ImageView clearSearchButton;
    LinearLayout noDataLabel;

    boolean pickupMode;

    @Override
    protected void setLayout() {

        pickupMode = getIntent().getBooleanExtra("pickup", false);
        if(pickupMode) {
            setContentViewWithToolbar(R.layout.activity_vip_mng, R.string.lb_select_vip_title, -1, 0);
        } else {
            setContentViewWithToolbar(R.layout.activity_vip_mng, R.string.lb_manage_vip_title, R.menu.menu_site_mng, 0);
        }
    }

    @Override
    protected void initList() {
        super.initList();

        Site site = MyApplication.getInstance().site;
        items = (ArrayList<VipCustomer>) OrderRegisterDb.getInstance(context).getVipCustomersBySite(site.getId());
        if(items != null && !items.isEmpty()) {
            adapter.notifyDataSetChanged();
            noDataLabel.setVisibility(View.GONE);
        }
        recycler.setRefreshing();
    }

    @Override
    protected void initViews() {
        super.initViews();
        noDataLabel = (LinearLayout) findView(R.id.mNoDataLabel);

        searchEdit = (EditText) findView(R.id.mSearchEt);
        searchEdit.setRawInputType(2);
        clearSearchButton = (ImageView) findView(R.id.mDelTextIv);
        clearSearchButton.setOnClickListener(new ClearSearchListener(this));
        searchEdit.addTextChangedListener(new SearchTextWatcher(this));

    }

    @Override
    protected BaseViewHolder createViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_vip_customer, parent, false);

        return new CustomerViewHolder(this, view);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_add:
            startActivityForResult(new Intent(this, AddVipActivity.class).setAction("vip_add"), 1);
            break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case 1:
                recycler.setRefreshing();
                break;
            case 2:
                if(data != null) {
                    VipCustomer customer = (VipCustomer) data.getSerializableExtra("editVip");
                    if(customer != null) {
                        OrderRegisterDb.getInstance(context).saveVipCustomer(customer);
                        Site site = MyApplication.getInstance().site;
                        items = (ArrayList<VipCustomer>) OrderRegisterDb.getInstance(context).getVipCustomersBySite(site.getId());
                        if(items != null && !items.isEmpty()) {
                            adapter.notifyDataSetChanged();
                            noDataLabel.setVisibility(View.GONE);
                        }
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    private void loadCustomers(final int page) {
        if(items == null ) items = new ArrayList<VipCustomer>();
        String targetId = PreferenceUtils.getInstance(VipMngActivity.this).getString("key_target_id", new String[]{""});

        String url = "http://203.0.113.10:8080/supervision/supervisionApp/agreementCustomers/load?sessionId=" + targetId;

        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configCurrentHttpCacheExpiry(1000);

        httpUtils.send(HttpRequest.HttpMethod.GET, url, new LoadCustomersCallback(this, page));
    }

    /**
     * 删除用户
     * @param vip
     */
    private void deleteCustomer(VipCustomer vip) {
        WaitDialog.showDialog(context, "正在提交删除");
        String targetId = PreferenceUtils.getInstance(VipMngActivity.this).getString("key_target_id", new String[]{""});
        String url = "http://203.0.113.10:8080/supervision/supervisionApp/agreementCustomers/delete?sessionId=" + targetId + "&id=" + vip.getId();

        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configCurrentHttpCacheExpiry(1000);

        httpUtils.send(HttpRequest.HttpMethod.GET, url, new DeleteCustomerCallback(this, vip));
    }

    @Override
    public void onLoad(int pageNo) {
        loadCustomers(pageNo);
    }

    PopupWindow actionPopup;
    private void toggleActionPopup(VipCustomer customer) {
        if(actionPopup != null && actionPopup.isShowing()) {
            if(actionPopup.isShowing())
                actionPopup.dismiss();
        } else {
            showActionPopup(customer);
        }
    }

    private void showActionPopup(VipCustomer customer) {
        View contentView = getLayoutInflater().inflate(R.layout.pop_dialog_user_option, null);
        TextView cancelTV = (TextView) contentView.findViewById(R.id.pw_tv_cancel);
        cancelTV.setOnClickListener(new CancelEditClickListener(this));
        TextView editTV = (TextView) contentView.findViewById(R.id.pw_tv_resetPwd);
        editTV.setText("修改");
        editTV.setOnClickListener(new EditClickListener(this, customer));

        TextView removeTV = (TextView) contentView.findViewById(R.id.pw_tv_fire);
        removeTV.setText("删除");
        removeTV.setOnClickListener(new DeleteClickListener(this, customer));

        actionPopup = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        actionPopup.setOutsideTouchable(true);
        actionPopup.setFocusable(true);
        actionPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_addpic));
        actionPopup.setAnimationStyle(R.style.pop_win_anim_style);
        actionPopup.setTouchInterceptor(new PopupTouchInterceptor(this));
        AppUtils.fadeWindowAlpha(this, 1f, 0.5f);
        actionPopup.setOnDismissListener(new PopupDismissListener(this));

        actionPopup.showAtLocation((View) findViewById(R.id.vip_mng_rl_content), Gravity.BOTTOM, 0, 0);
    }

    private void confirmDelete(VipCustomer customer) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setMessage("确认删除常用客户[" + customer.getName() +"]？");

        alertDialog.setTitle("提示");

        alertDialog.setPositiveButton("确认", new ConfirmDeleteListener(this, customer));

        alertDialog.setNegativeButton("取消", new CancelDialogListener(this));

        alertDialog.create().show();
    }
    
}
