/*
 * Fetches area groups and express companies from the server with HTTP GET and hands the parsed
 * lists to one registered LoadCallback. Each load adds the session id stored under key_target_id
 * to the request URL, closes any wait dialog when a reply arrives, and branches on the reply's
 * result field. A result of 1 parses msgBody. A result of 2 runs the login flow and repeats the
 * same load after either kind of login succeeds. Any other value reports the server's message as
 * an error. Transport failures and unreadable bodies also reach onError, and results are dropped
 * when no listener is set.
 */
package cn.calmezo.order_register.network;

import android.app.Activity;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.util.AppUtils;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.widget.WaitDialog;
import cn.calmezo.order_register.entities.Area;
import cn.calmezo.order_register.entities.AreaUnit;
import cn.calmezo.order_register.entities.ExpressCompany;
import cn.calmezo.order_register.network.LoginApi.LoginCallback;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps one listener and the activity used for preferences, string resources and the login flow;
 * requests run asynchronously, so callbacks arrive after loadAreas or loadExpressCompanies has
 * returned.
 */
public class AreaLoader {
    /**
     * Overwritten by every getInstance call and never read back in this class.
     */
    private static AreaLoader instance = null;

    private LoadCallback listener;
    private Activity activity;

    public AreaLoader(Activity activity) {
        this.activity = activity;
    }

    /**
     * Builds a fresh loader on each call instead of reusing the stored one, so a listener set on
     * an earlier instance does not carry over to the returned one.
     */
    public static AreaLoader getInstance(Activity activity) {
        instance = new AreaLoader(activity);
        return instance;
    }

    /**
     * Only one listener is kept: a later call replaces the earlier one, and passing null discards
     * all results.
     */
    public void setListener(LoadCallback listener) {
        this.listener = listener;
    }

    /**
     * The notify helpers check for a missing listener, so a reply that arrives while none is set
     * is dropped instead of failing.
     */
    private void notifyAreas(List<AreaUnit> areas) {
        if (listener != null) listener.onAreasLoaded(areas);
    }

    private void notifyExpressCompanies(List<ExpressCompany> companies) {
        if (listener != null) listener.onExpressCompaniesLoaded(companies);
    }

    private void notifyError(String error) {
        if (listener != null) listener.onError(error);
    }

    /**
     * url must have no query string of its own, because the session id is appended after a '?';
     * the final url is captured so the retry after login can rebuild the same request.
     */
    public void loadAreas(final String url) {
        String apiUrl = url + "?sessionId=" + PreferenceUtils.getInstance(activity).getString("key_target_id");
        // Only the base url is logged; apiUrl with the session id is not.
        MessageUtils.logDebug(url);
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET, apiUrl, new RequestCallBack<String>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                MessageUtils.logDebug(responseInfo.result);
                JSONObject resp = AppUtils.parseJson(responseInfo.result);
                // The dialog is closed before any branching, so it goes away on a parsed reply, an
                // unreadable reply and the login path alike.
                WaitDialog.dismissIfShowing();
                if (resp != null) {
                    int result = resp.optInt("result");
                    // result 2: log in again, then retry the request
                    if (result == 2) {
                        // Both login outcomes call loadAreas with the same url, which rebuilds
                        // apiUrl and reads the stored session id again; a failed login leaves
                        // through logoutToHome, and the listener gets no onError.
                        LoginCallback callback = new LoginCallback() {

                            @Override
                            public void onAccountLogin() {
                                loadAreas(url);
                            }

                            @Override
                            public void onSiteLogin() {
                                loadAreas(url);
                            }

                            @Override
                            public void onError(String error) {
                                AppUtils.logoutToHome(activity);
                            }
                        };
                        AppUtils.setupLogin(activity, callback);

                    } else if (result == 1) {
                        // msgBody is an array of groups; each entry holds a cityArea name and an
                        // areaMap object whose keys are types and whose values are arrays of area
                        // objects.
                        JSONArray array = resp.optJSONArray("msgBody");
                        List<AreaUnit> areaList = new ArrayList<AreaUnit>();

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.optJSONObject(i);
                            String cityArea = object.optString("cityArea");
                            JSONObject objArea = object.optJSONObject("areaMap");

                            // Key order from JSONObject is not defined and the lists go into a
                            // HashMap, so the listener sees types in no fixed order. For example,
                            // {cityArea:"X", areaMap:{"a":[{..},{..}],"b":[]}} becomes an AreaUnit
                            // for X with two Area objects under "a" and an empty list under "b".
                            Iterator<String> types = objArea.keys();
                            Map<String, List<Area>> areaMap = new HashMap<String, List<Area>>();
                            while (types.hasNext()) {
                                String key = types.next();
                                List<Area> sub = new ArrayList<Area>();
                                JSONArray subAreas = objArea.optJSONArray(key);
                                for (int j = 0; j < subAreas.length(); j++) {
                                    Area area = new Area();
                                    // Each Area fills its own fields from its JSON object.
                                    area.parseAreaJson(subAreas.optJSONObject(j));
                                    sub.add(area);
                                }
                                areaMap.put(key, sub);
                            }

                            AreaUnit unit = new AreaUnit(cityArea, areaMap);
                            areaList.add(unit);
                        }

                        notifyAreas(areaList);
                    } else {
                        String errMsg = resp.optString("message");
                        notifyError(errMsg);
                    }
                } else {
                    // parseJson returned null, so the body could not be read as a JSON object; a
                    // fixed resource message is reported instead.
                    notifyError(activity.getString(R.string.error_msg_server_invalid));
                }
            }

            // Transport failures pass the library's message through unchanged.
            @Override
            public void onFailure(HttpException error, String msg) {
                WaitDialog.dismissIfShowing();
                notifyError(msg);
            }
        });
    }

    /**
     * Takes no url because the endpoint is fixed, so the retry after login needs nothing carried
     * over except the call itself.
     */
    public void loadExpressCompanies() {
        String apiUrl = "http://server.example:8080/supervision/supervisionApp/expressCompanies?sessionId=" + PreferenceUtils.getInstance(activity).getString("key_target_id");
        MessageUtils.logDebug("http://server.example:8080/supervision/supervisionApp/expressCompanies");
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET, apiUrl, new RequestCallBack<String>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                MessageUtils.logDebug(responseInfo.result);
                JSONObject resp = AppUtils.parseJson(responseInfo.result);
                WaitDialog.dismissIfShowing();
                if (resp != null) {
                    int result = resp.optInt("result");
                    if (result == 2) {
                        LoginCallback callback = new LoginCallback() {

                            @Override
                            public void onAccountLogin() {
                                loadExpressCompanies();
                            }

                            @Override
                            public void onSiteLogin() {
                                loadExpressCompanies();
                            }

                            @Override
                            public void onError(String error) {
                                AppUtils.logoutToHome(activity);
                            }
                        };
                        AppUtils.setupLogin(activity, callback);

                    } else if (result == 1) {
                        // Each msgBody entry becomes one ExpressCompany that carries only its id
                        // and name; entries with missing keys are not rejected.
                        JSONArray array = resp.optJSONArray("msgBody");
                        List<ExpressCompany> companyList = new ArrayList<ExpressCompany>();

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.optJSONObject(i);

                            ExpressCompany company = new ExpressCompany();
                            company.setId(object.optString("id"));
                            company.setName(object.optString("name"));

                            companyList.add(company);
                        }

                        notifyExpressCompanies(companyList);
                    } else {
                        String errMsg = resp.optString("message");
                        notifyError(errMsg);
                    }
                } else {
                    notifyError(activity.getString(R.string.error_msg_server_invalid));
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                WaitDialog.dismissIfShowing();
                notifyError(msg);
            }
        });
    }

    /**
     * Both loads share this interface, so a listener used for only one of them still has to
     * implement all three methods, and onError does not say which load failed.
     */
    public interface LoadCallback {
        void onAreasLoaded(List<AreaUnit> areaList);
        void onError(String error);
        void onExpressCompaniesLoaded(List<ExpressCompany> companyList);
    }
}
