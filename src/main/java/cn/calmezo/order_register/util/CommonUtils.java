/*
 * Stateless input checks and small lookups: whether any network reports CONNECTED, whether a
 * string is an 11-digit mobile number with an accepted prefix, whether a name is in a fixed
 * ethnicity list, and the last path segment of a URL.
 */
package cn.calmezo.order_register.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils
{
	private static String XML_DECLARATION="<?xml version=\"1.0\" encoding=\"utf-8\"?>";
	/*
	 * 网络可用
	 */
	public static boolean isNetworkConnected(Context context) 
	{
		// Returns true as soon as any network reports CONNECTED. A missing manager and a null
		// array both fall through to false.
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager == null) 
		{
			MessageUtils.logVerbose("couldn't get connectivity manager");
		} 
		else 
		{
			NetworkInfo[] netInfo = connManager.getAllNetworkInfo();
			if (netInfo != null) 
				for (NetworkInfo networkInfo : netInfo)
					if (networkInfo.getState() == NetworkInfo.State.CONNECTED)
						return true;
		}
		return false;
	}
	
	public static boolean isPhoneNumber(String phoneNumber) {
		// The pattern is compiled on every call. The whole string must be one of the listed
		// three-digit prefixes followed by exactly eight digits, so 11 digits in total. A null
		// argument throws.
		Pattern pattern = Pattern.compile("^((13[0-9])|(14[57])|(15[^4,\\D])|(17[0678])|(18[0-9]))\\d{8}$");
		Matcher matcher = pattern.matcher(phoneNumber);
		return matcher.matches();
	}
	
	public static boolean isEthnicity(String eth) {
		String[] ethnicity = {"汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮",
			"布依", "朝鲜", "满", "侗", "瑶", "白", "土家", "哈尼",
			"哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山",
			"拉祜", "水", "东乡", "纳西", "景颇", "柯尔克孜",
			"土", "达斡尔", "仫佬", "羌", "布朗", "撒拉",
			"毛南", "仡佬", "锡伯", "阿昌", "普米", "塔吉克",
			"怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂",
			"保安", "裕固", "京", "塔塔尔", "独龙", "鄂伦春",
			"赫哲", "门巴", "珞巴", "基诺", "其他"};
		for (String name : ethnicity) {
			// This is an exact, case-sensitive match, and a null eth throws here.
			if (eth.equals(name))
				return true;
		}
		return false;
	}
	
	public static String getUrlFileName(String url) {
		String fileName = "";
		if (!TextUtils.isEmpty(url)) {
			// Takes everything after the last slash, so "a/b/c.apk" gives "c.apk", while a
			// trailing slash or no slash gives "".
			fileName = url.contains("/") ? url.substring(url.lastIndexOf("/") + 1) : "";
		}
		return fileName;
	}
}
