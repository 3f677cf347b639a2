/*
 * Static helpers used across the app. They cover JSON parsing that logs failures instead of
 * throwing, fallback integer parsing, current date strings, ID masking, a window fade, dp-to-pixel
 * conversion, and login and logout flows that read stored account preferences.
 */
package cn.calmezo.order_register.util;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.WindowManager;

import cn.calmezo.order_register.entities.UserInfo;
import cn.calmezo.order_register.network.LoginApi;
import cn.calmezo.order_register.ui.activity.HomeActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    private static Boolean initialized = false;

    /**
     * Returns null when the text is not valid JSON, after logging the parser's message, so callers
     * must check for null.
     */
    public static JSONObject parseJson(String jsonText) {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(jsonText);
        } catch (JSONException ex) {
            MessageUtils.logError(ex.getMessage());
        }
        return jsonObj;
    }

    public static String optStringOrNull(JSONObject jsonObj, String name) {
        // isNull is true for both a missing key and a JSON null; without this check, optString
        // would turn a JSON null into the text "null".
        return jsonObj.isNull(name) ? null : jsonObj.optString(name, null);
    }

    /**
     * Returns 0 for null, empty or non-numeric text; for example, "12a" gives 0, the same as a
     * real "0".
     */
    public static int parseIntSafe(String intStr) {
        int result = 0;
        try {
            result = Integer.parseInt(intStr);
        } catch (NumberFormatException ex) {
            // skip it.
        }
        return result;
    }

    @SuppressLint("SimpleDateFormat")
    public static String getCurrentDateTime() {
        // Slash-separated year, month and day, then the time on a 24-hour clock, taken from the
        // device clock and time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        return df.format(new Date());// new Date()为获取当前系统时间
    }

    public static String maskIdCard(String idCardStr) {
        // Only an 18-character value is masked; null, empty and any other length give null.
        if (TextUtils.isEmpty(idCardStr) || idCardStr.length() != 18) {
            return null;
        }
        // Keeps characters 0–9 and 14–17 and replaces the four at 10–13, so the length stays 18;
        // for example, "ABCDEFGHIJKLMNOPQR" becomes "ABCDEFGHIJ****OPQR".
        StringBuilder sb = new StringBuilder(idCardStr.substring(0, 10));
        sb.append("****");
        sb.append(idCardStr.substring(14));
        return sb.toString();
    }

    @SuppressLint("SimpleDateFormat")
    public static String getCurrentDate() {
        // Dash-separated year, month and day, the same layout PickerDialogs writes and reads.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        return df.format(new Date());// new Date()为获取当前系统时间
    }

    public static void logoutToHome(final Context context) {
        MessageUtils.showToast(context, "请重新登录!");
        // The always_online entry is removed before HomeActivity starts, so anything that reads it
        // afterwards finds it gone.
        PreferenceUtils.getInstance(context.getApplicationContext()).remove(
            "always_online");
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("key_home_action", 2);
        context.startActivity(intent);
    }

    /**
     * Logs in with the stored account, and the result reaches the caller through callback. The
     * callback is set before either login call so that it is in place when the request starts.
     */
    public static void setupLogin(final Context context, LoginApi.LoginCallback callback) {
        LoginApi loginApi = LoginApi.create(context);
        loginApi.setCallback(callback);
        String accountName = PreferenceUtils.getInstance(context).getString(
            "key_account");
        String credential = PreferenceUtils.getInstance(context).getString(
            "key_password");
        // The password is stored encrypted under key_password and is decrypted here just before
        // use.
        String password = Crypto.decrypt(credential);
        UserInfo userInfo = new UserInfo(accountName, password);
        boolean siteLogin = PreferenceUtils.getInstance(context).getBoolean(
            "key_site_login");
        // The stored key_site_login flag picks between the two login calls.
        if (siteLogin) {
            loginApi.siteLogin(userInfo);
        } else {
            loginApi.accountLogin(userInfo);
        }
    }

    /**
     * Animates the whole window's alpha over 500 ms.
     */
    public static void fadeWindowAlpha(final Activity activity, float from, float to) {
        final WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(from, to);
        valueAnimator.setDuration(500);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lp.alpha = (Float) animation.getAnimatedValue();
                // Changing lp alone does not update the window; it must be written back on every
                // frame.
                activity.getWindow().setAttributes(lp);
            }
        });
        valueAnimator.start();
    }

    public static int dpToPx(final Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // which becomes 5 instead of 4.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context
            .getResources().getDisplayMetrics()) + 0.5f);
    }
}
