package cn.calmezo.order_register.core;

import android.app.Activity;

import com.readystatesoftware.systembartint.SystemBarTintManager;

/**
 * Tints the status bar behind a translucent status bar (systembartint).
 */
public class StatusBarTintManager extends SystemBarTintManager {

    public StatusBarTintManager(Activity activity) {
        super(activity);
    }
}
