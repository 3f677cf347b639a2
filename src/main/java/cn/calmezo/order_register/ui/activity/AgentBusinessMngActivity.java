/*
 * Shows the current site's carrier companies in a refreshable list and lets the user add, rename
 * and delete them through AgentCfgManager. Rows cached in the local database fill the list first,
 * and a refresh then asks the presenter for the server copy. The presenter's callbacks write
 * results into the cache and the list. Tapping a row toggles a bottom popup whose edit and delete
 * entries open dialogs that call the presenter. selectedAgent carries the renamed entity from the
 * edit dialog to onUpdated.
 */
package cn.calmezo.order_register.ui.activity;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.core.BaseListActivity;
import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.db.OrderRegisterDb;
import cn.calmezo.order_register.entities.AgentCfg;
import cn.calmezo.order_register.entities.Site;
import cn.calmezo.order_register.network.AgentCfgManager;
import cn.calmezo.order_register.util.AppUtils;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.widget.ClearEditText;
import cn.calmezo.order_register.widget.pull.BaseViewHolder;

import java.util.List;

public class AgentBusinessMngActivity extends BaseListActivity<AgentCfg> implements AgentCfgManager.AgentCfgCallback {
    private AgentCfgManager presenter;
    /**
     * Set by the edit dialog's confirm button and saved to the cache by onUpdated; it holds only
     * the latest add or edit.
     */
    private AgentCfg selectedAgent;
    /**
     * Switched by whether there are rows: initList hides it only when the cache has rows, and
     * onLoaded shows or hides it after each load.
     */
    private LinearLayout emptyLabelView;
    /**
     * Kept as a field so togglePopup can tell whether the option popup is open, and so the popup's
     * own buttons can dismiss it.
     */
    private PopupWindow popupWindow;

    @Override
    protected void setLayout() {
        // The menu's add item is handled in onMenuItemClick.
        setContentViewWithToolbar(R.layout.activity_business_manager, R.string.business_mng_title,
                R.menu.menu_site_mng, 0);
    }

    @Override
    protected void initViews() {
        super.initViews();
        emptyLabelView = (LinearLayout) findViewById(R.id.bm_ll_emptyLabel);
    }

    @Override
    protected void initList() {
        super.initList();
        // The presenter and its callback must be set before any refresh reaches onLoad, which uses
        // the presenter.
        presenter = AgentCfgManager.create(this);
        presenter.setCallback(this);
        // The application's site must already be set, since its id is read here without a null
        // check.
        Site site = MyApplication.getInstance().site;
        // Cached rows for this site become the list; the adapter is notified and the empty label
        // hidden only when there is at least one row.
        items = OrderRegisterDb.getInstance(context).getAgentCfgsBySite(site.getId());
        if (items != null && !items.isEmpty()){
            adapter.notifyDataSetChanged();
            emptyLabelView.setVisibility(View.GONE);
        }
        // Starts a refresh so the server list replaces the cached rows through onLoaded.
        recycler.setRefreshing();
    }

    @Override
    public void onLoad(int loadState) {
        // loadState is ignored, so every load fetches the full list again.
        presenter.loadAgentCfgs();
    }

    @Override
    protected BaseViewHolder createViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bussiness, parent, false);
        return new AgentViewHolder(view);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only the add action is handled, and every item click reports as consumed.
        switch (item.getItemId()){
            case R.id.action_add:
                showEditDialog(null);
                break;
        }
        return true;
    }

    /**
     * A null agent means add a new company; otherwise the dialog renames that agent. The dialog
     * cannot be cancelled, so only its two buttons close it.
     */
    private void showEditDialog(final AgentCfg agent) {
        final Dialog dialog = new Dialog(AgentBusinessMngActivity.this, R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_add_employee);
        TextView titleView = (TextView) dialog.findViewById(R.id.dialog_title);
        if (agent == null){
            titleView.setText("添加承运公司");
        } else {
            titleView.setText("修改承运公司["+agent.getName()+"]");
        }
        final ClearEditText nameEdit = (ClearEditText) dialog.findViewById(R.id.dialog_add_employee_edt_tel_num);
        if (agent != null){
            nameEdit.setText(agent.getName());
        }
        dialog.findViewById(R.id.dialog_add_employee_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dialog_add_employee_btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only empty text is rejected; a name of spaces passes TextUtils.isEmpty.
                String name = nameEdit.getText().toString();
                if (!TextUtils.isEmpty(name)){
                    dialog.dismiss();
                    if (agent == null){
                        // A new entity is tied to the current site and the logged-in user. onAdded
                        // then reloads the whole list instead of inserting this object.
                        selectedAgent = new AgentCfg();
                        selectedAgent.setName(name);
                        selectedAgent.setSiteId(MyApplication.getInstance().site.getId());
                        selectedAgent.setOperatorId(MyApplication.getInstance().userInfo.getId());
                        presenter.addAgentCfg(selectedAgent);
                    } else {
                        // The row's own object is renamed before the server replies; onUpdated
                        // then saves it and redraws.
                        selectedAgent = agent;
                        selectedAgent.setName(name);
                        presenter.updateAgentCfg(selectedAgent);
                    }
                } else {
                    MessageUtils.showToast(AgentBusinessMngActivity.this, "公司名称不能为空");
                    // Moves the dialog content from 0 to 5 dp sideways; CycleInterpolator(5)
                    // repeats that 5 times in 1000 ms, about 200 ms per shake.
                    TranslateAnimation shake = new TranslateAnimation(0,
                            AppUtils.dpToPx(AgentBusinessMngActivity.this, 5), 0, 0);
                    shake.setInterpolator(new CycleInterpolator(5));
                    shake.setDuration(1000);
                    LinearLayout contentView = (LinearLayout)dialog.findViewById(R.id.dialog_add_employee_ll_content);
                    contentView.clearFocus();
                    contentView.setAnimation(shake);
                }
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onLoaded(List<AgentCfg> agentCfgs) {
        // The cache is written under the site id stored in preferences, not the MyApplication site
        // used by initList.
        String siteId = PreferenceUtils.getInstance(this).getString("key_site_id");
        // The cache is replaced before the empty check. An empty or null server result still
        // reaches replaceAgentCfgs, which keeps the cached rows then; the list on screen is emptied.
        OrderRegisterDb.getInstance(context).replaceAgentCfgs(agentCfgs, siteId);
        // Stops the refresh indicator whatever the result.
        recycler.finishLoading();
        if (agentCfgs == null || agentCfgs.size() == 0){
            emptyLabelView.setVisibility(View.VISIBLE);
            // The server's list itself becomes items, so the screen matches the empty result.
            items = agentCfgs;
            adapter.notifyDataSetChanged();
            return;
        }
        emptyLabelView.setVisibility(View.GONE);
        items = agentCfgs;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onError(String message) {
        // Only stops the indicator; the list and cache keep their contents, and the message is not
        // shown.
        recycler.finishLoading();
    }

    @Override
    public void onAdded() {
        // Reloads from the server so the new company appears as the server returns it.
        recycler.setRefreshing();
    }

    @Override
    public void onDeleted(AgentCfg agent) {
        OrderRegisterDb.getInstance(this).deleteAgentCfg(agent);
        // List.remove(Object) matches by equals, so the row goes only if the agent passed back
        // equals one in items.
        items.remove(agent);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onUpdated() {
        // The list already holds the renamed object, so saving it and redrawing is enough.
        OrderRegisterDb.getInstance(this).saveAgentCfg(selectedAgent);
        adapter.notifyDataSetChanged();
    }


    /**
     * Tapping any row while the popup is open only closes it; otherwise a new popup is built for
     * the tapped row.
     */
    private void togglePopup(final AgentCfg agent) {
        if (popupWindow != null && popupWindow.isShowing()){
            if (popupWindow.isShowing()){
                popupWindow.dismiss();
            }
        } else {
            showOptionPopup(agent);
        }
    }

    private void showOptionPopup(final AgentCfg agent) {
        View popupContent = getLayoutInflater().inflate(R.layout.pop_dialog_user_option, null);

        TextView cancelView = (TextView) popupContent.findViewById(R.id.pw_tv_cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // The edit and delete entries are relabelled as 修改 and 删除 here.
        TextView updateView = (TextView) popupContent.findViewById(R.id.pw_tv_resetPwd);
        updateView.setText("修改");
        updateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // Both entries close the popup first and then stop with a toast when there is no
                // network, so no dialog opens offline.
                if (!MyApplication.getInstance().isNetworkAvailable()){
                    MessageUtils.showToast(context, getString(R.string.error_msg_no_net));
                    return;
                }
                showEditDialog(agent);
            }
        });

        TextView deleteView = (TextView) popupContent.findViewById(R.id.pw_tv_fire);
        deleteView.setText("删除");
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                if (!MyApplication.getInstance().isNetworkAvailable()){
                    MessageUtils.showToast(context, getString(R.string.error_msg_no_net));
                    return;
                }
                showDeleteDialog(agent);
            }
        });

        popupWindow = new PopupWindow(popupContent, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A transparent background together with focus lets the popup close on an outside touch or
        // the back key.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(R.style.pop_win_anim_style);

        // Dims the window from 1 to 0.5 alpha. The dismiss listener undoes it, so any way of
        // closing the popup restores brightness.
        AppUtils.fadeWindowAlpha(this, 1f, 0.5f);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppUtils.fadeWindowAlpha(activity, 0.5f, 1f);
            }
        });

        popupWindow.showAtLocation((View) findViewById(R.id.bm_ll_content), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Confirming only asks the presenter to delete; the row stays until onDeleted removes it.
     */
    private void showDeleteDialog(final AgentCfg agent) {
        final Dialog dialog = new Dialog(AgentBusinessMngActivity.this, R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_logout);
        TextView messageView = (TextView) dialog.findViewById(R.id.dialog_tv_message);
        messageView.setText("确认删除承运公司["+agent.getName()+"]?");
        dialog.findViewById(R.id.dialog_logout_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dialog_logout_btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.deleteAgentCfg(agent);
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Reads from items by position when binding, so it always shows whatever list is current.
     */
    class AgentViewHolder extends BaseViewHolder {
        private TextView nameView;

        public AgentViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.item_business_tv_site_name);
        }

        @Override
        public void bindData(int position) {
            nameView.setText(items.get(position).getName());
        }

        @Override
        public void onItemClick(View view, int position) {
            togglePopup(items.get(position));
        }
    }
}
