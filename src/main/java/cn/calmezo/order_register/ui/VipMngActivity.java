/*
 * Lists the current site's VIP customers and lets the user search, add, edit and delete them. When
 * started with the pickup extra, it instead lets the user pick one customer and returns it.
 * initList shows the database copy at once and starts a refresh, and onLoad then fetches the
 * customer list from the server. Server results are handed to the local table, edits come back
 * through onActivityResult and are saved locally, and deletes reach the server before they leave
 * the database and the list. The static nested callbacks and listeners hold the activity and
 * change its items, adapter and no-data label directly.
 */
package cn.calmezo.order_register.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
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
import cn.calmezo.order_register.network.LoginApi;
import cn.calmezo.order_register.util.AppUtils;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.widget.WaitDialog;
import cn.calmezo.order_register.widget.pull.BaseViewHolder;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipMngActivity extends BaseListActivity<VipCustomer> {

    EditText searchEdit;
    ImageView clearSearchButton;
    LinearLayout noDataLabel;

    /**
     * Set from the pickup extra in setLayout. It decides both the toolbar and what a row click
     * does.
     */
    boolean pickupMode;

    @Override
    protected void setLayout() {

        // Read here because the title and the menu depend on it.
        pickupMode = getIntent().getBooleanExtra("pickup", false);
        if(pickupMode) {
            setContentViewWithToolbar(R.layout.activity_vip_mng, R.string.lb_select_vip_title, -1, 0);
        } else {
            // Only manage mode gets a menu, and onMenuItemClick handles its add action.
            setContentViewWithToolbar(R.layout.activity_vip_mng, R.string.lb_manage_vip_title, R.menu.menu_site_mng, 0);
        }
    }

    @Override
    protected void initList() {
        super.initList();

        // Needs MyApplication.site to be set. Its id limits both this read and the searches.
        Site site = MyApplication.getInstance().site;
        items = (ArrayList<VipCustomer>) OrderRegisterDb.getInstance(context).getVipCustomersBySite(site.getId());
        // The placeholder is only hidden here, never shown. The server load decides that later.
        if(items != null && !items.isEmpty()) {
            adapter.notifyDataSetChanged();
            noDataLabel.setVisibility(View.GONE);
        }
        // Starts the recycler's refresh, so the server list replaces the cached one.
        recycler.setRefreshing();
    }

    @Override
    protected void initViews() {
        super.initViews();
        noDataLabel = (LinearLayout) findView(R.id.mNoDataLabel);

        searchEdit = (EditText) findView(R.id.mSearchEt);
        // Asks for a number keyboard. setRawInputType changes only the keyboard type, not the key
        // listener.
        searchEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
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
            // Request code 1: a successful add triggers a server reload instead of a local insert.
            startActivityForResult(new Intent(this, AddVipActivity.class).setAction("vip_add"), 1);
            break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, so a cancelled add or edit leaves the list as
        // it is.
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case 1:
                recycler.setRefreshing();
                break;
            case 2:
                if(data != null) {
                    // Request code 2 returns the edited customer under editVip. It is saved
                    // locally and the list is reread from the database, without asking the server.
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
        // The callback fills items, so it is created here if it is still null.
        if(items == null ) items = new ArrayList<VipCustomer>();
        // The target id defaults to an empty string and is sent as sessionId. The page number is
        // not sent; it only tells the callback whether to clear the list first.
        String targetId = PreferenceUtils.getInstance(VipMngActivity.this).getString("key_target_id", "");

        String url = "http://203.0.113.10:8080/supervision/supervisionApp/agreementCustomers/load?sessionId=" + targetId;

        HttpUtils httpUtils = new HttpUtils();
        // The cache expires after 1000 ms, so reloads reach the server.
        httpUtils.configCurrentHttpCacheExpiry(1000);

        httpUtils.send(HttpRequest.HttpMethod.GET, url, new LoadCustomersCallback(this, page));
    }

    /**
     * 删除用户
     * @param vip
     */
    private void deleteCustomer(VipCustomer vip) {
        // DeleteCustomerCallback closes this dialog on both success and failure.
        WaitDialog.showDialog(context, "正在提交删除");
        String targetId = PreferenceUtils.getInstance(VipMngActivity.this).getString("key_target_id", "");
        // The customer's server id goes in the query string. The local row is removed only after
        // the server confirms.
        String url = "http://203.0.113.10:8080/supervision/supervisionApp/agreementCustomers/delete?sessionId=" + targetId + "&id=" + vip.getId();

        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configCurrentHttpCacheExpiry(1000);

        httpUtils.send(HttpRequest.HttpMethod.GET, url, new DeleteCustomerCallback(this, vip));
    }

    @Override
    public void onLoad(int pageNo) {
        loadCustomers(pageNo);
    }

    /**
     * The popup that is currently open, if any. Its listeners dismiss it through this field, so
     * the field is set before they can run.
     */
    PopupWindow actionPopup;
    private void toggleActionPopup(VipCustomer customer) {
        // A second row click while the popup is open closes it instead of opening another.
        if(actionPopup != null && actionPopup.isShowing()) {
            if(actionPopup.isShowing())
                actionPopup.dismiss();
        } else {
            showActionPopup(customer);
        }
    }

    private void showActionPopup(VipCustomer customer) {
        // Reuses the user-options layout, with two of its entries relabelled and rewired as edit
        // and delete for this customer.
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
        // On older Android versions a PopupWindow needs a background drawable before outside
        // touches dismiss it.
        actionPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_addpic));
        actionPopup.setAnimationStyle(R.style.pop_win_anim_style);
        actionPopup.setTouchInterceptor(new PopupTouchInterceptor(this));
        // Dims the window to half opacity while the popup shows. PopupDismissListener fades it
        // back to full.
        AppUtils.fadeWindowAlpha(this, 1f, 0.5f);
        actionPopup.setOnDismissListener(new PopupDismissListener(this));

        // Anchored to the bottom edge of the content layout.
        actionPopup.showAtLocation((View) findViewById(R.id.vip_mng_rl_content), Gravity.BOTTOM, 0, 0);
    }

    private void confirmDelete(VipCustomer customer) {
        // Only the positive button of this dialog reaches deleteCustomer.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setMessage("确认删除常用客户[" + customer.getName() +"]？");

        alertDialog.setTitle("提示");

        alertDialog.setPositiveButton("确认", new ConfirmDeleteListener(this, customer));

        alertDialog.setNegativeButton("取消", new CancelDialogListener(this));

        alertDialog.create().show();
    }
    
    /** Clears the search text; the search watcher then shows the whole list again. */
    static class ClearSearchListener implements View.OnClickListener {
        private final VipMngActivity activity;

        ClearSearchListener(VipMngActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.searchEdit.setText("");
        }
    }

    /**
     * Searches the site's customers kept on the phone (name, phone, ID number, remarks) as the
     * text changes; one or two digits are too few to search by. The clear icon shows while there
     * is text.
     */
    static class SearchTextWatcher implements TextWatcher {
        private final VipMngActivity activity;

        SearchTextWatcher(VipMngActivity activity) {
            this.activity = activity;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String str = s.toString();
            activity.clearSearchButton.setVisibility(str.length() > 0 ? View.VISIBLE : View.GONE);
            // For example, "12" is all digits and shorter than 3, so no search runs and the list
            // keeps its last content. "123" or a name does search, and so does an empty box, with
            // the pattern "%%".
            if (str.matches("[0-9]*") && str.length() > 0 && str.length() < 3) {
                return;
            }
            Site site = MyApplication.getInstance().site;
            // The search result replaces items entirely. The text is wrapped in % on both sides.
            activity.items = OrderRegisterDb.getInstance(activity).searchVipCustomers("%" + str + "%", site.getId());
            activity.adapter.notifyDataSetChanged();
        }
    }

    /** One customer row of item_vip_customer: picked in pickup mode, else its edit/delete popup. */
    static class CustomerViewHolder extends BaseViewHolder {
        private final VipMngActivity activity;
        TextView nameView;
        TextView telView;
        TextView idNumView;
        TextView remarksView;

        CustomerViewHolder(VipMngActivity activity, View v) {
            super(v);
            this.activity = activity;
            nameView = (TextView) v.findViewById(R.id.mNameValueTxv);
            telView = (TextView) v.findViewById(R.id.mTelTxv);
            idNumView = (TextView) v.findViewById(R.id.mIdNumTxv);
            remarksView = (TextView) v.findViewById(R.id.item_tv_remarks);
        }

        @Override
        public void bindData(int position) {
            VipCustomer customer = activity.items.get(position);
            nameView.setText(customer.getName());
            telView.setText(customer.getTel());
            String idNum = customer.getIdNum();
            // ID numbers of 14 or more characters hide positions 10 to 13. An 18-character number
            // shows its first 10 characters, four asterisks, then its last 4. Shorter or null
            // values show as they are.
            idNumView.setText(idNum == null || idNum.length() < 14 ? idNum : idNum.substring(0, 10) + "****" + idNum.substring(14));
            remarksView.setText(customer.getRemarks());
        }

        @Override
        public void onItemClick(View v, int position) {
            VipCustomer customer = activity.items.get(position);
            // In pickup mode the customer is returned under the vip extra and the screen closes.
            // Otherwise the popup toggles.
            if (activity.pickupMode) {
                Intent intent = new Intent();
                intent.putExtra("vip", customer);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            } else {
                activity.toggleActionPopup(customer);
            }
        }
    }

    /** The site's customers from the server: page 1 replaces the list, and the phone keeps a copy. */
    static class LoadCustomersCallback extends RequestCallBack<String> {
        private final VipMngActivity activity;
        private final int page;

        LoadCustomersCallback(VipMngActivity activity, int page) {
            this.activity = activity;
            this.page = page;
        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            // Loading ends first, so the recycler stops on every path below, including an
            // unreadable reply.
            activity.recycler.finishLoading();
            MessageUtils.logDebug(responseInfo.result);
            JSONObject json = AppUtils.parseJson(responseInfo.result);
            if (json == null) {
                MessageUtils.logDebug(activity.getString(R.string.error_msg_server_invalid));
                return;
            }
            int result = json.optInt("result");
            // A result of 2 means logging in again and asking for the same page. A failed login
            // goes to the home screen logged out.
            if (result == 2) {
                AppUtils.setupLogin(activity, new LoginApi.LoginCallback() {
                    @Override
                    public void onAccountLogin() {
                        activity.loadCustomers(page);
                    }

                    @Override
                    public void onSiteLogin() {
                        activity.loadCustomers(page);
                    }

                    @Override
                    public void onError(String msg) {
                        AppUtils.logoutToHome(activity);
                    }
                });
            } else if (result == 1) {
                JSONArray array = json.optJSONArray("msgBody");
                // Page 1 clears the list before appending. Other pages append to what is already
                // there.
                if (page == 1) {
                    activity.items.clear();
                }
                Gson gson = new Gson();
                // A missing msgBody adds nothing. Gson turns each element back into a VipCustomer
                // through its JSON text.
                for (int i = 0; array != null && i < array.length(); i++) {
                    activity.items.add(gson.fromJson(array.optJSONObject(i).toString(), VipCustomer.class));
                }
                // A non-empty list is handed to replaceVipCustomers. An empty result leaves the
                // database untouched and shows the placeholder.
                if (!activity.items.isEmpty()) {
                    OrderRegisterDb.getInstance(activity).replaceVipCustomers(activity.items);
                    activity.noDataLabel.setVisibility(View.GONE);
                } else {
                    activity.noDataLabel.setVisibility(View.VISIBLE);
                }
                activity.adapter.notifyDataSetChanged();
            } else {
                // Other results are only logged, and the list stays as it was.
                MessageUtils.logDebug(json.optString("message"));
            }
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            MessageUtils.logDebug(activity.getString(R.string.error_msg_server_invalid));
            activity.recycler.finishLoading();
        }
    }

    /** Once the server has deleted the customer, it leaves the phone's copy and the list. */
    static class DeleteCustomerCallback extends RequestCallBack<String> {
        private final VipMngActivity activity;
        private final VipCustomer vip;

        DeleteCustomerCallback(VipMngActivity activity, VipCustomer vip) {
            this.activity = activity;
            this.vip = vip;
        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            // The wait dialog from deleteCustomer is closed before any outcome is handled.
            WaitDialog.dismissIfShowing();
            MessageUtils.logDebug(responseInfo.result);
            JSONObject json = AppUtils.parseJson(responseInfo.result);
            if (json == null) {
                MessageUtils.showToast(activity, activity.getString(R.string.error_msg_server_invalid));
                return;
            }
            int result = json.optInt("result");
            // A result of 2 repeats the delete after a fresh login, which opens a new wait dialog.
            if (result == 2) {
                AppUtils.setupLogin(activity, new LoginApi.LoginCallback() {
                    @Override
                    public void onAccountLogin() {
                        activity.deleteCustomer(vip);
                    }

                    @Override
                    public void onSiteLogin() {
                        activity.deleteCustomer(vip);
                    }

                    @Override
                    public void onError(String msg) {
                        AppUtils.logoutToHome(activity);
                    }
                });
            } else if (result == 1) {
                // Local removal happens only on result 1. items.remove relies on VipCustomer
                // equality, so vip must be the same object as the one in the list or equal to it.
                OrderRegisterDb.getInstance(activity).deleteVipCustomerById(vip.getId());
                activity.items.remove(vip);
                // The placeholder appears when the last customer is removed.
                activity.noDataLabel.setVisibility(activity.items.isEmpty() ? View.VISIBLE : View.GONE);
                activity.adapter.notifyDataSetChanged();
            } else {
                // Any other result shows the server's message.
                MessageUtils.showToast(activity, json.optString("message"));
            }
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            WaitDialog.dismissIfShowing();
            MessageUtils.showToast(activity, activity.getString(R.string.error_msg_server_invalid));
        }
    }

    static class CancelEditClickListener implements View.OnClickListener {
        private final VipMngActivity activity;

        CancelEditClickListener(VipMngActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.actionPopup.dismiss();
        }
    }

    /** Opens the customer in AddVipActivity for editing; the result comes back as request 2. */
    static class EditClickListener implements View.OnClickListener {
        private final VipMngActivity activity;
        private final VipCustomer customer;

        EditClickListener(VipMngActivity activity, VipCustomer customer) {
            this.activity = activity;
            this.customer = customer;
        }

        @Override
        public void onClick(View v) {
            // The popup closes first. Without a network the edit screen does not open.
            activity.actionPopup.dismiss();
            if (!MyApplication.getInstance().isNetworkAvailable()) {
                MessageUtils.showToast(activity, activity.getString(R.string.error_msg_no_net));
            } else {
                Intent intent = new Intent(activity, AddVipActivity.class);
                intent.putExtra("editVip", customer);
                intent.setAction("vip_edit");
                // Request code 2 matches the branch in onActivityResult that saves the edited
                // customer.
                activity.startActivityForResult(intent, 2);
            }
        }
    }

    static class DeleteClickListener implements View.OnClickListener {
        private final VipMngActivity activity;
        private final VipCustomer customer;

        DeleteClickListener(VipMngActivity activity, VipCustomer customer) {
            this.activity = activity;
            this.customer = customer;
        }

        @Override
        public void onClick(View v) {
            activity.actionPopup.dismiss();
            // Deleting needs the server, so it is refused offline before the confirm dialog
            // appears.
            if (!MyApplication.getInstance().isNetworkAvailable()) {
                MessageUtils.showToast(activity, activity.getString(R.string.error_msg_no_net));
            } else {
                activity.confirmDelete(customer);
            }
        }
    }

    static class PopupTouchInterceptor implements View.OnTouchListener {
        PopupTouchInterceptor(VipMngActivity activity) {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // true would intercept the touch; the popup handles it itself.
            return false;
        }
    }

    static class PopupDismissListener implements PopupWindow.OnDismissListener {
        private final VipMngActivity activity;

        PopupDismissListener(VipMngActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onDismiss() {
            // Reverses the dimming from showActionPopup, however the popup was closed.
            AppUtils.fadeWindowAlpha(activity, 0.5f, 1f);
        }
    }

    static class ConfirmDeleteListener implements DialogInterface.OnClickListener {
        private final VipMngActivity activity;
        private final VipCustomer customer;

        ConfirmDeleteListener(VipMngActivity activity, VipCustomer customer) {
            this.activity = activity;
            this.customer = customer;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Starts the server delete. The list changes only when DeleteCustomerCallback gets
            // result 1.
            activity.deleteCustomer(customer);
        }
    }

    static class CancelDialogListener implements DialogInterface.OnClickListener {
        CancelDialogListener(VipMngActivity activity) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Cancel only closes the dialog and leaves the customer in place.
            dialog.dismiss();
        }
    }
}
