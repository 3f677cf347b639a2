/*
 * Uploads locally stored orders to the server in batches of up to five, one batch at a time. Each
 * start command queues UploadTask on a single-thread executor. Unless a post is already in flight,
 * the task calls uploadOrders, which sends a multipart request: a JSON array of orders plus their
 * image files. On success, the per-day ItemStat counts are updated, the orders and their images
 * are deleted, upload_success is broadcast and UploadHandler starts the next batch at once. A
 * result of 2 opens LoginActivity, and any other outcome retries in ten minutes. The uploading
 * flag links these steps so that only one batch is ever posted.
 */
package cn.calmezo.order_register.ui;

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
import cn.calmezo.order_register.util.AppUtils;
import cn.calmezo.order_register.util.StringUtils;
import cn.calmezo.order_register.util.ImageUtils;
import cn.calmezo.order_register.util.Crypto;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.util.PreferenceUtils;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadService extends Service{

	/**
	 * The batch being posted. handleUploadResponse uses its size and its entries, so it must stay
	 * unchanged until the response arrives.
	 */
	List pendingOrders;

	/**
	 * A single thread, so queued UploadTask runs never overlap.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Created in startUpload, which first runs from onStartCommand on the main thread, so its
	 * messages are handled on that thread.
	 */
	Handler handler;

	private UploadTask uploadTask;

	Context context;

	/**
	 * Set before the post and cleared on every response path and error path. UploadTask and
	 * UploadHandler do nothing while it is true.
	 */
	boolean uploading = false;

	int retryCount = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		this.context = this;
		startUpload();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// No new tasks are accepted after this, and startUpload checks isShutdown so it does not
		// queue one.
		executor.shutdown();
		super.onDestroy();
	}

	public void startUpload(){
		// The same task and handler are reused across start commands.
		if(uploadTask == null)
			uploadTask = new UploadTask(this);
		if(handler == null)
			handler = new UploadHandler(this);

		MessageUtils.logDebug(handler.toString());

		// 服务已销毁时不再上传, 下次启动服务时继续
		if (!executor.isShutdown())
			executor.execute(uploadTask);
	}


	final void uploadOrders(){

		String account = PreferenceUtils.getInstance(context).getString("key_account");
		// At most five orders go in one batch. The rest wait for the next run, which message 1
		// starts.
		pendingOrders = OrderRegisterDb.getInstance(context)
				.findOrdersLimit(account, 5);
		if(pendingOrders == null || pendingOrders.size() == 0){
			MessageUtils.logDebug("uploadData no data tobe upload...");
			return;
		}

		// Returns quietly when uploads are not allowed. No retry is scheduled, so only a later
		// start command tries again.
		if (!MyApplication.getInstance().canUpload()) {
			return;
		}

		// Marked busy before the request is built. The catch blocks below clear the flag, because
		// no response will come for a request that was never sent.
		uploading = true;
		try {
			JSONArray jsonArray = new JSONArray();

			com.lidroid.xutils.http.client.multipart.MultipartEntity multipartEntity =
					new com.lidroid.xutils.http.client.multipart.MultipartEntity();

			for (Object item : pendingOrders) {

				OrderInfo order = (OrderInfo) item;
				MessageUtils.logDebug("post order >> " + order.toString());
				JSONObject jsonObject = new JSONObject();

				jsonObject.accumulate("billId", order.getOid());
				jsonObject.accumulate("consignerName", order.getSender());
				jsonObject.accumulate("consignerTel", order.getTel());
				jsonObject.accumulate("consigneeName", order.getReceiver());
				jsonObject.accumulate("consigneeTel", order.getReceiverTel());
				// The stored pid is decrypted, so the request carries the plain ID number.
				jsonObject.accumulate("idNum", Crypto.decrypt(order.getPid()));
				jsonObject.accumulate("nation", order.getNation());
				jsonObject.accumulate("destAddrId", order.getAddrId());
				jsonObject.accumulate("dest", order.getDest());
				jsonObject.accumulate("goodsName", order.getGoods());
				jsonObject.accumulate("goodsQuantity", order.getAmount());
				jsonObject.accumulate("svType", order.getSvType());
				jsonObject.accumulate("nameForAgent", order.getCarrieCompany());
				// The two sex values map to "1" and "2". Anything else, including null, sends an
				// empty string.
				jsonObject.accumulate("gender", "男".equals(order.getSex()) ? "1" :
						("女".equals(order.getSex()) ? "2" : ""));
				jsonObject.accumulate("birthday", order.getBirthday());
				jsonObject.accumulate("nativePlace", order.getBirthplace());
				jsonObject.accumulate("consignerAddr", order.getConsignerAddr());
				jsonObject.accumulate("frontEndType", 1);
				
				// An image is attached only if its path is set and the file still exists. Every
				// order adds parts under the same names, so a batch can carry several parts named
				// file, billPic or headPic.
				if (!TextUtils.isEmpty(order.getUrl())
						&& new File(order.getUrl()).exists()) {
					com.lidroid.xutils.http.client.multipart.content.FileBody goodsImageFileBody =
							new com.lidroid.xutils.http.client.multipart.content.FileBody(new File(order.getUrl()));
					multipartEntity.addPart("file", goodsImageFileBody);
				}

				if (!TextUtils.isEmpty(order.getOrderImgUrl())
						&& new File(order.getOrderImgUrl()).exists()) {
					com.lidroid.xutils.http.client.multipart.content.FileBody orderImageFileBody =
							new com.lidroid.xutils.http.client.multipart.content.FileBody(new File(order.getOrderImgUrl()));
					multipartEntity.addPart("billPic", orderImageFileBody);
				}
				if (!TextUtils.isEmpty(order.getAvatarImgUrl())
						&& new File(order.getAvatarImgUrl()).exists()) {
					com.lidroid.xutils.http.client.multipart.content.FileBody avatarImageFileBody =
							new com.lidroid.xutils.http.client.multipart.content.FileBody(new File(order.getAvatarImgUrl()));
					multipartEntity.addPart("headPic", avatarImageFileBody);
				}

				jsonArray.put(jsonObject);
			}

			JSONObject finalObject = new JSONObject();
			// The stored target id is sent as the sessionId.
			finalObject.accumulate("sessionId", PreferenceUtils.getInstance(context).getString("key_target_id"));
			finalObject.accumulate("msgBody", jsonArray);
			finalObject.accumulate("isCompress", "0");
			finalObject.accumulate("isEncryption", "0");	//0表示不加密
			// the session id stays out of the log
			MessageUtils.logDebug("post batch: " + jsonArray.toString());

			// The whole JSON document travels as the UTF-8 text part jsonMsg, next to the image
			// parts.
			com.lidroid.xutils.http.client.multipart.content.StringBody sb =
					new com.lidroid.xutils.http.client.multipart.content.StringBody(finalObject.toString(), Charset.forName("UTF-8"));
			multipartEntity.addPart("jsonMsg", sb);

			com.lidroid.xutils.http.RequestParams requestParams = new com.lidroid.xutils.http.RequestParams();
			requestParams.setBodyEntity(multipartEntity);

			com.lidroid.xutils.HttpUtils httpUtils = new com.lidroid.xutils.HttpUtils();
			MessageUtils.logDebug("POST_BATCH_ORDER_URL: http://203.0.113.10:8080/supervision/supervisionApp/bills");
			// The send is asynchronous. UploadCallback receives the outcome, and uploading stays
			// true until then.
			httpUtils.send(com.lidroid.xutils.http.client.HttpRequest.HttpMethod.POST,
					"http://203.0.113.10:8080/supervision/supervisionApp/bills", requestParams, new UploadCallback(this));

		} catch (org.json.JSONException e) {
			// After a JSON or encoding error no retry is scheduled. The orders stay in the
			// database for a later start.
			MessageUtils.logError("JSONException, " + e.getMessage());
			uploading = false;
		}catch (UnsupportedEncodingException e) {
			MessageUtils.logError("UnsupportedEncodingException, " + e.getMessage());
			uploading = false;
		}
	}

	private void handleUploadResponse(ResponseInfo response) {

		MessageUtils.logDebug((String)response.result);

		JSONObject json =  AppUtils.parseJson((String)response.result);
		if(json != null) {
			int result = json.optInt("result");
			json.optString("message");
			switch (result) {
				case 1:
					//update online info to local
					ItemStat stat = OrderRegisterDb.getInstance(context).getOrCreateItemStat(
							AppUtils.getCurrentDate(),
							PreferenceUtils.getInstance(context).getString("key_account"));
					// Today's row gains the batch size as submitted. For example, submit 4 plus a
					// batch of 5 becomes 9.
					stat.setSubmit(stat.getSubmit() + pendingOrders.size());

					ItemStat yesterdayStat = OrderRegisterDb.getInstance(context).findItemStatBeforeToday(
							PreferenceUtils.getInstance(context).getString("key_account"));
					// To-submit is taken from today first, and any shortfall from the earlier row.
					// For example, today 3 with a batch of 5 gives a delta of -2, so today becomes
					// 0 and the earlier row loses 2.
					if (stat.getToSubmit() > 0) {
						int delta = stat.getToSubmit() - pendingOrders.size();
						if(delta >=0){
							stat.setToSubmit(stat.getToSubmit() - pendingOrders.size());
						}else{
							stat .setToSubmit(0);
							if(yesterdayStat != null) {
								yesterdayStat.setToSubmit(delta + yesterdayStat.getToSubmit());
								OrderRegisterDb.getInstance(context).saveItemStat(yesterdayStat);
							}else
								MessageUtils.logDebug("yesterdayStat is null");
						}
					}else{
						// When nothing is pending today, the whole batch comes off the earlier
						// row. If there is no such row, nothing is adjusted.
						if(yesterdayStat != null) {
							yesterdayStat.setToSubmit(yesterdayStat.getToSubmit() - pendingOrders.size());
							OrderRegisterDb.getInstance(context).saveItemStat(yesterdayStat);
						}
					}

					OrderRegisterDb.getInstance(context).saveItemStat(stat);

					// The orders are deleted before their files. So when the avatar check runs,
					// only the orders that remain can share an avatar path.
					OrderRegisterDb.getInstance(context).deleteOrders(pendingOrders);
					for (Object item : pendingOrders) {
						OrderInfo order = (OrderInfo) item;
						if (StringUtils.isNotBlank(order.getUrl())) {
							ImageUtils.deleteFile(order.getUrl());
						}
						if (StringUtils.isNotBlank(order.getOrderImgUrl())) {
							ImageUtils.deleteFile(order.getOrderImgUrl());
						}
						if (StringUtils.isNotBlank(order.getAvatarImgUrl())) {
							boolean shared = OrderRegisterDb.getInstance(context).existsOrderWithAvatar(
									order.getAvatarImgUrl());
							if (!shared) {
								ImageUtils.deleteFile(order.getAvatarImgUrl());
							}

						}
					}

					// StatFragment's receiver reloads its orders and stats on this broadcast.
					Intent data = new Intent();
					data.setAction("service.update.data");
					data.putExtra("flag", "upload_success");
					sendBroadcast(data);

					// Message 1 makes UploadHandler start the next batch with no delay. When a run
					// finds no orders, uploadOrders returns and the chain ends.
					handler.sendEmptyMessage(1);

					uploading = false;

					break;
				case 2:
					// A result of 2 clears the always_online preference and opens LoginActivity
					// with FLAG_ACTIVITY_NEW_TASK, because a service has no task of its own. No
					// retry is scheduled.
					uploading = false;
					PreferenceUtils.getInstance(context).remove("always_online");
					Intent intent = new Intent(context, LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					break;
				default:
					uploading = false;
					// 10 * 60 * 1000 = 600000 ms, which is ten minutes before message 1 tries
					// again.
					handler.sendEmptyMessageDelayed(1, 10 * 60 * 1000);
					showMessage(getString(R.string.error_msg_retry_upload));
					MessageUtils.logDebug(getString(R.string.error_msg_retry_upload));
					break;
			}
		}else {
			// A reply that cannot be parsed is treated like a rejected one.
			uploading = false;
			handler.sendEmptyMessageDelayed(1, 10 * 60 * 1000);
			showMessage(getString(R.string.error_msg_retry_upload));
			MessageUtils.logDebug(getString(R.string.error_msg_retry_upload));
		}
	}

	private void showMessage(String error) {
	}

	/**
	 * Runs on the executor thread. The uploading check drops a run while a batch is still waiting
	 * for its response.
	 */
	static class UploadTask implements Runnable {
		private final UploadService service;

		UploadTask(UploadService service) {
			this.service = service;
		}

		@Override
		public void run() {
			if (!service.uploading) {
				service.uploadOrders();
			}
		}
	}

	static class UploadHandler extends Handler {
		/**
		 * A weak reference, so delayed messages do not keep a destroyed service alive. Once the
		 * reference is cleared, a message does nothing.
		 */
		private final WeakReference<UploadService> serviceRef;

		UploadHandler(UploadService service) {
			this.serviceRef = new WeakReference<UploadService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			UploadService service = serviceRef.get();
			// 1: upload the next batch
			if (service != null && msg.what == 1) {
				service.retryCount = 0;
				if (!service.uploading) {
					service.startUpload();
				}
			}
		}
	}

	/**
	 * Both callbacks must leave uploading false, or later runs would be skipped.
	 */
	static class UploadCallback extends RequestCallBack<String> {
		private final UploadService service;

		UploadCallback(UploadService service) {
			this.service = service;
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			service.handleUploadResponse(responseInfo);
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			MessageUtils.logDebug("post fail, " + msg);
			// 10分钟后继续上传
			service.handler.sendEmptyMessageDelayed(1, 10 * 60 * 1000);
			service.uploading = false;
			service.showMessage(service.getString(R.string.error_msg_retry_upload));
		}
	}
}
