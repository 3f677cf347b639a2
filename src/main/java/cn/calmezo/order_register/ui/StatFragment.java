package cn.calmezo.order_register.ui;

import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.core.DividerDecoration;
import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.db.DatabaseHelper;
import cn.calmezo.order_register.entities.ItemStat;
import cn.calmezo.order_register.util.AppUtils;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.util.PrefsHelper;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;

public class StatFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    String account;
    // ui
    TextView todayStatLabel;

    TextView allStatLabel;

    private LinearLayout noDataLabel;

    private RecyclerView recyclerView;

    private UpdateReceiver updateReceiver;
    private boolean receiverRegistered = false;

    StatAdapter adapter;

    SwipeRefreshLayout refreshLayout;

    List orders;

    ItemStat todayStat;


    ItemStat totalStat;

    @Override
    public void a(Bundle savedInstanceState) {
        if(!receiverRegistered) {
            updateReceiver = new UpdateReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction("service.update.data");
            g().registerReceiver(updateReceiver, filter);
            receiverRegistered = true;
        }
        super.a(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stat_order, container, false);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(this);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        todayStatLabel = (TextView) view.findViewById(R.id.mTodayStatLabel);
        allStatLabel = (TextView) view.findViewById(R.id.mAllStatLabel);

        noDataLabel = (LinearLayout) view.findViewById(R.id.mNoDataLabel);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        account = PrefsHelper.getInstance(g()).getString("key_account", new String[0]);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(g());
        recyclerView.setLayoutManager(linearLayoutManager);
        DividerDecoration divider = new DividerDecoration(g(), R.drawable.list_divider);
        recyclerView.addItemDecoration(divider);

        orders = DatabaseHelper.getInstance(g()).getOrders(account);


        updateNoDataLabel();

        updateStats(account);

        adapter = new StatAdapter(this);
        recyclerView.setAdapter(adapter);

        refreshLayout.setRefreshing(true);

        onRefresh();
    }

    private void updateStats(String account) {
        if(totalStat == null) totalStat = new ItemStat();
        if(todayStat == null) todayStat = new ItemStat();
        String today = AppUtils.getToday();

        List list =DatabaseHelper.getInstance(g()).getStats(account);
        if(list == null || list.size() <= 0) {
            todayStatLabel.setText(String.format(getString(R.string.lb_today_stat), 0, 0));
            allStatLabel.setText(String.format(getString(R.string.lb_all_stat), 0, 0));
        }else {

            for (Object item : list) {
                ItemStat stat = (ItemStat) item;
                if (TextUtils.equals(today, stat.getDate())) {
                    todayStat = stat;
                }

                totalStat.setSubmit(stat.getSubmit());
                totalStat.setToSubmit(stat.getToSubmit());
            }

            todayStatLabel.setText(String.format(getString(R.string.lb_today_stat), todayStat.getSubmit(), todayStat.getToSubmit()));
            allStatLabel.setText(String.format(getString(R.string.lb_all_stat), totalStat.getSubmit(), totalStat.getToSubmit()));
        }
    }

    final void updateNoDataLabel() {
        if (orders != null && orders.size() > 0) {
            noDataLabel.setVisibility(View.GONE);
        } else {
            noDataLabel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void q() {
        if(updateReceiver != null && receiverRegistered)
            g().unregisterReceiver(updateReceiver);
        super.q();
    }

    @Override
    public void onRefresh() {
        if(MyApplication.getInstance().isServerConfigured())
            requestBillCount();
        else {
            MessageUtils.showToast(g(), getString(R.string.error_msg_server_invalid));
            refreshLayout.setRefreshing(false);
        }
    }

    private void requestBillCount(){
        String targetId = PrefsHelper.getInstance(g()).getString("key_targetid", new String[0]);
        String url = "http://203.0.113.10:8080/supervision/supervisionApp/users/getBillCount?sessionId=" + targetId;
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configCurrentHttpCacheExpiry(1000);
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new BillCountCallback(this));
    }
}
