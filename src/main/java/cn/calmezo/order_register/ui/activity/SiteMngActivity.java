/*
 * Lists the sites for the current user. The list starts from the database copy for this leader,
 * then refreshes from SiteApi every time the screen resumes, so a site added in AddSiteActivity
 * appears on return. The intent action decides whether one site (site login) or all sites are
 * loaded, and loaded sites are saved back to the database. Tapping a row opens SiteInfoActivity
 * with that Site as a serializable extra.
 */
package cn.calmezo.order_register.ui.activity;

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

public class SiteMngActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener
        , SiteApi.SiteCallback {
    private SwipeRefreshLayout refreshLayout;
    private SiteAdapter adapter;
    /**
     * Replaced as a whole by each load. The adapter reads this field directly.
     */
    private List<Site> sites;
    private SiteApi presenter;

    @Override
    protected void setLayout() {
        setContentViewWithToolbar(R.layout.activity_site_manager, R.string.site_manage_title, R.menu.menu_site_mng, 0);
    }

    @Override
    protected void initViews() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(this);
        RecyclerView listView = (RecyclerView) findViewById(R.id.rv_site);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);
        adapter = new SiteAdapter();
        listView.setAdapter(adapter);
        listView.addItemDecoration(new DividerItemDecoration(this, R.drawable.list_divider));
    }

    @Override
    protected void initList() {
        // Cached sites show before any network answer. A null result from the database becomes an
        // empty list, so getItemCount never reads null.
        sites = OrderRegisterDb.getInstance(this).getSitesByLeader(MyApplication.getInstance().userInfo.getId());
        if (sites == null) {
            sites = new ArrayList<>();
        }
        adapter.notifyDataSetChanged();
        // onRefresh calls this presenter, so it must exist before any refresh runs.
        presenter = SiteApi.create(this);
        presenter.setCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Posted so the spinner starts once the view is attached. Because it runs on every resume,
        // the list reloads after returning from the add or detail screens.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                onRefresh();
            }
        });
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            // Only opens AddSiteActivity. The reload happens in onResume when the user comes back.
            case R.id.action_add:
                startActivity(new Intent(this, AddSiteActivity.class));
                break;
        }
        return true;
    }

    @Override
    public void onSubmitted() {
    }

    @Override
    public void onSitesLoaded(List<Site> sites) {
        this.sites = sites;
        adapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
        // The fresh list is saved, so the next start can show it from initList.
        OrderRegisterDb.getInstance(this).saveSites(sites);
    }

    @Override
    public void onError(String message) {
        // Errors are only logged here, with no toast. The spinner stops either way.
        MessageUtils.logDebug(message);
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        if (MyApplication.getInstance().isNetworkAvailable()) {
            String action = getIntent().getAction();
            // A site login loads only its own site. Otherwise all sites for the account are
            // loaded.
            if ("siteLogin".equals(action)) {
                presenter.loadSite();
            } else {
                presenter.loadSites();
            }
        } else {
            MessageUtils.showToast(this, getString(R.string.error_msg_no_net));
            refreshLayout.setRefreshing(false);
        }
    }

    class SiteAdapter extends RecyclerView.Adapter<SiteAdapter.SiteViewHolder> implements View.OnClickListener {

        @Override
        public SiteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(SiteMngActivity.this).inflate(R.layout.item_site_pithy, parent, false);
            SiteViewHolder holder = new SiteViewHolder(view);
            view.setOnClickListener(this);
            return holder;
        }

        @Override
        public void onBindViewHolder(SiteViewHolder siteViewHolder, int position) {
            // onClick reads this position tag to find the tapped site.
            siteViewHolder.itemView.setTag(position);
            Site site = sites.get(position);
            // Row numbers are 1-based, so position 0 shows 1.
            siteViewHolder.numText.setText(String.valueOf(position + 1));
            siteViewHolder.nameText.setText(site.getName());
            siteViewHolder.leaderNameText.setText(site.getLeaderName());
            siteViewHolder.leaderTelText.setText(site.getLeaderTel());
            siteViewHolder.addressText.setText(site.getAddr());
            siteViewHolder.officeTelText.setText(site.getOfficeTel());
            if (site.getSiteType() == 1) {
                siteViewHolder.companyNameText.setVisibility(View.VISIBLE);
                siteViewHolder.companyNameText.setText(site.getCompanyName());
            } else {
                siteViewHolder.companyNameText.setVisibility(View.GONE);
            }
            // A courier count of 0 is shown as 1, and any other count as it is. For example, 0
            // shows 1 and 3 shows 3.
            siteViewHolder.employeeAmountText.setText(String.valueOf(site.getCourierCount()==0?1:site.getCourierCount()));
        }

        @Override
        public int getItemCount() {
            return sites.size();
        }

        class SiteViewHolder extends RecyclerView.ViewHolder {
            TextView numText;
            TextView nameText;
            TextView leaderNameText;
            TextView leaderTelText;
            TextView addressText;
            TextView officeTelText;
            TextView companyNameText;
            TextView employeeAmountText;

            public SiteViewHolder(View itemView) {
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

        @Override
        public void onClick(View v) {
            openSiteDetail(v, (Integer) v.getTag());
        }

        private void openSiteDetail(View v, int position) {
            // The Site object is passed whole, so the detail screen can fill its fields before its
            // own refresh.
            Site site = sites.get(position);
            Intent intent = new Intent(SiteMngActivity.this, SiteInfoActivity.class);
            intent.putExtra("site", site);
            startActivity(intent);
        }
    }
}
