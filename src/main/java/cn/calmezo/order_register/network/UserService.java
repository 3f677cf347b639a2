/*
 * Sends user-management requests for the current session: saving a user, assigning a user to a
 * site by phone number, reloading a site with its users, marking a departure, resetting a password
 * and changing the password. Each method builds its request, sends it asynchronously and reads the
 * reply's result field. A result of 1 means success. A result of 2 starts AppUtils.setupLogin and
 * calls the same method again with the same arguments after either kind of login. Other values
 * carry a server message. Outcomes reach the one UserCallback set with setListener, but several
 * methods report failures only as a toast.
 */
package cn.calmezo.order_register.network;

import android.app.Activity;
import android.net.Uri;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.util.AppUtils;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.util.Crypto;
import cn.calmezo.order_register.widget.WaitDialog;
import cn.calmezo.order_register.entities.RespEmployee;
import cn.calmezo.order_register.entities.Site;
import cn.calmezo.order_register.entities.UserInfo;
import cn.calmezo.order_register.network.LoginApi.LoginCallback;

import com.google.gson.Gson;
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

public class UserService {
    /**
     * Replaced by each getInstance call and never read in this class.
     */
    private static UserService instance = null;

    private UserCallback listener;
    private Activity activity;

    public UserService(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns a new service every time, so the listener must be set on this returned object before
     * a request is started.
     */
    public static UserService getInstance(Activity activity) {
        instance = new UserService(activity);
        return instance;
    }

    public void setListener(UserCallback listener) {
        this.listener = listener;
    }

    /**
     * This is the only success signal the listener gets, and it does not say which request
     * finished.
     */
    private void notifyDone() {
        if (listener != null) listener.onCompleted();
    }

    private void notifySiteUsers(List<UserInfo> users, Site site) {
        if (listener != null) {
            listener.onSitesLoaded(users, site);
        }
    }

    private void notifyFailure(String error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

    /**
     * Saves the user without a password, so the body carries no pwd field from this side.
     */
    public void addUser(final UserInfo user) {
        addUser(user, null);
    }

    /** A new password, when not empty, goes with the user, encrypted as SiteApi.saveSite sends it. */
    public void addUser(final UserInfo user, final String newPwd) {
        // The body is raw JSON sent with an explicit Content-Type header; if building it throws,
        // the error is only logged and the PUT still goes out with empty params.
        RequestParams params = new RequestParams();
        params.addHeader("Content-Type", "application/json");
        JSONObject innerEntity = new JSONObject();

        try {
            JSONObject userObj = user.getUserJson();
            // pwd is added only when newPwd is non-null and non-empty; otherwise the user JSON
            // goes out as getUserJson built it.
            if (newPwd != null && !newPwd.isEmpty()) {
                userObj.accumulate("pwd", Crypto.encrypt(newPwd));
            }
            innerEntity.accumulate("user", userObj);

            // The envelope wraps the user in msgBody and sends isCompress and isEncryption as the
            // string "0". sessionId here is the edited user's uid, not the stored key_target_id
            // that assignUser uses.
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("msgBody", innerEntity);
            jsonObject.accumulate("isCompress", "0");
            jsonObject.accumulate("isEncryption", "0");
            jsonObject.accumulate("sessionId", user.getUid());

            MessageUtils.logDebug("put user params>" + jsonObject.toString());
            StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
            params.setBodyEntity(entity);

        } catch (Exception e) {
            MessageUtils.logError(e.getMessage());
        }

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.PUT, "http://server.example:8080/supervision/supervisionApp/users", params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                MessageUtils.logDebug(responseInfo.result);
                JSONObject resp = AppUtils.parseJson(responseInfo.result);
                WaitDialog.dismissIfShowing();
                if (resp != null) {
                    int result = resp.optInt("result");
                    // result 2: log in again, then retry the request
                    if (result == 2) {
                        LoginCallback callback = new LoginCallback() {

                            @Override
                            public void onAccountLogin() {
                                // The retry carries newPwd along, so the password is encrypted
                                // again for the repeated request.
                                addUser(user, newPwd);
                            }

                            @Override
                            public void onSiteLogin() {
                                addUser(user, newPwd);
                            }

                            @Override
                            public void onError(String error) {
                                AppUtils.logoutToHome(activity);
                            }
                        };
                        AppUtils.setupLogin(activity, callback);

                    } else if (result == 1) {
                        notifyDone();
                    } else {
                        String errMsg = resp.optString("message");
                        MessageUtils.showToast(activity, errMsg);
                    }
                } else {
                    MessageUtils.showToast(activity,
                            activity.getString(R.string.error_msg_submit_failure));
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                WaitDialog.dismissIfShowing();
                // Transport failure shows a fixed message and also skips the listener.
                MessageUtils.showToast(activity, activity.getString(R.string.error_msg_server_invalid));
            }
        });

    }

    /**
     * Assigns a user to a site by phone number. Only operatorType, siteId and tel are sent, not
     * the full user JSON that addUser builds, and the request is a POST to a different endpoint.
     */
    public void assignUser(final UserInfo user) {
        RequestParams params = new RequestParams();
        params.addHeader("Content-Type", "application/json");
        JSONObject innerEntity = new JSONObject();

        try {
            JSONObject userObj = new JSONObject();
            userObj.accumulate("operatorType", 5);
            userObj.accumulate("siteId", user.getSiteId());
            userObj.accumulate("tel", user.getTel());

            innerEntity.accumulate("user", userObj);

            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("msgBody", innerEntity);
            jsonObject.accumulate("isCompress", "0");
            jsonObject.accumulate("isEncryption", "0");
            // The session here comes from preferences, not from the user being assigned.
            jsonObject.accumulate("sessionId", PreferenceUtils.getInstance(activity).getString("key_target_id"));

            MessageUtils.logDebug("post user params>" + jsonObject.toString());
            StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
            params.setBodyEntity(entity);

        } catch (Exception e) {
            MessageUtils.logError(e.getMessage());
        }

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, "http://server.example:8080/supervision/supervisionApp/users/v2", params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                MessageUtils.logDebug(responseInfo.result);
                // This method never closes the wait dialog, unlike addUser.
                JSONObject resp = AppUtils.parseJson(responseInfo.result);
                if (resp != null) {
                    int result = resp.optInt("result");
                    if (result == 2) {
                        LoginCallback callback = new LoginCallback() {

                            @Override
                            public void onAccountLogin() {
                                assignUser(user);
                            }

                            @Override
                            public void onSiteLogin() {
                                assignUser(user);
                            }

                            @Override
                            public void onError(String error) {
                                AppUtils.logoutToHome(activity);
                            }
                        };
                        AppUtils.setupLogin(activity, callback);

                    } else if (result == 1) {
                        // On success the server's message is shown as a toast before onCompleted,
                        // so the message field is shown on both success and failure.
                        String errMsg = resp.optString("message");
                        MessageUtils.showToast(activity, errMsg);
                        notifyDone();
                    } else {
                        String errMsg = resp.optString("message");
                        // Unlike addUser, failures here reach the listener through onError instead
                        // of a toast.
                        notifyFailure(errMsg);
                    }
                } else {
                    notifyFailure(activity.getString(R.string.error_msg_submit_failure));
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                notifyFailure(activity.getString(R.string.error_msg_submit_failure));
            }
        });

    }

    /**
     * Reloads one site and its staff. The reply's msgBody holds siteInfo, with the site and its
     * bill counts, and users, with one employee record per user; both are passed to onSitesLoaded
     * together.
     */
    public void refreshSiteAndUsers(final String siteId) {
        // siteId is added to the query without encoding, so it must already be safe to place in a
        // URL.
        String url = "http://server.example:8080/supervision/supervisionApp/sites/refreshSiteAndUsers/v2?sessionId=" + PreferenceUtils.getInstance(activity).getString("key_target_id", "") + "&siteId=" + siteId;
        HttpUtils http = new HttpUtils();
        // The read timeout for this request is set to 30 seconds (30 * 1000 ms).
        http.configSoTimeout(30 * 1000);
        http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                MessageUtils.logDebug(responseInfo.result);
                JSONObject resp = AppUtils.parseJson(responseInfo.result);
                if (resp != null) {
                    int result = resp.optInt("result");
                    if (result == 2) {
                        LoginCallback callback = new LoginCallback() {

                            @Override
                            public void onAccountLogin() {
                                refreshSiteAndUsers(siteId);
                            }

                            @Override
                            public void onSiteLogin() {
                                refreshSiteAndUsers(siteId);
                            }

                            @Override
                            public void onError(String error) {
                                AppUtils.logoutToHome(activity);
                            }
                        };
                        AppUtils.setupLogin(activity, callback);

                    } else if (result == 1) {

                        JSONObject msgBody = resp.optJSONObject("msgBody");
                        JSONObject siteInfo = msgBody.optJSONObject("siteInfo");

                        // The bill counts sit beside the site object, not inside it. They are read
                        // first and copied onto the parsed Site as strings; optInt gives 0 for a
                        // missing count, which becomes "0".
                        int billCount = siteInfo.optInt("siteBillCount");
                        int todayCount = siteInfo.optInt("siteBillCountToday");

                        JSONObject siteObj = siteInfo.optJSONObject("site");
                        Gson gson = new Gson();

                        // Gson maps the site JSON onto Site by field name, and fields with no
                        // match keep their defaults.
                        Site site = gson.fromJson(siteObj.toString(), Site.class);

                        site.setSiteBillCount(String.valueOf(billCount));
                        site.setSiteBillCountToday(String.valueOf(todayCount));

                        JSONArray users = msgBody.optJSONArray("users");
                        List<UserInfo> userList = new ArrayList<UserInfo>();

                        for (int i = 0; i < users.length(); i++) {
                            JSONObject object = users.optJSONObject(i);
                            // Each entry is parsed as a RespEmployee wrapper; the listener
                            // receives only the inner UserInfo, with the wrapper's two counts
                            // copied onto it.
                            RespEmployee employee = gson.fromJson(object.toString(), RespEmployee.class);
                            UserInfo userInfo = employee.getUser();

                            userInfo.setBillTodayCnt(employee.getUserBillCountToday());
                            userInfo.setBillTotalCnt(employee.getUserBillCount());

                            // counts are hidden (-1) from the seventh user on
                            if (i >= 6) {
                                userInfo.setBillTodayCnt(-1);
                                userInfo.setBillTotalCnt(-1);

                            }
                            userList.add(userInfo);
                        }

                        // The list keeps the server's order, and that order decides which users
                        // keep their counts.
                        notifySiteUsers(userList, site);

                    } else {
                        String errMsg = resp.optString("message");
                        notifyFailure(errMsg);
                    }
                } else {
                    notifyFailure(activity.getString(R.string.error_msg_server_invalid));
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // Transport failures pass the library's message to onError unchanged.
                notifyFailure(msg);
            }
        });

    }

    /**
     * Marks a user as departed with a GET. The session id is the uid of MyApplication's current
     * user, and id is the target user's id.
     */
    public void markUserDeparture(final UserInfo user) {
        String url = "http://server.example:8080/supervision/supervisionApp/users/userDeparture?sessionId="
                + MyApplication.getInstance().userInfo.getUid() + "&id="
                + user.getId();
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                JSONObject resp = AppUtils.parseJson(responseInfo.result);
                if (resp != null) {
                    int result = resp.optInt("result");
                    if (result == 2) {
                        LoginCallback callback = new LoginCallback() {

                            @Override
                            public void onAccountLogin() {
                                markUserDeparture(user);
                            }

                            @Override
                            public void onSiteLogin() {
                                markUserDeparture(user);
                            }

                            @Override
                            public void onError(String error) {
                                AppUtils.logoutToHome(activity);
                            }
                        };
                        AppUtils.setupLogin(activity, callback);

                    } else if (result == 1) {

                        // Success carries no data; the listener only gets onCompleted.
                        notifyDone();

                    } else {
                        // Failures only show a toast; the listener is told only about success.
                        String errMsg = resp.optString("message");
                        MessageUtils.showToast(activity, errMsg);
                    }
                } else {
                    MessageUtils.showToast(activity, activity.getString(R.string.error_msg_submit_failure));
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                MessageUtils.logDebug(msg);
                MessageUtils.showToast(activity, activity.getString(R.string.error_msg_server_invalid));
            }
        });

    }

    /**
     * account goes through Uri.encode, so characters such as spaces or '&' cannot break the query
     * string; the session comes from MyApplication's current user.
     */
    public void resetPassword(final String account) {
        String url = "http://server.example:8080/supervision/supervisionApp/users/resetPwd?sessionId="
                + MyApplication.getInstance().userInfo.getUid() + "&account="
                + Uri.encode(account);
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                JSONObject resp = AppUtils.parseJson(responseInfo.result);
                WaitDialog.dismissIfShowing();
                if (resp != null) {
                    int result = resp.optInt("result");
                    if (result == 2) {
                        LoginCallback callback = new LoginCallback() {

                            @Override
                            public void onAccountLogin() {
                                resetPassword(account);
                            }

                            @Override
                            public void onSiteLogin() {
                                resetPassword(account);
                            }

                            @Override
                            public void onError(String error) {
                                AppUtils.logoutToHome(activity);
                            }
                        };
                        AppUtils.setupLogin(activity, callback);

                    } else if (result == 1) {

                        // Success shows the server's message, then signals onCompleted.
                        String msg = resp.optString("message");

                        MessageUtils.showToast(activity, msg);
                        notifyDone();

                    } else {
                        String errMsg = resp.optString("message");
                        MessageUtils.showToast(activity, errMsg);
                    }
                } else {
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
     * Sends the new password read from user.getPwd(), encrypted with Crypto.encrypt, in
     * msgBody.pwd. Only pwd and the stored session id go out, with no user id and no isCompress or
     * isEncryption flags.
     */
    public void modifyPassword(final UserInfo user) {
        RequestParams params = new RequestParams();
        params.addHeader("Content-Type", "application/json");
        JSONObject innerEntity = new JSONObject();

        try {
            innerEntity.accumulate("pwd", Crypto.encrypt(user.getPwd()));

            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("msgBody", innerEntity);
            jsonObject.accumulate("sessionId", PreferenceUtils.getInstance(activity).getString("key_target_id"));

            StringEntity entity = new StringEntity(jsonObject.toString(),
                    "UTF-8");
            params.setBodyEntity(entity);

        } catch (Exception e) {
            MessageUtils.logError(e.getMessage());
        }

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, "http://server.example:8080/supervision/supervisionApp/users/modPwd",
                params, new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        JSONObject resp = AppUtils.parseJson(responseInfo.result);
                        WaitDialog.dismissIfShowing();
                        if (resp != null) {
                            int result = resp.optInt("result");
                            if (result == 2) {
                                LoginCallback callback = new LoginCallback() {

                                    @Override
                                    public void onAccountLogin() {
                                        // The retry calls user.getPwd() again, so it sends
                                        // whatever password the object holds at retry time.
                                        modifyPassword(user);
                                    }

                                    @Override
                                    public void onSiteLogin() {
                                        modifyPassword(user);
                                    }

                                    @Override
                                    public void onError(String error) {
                                        AppUtils.logoutToHome(activity);
                                    }
                                };
                                AppUtils.setupLogin(activity, callback);

                            } else if (result == 1) {

                                notifyDone();

                            } else {
                                // Failures only toast; onError is not called.
                                String errMsg = resp.optString("message");
                                MessageUtils.showToast(activity, errMsg);
                            }
                        } else {
                            MessageUtils.showToast(activity,
                                    activity.getString(R.string.error_msg_submit_failure));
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
     * onSitesLoaded comes only from refreshSiteAndUsers, onError only from assignUser and
     * refreshSiteAndUsers, and onCompleted from the successful replies of the other requests and
     * assignUser.
     */
    public interface UserCallback {
        void onSitesLoaded(List<UserInfo> users, Site site);
        void onCompleted();
        void onError(String error);
    }
}
