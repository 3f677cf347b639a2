/*
 * Holds the shared preference-style key name "currentVersionName" as a static string.
 */
package cn.calmezo.order_register.util;

public class Constants {

    public static String KEY_VERSION_NAME = "currentVersionName";
}
