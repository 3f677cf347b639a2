/*
 * Lists, adds, modifies and deletes AgentCfg records through the server's agentCfgs endpoint, and
 * reports outcomes to one registered AgentCfgCallback. Each call sends one xUtils HTTP request,
 * shows a wait dialog while it runs, and reads the integer result field of the JSON reply. A
 * result of 1 means success and fires the matching callback; 2 means the session has ended, so the
 * code logs in again and repeats the same call; any other value just shows the server's message.
 * Every request carries the session id stored under key_target_id, in the JSON body for POSTs and
 * in the query string for GETs.
 */
package cn.calmezo.order_register.network;

import android.app.Activity;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.entities.AgentCfg;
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

import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

// agentCfgs 接口：
//    GET     查询所有承运公司
//    POST    创建承运公司

public class AgentCfgManager {
    private static AgentCfgManager instance;

    /**
     * Used as the context for dialogs, toasts and strings, to read preferences, and as the target
     * of a re-login or logout.
     */
    private Activity activity;
    /**
     * Holds one listener at a time. With none set, every notify helper does nothing, so results
     * appear only as toasts.
     */
    private AgentCfgCallback callback;
    public AgentCfgManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Builds a new manager for the given activity on every call and replaces the stored static
     * instance instead of reusing it.
     */
    public static AgentCfgManager create(Activity activity) {
        instance = new AgentCfgManager(activity);
        return instance;
    }

    public void setCallback(AgentCfgCallback callback) {
        this.callback = callback;
    }

    /**
     * The notify helpers check for a missing callback, so requests can run before setCallback or
     * without it.
     */
    private void notifyLoaded(List<AgentCfg> agentCfgs) {
        if(callback != null) {
            callback.onLoaded(agentCfgs);
        }
    }

    private void notifyError(String error) {
        if(callback != null) {
            callback.onError(error);
        }
    }

    private void notifyAdded() {
        if(callback != null){
            callback.onAdded();
        }
    }

    private void notifyDeleted(AgentCfg agentCfg) {
        if(callback != null){
            callback.onDeleted(agentCfg);
        }
    }

    private void notifyUpdated() {
        if(callback != null) {
            callback.onUpdated();
        }
    }

    /**
     * POSTs a new entry wrapped as
     * {"msgBody":{"agentCfg":…},"isCompress":"0","isEncryption":"0","sessionId":…}. It calls
     * onAdded only when the result is 1, and onAdded carries no data, so a caller that wants the
     * new list has to load it again.
     */
    public void addAgentCfg(final AgentCfg agentCfg) {
        RequestParams params = new RequestParams();//设置参数
        params.addHeader("Content-Type", "application/json");
        JSONObject json = new JSONObject();
        try {
            // On a fresh JSONObject, accumulate simply sets the key; on a key already present it
            // would turn the value into an array.
            json.accumulate("agentCfg", agentCfg.getAgentCfgJson());

            JSONObject reqObj = new JSONObject();
            reqObj.accumulate("msgBody", json);
            reqObj.accumulate("isCompress", "0");
            reqObj.accumulate("isEncryption", "0");
            reqObj.accumulate("sessionId", PreferenceUtils.getInstance(activity).getString("key_target_id"));

            // 日志中不输出 sessionId
            MessageUtils.logDebug("put user params>" + json.toString());

            StringEntity entity = new StringEntity(reqObj.toString(), "UTF-8");
            params.setBodyEntity(entity);
        } catch (Exception e) {
            MessageUtils.logError(e.getMessage());
        }
        String uri = "http://api.example:8080/supervision/supervisionApp/agentCfgs";
        new HttpUtils().send(HttpRequest.HttpMethod.POST, uri, params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                WaitDialog.showDialog(activity, "正在添加中");
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                WaitDialog.dismissIfShowing();
                MessageUtils.logDebug(responseInfo.result);
                JSONObject json = AppUtils.parseJson(responseInfo.result);
                if(json != null) {
                    int result = json.optInt("result");
                    // A result of 2 means the session has ended. setupLogin signs in again, and
                    // either kind of successful login repeats this same call with the captured
                    // agentCfg; a failed login sends the user home instead.
                    if(result == 2) {// 账户已登出
                        LoginApi.LoginCallback callback = new LoginApi.LoginCallback() {
                            @Override
                            public void onAccountLogin() {
                                addAgentCfg(agentCfg);
                            }

                            @Override
                            public void onSiteLogin() {
                                addAgentCfg(agentCfg);
                            }

                            @Override
                            public void onError(String message) {
                                AppUtils.logoutToHome(activity);
                            }
                        };
                        AppUtils.setupLogin(activity, callback);
                    }else if(result == 1){
                        String msg = json.optString("message");
                        MessageUtils.showToast(activity, msg);
                        notifyAdded();
                    }else {
                        String msg = json.optString("message");
                        MessageUtils.showToast(activity, msg);
                    }
                } else{
                    // A reply that AppUtils.parseJson cannot turn into an object gets the generic
                    // submit-failure toast and no callback.
                    MessageUtils.showToast(activity, activity.getString(R.string.error_msg_submit_failure));
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                WaitDialog.dismissIfShowing();
                MessageUtils.showToast(activity, activity.getString(R.string.error_msg_server_invalid));
            }
        });
    }

    /**
     * Deletes through a GET to agentCfgs/del that carries sessionId and id as query parameters. On
     * result 1 the callback receives the same AgentCfg object that was passed in, so the listener
     * can drop that entry.
     */
    public void deleteAgentCfg(final AgentCfg agentCfg) {
        String uri = "http://api.example:8080/supervision/supervisionApp/agentCfgs" + "/del?sessionId="+ PreferenceUtils.getInstance(activity).getString("key_target_id") + "&id=" + agentCfg.getId();
        // 日志中不输出 sessionId
        MessageUtils.logDebug("http://api.example:8080/supervision/supervisionApp/agentCfgs/del?id=" + agentCfg.getId());
        HttpUtils http = new HttpUtils();
        // Sets this client's response cache expiry to 1000 ms, so a repeated request soon after is
        // not answered from an older cached reply.
        http.configCurrentHttpCacheExpiry(1000);
        http.send(HttpRequest.HttpMethod.GET, uri, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                WaitDialog.showDialog(activity, "正在删除中");
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                WaitDialog.dismissIfShowing();
                MessageUtils.logDebug(responseInfo.result);
                JSONObject json = AppUtils.parseJson(responseInfo.result);
                if (json != null) {
                    int result = json.optInt("result");
                    // Same re-login and retry handling as addAgentCfg, repeating the delete for
                    // the same entry.
                    if(result == 2) {// 账户已登出
                        LoginApi.LoginCallback callback = new LoginApi.LoginCallback() {
                            @Override
                            public void onAccountLogin() {
                                deleteAgentCfg(agentCfg);
                            }

                            @Override
                            public void onSiteLogin() {
                                deleteAgentCfg(agentCfg);
                            }

                            @Override
                            public void onError(String message) {
                                AppUtils.logoutToHome(activity);
                            }
                        };
                        AppUtils.setupLogin(activity, callback);
                    }else if(result==1){
                        MessageUtils.showToast(activity, json.optString("message"));
                        notifyDeleted(agentCfg);
                    }else {
                        MessageUtils.showToast(activity, json.optString("message"));
                    }
                }else{
                    // Here an unparsable reply shows the server-invalid message rather than the
                    // submit-failure one used by add and update.
                    MessageUtils.showToast(activity, activity.getString(R.string.error_msg_server_invalid));
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                WaitDialog.dismissIfShowing();
                MessageUtils.showToast(activity, activity.getString(R.string.error_msg_server_invalid));
            }
        });
    }

    /**
     * Sends only id and name, built by hand rather than from getAgentCfgJson, to agentCfgs/mod
     * inside the same envelope that addAgentCfg uses. Other fields of the entry are not sent.
     */
    public void updateAgentCfg(final AgentCfg agentCfg) {
        RequestParams params = new RequestParams();//设置参数
        params.addHeader("Content-Type", "application/json");
        JSONObject json = new JSONObject();
        try {

            JSONObject cfg = new JSONObject();
            cfg.put("id",agentCfg.getId());
            cfg.put("name", agentCfg.getName());

            JSONObject body = new JSONObject();
            body.put("agentCfg", cfg);

            json.put("isEncryption","0");
            json.put("isCompress","0");
            json.put("sessionId", PreferenceUtils.getInstance(activity).getString("key_target_id"));
            json.put("msgBody", body);

            // 日志中不输出 sessionId
            MessageUtils.logDebug("put user params>" + body.toString());
            StringEntity entity = new StringEntity(json.toString(), "UTF-8");
            params.setBodyEntity(entity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String uri = "http://api.example:8080/supervision/supervisionApp/agentCfgs/mod";
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, uri, params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                WaitDialog.showDialog(activity, "正在更新中");
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                WaitDialog.dismissIfShowing();
                MessageUtils.logDebug(responseInfo.result);
                JSONObject json = AppUtils.parseJson(responseInfo.result);
                if(json != null) {
                    int result = json.optInt("result");
                    // Same re-login and retry handling, repeating the update with the captured
                    // entry.
                    if(result == 2) {// 账户已登出
                        LoginApi.LoginCallback callback = new LoginApi.LoginCallback() {
                            @Override
                            public void onAccountLogin() {
                                updateAgentCfg(agentCfg);
                            }

                            @Override
                            public void onSiteLogin() {
                                updateAgentCfg(agentCfg);
                            }

                            @Override
                            public void onError(String message) {
                                AppUtils.logoutToHome(activity);
                            }
                        };
                        AppUtils.setupLogin(activity, callback);
                    }else if(result == 1){
                        String msg = json.optString("message");
                        MessageUtils.showToast(activity, msg);
                        // onUpdated carries no data, so a listener that wants fresh values has to
                        // reload the list.
                        notifyUpdated();
                    }else {
                        String msg = json.optString("message");
                        MessageUtils.showToast(activity, msg);
                    }
                } else{
                    MessageUtils.showToast(activity, activity.getString(R.string.error_msg_submit_failure));
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                WaitDialog.dismissIfShowing();
                MessageUtils.showToast(activity, activity.getString(R.string.error_msg_server_invalid));
            }
        });
    }

    /**
     * Fetches all entries with a GET whose query string holds the session id, and passes the
     * parsed list to onLoaded.
     */
    public void loadAgentCfgs(){
        String uri = "http://api.example:8080/supervision/supervisionApp/agentCfgs";
        uri += "?sessionId=";
        // 日志中不输出 sessionId
        MessageUtils.logDebug(uri);
        uri += PreferenceUtils.getInstance(activity).getString("key_target_id");
        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(1000);
        http.send(HttpRequest.HttpMethod.GET, uri, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                WaitDialog.showDialog(activity, "正在获取承运公司列表");
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                WaitDialog.dismissIfShowing();
                MessageUtils.logDebug(responseInfo.result);
                JSONObject json = AppUtils.parseJson(responseInfo.result);
                if(json != null) {
                    int result = json.optInt("result");
                    // A result of 2 logs in again and reruns the whole load, including this reply
                    // handling.
                    if(result==2) {// 账户已登出
                        LoginApi.LoginCallback callback = new LoginApi.LoginCallback() {
                            @Override
                            public void onAccountLogin() {
                                loadAgentCfgs();
                            }

                            @Override
                            public void onSiteLogin() {
                                loadAgentCfgs();
                            }

                            @Override
                            public void onError(String message) {
                                AppUtils.logoutToHome(activity);
                            }
                        };
                        AppUtils.setupLogin(activity, callback);
                    }
                    else if(result==1){ // 请求成功
                        // On success, msgBody is read as a JSON array that holds one object per
                        // entry.
                        JSONArray agentCfgArray = json.optJSONArray("msgBody");
                        List<AgentCfg> agentCfgs = new ArrayList<AgentCfg>();
                        for(int i = 0; i < agentCfgArray.length(); i++) {
                            JSONObject agentCfgJson = agentCfgArray.optJSONObject(i);
                            AgentCfg agentCfg = new AgentCfg();
                            agentCfg.parseAgentCfgJson(agentCfgJson);
                            // The site id is not taken from the reply; every loaded entry is
                            // tagged with the current site stored under key_site_id.
                            agentCfg.setSiteId(PreferenceUtils.getInstance(activity).getString("key_site_id"));
                            agentCfgs.add(agentCfg);
                        }
                        notifyLoaded(agentCfgs);
                    }else{
                        String msg = json.optString("message");
                        MessageUtils.showToast(activity, msg);
                        notifyError(msg);
                    }
                } else{
                    notifyError(activity.getString(R.string.error_msg_server_invalid));
                    MessageUtils.showToast(activity, activity.getString(R.string.error_msg_server_invalid));
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                WaitDialog.dismissIfShowing();
                // Here msg is the library's failure text, passed to onError while the toast shows
                // the generic server-invalid string.
                notifyError(msg);
                MessageUtils.showToast(activity, activity.getString(R.string.error_msg_server_invalid));
            }
        });
    }

    /**
     * onLoaded and onError come only from loadAgentCfgs. onAdded, onDeleted and onUpdated each
     * fire from their own request when its result is 1.
     */
    public interface AgentCfgCallback{
        void onLoaded(List<AgentCfg> agentCfgs);
        void onError(String error);
        void onAdded();
        void onDeleted(AgentCfg agentCfg);
        void onUpdated();
    }
}
