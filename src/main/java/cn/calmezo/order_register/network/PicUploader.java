/*
 * Uploads one local image file as a multipart POST and reports the stored picture's url through an
 * UploadCallback. The body has a jsonMsg text part holding the session id from preferences, and a
 * file part with the image. A wait dialog opens when the request starts and is closed on every
 * outcome. A result of 1 passes msgBody.url to onUploaded; any other result, including 2, or an
 * unreadable body goes to onUploadFailed, with no login retry.
 */
package cn.calmezo.order_register.network;

import android.content.Context;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.util.AppUtils;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.widget.WaitDialog;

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
import java.nio.charset.Charset;

import org.json.JSONObject;

public class PicUploader {
    /**
     * Replaced by each getInstance call and never read here.
     */
    private static PicUploader instance = null;

    private UploadCallback listener;
    private Context context;

    public PicUploader(Context context) {
        this.context = context;
    }

    /**
     * Returns a new uploader every time, so the listener has to be set on the returned object
     * before uploadPic is called.
     */
    public static PicUploader getInstance(Context ctx) {
        instance = new PicUploader(ctx);
        return instance;
    }

    public void setListener(UploadCallback listener) {
        this.listener = listener;
    }

    private void notifySuccess(String url) {
        if (listener != null) listener.onUploaded(url);
    }

    private void notifyFailure(String error) {
        if (listener != null) listener.onUploadFailed(error);
    }

    /**
     * If building the multipart body throws, the error is only logged and the POST is still sent
     * with the empty params.
     */
    public void uploadPic(String localPicPath) {
        RequestParams params = new RequestParams();
        try {
            JSONObject jsonMsg = new JSONObject();
            // The session id goes inside the jsonMsg text part, not in the query string as the GET
            // requests in this package send it.
            jsonMsg.accumulate("sessionId", PreferenceUtils.getInstance(context).getString("key_target_id"));

            MultipartEntity entity = new MultipartEntity();
            entity.addPart("jsonMsg", new StringBody(jsonMsg.toString(), Charset.forName("UTF-8")));
            entity.addPart("file", new FileBody(new File(localPicPath)));

            params.setBodyEntity(entity);

        } catch (Exception e) {
            MessageUtils.logError("set params err, " + e.getMessage());
        }

        // This client is built with a 20 second (20 * 1000 ms) timeout passed to the HttpUtils
        // constructor.
        HttpUtils http = new HttpUtils(20 * 1000);
        http.send(HttpRequest.HttpMethod.POST, "http://server.example:8080/supervision/supervisionApp/pic", params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                // The dialog opens on start, and both onSuccess and onFailure close it first,
                // before anything else runs.
                WaitDialog.showDialog(context, "正在提交");
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                WaitDialog.dismissIfShowing();
                MessageUtils.logDebug(responseInfo.result);
                JSONObject resp = AppUtils.parseJson(responseInfo.result);
                if (resp != null) {
                    int result = resp.optInt("result");
                    // Only result 1 counts as success; 2 and every other value fall through to
                    // onUploadFailed with the server's message.
                    if (result == 1) {
                        JSONObject body = resp.optJSONObject("msgBody");
                        String url = body.optString("url");
                        notifySuccess(url);
                    } else {
                        String err = resp.optString("message");
                        MessageUtils.logDebug(err);
                        notifyFailure(err);
                    }
                } else {
                    notifyFailure(context.getString(R.string.error_msg_server_invalid));
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                WaitDialog.dismissIfShowing();
                // A network failure shows a fixed toast here and still passes the library's msg to
                // the listener.
                MessageUtils.showToast(context, context.getString(R.string.error_msg_server_invalid));
                notifyFailure(msg);
                MessageUtils.logDebug(msg);
            }
        });
    }

    /**
     * onUploaded gets the url from msgBody, and onUploadFailed gets either the server's message, a
     * fixed resource text or the library's failure message.
     */
    public interface UploadCallback {
        void onUploaded(String url);
        void onUploadFailed(String err);
    }
}
