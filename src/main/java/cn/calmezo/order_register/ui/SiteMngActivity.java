package cn.calmezo.order_register.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.core.BaseActivity;
import cn.calmezo.order_register.core.DividerDecoration;
import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.db.DatabaseHelper;
import cn.calmezo.order_register.privilege.BillCallback;
import cn.calmezo.order_register.privilege.BillPresenter;
import cn.calmezo.order_register.util.MessageUtils;

import java.util.ArrayList;
import java.util.List;

public class SiteMngActivity extends BaseActivity
        implements SwipeRefreshLayout.OnRefreshListener, BillCallback{

    private BillPresenter presenter;

    private SiteAdapter adapter;

    List sites;

    private SwipeRefreshLayout refreshLayout;

    @Override
    protected void initContentView() {
        initLayout(R.layout.activity_site_manager, R.string.site_manage_title, -1, 0);
    }

    @Override
    protected void initViews() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        refreshLayout.setOnRefreshListener(this);

        RecyclerView sitesRv = (RecyclerView) findViewById(R.id.rv_site);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        sitesRv.setLayoutManager(linearLayoutManager);

        adapter = new SiteAdapter(this);
        sitesRv.setAdapter(adapter);

        sitesRv.addItemDecoration(new DividerDecoration(this, R.drawable.list_divider));
    }

    @Override
    protected void initData() {
        sites = DatabaseHelper.getInstance(this).getSites(MyApplication.getInstance().currentUser.getId());
        if (sites == null) {
            sites = new ArrayList();
        }

        adapter.c();

        presenter = BillPresenter.getInstance((Activity)this);
        presenter.setCallback((BillCallback) this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        refreshLayout.setRefreshing(true);
        onRefresh();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_add:
            startActivity(new Intent(this, AddSiteActivity.class));
            break;
        }
        return true;
    }

    @Override
    public void onLoadStart() {

    }

    @Override
    public void onSitesLoaded(List sites) {

        this.sites = sites;
        adapter.c();

        refreshLayout.setRefreshing(false);

        DatabaseHelper.getInstance(this).saveSites(sites);

    }

    @Override
    public void onLoadError(String error) {
        MessageUtils.log(error);
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        if(MyApplication.getInstance().isServerConfigured())
            presenter.loadSites();
        else {
            MessageUtils.showToast(this, getString(R.string.error_msg_server_invalid));
            refreshLayout.setRefreshing(false);
        }
    }
}
