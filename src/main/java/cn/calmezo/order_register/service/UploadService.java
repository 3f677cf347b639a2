/*
 * Uploads locally stored orders to a server in batches of at most five, with only one batch in
 * flight at a time. startUpload hands a reusable UploadTask to a single-thread executor. The task
 * reads the current account's pending orders and, if the application allows uploading, calls
 * postOrders, which sends one multipart request holding a JSON message and any image files that
 * exist. The asynchronous HTTP callback passes the reply to handleUploadResponse. On success it
 * updates the daily submit statistics, deletes the uploaded orders and their images, broadcasts,
 * and posts message 1 to UploadHandler for the next batch; on failure it schedules message 1 ten
 * minutes later. The uploading flag, pendingOrders and retryTimes are shared by the task, the
 * callbacks and the handler.
 */
package cn.calmezo.order_register.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.db.OrderRegisterDb;
import cn.calmezo.order_register.entities.ItemStat;
import cn.calmezo.order_register.entities.OrderInfo;
import cn.calmezo.order_register.ui.activity.LoginActivity;
import cn.calmezo.order_register.util.AppUtils;
import cn.calmezo.order_register.util.Crypto;
import cn.calmezo.order_register.util.ImageUtils;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.util.StringUtils;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.http.client.multipart.MultipartEntity;
import com.lidroid.xutils.http.client.multipart.content.FileBody;
import com.lidroid.xutils.http.client.multipart.content.StringBody;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadService extends Service {

    /**
     * A single worker thread means runs of uploadTask never overlap; after onDestroy shuts it
     * down, startUpload stops submitting work.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private UploadTask uploadTask;
    private UploadHandler handler;

    /**
     * Set just before a request is built and cleared on every reply, failure or local exception;
     * UploadTask and handler messages 1 and 2 do nothing while it is true, so the next batch
     * starts only after the previous reply.
     */
    private boolean uploading = false;

    private Context context;
    /**
     * The batch last read from the database; handleUploadResponse uses its size and contents after
     * the reply, so it must still hold the batch that was posted.
     */
    private List<OrderInfo> pendingOrders;

    /**
     * Counts restarts triggered by message 2, which stops at three; message 1 resets it to zero.
     */
    private int retryTimes = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start request records the service as the context used for preferences and the
        // database, then queues one upload attempt; extra starts while a batch is in flight are
        // absorbed by the uploading check in UploadTask.
        context = this;
        startUpload();
        // Returns the default start mode that Service itself chooses.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // shutdown lets a queued or running task finish but refuses new ones, which is why
        // startUpload checks isShutdown before executing.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Task and handler are created once and reused. The handler is built on the thread of the
     * first call, which from onStartCommand is the main thread, so its messages run on the main
     * looper.
     */
    public void startUpload() {
        if (uploadTask == null) {
            uploadTask = new UploadTask();
        }
        if (handler == null) {
            handler = new UploadHandler(this);
        }
        MessageUtils.logDebug(handler.toString());
        // 服务已销毁时不再上传, 下次启动服务时继续
        if (!executor.isShutdown()) {
            executor.execute(uploadTask);
        }
    }

    /**
     * 上传数据
     */
    private void postOrders() {
        String account = PreferenceUtils.getInstance(context).getString("key_account");
        // Re-reads the batch at send time and overwrites pendingOrders, so the reply is matched
        // against exactly the orders that were posted.
        pendingOrders = OrderRegisterDb.getInstance(context).findOrdersLimit(account, 5);
        if (pendingOrders == null || pendingOrders.size() == 0) {
            MessageUtils.logDebug("uploadData no data tobe upload...");
            return;
        }

        if (!MyApplication.getInstance().canUpload()) {
            return;
        }

        // Raised before the request is built, so a handler message arriving in the meantime cannot
        // start a second batch.
        uploading = true;

        try {
            JSONArray jsonArray = new JSONArray();
            MultipartEntity entity = new MultipartEntity();
            for (OrderInfo order : pendingOrders) {
                MessageUtils.logDebug("post order >> " + order.toString());
                JSONObject jsonOrder = new JSONObject();
                jsonOrder.accumulate("billId", order.getOid());
                jsonOrder.accumulate("consignerName", order.getSender());
                jsonOrder.accumulate("consignerTel", order.getTel());
                jsonOrder.accumulate("consigneeName", order.getReceiver());
                jsonOrder.accumulate("consigneeTel", order.getReceiverTel());
                // The ID number is stored encrypted and is decrypted here, so the server receives
                // the plain value.
                jsonOrder.accumulate("idNum", Crypto.decrypt(order.getPid()));
                jsonOrder.accumulate("nation", order.getNation());
                jsonOrder.accumulate("destAddrId", order.getAddrId());
                jsonOrder.accumulate("dest", order.getDest());
                jsonOrder.accumulate("goodsName", order.getGoods());
                jsonOrder.accumulate("goodsQuantity", order.getAmount());
                jsonOrder.accumulate("svType", order.getSvType());
                jsonOrder.accumulate("nameForAgent", order.getCarrieCompany());
                // "男" becomes "1" and "女" becomes "2"; any other value, including null, is sent as
                // an empty string.
                jsonOrder.accumulate("gender", "男".equals(order.getSex()) ? "1" : "女".equals(order.getSex()) ? "2" : "");
                jsonOrder.accumulate("birthday", order.getBirthday());
                jsonOrder.accumulate("nativePlace", order.getBirthplace());
                // When a head picture URL exists it is sent as text, and the headPic file part
                // below is skipped, so an avatar is sent either as a URL or as a file, never both.
                if (order.getHeadPicUrl() != null) {
                    jsonOrder.accumulate("headPicUrl", order.getHeadPicUrl());
                }
                jsonOrder.accumulate("consignerAddr", order.getConsignerAddr());
                jsonOrder.accumulate("frontEndType", 1);
                // 所在地址
                jsonOrder.accumulate("dwSheng", order.getLocalProvince());
                jsonOrder.accumulate("dwShi", order.getLocalCity());
                jsonOrder.accumulate("dwQuxian", order.getLocalDistrict());
                jsonOrder.accumulate("dwDetail", order.getLocalDetailAddr());
                jsonOrder.accumulate("dwLongitude", order.getLocalLongitude());
                jsonOrder.accumulate("dwLatitude", order.getLocalLatitude());
                // 目的地址
                jsonOrder.accumulate("peerSheng", order.getRemoteProvince());
                jsonOrder.accumulate("peerShi", order.getRemoteCity());
                jsonOrder.accumulate("peerQuxian", order.getRemoteDistrict());
                jsonOrder.accumulate("peerDetail", order.getRemoteDetailAddr());

                // 检查是否存在这个URL的图片
                if (!TextUtils.isEmpty(order.getUrl())
                        && new File(order.getUrl()).exists()) {
                    entity.addPart("file", new FileBody(new File(order.getUrl())));
                }
                if (!TextUtils.isEmpty(order.getOrderImgUrl()) && new File(order.getOrderImgUrl()).exists()) {
                    entity.addPart("billPic", new FileBody(new File(order.getOrderImgUrl())));
                }
                if (!TextUtils.isEmpty(order.getAvatarImgUrl()) && new File(order.getAvatarImgUrl()).exists()) {
                    if (order.getHeadPicUrl() == null) {
                        entity.addPart("headPic", new FileBody(new File(order.getAvatarImgUrl())));
                    }
                }
                // Array order follows pendingOrders order.
                jsonArray.put(jsonOrder);
            }
            JSONObject jsonObject = new JSONObject();
            // The session id comes from the "key_target_id" preference, and both flags declare the
            // body as neither compressed nor encrypted.
            jsonObject.accumulate("sessionId", PreferenceUtils.getInstance(context).getString("key_target_id"));
            jsonObject.accumulate("msgBody", jsonArray);
            jsonObject.accumulate("isCompress", "0");
            jsonObject.accumulate("isEncryption", "0");
            // 不记录会话ID
            MessageUtils.logDebug("post batch: " + jsonArray.toString());
            // 加一个JSONString字段
            entity.addPart("jsonMsg", new StringBody(jsonObject.toString(), Charset.forName("UTF-8")));
            RequestParams requestParams = new RequestParams();
            requestParams.setBodyEntity(entity);

            HttpUtils http = new HttpUtils();
            MessageUtils.logDebug("POST_BATCH_ORDER_URL: http://api.example:8080/supervision/supervisionApp/bills");
            // send only queues the request and returns at once; uploading stays true until one of
            // the callbacks below clears it.
            http.send(HttpRequest.HttpMethod.POST,
                    "http://api.example:8080/supervision/supervisionApp/bills",
                    requestParams,
                    new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> info) {
                            handleUploadResponse(info);
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            MessageUtils.logDebug("post fail, " + msg);
                            // 10分钟后继续上传
                            handler.sendEmptyMessageDelayed(1, 600000L);
                            uploading = false;
                            showError(getString(R.string.error_msg_retry_upload));
                        }
                    });
        } catch (JSONException e) {
            // Local build errors clear the flag but schedule no retry, so uploading resumes only
            // on a later start or handler message.
            MessageUtils.logError("JSONException, " + e.getMessage());
            uploading = false;
        } catch (UnsupportedEncodingException e) {
            MessageUtils.logError("UnsupportedEncodingException, " + e.getMessage());
            uploading = false;
        }
    }

    /**
     * The reply's "result" field selects the outcome: 1 means success, 2 means the login is
     * required, and any other value (optInt gives 0 when the field is missing) or an unparsable
     * body means a retry in ten minutes.
     */
    private void handleUploadResponse(ResponseInfo<String> info) {
        MessageUtils.logDebug(info.result);
        JSONObject result = AppUtils.parseJson(info.result);
        if (result != null) {
            int errcode = result.optInt("result");

            switch (errcode) {
                case 1: {
                    // Today's stat row is created if missing, and its submit count rises by the
                    // batch size.
                    ItemStat currentItemStat = OrderRegisterDb.getInstance(context).getOrCreateItemStat(AppUtils.getCurrentDate(), PreferenceUtils.getInstance(context).getString("key_account"));
                    currentItemStat.setSubmit(currentItemStat.getSubmit() + pendingOrders.size());

                    ItemStat yesterdayItemStat = OrderRegisterDb.getInstance(context).findItemStatBeforeToday(PreferenceUtils.getInstance(context).getString("key_account"));

                    if (currentItemStat.getToSubmit() > 0) {
                        // Example: today's toSubmit is 3 and the batch holds 5, so originToSubmit
                        // is -2. Today's value becomes 0, and adding -2 takes 2 off yesterday's
                        // count. If today's value were 7, it would simply become 2.
                        int originToSubmit = currentItemStat.getToSubmit() - pendingOrders.size();
                        if (originToSubmit >= 0) {
                            // 现在的待提交数量不少于本次提交数量
                            currentItemStat.setToSubmit(currentItemStat.getToSubmit() - pendingOrders.size());
                        } else {
                            // 现在的待提交数量比本次提交少，多余的数量减到昨天的待提交统计中
                            currentItemStat.setToSubmit(0);
                            if (yesterdayItemStat != null) {
                                yesterdayItemStat.setToSubmit(originToSubmit + yesterdayItemStat.getToSubmit());
                                OrderRegisterDb.getInstance(context).saveItemStat(yesterdayItemStat);
                            } else {
                                MessageUtils.logDebug("yesterdayStat is null");
                            }
                        }
                    } else {
                        // 没有今天的待提交数量，减到昨天的统计中
                        if (yesterdayItemStat != null) {
                            yesterdayItemStat.setToSubmit(yesterdayItemStat.getToSubmit() - pendingOrders.size());
                            OrderRegisterDb.getInstance(context).saveItemStat(yesterdayItemStat);
                        }
                    }
                    // Today's stat is saved on every success path, after any change to yesterday's
                    // row.
                    OrderRegisterDb.getInstance(context).saveItemStat(currentItemStat);

                    // 从数据库删除已上传的订单, 再查头像是否仍被其他订单使用
                    OrderRegisterDb.getInstance(context).deleteOrders(pendingOrders);

                    // Orders are deleted first, so existsOrderWithAvatar sees only the remaining
                    // orders and keeps an avatar file another order still references. Photo and
                    // bill images are always deleted.
                    for (OrderInfo o : pendingOrders) {
                        if (StringUtils.isNotBlank(o.getUrl())) {
                            ImageUtils.deleteFile(o.getUrl());
                        }
                        if (StringUtils.isNotBlank(o.getOrderImgUrl())) {
                            ImageUtils.deleteFile(o.getOrderImgUrl());
                        }
                        if (StringUtils.isNotBlank(o.getAvatarImgUrl())) {
                            if (!OrderRegisterDb.getInstance(context).existsOrderWithAvatar(o.getAvatarImgUrl())){
                                ImageUtils.deleteFile(o.getAvatarImgUrl());
                            }
                        }
                    }

                    // Lets listeners for "service.update.data" react to a finished batch through
                    // the "flag" extra.
                    Intent intentBrocast = new Intent();
                    intentBrocast.setAction("service.update.data");
                    intentBrocast.putExtra("flag", "upload_success");
                    sendBroadcast(intentBrocast);

                    // 继续下一次上传
                    handler.sendEmptyMessage(1);
                    uploading = false;
                }
                break;

                case 2: {
                    // 去登录
                    uploading = false;
                    PreferenceUtils.getInstance(context).remove("always_online");
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                break;

                default: {
                    // 重新上传
                    uploading = false;
                    handler.sendEmptyMessageDelayed(1, 600000L);
                    showError(getString(R.string.error_msg_retry_upload));
                    MessageUtils.logDebug(getString(R.string.error_msg_retry_upload));
                }
                break;
            }
        } else {
            // 重新上传
            uploading = false;
            handler.sendEmptyMessageDelayed(1, 600000L);
            showError(getString(R.string.error_msg_retry_upload));
            MessageUtils.logDebug(getString(R.string.error_msg_retry_upload));
        }
    }

    private void showError(String msg) {
    }

    /**
     * Runs on the executor thread. If the queue is empty it returns without scheduling anything,
     * which ends the upload chain until startUpload is called again.
     */
    private class UploadTask implements Runnable {
        public void run() {
            if (!uploading) {
                String account = PreferenceUtils.getInstance(context).getString("key_account");
                pendingOrders = OrderRegisterDb.getInstance(context).findOrdersLimit(account, 5);
                if (pendingOrders == null || pendingOrders.size() == 0) {
                    MessageUtils.logDebug("MyThread no data tobe upload...");
                    return;
                }
                if (MyApplication.getInstance().canUpload()) {
                    postOrders();
                }
            }
        }
    }

    /**
     * Holds the service weakly so delayed messages, up to ten minutes out, do not keep a destroyed
     * service alive; messages that arrive after the service is collected are dropped.
     */
    static class UploadHandler extends Handler {
        private final WeakReference<UploadService> service;

        UploadHandler(UploadService service) {
            this.service = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            UploadService s = service.get();
            if (s != null) {
                switch (msg.what) {
                    // 重试上传
                    case 2:
                        MessageUtils.logDebug("service.retryTimes: " + s.retryTimes);
                        // Retries only when idle and when fewer than three retries have happened
                        // since the last message 1.
                        if (!s.uploading && s.retryTimes < 3) {
                            s.retryTimes++;
                            s.startUpload();
                        }
                        break;

                    // 开始上传
                    case 3:
                        // Restarts with no conditions; UploadTask still ignores the request while
                        // a batch is in flight.
                        s.startUpload();
                        break;

                    // 上传下一批
                    case 1:
                        MessageUtils.logDebug("MSG_UPLOAD_NEXT");
                        s.retryTimes = 0;
                        if (!s.uploading) {
                            s.startUpload();
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
