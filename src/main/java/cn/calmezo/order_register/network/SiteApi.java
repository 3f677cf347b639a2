/*
 * Sends site data to the server and loads one or all sites for display, each request carrying the
 * session id a login stored under key_target_id. All four requests handle the reply the same way.
 * Result 1 is success and reaches the listener set by setCallback. Result 2 runs
 * AppUtils.setupLogin with a LoginCallback that, after either kind of login, calls the same method
 * again with the same arguments, or goes home through logoutToHome if login fails. Any other
 * result shows the server's message. The two loads also keep their latest list in sites.
 */
package cn.calmezo.order_register.network;

import android.app.Activity;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.entities.RespSite;
import cn.calmezo.order_register.entities.Site;
import cn.calmezo.order_register.entities.UserInfo;
import cn.calmezo.order_register.util.AppUtils;
import cn.calmezo.order_register.util.Crypto;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.widget.WaitDialog;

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

public class SiteApi {

    /**
     * Used for preferences, strings, toasts and the re-login flow, so every response handler
     * reaches back into this activity.
     */
    private Activity activity;
    private static SiteApi instance = null;
    /**
     * Replaced by a new list on every successful loadSites or loadSite; the same list object is
     * what onSitesLoaded receives.
     */
    private List<Site> sites;

    /**
     * Single listener; with none set, results still appear as toasts, but the notify methods do
     * nothing.
     */
    private SiteCallback callback;

    /**
     * onSubmitted follows submitSite and saveSite, while onSitesLoaded and onError follow the two
     * loads. The submit methods never call onError, so their failures show only as toasts.
     */
    public interface SiteCallback {
        void onSitesLoaded(List<Site> sites);

        void onSubmitted();

        void onError(String msg);
    }

    public SiteApi(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns a new SiteApi each time and keeps it in instance; callbacks are not carried over
     * from an earlier object.
     */
    public static SiteApi create(Activity activity) {
        instance = new SiteApi(activity);
        return instance;
    }

    public void setCallback(SiteCallback callback) {
        this.callback = callback;
    }

    private void notifyDone() {
        if (callback != null) {
            callback.onSubmitted();
        }
    }

    private void notifySites(List<Site> sites) {
        if (callback != null) {
            callback.onSitesLoaded(sites);
        }
    }

    private void notifyError(String msg) {
        if (callback != null) {
            callback.onError(msg);
        }
    }

    /**
     * Posts the site's JSON to the sites endpoint. The wait dialog closes as soon as a response or
     * failure arrives; success calls onSubmitted, and every other outcome shows a toast.
     */
    public void submitSite(final Site site) {
        RequestParams params = new RequestParams();
        params.addHeader("Content-Type", "application/json");
        JSONObject reqObj = new JSONObject();
        try {
            JSONObject msgBody = new JSONObject();
            msgBody.accumulate("site", site.getSiteJson());
            reqObj.accumulate("msgBody", msgBody);
            reqObj.accumulate("isCompress", "0");
            reqObj.accumulate("isEncryption", "0");
            // Unlike the login calls, sessionId here is the session id a login saved, not a fresh
            // UUID.
            reqObj.accumulate("sessionId", PreferenceUtils.getInstance(activity).getString("key_target_id"));
            MessageUtils.logDebug("put site params>"+reqObj.toString());
            StringEntity entity = new StringEntity(reqObj.toString(), "UTF-8");
            params.setBodyEntity(entity);
        } catch (Exception e) {
            // A failure while building the body is only logged; the post still goes out, without a
            // body if setBodyEntity was not reached.
            MessageUtils.logError(e.getMessage());
        }

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, "http://api.example:8080/supervision/supervisionApp/sites", params, new RequestCallBack<String>() {

            @Override
            public void onStart() {
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                JSONObject rootObj = AppUtils.parseJson(responseInfo.result);
                WaitDialog.dismissIfShowing();
                if (rootObj != null) {
                    int result = rootObj.optInt("result");
                    if (result == 2) {
                        // result 2: log in again, then retry
                        LoginApi.LoginCallback callback = new LoginApi.LoginCallback() {
                            @Override
                            public void onAccountLogin() {
                                submitSite(site);
                            }

                            @Override
                            public void onSiteLogin() {
                                submitSite(site);
                            }

                            @Override
                            public void onError(String msg) {
                                AppUtils.logoutToHome(activity);
                            }
                        };
                        AppUtils.setupLogin(activity, callback);
                    } else if (result == 1) {
                        notifyDone();
                    } else {
                        String msg = rootObj.optString("message");
                        // Rejections other than result 2 show the server's message but do not
                        // notify the listener.
                        MessageUtils.showToast(activity, msg);
                    }
                } else {
                    // The body was not JSON, so a generic submit-failure toast is shown.
                    MessageUtils.showToast(activity, activity.getString(R.string.error_msg_submit_failure));
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                WaitDialog.dismissIfShowing();
                // A network or HTTP failure uses the server-invalid string, which differs from the
                // submit-failure string above.
                MessageUtils.showToast(activity, activity.getString(R.string.error_msg_server_invalid));
            }
        });
    }

    /**
     * A site leader's first profile: the site's own fields and the leader (ID card, and the
     * password, encrypted as modifyPassword sends it) saved together.
     */
    public void saveSite(final Site site, final UserInfo user) {
        RequestParams params = new RequestParams();
        params.addHeader("Content-Type", "application/json");
        JSONObject reqObj = new JSONObject();
        try {
            JSONObject msgBody = new JSONObject();
            msgBody.accumulate("site", site.getSiteJson());
            JSONObject userObj = user.getUserJson();
            // The pwd field is added to the user JSON with Crypto.encrypt, a different call from
            // the encryptForRequest used at login.
            userObj.accumulate("pwd", Crypto.encrypt(user.getPwd()));
            // Site and user travel in one msgBody, so the server receives both in a single post to
            // siteAndUser.
            msgBody.accumulate("user", userObj);
            reqObj.accumulate("msgBody", msgBody);
            reqObj.accumulate("isCompress", "0");
            reqObj.accumulate("isEncryption", "0");
            reqObj.accumulate("sessionId", PreferenceUtils.getInstance(activity).getString("key_target_id"));
            MessageUtils.logDebug("post site and user params>" + reqObj.toString());
            StringEntity entity = new StringEntity(reqObj.toString(), "UTF-8");
            params.setBodyEntity(entity);
        } catch (Exception e) {
            MessageUtils.logError(e.getMessage());
        }

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, "http://api.example:8080/supervision/supervisionApp/sites/siteAndUser", params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                JSONObject rootObj = AppUtils.parseJson(responseInfo.result);
                WaitDialog.dismissIfShowing();
                if (rootObj != null) {
                    int result = rootObj.optInt("result");
                    if (result == 2) {
                        // result 2: log in again, then retry
                        LoginApi.LoginCallback callback = new LoginApi.LoginCallback() {
                            @Override
                            public void onAccountLogin() {
                                saveSite(site, user);
                            }

                            @Override
                            public void onSiteLogin() {
                                saveSite(site, user);
                            }

                            @Override
                            public void onError(String msg) {
                                AppUtils.logoutToHome(activity);
                            }
                        };
                        AppUtils.setupLogin(activity, callback);
                    } else if (result == 1) {
                        // Same outcome handling as submitSite: onSubmitted fires only on result 1.
                        notifyDone();
                    } else {
                        String msg = rootObj.optString("message");
                        MessageUtils.showToast(activity, msg);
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
     * Fetches every site the session can see, with version=v2 and the session id in the query
     * string. Unlike the posts it never touches the wait dialog, and every failure both shows a
     * toast and calls onError.
     */
    public void loadSites() {
        String url = "http://api.example:8080/supervision/supervisionApp/sites" + "?version=v2"+"&sessionId="+PreferenceUtils.getInstance(activity).getString("key_target_id");

        HttpUtils http = new HttpUtils();
        // Sets the cache expiry for this client to 1000 ms.
        http.configCurrentHttpCacheExpiry(1000L);
        http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                JSONObject rootObj = AppUtils.parseJson(responseInfo.result);

                if (rootObj != null) {
                    int result = rootObj.optInt("result");
                    if (result == 2) {
                        // result 2: log in again, then retry
                        LoginApi.LoginCallback callback = new LoginApi.LoginCallback() {
                            @Override
                            public void onAccountLogin() {
                                loadSites();
                            }

                            @Override
                            public void onSiteLogin() {
                                loadSites();
                            }

                            @Override
                            public void onError(String msg) {
                                AppUtils.logoutToHome(activity);
                            }
                        };
                        AppUtils.setupLogin(activity, callback);
                    } else if (result == 1) {
                        // Here msgBody is an array of wrapper objects, each holding a site
                        // together with its bill counts.
                        JSONArray msgBody = rootObj.optJSONArray("msgBody");
                        sites = new ArrayList<Site>();
                        Gson gson = new Gson();
                        for (int i = 0; i < msgBody.length(); i++) {
                            // Each entry is turned back into text and read by Gson into RespSite.
                            // The counts sit beside the site, so they are copied onto it. For a
                            // msgBody of three entries, sites ends up with three Site objects in
                            // the response's order.
                            RespSite respSite = gson.fromJson(msgBody.optJSONObject(i).toString(),RespSite.class);
                            Site site = respSite.getSite();
                            site.setSiteBillCount(respSite.getSiteBillCount());
                            site.setSiteBillCountToday(respSite.getSiteBillCountToday());
                            sites.add(site);
                        }
                        notifySites(sites);
                    } else {
                        String msg = rootObj.optString("message");
                        MessageUtils.showToast(activity, msg);
                        // The listener receives the same message the toast shows.
                        notifyError(msg);
                    }
                } else {
                    MessageUtils.showToast(activity, activity.getString(R.string.error_msg_server_invalid));
                    // An unparsable body gives the server-invalid string both in the toast and to
                    // the listener.
                    notifyError(activity.getString(R.string.error_msg_server_invalid));
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                MessageUtils.showToast(activity, activity.getString(R.string.error_msg_server_invalid));
                // The toast shows the generic string, but the listener gets the library's failure
                // message instead.
                notifyError(msg);
            }
        });
    }

    /**
     * Loads only the site stored under key_site_id, which both login modes write, and reports it
     * through the same onSitesLoaded as a one-element list.
     */
    public void loadSite() {
        String sessionId = PreferenceUtils.getInstance(activity).getString("key_target_id");
        String siteId = PreferenceUtils.getInstance(activity).getString("key_site_id");
        // The site id is a path segment, while the session id and version go in the query string.
        String url = "http://api.example:8080/supervision/supervisionApp/sites/"+siteId+"?sessionId="+sessionId+"&version=v2";

        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(1000L);
        http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                JSONObject rootObj = AppUtils.parseJson(responseInfo.result);

                if (rootObj != null) {
                    int result = rootObj.optInt("result");
                    if (result == 2) {
                        // result 2: log in again, then retry
                        LoginApi.LoginCallback callback = new LoginApi.LoginCallback() {
                            @Override
                            public void onAccountLogin() {
                                loadSite();
                            }

                            @Override
                            public void onSiteLogin() {
                                loadSite();
                            }

                            @Override
                            public void onError(String msg) {
                                AppUtils.logoutToHome(activity);
                            }
                        };
                        AppUtils.setupLogin(activity, callback);
                    } else if (result == 1) {
                        // For a single site, msgBody is one wrapper object rather than an array,
                        // and it is parsed the same way as each loadSites entry.
                        JSONObject msgBody = rootObj.optJSONObject("msgBody");
                        Gson gson = new Gson();
                        RespSite respSite = gson.fromJson(msgBody.toString(),RespSite.class);
                        Site site = respSite.getSite();
                        site.setSiteBillCount(respSite.getSiteBillCount());
                        site.setSiteBillCountToday(respSite.getSiteBillCountToday());
                        // Wrapping the one site in a new list lets listeners written for loadSites
                        // handle this result unchanged.
                        sites =new ArrayList<>();
                        sites.add(site);
                        notifySites(sites);
                    } else {
                        String msg = rootObj.optString("message");
                        MessageUtils.showToast(activity, msg);
                        notifyError(msg);
                    }
                } else {
                    MessageUtils.showToast(activity, activity.getString(R.string.error_msg_server_invalid));
                    notifyError(activity.getString(R.string.error_msg_server_invalid));
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                MessageUtils.showToast(activity, activity.getString(R.string.error_msg_server_invalid));
                // As in loadSites, the toast is generic while the listener gets the library's
                // failure message.
                notifyError(msg);
            }
        });
    }
}
