/*
 * String checks for form input.
 */
package cn.calmezo.order_register.util;

import android.text.TextUtils;

public class StringUtils {

	public static boolean isNotBlank(String value) {
        // A string of only whitespace counts as blank.
        return null != value && !"".equals(value.trim());
    }

	/**
	 * 身份证生日与填写的生日是否一致
	 */
	public static boolean isBirthdayMatch(String birthday, String idCard) {
		boolean isMatch = false;
		// The 18-character ID holds the birth date as YYYYMMDD at indexes 6 to 13. "1990-01-02"
		// becomes "19900102" and can match, but "1990-1-2" becomes "199012" and never matches.
		if (birthday.contains("-") && idCard.length() == 18) {
			String filledBirth = birthday.replace("-", "");
			String cardBirth = idCard.substring(6, 14);
			isMatch = TextUtils.equals(filledBirth, cardBirth);
		}
		return isMatch;
	}
}
