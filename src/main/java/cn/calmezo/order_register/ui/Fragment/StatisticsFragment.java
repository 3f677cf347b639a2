/*
 * Shows the signed-in account's locally stored orders in a swipe-to-refresh list, with today's and
 * all-time counts of submitted and pending items. Local figures come from OrderRegisterDb when the
 * view is created. A refresh then asks the server for submitted counts and replaces only the
 * submitted number in each label, keeping the locally computed pending numbers. A broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, reloads list and stats after an
 * upload succeeds and can start UploadService, as the upload button also does.
 */
package cn.calmezo.order_register.ui.Fragment;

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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.network.LoginApi;
import cn.calmezo.order_register.core.DividerItemDecoration;
import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.db.OrderRegisterDb;
import cn.calmezo.order_register.util.AppUtils;
import cn.calmezo.order_register.util.Crypto;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.entities.ItemStat;
import cn.calmezo.order_register.entities.OrderInfo;
import cn.calmezo.order_register.service.UploadService;
import cn.calmezo.order_register.widget.pull.BaseViewHolder;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class StatisticsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout emptyLabel;
    private TextView todayLabel, allLabel;
    private StatsAdapter adapter;
    /**
     * Shared by the adapter, every BillViewHolder and the receiver; may be null, which
     * getItemCount and updateEmptyState treat as an empty list.
     */
    private List<OrderInfo> orders;
    private String accountName;
    private UpdateReceiver receiver;
    /**
     * Pairs registration with unregistration: set true once the receiver is registered, cleared
     * before it is unregistered, so neither happens twice.
     */
    private boolean registered = false;

    private Button uploadButton;
    /**
     * Filled by updateStats; loadBillCount later reads their pending counts, so updateStats must
     * have run before a server response arrives, which onViewCreated ensures by calling it before
     * posting the refresh.
     */
    private ItemStat todayStat, allStat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!registered) {
            receiver = new UpdateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("service.update.data");
            // Registered on the host activity, so broadcasts arrive as long as this fragment
            // exists, not only while its view is visible.
            getActivity().registerReceiver(receiver, filter);
            registered = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_stat_order, container, false);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.app_primary_color,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        refreshLayout.setOnRefreshListener(this);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        todayLabel = (TextView) rootView.findViewById(R.id.mTodayStatLabel);
        allLabel = (TextView) rootView.findViewById(R.id.mAllStatLabel);
        emptyLabel = (LinearLayout) rootView.findViewById(R.id.mNoDataLabel);
        uploadButton = (Button) rootView.findViewById(R.id.statOrder_btn_bulkUpload);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When canUpload returns false the click does nothing at all.
                if (MyApplication.getInstance().canUpload()) {
                    getActivity().startService(new Intent(getActivity(), UploadService.class));
                }
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Read before findOrders and updateStats because both query by account; the receiver
        // reuses this same value when reloading.
        accountName = PreferenceUtils.getInstance(getActivity()).getString("key_account");

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), R.drawable.list_divider));

        // Must precede updateEmptyState and adapter creation, since both read orders.
        orders = OrderRegisterDb.getInstance(getActivity()).findOrders(accountName);
        updateEmptyState();
        updateStats(accountName);
        adapter = new StatsAdapter();
        recyclerView.setAdapter(adapter);
        // Posted to the view's queue so the spinner is shown after the layout is attached, then
        // the same path as a manual swipe runs.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                onRefresh();
            }
        });
    }

    /**
     * Rebuilds allStat and todayStat from fresh objects each call, so totals never add onto a
     * previous call. allStat sums submit and toSubmit over every row; todayStat is the row whose
     * date equals the current date, the last such row if several match. Example: rows (earlier
     * day: 3 submitted, 1 pending) and (today: 2, 4) give today 2/4 and all 5/5.
     */
    private void updateStats(String accountName) {
        allStat = new ItemStat();
        todayStat = new ItemStat();
        String currentDate = AppUtils.getCurrentDate();
        List<ItemStat> stats = OrderRegisterDb.getInstance(getActivity()).findItemStats(accountName);
        if (stats != null && stats.size() > 0) {
            for (ItemStat stat : stats) {
                if (TextUtils.equals(currentDate, stat.getDate())) {
                    todayStat = stat;
                }
                allStat.setSubmit(allStat.getSubmit() + stat.getSubmit());
                allStat.setToSubmit(allStat.getToSubmit() + stat.getToSubmit());
            }
            todayLabel.setText(String.format(getString(R.string.lb_today_stat), todayStat.getSubmit(), todayStat.getToSubmit()));
            allLabel.setText(String.format(getString(R.string.lb_all_stat), allStat.getSubmit(), allStat.getToSubmit()));
        } else {
            // No rows at all: both labels show zero submitted and zero pending.
            todayLabel.setText(String.format(getString(R.string.lb_today_stat), 0, 0));
            allLabel.setText(String.format(getString(R.string.lb_all_stat), 0, 0));
        }
    }

    /**
     * Upload button is offered only when there is at least one order; otherwise the empty-state
     * layout takes its place.
     */
    private void updateEmptyState() {
        if (orders != null && orders.size() > 0) {
            emptyLabel.setVisibility(View.GONE);
            uploadButton.setVisibility(View.VISIBLE);
        } else {
            emptyLabel.setVisibility(View.VISIBLE);
            uploadButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is cleared before unregistering so a later call skips unregistration.
        if (receiver != null && registered) {
            registered = false;
            getActivity().unregisterReceiver(receiver);
        }
    }

    @Override
    public void onRefresh() {
        // Offline, the spinner is stopped here; online, loadBillCount's callbacks stop it.
        if (MyApplication.getInstance().isNetworkAvailable()) {
            loadBillCount();
        } else {
            MessageUtils.showToast(getActivity(), getString(R.string.error_msg_server_invalid));
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Requests server bill counts for the target id stored in preferences. A result of 2 triggers
     * a login and retries this method from either login callback, 1 updates the labels, any other
     * value shows the server's message, and unparseable JSON shows a generic error.
     */
    private void loadBillCount() {
        String targetId = PreferenceUtils.getInstance(getActivity()).getString("key_target_id");
        String url = "http://orders.example:8080/supervision/supervisionApp/users/getBillCount?sessionId=" + targetId;

        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(1000L);
        http.send(HttpRequest.HttpMethod.GET,
                url,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // The response may arrive after the fragment is detached, when getActivity
                        // returns null and getString cannot resolve resources, so the callback
                        // does nothing then.
                        if (!isAdded()) {
                            return;
                        }
                        JSONObject json = AppUtils.parseJson(responseInfo.result);
                        if (null != json) {
                            int result = json.optInt("result");
                            if (result == 2) {
                                // log in again, then retry the request
                                LoginApi.LoginCallback callback = new LoginApi.LoginCallback() {
                                    @Override
                                    public void onAccountLogin() {
                                        loadBillCount();
                                    }

                                    @Override
                                    public void onSiteLogin() {
                                        loadBillCount();
                                    }

                                    @Override
                                    public void onError(String error) {
                                        // A failed re-login sends the user out to the home screen
                                        // instead of retrying.
                                        AppUtils.logoutToHome(getContext());
                                    }
                                };
                                AppUtils.setupLogin(getContext(), callback);
                            } else if (result == 1) {
                                JSONObject msgBody = json.optJSONObject("msgBody");
                                int todayCount = msgBody.optInt("userBillCountToday");
                                int totalCount = msgBody.optInt("userBillCount");
                                // Each label mixes the server's submitted count with the local
                                // pending count. Example: server today 7 and local todayStat
                                // pending 2 give today's label the values 7 and 2.
                                todayLabel.setText(String.format(getString(R.string.lb_today_stat), todayCount, todayStat.getToSubmit()));
                                allLabel.setText(String.format(getString(R.string.lb_all_stat), totalCount, allStat.getToSubmit()));
                            } else {
                                String message = json.optString("message");
                                MessageUtils.showToast(getActivity(), message);
                            }
                        } else {
                            MessageUtils.showToast(getActivity(), getActivity().getString(R.string.error_msg_server_invalid));
                        }
                        // Runs for every parsed or unparsed response, including the re-login
                        // branch, so the spinner stops while the login proceeds; the retried
                        // request stops it again when it finishes.
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (!isAdded()) {
                            return;
                        }
                        // Any transport failure gets the same generic server error toast as an
                        // unparseable body.
                        MessageUtils.showToast(getActivity(), getActivity().getString(R.string.error_msg_server_invalid));
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Row view holder; it reads its order straight from the fragment's orders list by position, so
     * that list must match what the adapter last reported.
     */
    class BillViewHolder extends BaseViewHolder {

        private TextView timeText, billNumText, senderText, idText;

        public BillViewHolder(View convertView) {
            super(convertView);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrderInfo info = orders.get(getAdapterPosition());
                }
            });
            timeText = (TextView) convertView.findViewById(R.id.item_tv_time);
            billNumText = (TextView) convertView.findViewById(R.id.item_tv_bill_num);
            senderText = (TextView) convertView.findViewById(R.id.item_tv_sender_name);
            idText = (TextView) convertView.findViewById(R.id.item_tv_id_num);
        }

        @Override
        public void bindData(int position) {
            OrderInfo info = orders.get(position);
            // A service type of zero shows the sender's name and phone; any other type shows the
            // receiver's.
            if (TextUtils.isEmpty(String.valueOf(info.getSvType())) || info.getSvType() == 0)
                senderText.setText(info.getSender() + " " + info.getTel());
            else
                senderText.setText(info.getReceiver() + " " + info.getReceiverTel());
            // The stored id number is decrypted and then masked before display, so the full value
            // is never put on screen.
            String pid = AppUtils.maskIdCard(Crypto.decrypt(info.getPid()));
            timeText.setText(info.getTime());
            billNumText.setText(info.getOid());
            idText.setText(pid);
        }

        @Override
        public void onItemClick(View view, int position) {
        }
    }

    /**
     * Single view type: every row is a BillViewHolder over item_bill, with creation and binding
     * routed through createHolder and bindHolder.
     */
    public class StatsAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((BaseViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bill, parent, false);
            return new BillViewHolder(convertView);
        }

        public void bindHolder(BaseViewHolder holder, int position) {
            holder.bindData(position);
        }

        @Override
        public int getItemCount() {
            // A null list yields zero rows instead of an exception.
            return orders != null ? orders.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }
    }

    /**
     * Reacts to the update broadcast from the service, distinguished by its flag extra.
     */
    private class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String data = intent.getStringExtra("flag");
            if (action.equals("service.update.data")) {
                // After a successful upload the list is reloaded from the database before
                // notifyDataSetChanged, so the adapter never reports a stale size, and the stats
                // are recomputed.
                if ("upload_success".equals(data)) {
                    orders = new ArrayList<>();
                    orders.clear();
                    orders = OrderRegisterDb.getInstance(getActivity()).findOrders(accountName);
                    updateEmptyState();
                    adapter.notifyDataSetChanged();
                    updateStats(accountName);
                }
                // Checked after any reload, so a selected flag starts UploadService only when
                // orders remain and the application allows uploading.
                if (orders != null && orders.size() != 0) {
                    if ("selected".equals(data) && MyApplication.getInstance().canUpload()) {
                        MessageUtils.logDebug("start UploadService from DataReceiver...");
                        Intent uploadIntent = new Intent();
                        uploadIntent.setClass(context, UploadService.class);
                        context.startService(uploadIntent);
                    }
                }
            }
        }
    }

}
