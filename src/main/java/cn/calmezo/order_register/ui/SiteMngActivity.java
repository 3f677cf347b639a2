/*
 * Shows the logged-in user's subordinate sites in a pull-to-refresh list. The list first shows the
 * local database copy for the user's id, and every resume reloads it from the server through
 * SiteApi. onSitesLoaded replaces the shared sites field, redraws the list and writes the server
 * copy back to the database. initViews must build the adapter before initList notifies it, and
 * initList must create the presenter before onResume refreshes. The nested adapter reads the
 * activity's sites field on every call, so that field is the one list the screen draws from.
 */
package cn.calmezo.order_register.ui;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.core.BaseActivity;
import cn.calmezo.order_register.core.DividerItemDecoration;
import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.db.OrderRegisterDb;
import cn.calmezo.order_register.entities.Site;
import cn.calmezo.order_register.network.SiteApi;
import cn.calmezo.order_register.util.MessageUtils;

import java.util.ArrayList;
import java.util.List;

public class SiteMngActivity extends BaseActivity
        implements SwipeRefreshLayout.OnRefreshListener, SiteApi.SiteCallback{

    /**
     * Created in initList with this activity as its callback. onRefresh calls loadSites on it, so
     * initList must have run before the first resume.
     */
    private SiteApi presenter;

    private SiteAdapter adapter;

    /**
     * Raw list of Site objects that SiteAdapter casts entry by entry. initList replaces a null
     * database result with an empty list.
     */
    List sites;

    private SwipeRefreshLayout refreshLayout;

    @Override
    protected void setLayout() {
        setContentViewWithToolbar(R.layout.activity_site_manager, R.string.site_manage_title, -1, 0);
    }

    @Override
    protected void initViews() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        // A pull-down gesture reaches onRefresh, the same path that onResume uses.
        refreshLayout.setOnRefreshListener(this);

        RecyclerView sitesRv = (RecyclerView) findViewById(R.id.rv_site);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        sitesRv.setLayoutManager(linearLayoutManager);

        adapter = new SiteAdapter(this);
        sitesRv.setAdapter(adapter);

        sitesRv.addItemDecoration(new DividerItemDecoration(this, R.drawable.list_divider));
    }

    @Override
    protected void initList() {
        // The local copy is keyed by the logged-in user's id, so the list has content before the
        // server answers.
        sites = OrderRegisterDb.getInstance(this).getSitesByLeader(MyApplication.getInstance().userInfo.getId());
        if (sites == null) {
            sites = new ArrayList();
        }

        adapter.notifyDataSetChanged();

        presenter = SiteApi.create(this);
        presenter.setCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // setRefreshing does not call the listener, so onRefresh is called by hand next.
        // onSitesLoaded, onError or the offline branch of onRefresh turns the spinner off again.
        refreshLayout.setRefreshing(true);
        onRefresh();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_add:
            // No result is requested. Coming back to this screen runs onResume, which reloads the
            // list from the server and so picks up the new site.
            startActivity(new Intent(this, AddSiteActivity.class));
            break;
        }
        return true;
    }

    @Override
    public void onSubmitted() {

    }

    @Override
    public void onSitesLoaded(List sites) {

        // The whole list is replaced, not merged. The adapter reads this field, so the notify that
        // follows redraws it with the new entries.
        this.sites = sites;
        adapter.notifyDataSetChanged();

        refreshLayout.setRefreshing(false);

        // Stores the server copy so that initList can show it on the next start, even without a
        // network.
        OrderRegisterDb.getInstance(this).saveSites(sites);

    }

    @Override
    public void onError(String error) {
        // Errors are only logged, and the list keeps what it last showed.
        MessageUtils.logDebug(error);
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        // When there is no network, no request is sent: a toast shows and the spinner stops at
        // once.
        if(MyApplication.getInstance().isNetworkAvailable())
            presenter.loadSites();
        else {
            MessageUtils.showToast(this, getString(R.string.error_msg_server_invalid));
            refreshLayout.setRefreshing(false);
        }
    }

    // 下级网点列表
    static class SiteAdapter extends RecyclerView.Adapter<SiteAdapter.SiteViewHolder> {
        /**
         * Kept so that binding and counting read the activity's current sites field. That way they
         * see the swaps made by initList and onSitesLoaded.
         */
        private SiteMngActivity activity;

        SiteAdapter(SiteMngActivity activity) {
            this.activity = activity;
        }

        @Override
        public SiteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_site_pithy, parent, false);
            return new SiteViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SiteViewHolder holder, int position) {
            Site site = (Site) activity.sites.get(position);
            // Row numbers count from 1, so position 0 shows "1".
            holder.numText.setText(String.valueOf(position + 1));
            holder.nameText.setText(site.getName());
            holder.leaderNameText.setText(site.getLeaderName());
            holder.leaderTelText.setText(site.getLeaderTel());
            holder.addressText.setText(site.getAddr());
            holder.officeTelText.setText(site.getOfficeTel());
            // Only sites of type 1 show a company name. Holders are recycled, so the else branch
            // must hide the view again for a row that showed it before.
            if (site.getSiteType() == 1) {
                holder.companyNameText.setVisibility(View.VISIBLE);
                holder.companyNameText.setText(site.getCompanyName());
            } else {
                holder.companyNameText.setVisibility(View.GONE);
            }
            // A courier count of 0 is shown as 1. For example, 0 shows "1" and 5 shows "5".
            holder.employeeAmountText.setText(String.valueOf(site.getCourierCount() == 0 ? 1 : site.getCourierCount()));
        }

        @Override
        public int getItemCount() {
            return activity.sites.size();
        }

        /**
         * Looks up the row's text views once for each inflated item_site_pithy row, so binding
         * does no view lookups.
         */
        static class SiteViewHolder extends RecyclerView.ViewHolder {
            TextView numText;
            TextView nameText;
            TextView leaderNameText;
            TextView leaderTelText;
            TextView addressText;
            TextView officeTelText;
            TextView companyNameText;
            TextView employeeAmountText;

            SiteViewHolder(View itemView) {
                super(itemView);
                numText = (TextView) itemView.findViewById(R.id.tv_item_num);
                nameText = (TextView) itemView.findViewById(R.id.met_site_name);
                leaderNameText = (TextView) itemView.findViewById(R.id.met_leader_name);
                leaderTelText = (TextView) itemView.findViewById(R.id.met_leader_tel);
                addressText = (TextView) itemView.findViewById(R.id.met_address);
                officeTelText = (TextView) itemView.findViewById(R.id.met_office_tel);
                companyNameText = (TextView) itemView.findViewById(R.id.met_company_name);
                employeeAmountText = (TextView) itemView.findViewById(R.id.met_employee_amount);
            }
        }
    }
}
