/*
 * Logs the user in against the supervision server in one of two modes and records the session for
 * the rest of the app. siteLogin and accountLogin send the same JSON envelope, holding the account
 * and the request-encrypted password. On result 1 they fill the MyApplication site and user, save
 * them through OrderRegisterDb, and write preference keys. One of those keys is key_target_id, the
 * server session id that checkPrivilege and SiteApi send later. Login outcomes go to the listener
 * set by setCallback, and checkPrivilege's completion goes to the one set by setPrivilegeCallback,
 * so set these before starting a request, because every reply arrives asynchronously.
 */
package cn.calmezo.order_register.network;

import android.content.Context;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.db.OrderRegisterDb;
import cn.calmezo.order_register.entities.AgentCfg;
import cn.calmezo.order_register.entities.Site;
import cn.calmezo.order_register.entities.UserInfo;
import cn.calmezo.order_register.util.AppUtils;
import cn.calmezo.order_register.util.Crypto;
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
import java.util.UUID;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoginApi {

    /**
     * Kept for string resources, database and preference access inside the response handlers,
     * which run long after the calling method has returned.
     */
    private Context context;
    private static LoginApi instance = null;

    /**
     * Single listener shared by both login methods; a later setCallback replaces it, and with none
     * set the notify methods below do nothing.
     */
    private LoginCallback callback;

    /**
     * Exactly one method fires per login request: the success method matching the login mode, or
     * onError with either the server's message or the generic login error string.
     */
    public interface LoginCallback {
        void onSiteLogin();
        void onAccountLogin();
        void onError(String msg);
    }

    public LoginApi(Context context) {

        this.context = context;
    }

    /**
     * Builds a fresh LoginApi on every call and also keeps it in instance; callbacks set on an
     * earlier object are not carried over.
     */
    public static LoginApi create(Context context) {
        instance = new LoginApi(context);
        return instance;
    }

    public void setCallback(LoginCallback callback) {
        this.callback = callback;
    }

    private void notifyAccountLogin() {
        if (callback != null) {
            callback.onAccountLogin();
        }
    }

    private void notifySiteLogin() {
        if (callback != null) {
            callback.onSiteLogin();
        }
    }

    private void notifyError(String msg) {
        if (callback != null) {
            callback.onError(msg);
        }
    }

    /**
     * Logs in as a site rather than a person. The response carries only a site, so the user is
     * built from it: the leader's name becomes the user name, role is 1, the site id is copied,
     * and key_site_login is stored as true.
     */
    public void siteLogin(final UserInfo userInfo) {
        RequestParams params = new RequestParams();
        params.addHeader("Content-Type", "application/json");
        JSONObject reqObj = new JSONObject();
        try {
            JSONObject msgBody = new JSONObject();
            msgBody.accumulate("userName", userInfo.getAccount());

            String encryptPwd = Crypto.encryptForRequest(userInfo.getPwd());
            msgBody.accumulate("userPwd", encryptPwd);
            reqObj.accumulate("msgBody", msgBody);
            // The envelope flags are the strings "0", not numbers; the same envelope shape is used
            // by accountLogin and by the posts in SiteApi.
            reqObj.accumulate("isCompress", "0");
            reqObj.accumulate("isEncryption", "0");
            // Before login there is no server session, so a random UUID fills sessionId; the real
            // id comes back in msgBody.sessionId.
            reqObj.accumulate("sessionId", UUID.randomUUID().toString());
            MessageUtils.logDebug("post login params>" + userInfo.getAccount());
            StringEntity entity = new StringEntity(reqObj.toString(), "UTF-8");
            params.setBodyEntity(entity);
        } catch (Exception e) {
            MessageUtils.logError(e.getMessage());
        }

        HttpUtils http = new HttpUtils();
        // Sets the xUtils cache expiry to 1000 ms for this client.
        http.configDefaultHttpCacheExpiry(1000L);
        http.send(HttpRequest.HttpMethod.POST, "http://api.example:8080/supervision/supervisionApp/siteLogin", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                MessageUtils.logDebug(responseInfo.result);
                JSONObject rootObj = AppUtils.parseJson(responseInfo.result);
                if (rootObj != null) {
                    // optInt yields 0 when result is missing or not numeric, so such a reply falls
                    // into the else branch and reports the server's message.
                    int result = rootObj.optInt("result");
                    if (result == 1) {
                        JSONObject msgBody = rootObj.optJSONObject("msgBody");
                        String sessionId = msgBody.optString("sessionId");
                        JSONObject siteObj = msgBody.optJSONObject("site");

                        Site site = new Site();
                        site.parseSiteJson(siteObj);

                        MyApplication.getInstance().site = site;

                        // The site is parsed and saved first because the user record below takes
                        // its leader name and site id from it.
                        OrderRegisterDb.getInstance(context).saveSite(site);
                        // The server session id becomes the user's uid, and the preferences below
                        // store it as key_target_id for later requests.
                        userInfo.setUid(sessionId);
                        userInfo.setName(site.getLeaderName());
                        userInfo.setRole((byte) 1);
                        userInfo.setSiteId(site.getId());
                        OrderRegisterDb.getInstance(context).saveUserWithEncryptedPwd(userInfo);

                        MyApplication.getInstance().userInfo = userInfo;
                        PreferenceUtils.getInstance(context).putString("key_account", userInfo.getAccount());
                        // The stored password uses encryptForStorage, a different call from the
                        // encryptForRequest used in the request body.
                        PreferenceUtils.getInstance(context).putString("key_password", Crypto.encryptForStorage(userInfo.getPwd()));
                        PreferenceUtils.getInstance(context).putString("key_target_id", userInfo.getUid());
                        PreferenceUtils.getInstance(context).putString("key_site_id", site.getId());
                        PreferenceUtils.getInstance(context).putBoolean("key_site_login", true);
                        // The listener is told only after globals, database and preferences are
                        // all written, so it can read any of them.
                        notifySiteLogin();
                    } else {
                        String msg = rootObj.optString("message");
                        notifyError(msg);
                    }
                } else {
                    // Reached when the body does not parse as JSON; the generic login string is
                    // sent instead of any server message.
                    notifyError(context.getString(R.string.error_msg_login));
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                MessageUtils.logDebug("登录失败" + msg);
                // Network or HTTP failure: the library's message is only logged, and the listener
                // receives the generic login error.
                notifyError(context.getString(R.string.error_msg_login));
            }
        });
    }

    /**
     * Logs in as a person. The user fields in msgBody.user are parsed into the passed userInfo,
     * msgBody.privilege is stored as is_privilege, and key_site_login is stored as false.
     */
    public void accountLogin(final UserInfo userInfo) {
        RequestParams params = new RequestParams();
        params.addHeader("Content-Type", "application/json");
        JSONObject reqObj = new JSONObject();
        try {
            JSONObject msgBody = new JSONObject();
            msgBody.accumulate("userName", userInfo.getAccount());

            String encryptPwd = Crypto.encryptForRequest(userInfo.getPwd());
            msgBody.accumulate("userPwd", encryptPwd);
            reqObj.accumulate("msgBody", msgBody);
            reqObj.accumulate("isCompress", "0");
            reqObj.accumulate("isEncryption", "0");
            reqObj.accumulate("sessionId", UUID.randomUUID().toString());
            MessageUtils.logDebug("post login params>" + userInfo.getAccount());
            StringEntity entity = new StringEntity(reqObj.toString(), "UTF-8");
            params.setBodyEntity(entity);
        } catch (Exception e) {
            MessageUtils.logError(e.getMessage());
        }

        HttpUtils http = new HttpUtils();
        http.configDefaultHttpCacheExpiry(1000L);
        http.send(HttpRequest.HttpMethod.POST, "http://api.example:8080/supervision/supervisionApp/login", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                MessageUtils.logDebug(responseInfo.result);
                JSONObject rootObj = AppUtils.parseJson(responseInfo.result);
                if (rootObj != null) {
                    int result = rootObj.optInt("result");
                    if (result == 1) {
                        JSONObject msgBody = rootObj.optJSONObject("msgBody");
                        String sessionId = msgBody.optString("sessionId");
                        // optBoolean gives false when privilege is absent, so a missing flag is
                        // stored as no privilege.
                        boolean privilege = msgBody.optBoolean("privilege");
                        JSONObject userObj = msgBody.optJSONObject("user");
                        JSONObject siteObj = msgBody.optJSONObject("site");

                        userInfo.parseUserJson(userObj);
                        Site site = new Site();
                        site.parseSiteJson(siteObj);

                        MyApplication.getInstance().site = site;

                        OrderRegisterDb.getInstance(context).saveUserWithEncryptedPwd(userInfo);
                        OrderRegisterDb.getInstance(context).saveSite(site);

                        // Only sites of type 3 read msgBody.agentCfgs. Each entry is tagged with
                        // the site id; for example, two entries give a two-element list that is
                        // kept in MyApplication and replaces that site's rows in the database.
                        if (site.getSiteType() == 3) {
                            JSONArray agentCfgArray = msgBody.optJSONArray("agentCfgs");
                            List<AgentCfg> agentCfgs = new ArrayList<>();
                            for (int i = 0; i < agentCfgArray.length(); i++) {
                                JSONObject agentCfgObj = agentCfgArray.optJSONObject(i);
                                AgentCfg agentCfg = new AgentCfg();
                                agentCfg.parseAgentCfgJson(agentCfgObj);
                                agentCfg.setSiteId(site.getId());
                                agentCfgs.add(agentCfg);
                            }
                            MyApplication.getInstance().agentCfgs = agentCfgs;
                            OrderRegisterDb.getInstance(context).replaceAgentCfgs(agentCfgs, site.getId());
                        }

                        // Set after parseUserJson, so the session id is the final uid whatever
                        // parsing wrote, and it is what goes to key_target_id below.
                        userInfo.setUid(sessionId);
                        MyApplication.getInstance().userInfo = userInfo;
                        PreferenceUtils.getInstance(context).putString("key_account", userInfo.getAccount());
                        PreferenceUtils.getInstance(context).putString("key_password", Crypto.encryptForStorage(userInfo.getPwd()));
                        PreferenceUtils.getInstance(context).putString("key_target_id", userInfo.getUid());
                        PreferenceUtils.getInstance(context).putBoolean("is_privilege", privilege);
                        PreferenceUtils.getInstance(context).putString("key_site_id", site.getId());
                        // Marks this session as a person login; siteLogin writes true to the same
                        // key.
                        PreferenceUtils.getInstance(context).putBoolean("key_site_login", false);
                        MessageUtils.logDebug("isPrivilege："+privilege);
                        notifyAccountLogin();
                    } else {
                        String msg = rootObj.optString("message");
                        notifyError(msg);
                    }
                } else {
                    notifyError(context.getString(R.string.error_msg_login));
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                MessageUtils.logDebug("登录失败" + msg);
                notifyError(context.getString(R.string.error_msg_login));
            }
        });
    }

    /**
     * Separate listener for checkPrivilege, so a privilege check does not go through the login
     * callback.
     */
    private PrivilegeCallback privilegeCallback;

    public interface PrivilegeCallback {
        void onPrivilegeChecked();
    }

    public void setPrivilegeCallback(PrivilegeCallback privilegeCallback) {
        this.privilegeCallback = privilegeCallback;
    }

    private void notifyPrivilege() {
        if (privilegeCallback != null) {
            privilegeCallback.onPrivilegeChecked();
        }
    }

    /**
     * Refreshes is_privilege using the session id a login saved under key_target_id, so a login
     * must come first. The listener is notified on every outcome (result 1, another result, an
     * unparsable body or a network failure), so callers always continue; the flag changes only on
     * result 1.
     */
    public void checkPrivilege() {
        String url = "http://api.example:8080/supervision/supervisionApp/privilege/" + PreferenceUtils.getInstance(context).getString("key_target_id");
        HttpUtils http = new HttpUtils();
        http.configDefaultHttpCacheExpiry(1000L);
        http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                MessageUtils.logDebug(responseInfo.result);
                JSONObject rootObj = AppUtils.parseJson(responseInfo.result);
                // The wait dialog is closed before the body is examined, so it goes away whatever
                // the reply contains.
                WaitDialog.dismissIfShowing();
                if (rootObj != null) {
                    int result = rootObj.optInt("result");
                    if (result == 1) {
                        // Here msgBody is the boolean itself, not an object; optBoolean gives
                        // false when it is missing or not boolean-like.
                        boolean isPrivilege = rootObj.optBoolean("msgBody");
                        PreferenceUtils.getInstance(context).putBoolean("is_privilege", isPrivilege);
                    }
                }
                notifyPrivilege();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                notifyPrivilege();
            }
        });
    }
}
