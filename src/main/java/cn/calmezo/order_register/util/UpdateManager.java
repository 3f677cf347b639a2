/*
 * Checks for, downloads and installs a newer build of the app. checkUpdate posts the package name
 * and version to the update service. A JSON updateLevel of 0 means current, 1 an optional update
 * and 2 a forced one; levels 1 and 2 are stored as UpdateInfo on the application object before a
 * prompt is shown. Accepting the prompt opens a progress dialog and downloads the APK to external
 * storage, and the callbacks report to the Handler with what 1 for progress, 2 for install and 3
 * for a failed check. isManual marks a user-started check, and only such a check gets the waiting
 * dialog and the status toasts.
 */
package cn.calmezo.order_register.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.entities.UpdateInfo;
import cn.calmezo.order_register.widget.WaitDialog;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.Arrays;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.json.JSONObject;

public class UpdateManager {
	private Context context;
	private boolean isManual;
	private Activity activity;
	/**
	 * Latest download percentage, written by onLoading and read by the handler on message 1.
	 */
	private int progress;
	private Dialog progressDialog;
	private ProgressBar progressBar; 
	/**
	 * Set by downloadApk; the progress dialog's cancel button calls cancel on it.
	 */
	private HttpHandler<File> downloadHandler;
	/**
	 * Folder the APK is written to; installApk rebuilds the same path from it and the URL's file
	 * name.
	 */
	private String saveDir;
	private DateTime startTime;
	
	/**
	 * No Looper is given, so the handler binds to the thread that constructs UpdateManager, which
	 * must have one, normally the main thread. Progress updates and the install step go through
	 * it.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				progressBar.setProgress(progress);
				break;
			case 2:
				installApk();
				break;
			case 3:
				if (isManual)
					MessageUtils.showToast(context, "网络异常，请稍后再试!");
				break;
			default:
				break;
			}
		};
	};
	
	public UpdateManager(Activity activity, boolean isManual) {
		this.activity = activity;
		this.context = activity;
		this.isManual = isManual;
	}
	
	public void checkUpdate(){
		try {
			RequestParams params = new RequestParams();
			PackageManager pm = context.getPackageManager();
			PackageInfo packInfo = pm.getPackageInfo(context.getPackageName(), 0);
			String versionName = packInfo.versionName;
			// The current version name and code are saved to preferences on every check, before
			// any request is sent.
			PreferenceUtils.getInstance(context).putString(Constants.KEY_VERSION_NAME, versionName);
			String packageName = context.getPackageName();
			int versionCode = packInfo.versionCode;
			PreferenceUtils.getInstance(context).putString("versionCode", String.valueOf(versionCode));
			params.addQueryStringParameter("package_name", packageName);
			params.addQueryStringParameter("version_code", String.valueOf(versionCode));
			params.addQueryStringParameter("version_name", versionName);
			// 8000 is the connection timeout in milliseconds for this request.
			HttpUtils httpUtils = new HttpUtils(8000);
			httpUtils.send(HttpRequest.HttpMethod.POST, "http://update.example/app.php?act=401", params, 
					new RequestCallBack<String>() {
				
				@Override
				public void onStart() {
					if (isManual)
						WaitDialog.showDialog(context, context.getResources().getString(R.string.txt_checking_update));
				}
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					MessageUtils.logDebug(responseInfo.result);
					JSONObject json = AppUtils.parseJson(responseInfo.result);
					if (isManual)
						WaitDialog.dismissIfShowing();
					// An unparsable response only closes the waiting dialog; no toast is shown,
					// even for a manual check.
					if (json == null) {
						WaitDialog.dismissIfShowing();
					} else {
						int updateLevel = json.optInt("updateLevel");
						String msg = json.optString("msg");
						// Levels other than 0, 1 and 2 are ignored silently.
						switch (updateLevel) {
						case 0:
							//已是最新版本
							if (isManual)
								MessageUtils.showToast(context, msg);
							break;
						case 1:
						case 2:
							UpdateInfo updateInfo = new UpdateInfo(updateLevel, json.optInt("versionCode"),
									json.optString("versionName"), json.optString("description"), json.optString("apkUrl"));
							MyApplication.getInstance().setUpdateInfo(updateInfo);
							// The prompt is skipped if the activity is finishing, but the
							// UpdateInfo has already been stored.
							if (!activity.isFinishing())
								showUpdateDialog(updateLevel);
							break;
						}
					}
					
				}
				@Override
				public void onFailure(HttpException error, String msg) {
					if (isManual)
						WaitDialog.dismissIfShowing();
					// Message 3 shows the network-error toast only for manual checks.
					handler.sendEmptyMessage(3);
					MessageUtils.logDebug("check new version fail because of status: " + msg);
				}
			});
		} catch (Exception e) {
			if (isManual)
				WaitDialog.dismissIfShowing();
			// Failures before the request is sent, such as missing package info, take the same
			// path as a failed request.
			handler.sendEmptyMessage(3);
			MessageUtils.logError("checkUpdate err, " + e.getMessage());
		}
	}

	private void showUpdateDialog(int updateLevel) {
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		View dialogView = LayoutInflater.from(context).inflate(R.layout.widget_update_dialog, null);
		dialog.setView(dialogView);
		String versionName = MyApplication.getInstance().getUpdateInfo().getVersionName();
		String description = MyApplication.getInstance().getUpdateInfo().getDescription();
		TextView tvPrompt = (TextView) dialogView.findViewById(R.id.tv_update_tip);
		Button mCancelBtn = (Button) dialogView.findViewById(R.id.mCancelBtn);
		Button mOkBtn = (Button) dialogView.findViewById(R.id.mOkBtn);
		tvPrompt.setText(context.getResources().getString(R.string.update_prompt, versionName, description));
		// A forced update (level 2) hides cancel and blocks back, so the only way out is to accept
		// and download.
		if (updateLevel == 2) {
			mCancelBtn.setVisibility(View.GONE);
			dialog.setCancelable(false);
		} else {
			mCancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
		
		mOkBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});

		dialog.show();
	}
	
	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.soft_updating));
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		builder.setView(progressBar);
		// Only optional updates get a cancel button, which stops the download through
		// downloadHandler; otherwise the dialog cannot be dismissed by the user.
		if (MyApplication.getInstance().getUpdateInfo().getUpgradeLevel() != 2) {
			builder.setNegativeButton(R.string.soft_update_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							downloadHandler.cancel();
						}
					});
		}
		
		progressDialog = builder.create();
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		// Must run after progressDialog is created, because every download outcome dismisses it.
		downloadApk();
	}
	
	private void downloadApk() {
		HttpUtils http = new HttpUtils();
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// The target is this folder plus the last segment of the APK URL, and a URL with no
			// slash gives an empty name.
			saveDir = Environment.getExternalStorageDirectory() + File.separator + "download";
			downloadHandler =  http.download(MyApplication.getInstance().getUpdateInfo().getApkUrl(), 
				new File(saveDir, CommonUtils.getUrlFileName(MyApplication.getInstance().getUpdateInfo().getApkUrl()))
					.getAbsolutePath(), new RequestCallBack<File>() {

				@Override
				public void onStart() {
					startTime = new DateTime();
				}
				@Override
				public void onLoading(long total, long current,
						boolean isUploading) {
					// Percentage from bytes: 512 KB of 2048 KB gives 25. The value is posted
					// through the handler rather than set on the bar here.
					progress = (int) (((float) current / total) * 100);
					handler.sendEmptyMessage(1);
				}
				@Override
				public void onSuccess(ResponseInfo<File> responseInfo) {
					Duration duration = new Duration(startTime, new DateTime());
					MessageUtils.logDebug("elapsed: " + duration.getMillis());
					progressDialog.dismiss();
					// The dialog is closed first; message 2 then runs installApk on the handler's
					// thread.
					handler.sendEmptyMessage(2);
				}
				@Override
				public void onFailure(HttpException error, String msg) {
					MessageUtils.logError("download update apk met err, " + msg);
					progressDialog.dismiss();
					MessageUtils.showToast(context, "新版本下载失败，请稍后再试!");
				}
			});
		} else {
			progressDialog.dismiss();
			MessageUtils.showToast(context, "存储卡不可用，无法下载新版本");
		}
	}
	
	private void installApk() {
		File apkFile = new File(saveDir, CommonUtils.getUrlFileName(MyApplication.getInstance().getUpdateInfo().getApkUrl()));
		// A downloaded file whose package name or signatures differ from the installed app is
		// deleted and not installed.
		if (apkFile.exists() && !hasInstalledSignature(apkFile)) {
			MessageUtils.logError("update apk signature does not match installed package");
			apkFile.delete();
			return;
		}
		if (apkFile.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse("file://" + apkFile.toString()), "application/vnd.android.package-archive");
			context.startActivity(intent);
			//升级到1.3时写入上传网络类型标记
			if ("1.3".equals(MyApplication.getInstance().getUpdateInfo().getVersionName())) {
				// This flag is written before the process is killed below, since nothing runs
				// after that.
				PreferenceUtils.getInstance(context).putBoolean("key_upload_net_type", true);
			}
			//杀死该应用进程
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	private boolean hasInstalledSignature(File apkFile) {
		try {
			PackageManager pm = context.getPackageManager();
			// A missing or unreadable archive, an archive with no signatures, or a different
			// package name all count as a mismatch.
			PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
					|| !context.getPackageName().equals(archiveInfo.packageName))
				return false;
			PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			// The signatures must be equal element by element, in the same order.
			return Arrays.equals(installedInfo.signatures, archiveInfo.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
		
}
