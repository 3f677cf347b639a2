/*
 * A process-wide singleton over one private SharedPreferences file named "order_register". Every
 * put and remove commits synchronously on the calling thread. Each getter takes an optional
 * default through varargs.
 */
package cn.calmezo.order_register.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {

    private static PreferenceUtils instance = null;
    private SharedPreferences prefs;

    private PreferenceUtils(Context context) {
        prefs = context.getSharedPreferences("order_register",
                Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceUtils getInstance(Context context) {
        // Only the context passed on the first call is used; contexts passed later are ignored.
        if (instance == null) {
            instance = new PreferenceUtils(context);
        }
        return instance;
    }

    public void putInt(String key, int value) {
        // commit writes before returning, so the value is stored by the time this call ends.
        getEditor().putInt(key, value).commit();
    }

    public void putLong(String key, long value) {
        getEditor().putLong(key, value).commit();
    }

    public void putString(String key, String value) {
        getEditor().putString(key, value).commit();
    }

    public void putBoolean(String key, boolean value) {
        getEditor().putBoolean(key, value).commit();
    }

    public int getInt(String key, int... defV) {
        // Without a default argument the fallback is 0. Arguments after the first are ignored.
        int defaultV = 0;
        if (defV != null && defV.length > 0) {
            defaultV = defV[0];
        }

        return prefs.getInt(key, defaultV);
    }

    public long getLong(String key, long... defV) {
        long defaultV = 0;
        if (defV != null && defV.length > 0) {
            defaultV = defV[0];
        }

        return prefs.getLong(key, defaultV);
    }

    public String getString(String key, String... defV) {
        String defaultV = "";
        // getString(key) falls back to "". A null array, as in getString(key, (String[]) null),
        // falls back to null, and so does getString(key, (String) null) through its single null
        // element.
        if (defV == null) {
            defaultV = null;
        } else {
            if (defV.length > 0) {
                defaultV = defV[0];
            }
        }

        return prefs.getString(key, defaultV);
    }

    public boolean getBoolean(String key, boolean... defV) {
        boolean defaultV = false;
        if (defV != null && defV.length > 0) {
            defaultV = defV[0];
        }

        return prefs.getBoolean(key, defaultV);
    }

    public void remove(String key) {
        // Skips the commit entirely when the key is absent.
        if (prefs.contains(key)) {
            getEditor().remove(key).commit();
        }
    }

    private SharedPreferences.Editor getEditor() {
        return prefs.edit();
    }
}
