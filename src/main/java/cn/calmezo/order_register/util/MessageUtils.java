/*
 * Central place for log output, toasts and a simple confirm dialog. The three log methods write
 * under the "order_register" tag only while the static DEBUG flag is true, and it starts false.
 * showToast reuses one static Toast, so rapid calls replace the text instead of queuing.
 * showTwoLineToast builds a fresh toast each time.
 */
package cn.calmezo.order_register.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import cn.calmezo.order_register.R;

public class MessageUtils {

	public static boolean DEBUG = false;
	/**
	 * Created from the first context passed and held in a static field, so later calls show it
	 * through that first context.
	 */
	private static Toast toast;
	
	public static void logDebug(String msg) {
		if (DEBUG)
			Log.d("order_register", msg);
	}

	public static void logVerbose(String msg) {
		if (DEBUG)
			Log.v("order_register", msg);
	}
	
	public static void logError(String msg) {
		if (DEBUG)
			Log.e("order_register", msg);
	}
	
	public static void showToast(Context context, String msg) {
		if (toast == null) {
			toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			// Casts the toast's default view to LinearLayout and finds the platform message
			// TextView inside it. The restyling happens once, at creation.
			LinearLayout toastView = (LinearLayout) toast.getView();
			toastView.setBackgroundResource(R.drawable.shape_toast_bg);
			TextView mesView = (TextView) toastView
					.findViewById(android.R.id.message);
			mesView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		} else {
			// An existing toast only swaps its text; the gravity and styling from the first call
			// remain.
			toast.setText(msg);
		}
		toast.show();
	}

	public static void showTwoLineToast(Context context, String msg1, String msg2) {
		// Null text is passed because the built-in message view is hidden below and replaced by
		// two centered white TextViews appended to the same layout.
		Toast toast = Toast.makeText(context, null, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		
		LinearLayout toastView = (LinearLayout) toast.getView();
		toastView.setBackgroundResource(R.drawable.shape_toast_bg);
		
		TextView mesView = (TextView) toastView.findViewById(android.R.id.message);
		mesView.setVisibility(View.GONE);

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		TextView tv1 = new TextView(context);
		tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv1.setTextColor(Color.parseColor("#ffffff"));
		tv1.setText(msg1);
		toastView.addView(tv1, lp);

		TextView tv2 = new TextView(context);
		tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv2.setTextColor(Color.parseColor("#ffffff"));
		tv2.setText(msg2);
		toastView.addView(tv2, lp);
		
		toast.show();
	}
	
	public static void showConfirmDialog(Context context, String msg) {
		// Reuses the reset-password confirm layout with a fixed title. The dialog is not
		// cancelable by back or outside touch, so only the confirm button closes it.
		final Dialog dialog = new Dialog(context, R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_confirm_reset_pwd);
		TextView title = (TextView) dialog.findViewById(R.id.dialog_reset_pwd_title);
		title.setText("提示");
		TextView messageView = (TextView) dialog.findViewById(R.id.dialog_reset_pwd_msg);
		messageView.setText(msg);
		View confirmBtn = dialog.findViewById(R.id.dialog_reset_pwd_btn_confirm);
		confirmBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setCancelable(false);
		dialog.show();
	}
}
