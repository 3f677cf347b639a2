/*
 * Converts dp to pixels by handing the call to AppUtils.dpToPx.
 */
package cn.calmezo.order_register.util;

import android.content.Context;

public class DensityUtil {

    public static int dp2px(Context context, float dp) {
        return AppUtils.dpToPx(context, dp);
    }
}
