/*
 * Shows the account's locally stored orders and two summary lines: today's counts and the all-time
 * counts of submitted and to-submit orders. When the view is created, it reads orders and per-day
 * ItemStat rows from the local database, then asks the server for bill counts. The server's
 * figures replace the submitted numbers, and the to-submit numbers stay local. A receiver
 * registered in onCreate handles the "service.update.data" broadcast. Its upload_success flag
 * reloads orders and stats, and its selected flag starts UploadService when orders are waiting.
 * The nested adapter, callback and receiver all read and write the fragment's package-level
 * fields.
 */
package cn.calmezo.order_register.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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
import cn.calmezo.order_register.core.DividerItemDecoration;
import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.db.OrderRegisterDb;
import cn.calmezo.order_register.entities.ItemStat;
import cn.calmezo.order_register.entities.OrderInfo;
import cn.calmezo.order_register.network.LoginApi;
import cn.calmezo.order_register.service.UploadService;
import cn.calmezo.order_register.util.AppUtils;
import cn.calmezo.order_register.util.Crypto;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.util.PreferenceUtils;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;

import org.json.JSONObject;

public class StatFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * Read from preferences in onViewCreated. The receiver reuses it for reloads.
     */
    String account;
    // ui
    TextView todayStatLabel;

    TextView allStatLabel;

    private LinearLayout noDataLabel;

    private RecyclerView recyclerView;

    private UpdateReceiver updateReceiver;
    /**
     * Stops onCreate from registering twice, and lets onDestroy skip unregistering a receiver that
     * was never registered.
     */
    private boolean receiverRegistered = false;

    StatAdapter adapter;

    SwipeRefreshLayout refreshLayout;

    /**
     * Raw list of OrderInfo shared with StatAdapter and the receiver. It may be null when the
     * database returns nothing, and updateNoDataLabel and getItemCount both allow for that.
     */
    List orders;

    /**
     * Kept between updateStats calls. When no stored row has today's date, the previous value
     * stays; on first use it is an empty ItemStat.
     */
    ItemStat todayStat;


    /**
     * Rebuilt from zero on every updateStats call as the sum over all stored days.
     */
    ItemStat totalStat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The receiver is registered on the host activity, so onDestroy must unregister it from
        // the same activity.
        if(!receiverRegistered) {
            updateReceiver = new UpdateReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction("service.update.data");
            getActivity().registerReceiver(updateReceiver, filter);
            receiverRegistered = true;
        }
        super.onCreate(savedInstanceState);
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

        account = PreferenceUtils.getInstance(getActivity()).getString("key_account");

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        DividerItemDecoration divider = new DividerItemDecoration(getActivity(), R.drawable.list_divider);
        recyclerView.addItemDecoration(divider);

        // Orders must be loaded before updateNoDataLabel runs and before the adapter is attached,
        // because both read this field.
        orders = OrderRegisterDb.getInstance(getActivity()).findOrders(account);


        updateNoDataLabel();

        updateStats(account);

        adapter = new StatAdapter(this);
        recyclerView.setAdapter(adapter);

        // setRefreshing(true) only shows the spinner and does not call the listener, so the next
        // line starts the request itself.
        refreshLayout.setRefreshing(true);

        onRefresh();
    }

    private void updateStats(String account) {
        // The total starts again at zero on each call, so calls made after every upload broadcast
        // do not double-count.
        totalStat = new ItemStat();
        if(todayStat == null) todayStat = new ItemStat();
        String today = AppUtils.getCurrentDate();

        List list =OrderRegisterDb.getInstance(getActivity()).findItemStats(account);
        // With no stat rows, both labels show 0 and 0.
        if(list == null || list.size() <= 0) {
            todayStatLabel.setText(String.format(getString(R.string.lb_today_stat), 0, 0));
            allStatLabel.setText(String.format(getString(R.string.lb_all_stat), 0, 0));
        }else {

            for (Object item : list) {
                ItemStat stat = (ItemStat) item;
                // Dates are matched as exact strings against AppUtils.getCurrentDate(), so stored
                // dates must use the same format.
                if (TextUtils.equals(today, stat.getDate())) {
                    todayStat = stat;
                }

                // For example, rows with submit 3 and to-submit 2 and with submit 4 and to-submit
                // 1 give an all-time label of 7 and 3.
                totalStat.setSubmit(totalStat.getSubmit() + stat.getSubmit());
                totalStat.setToSubmit(totalStat.getToSubmit() + stat.getToSubmit());
            }

            todayStatLabel.setText(String.format(getString(R.string.lb_today_stat), todayStat.getSubmit(), todayStat.getToSubmit()));
            allStatLabel.setText(String.format(getString(R.string.lb_all_stat), totalStat.getSubmit(), totalStat.getToSubmit()));
        }
    }

    final void updateNoDataLabel() {
        // A null or empty list shows the placeholder, and any order hides it.
        if (orders != null && orders.size() > 0) {
            noDataLabel.setVisibility(View.GONE);
        } else {
            noDataLabel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // the flag guards this call.
        if(updateReceiver != null && receiverRegistered)
            getActivity().unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // When there is no network, no request is made: a toast shows and the spinner stops.
        if(MyApplication.getInstance().isNetworkAvailable())
            requestBillCount();
        else {
            MessageUtils.showToast(getActivity(), getString(R.string.error_msg_server_invalid));
            refreshLayout.setRefreshing(false);
        }
    }

    private void requestBillCount(){
        // The stored target id is sent as the sessionId query parameter.
        String targetId = PreferenceUtils.getInstance(getActivity()).getString("key_target_id");
        String url = "http://203.0.113.10:8080/supervision/supervisionApp/users/getBillCount?sessionId=" + targetId;
        HttpUtils httpUtils = new HttpUtils();
        // The HTTP cache for this request expires after 1000 ms, so a refresh a moment later still
        // reaches the server.
        httpUtils.configCurrentHttpCacheExpiry(1000);
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new BillCountCallback(this));
    }

    /**
     * Each path starts with an isAdded check, so the views of a fragment that is no longer
     * attached are never touched.
     */
    static class BillCountCallback extends RequestCallBack<String> {
        private final StatFragment fragment;

        BillCountCallback(StatFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            if (!fragment.isAdded()) {
                return;
            }
            JSONObject json = AppUtils.parseJson(responseInfo.result);
            if (json != null) {
                int result = json.optInt("result");
                if (result == 2) {
                    // log in again, then ask again
                    AppUtils.setupLogin(fragment.getContext(), new LoginApi.LoginCallback() {
                        @Override
                        public void onAccountLogin() {
                            fragment.requestBillCount();
                        }

                        @Override
                        public void onSiteLogin() {
                            fragment.requestBillCount();
                        }

                        @Override
                        public void onError(String error) {
                            // A failed re-login ends the session and returns to the home screen
                            // instead of retrying.
                            AppUtils.logoutToHome(fragment.getContext());
                        }
                    });
                } else if (result == 1) {
                    // With result 1, the submitted counts come from msgBody and the to-submit
                    // counts keep the local values from updateStats. For example, a server
                    // today-count of 12 with a local to-submit of 3 shows as 12 and 3.
                    JSONObject msgBody = json.optJSONObject("msgBody");
                    fragment.todayStatLabel.setText(String.format(fragment.getString(R.string.lb_today_stat),
                            msgBody.optInt("userBillCountToday"), fragment.todayStat.getToSubmit()));
                    fragment.allStatLabel.setText(String.format(fragment.getString(R.string.lb_all_stat),
                            msgBody.optInt("userBillCount"), fragment.totalStat.getToSubmit()));
                } else {
                    // Any other result shows the server's own message text.
                    MessageUtils.showToast(fragment.getActivity(), json.optString("message"));
                }
            } else {
                MessageUtils.showToast(fragment.getActivity(), fragment.getString(R.string.error_msg_server_invalid));
            }
            // The spinner stops on every path that gets here, including the re-login branch, where
            // the repeated request is still running.
            fragment.refreshLayout.setRefreshing(false);
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            if (!fragment.isAdded()) {
                return;
            }
            MessageUtils.showToast(fragment.getActivity(), fragment.getString(R.string.error_msg_server_invalid));
            fragment.refreshLayout.setRefreshing(false);
        }
    }

    static class StatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final StatFragment fragment;

        StatAdapter(StatFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows use item_bill. The holder is an empty anonymous subclass because
            // RecyclerView.ViewHolder is abstract, and binding looks up the views by id each time.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bill, parent, false);
            return new RecyclerView.ViewHolder(itemView) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            OrderInfo info = (OrderInfo) fragment.orders.get(position);
            TextView senderText = (TextView) holder.itemView.findViewById(R.id.item_tv_sender_name);
            // An svType of 0 shows the sender and their phone, and any other type shows the
            // receiver and their phone. The stored pid is decrypted and then masked by
            // AppUtils.maskIdCard before display.
            if (info.getSvType() == 0)
                senderText.setText(info.getSender() + " " + info.getTel());
            else
                senderText.setText(info.getReceiver() + " " + info.getReceiverTel());
            ((TextView) holder.itemView.findViewById(R.id.item_tv_time)).setText(info.getTime());
            ((TextView) holder.itemView.findViewById(R.id.item_tv_bill_num)).setText(info.getOid());
            ((TextView) holder.itemView.findViewById(R.id.item_tv_id_num)).setText(
                    AppUtils.maskIdCard(Crypto.decrypt(info.getPid())));
        }

        @Override
        public int getItemCount() {
            // Returns 0 when findOrders gave null.
            return fragment.orders != null ? fragment.orders.size() : 0;
        }
    }

    /**
     * Holds a reference to the fragment, and stays registered until the fragment's onDestroy.
     */
    static class UpdateReceiver extends BroadcastReceiver {
        private final StatFragment fragment;

        UpdateReceiver(StatFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag extra says which event the broadcast reports. It is only used once the
            // action name matches.
            String data = intent.getStringExtra("flag");
            if ("service.update.data".equals(intent.getAction())) {
                // After a successful upload the stored orders shrink. The list, the placeholder
                // and both stat labels are rebuilt from the database in that order, the labels
                // last.
                if ("upload_success".equals(data)) {
                    fragment.orders = OrderRegisterDb.getInstance(context).findOrders(fragment.account);
                    fragment.updateNoDataLabel();
                    fragment.adapter.notifyDataSetChanged();
                    fragment.updateStats(fragment.account);
                }
                // A "selected" flag starts the service only when orders are waiting and
                // MyApplication.canUpload() allows it.
                if (fragment.orders != null && fragment.orders.size() != 0
                        && "selected".equals(data) && MyApplication.getInstance().canUpload()) {
                    MessageUtils.logDebug("start UploadService from DataReceiver...");
                    context.startService(new Intent(context, UploadService.class));
                }
            }
        }
    }
}
