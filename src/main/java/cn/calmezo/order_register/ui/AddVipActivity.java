/*
 * Collects a customer's identity details and phone number and posts them to the server, either as
 * a new customer or as an edit of a customer passed in the launching intent. For a new customer
 * the identity inputs stay locked until an ID-card scan from CaptureActivity fills them and
 * supplies a photo, which is saved to a file. The phone input is always editable. Submit loads the
 * birthday, nativePlace and idNum fields and validates them. A new customer then goes through a
 * confirmation dialog and a multipart request that carries the photo; an edit goes straight out as
 * a JSON request. The static callbacks finish the activity with RESULT_OK on success, and they
 * resend the same request after a fresh login when the server reports the session as logged out.
 */
package cn.calmezo.order_register.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.adapter.BaseListAdapter;
import cn.calmezo.order_register.adapter.ViewHolder;
import cn.calmezo.order_register.core.BaseActivity;
import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.entities.VipCustomer;
import cn.calmezo.order_register.network.LoginApi;
import cn.calmezo.order_register.util.AppUtils;
import cn.calmezo.order_register.util.StringUtils;
import cn.calmezo.order_register.util.ImageUtils;
import cn.calmezo.order_register.util.IdCardValidator;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.widget.MyEditText;
import cn.calmezo.order_register.widget.WaitDialog;
import cn.calmezo.order_register.widget.wheel.OnWheelChangedListener;
import cn.calmezo.order_register.widget.wheel.WheelView;
import cn.calmezo.order_register.widget.wheel.adapters.NumericWheelAdapter;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.http.client.multipart.MultipartEntity;
import com.lidroid.xutils.http.client.multipart.content.FileBody;
import com.lidroid.xutils.http.client.multipart.content.StringBody;
import com.nostra13.universalimageloader.core.ImageLoader;

import exocr.exocrengine.EXIDCardResult;
import exocr.idcard.CaptureActivity;

import java.io.File;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class AddVipActivity extends BaseActivity implements View.OnClickListener{

	private MyEditText nameEt;
	MyEditText genderEt;
	private MyEditText nationEt;
	private MyEditText birthdayEt;
	private MyEditText birthplaceEt;
	private MyEditText pidEt;
	private ImageView avatarImage;
	private MyEditText telEt;
	/**
	 * Labels offered by the gender dialog. Submit sends the first as "1" and the second as "2".
	 * Edit mode shows gender 1 as the first label and any other value as the second.
	 */
	private String[] genderOptions = new String[]{"男","女"};
	/**
	 * Kept in a field so that GenderListAdapter can dismiss it once a choice is tapped.
	 */
	Dialog genderDialog;
	/**
	 * Non-null only in edit mode. This one null check chooses between the add and edit paths in
	 * initViews and onClick.
	 */
	VipCustomer customer;
	/**
	 * Last year and zero-based month seen by the date wheel listeners, updated on every wheel
	 * change.
	 */
	int selectedYear;
	int selectedMonth;
	
	@Override
	protected void setLayout() {
		int subTitle = R.string.lb_add_vip_title;
		Intent it = getIntent();
		// Edit mode is recognised by the intent action. The customer then comes from the
		// serialized "editVip" extra, and the toolbar title changes.
		if("vip_edit".equals(it.getAction())){//修改客户信息
			customer = (VipCustomer) it.getSerializableExtra("editVip");
			subTitle = R.string.lb_edit_vip_title;
		}
		setContentViewWithToolbar(R.layout.activity_add_vip, subTitle, -1, 0);
	}

	@Override
	protected void initViews() {
		nameEt = (MyEditText) findView(R.id.mSenderMet);
		genderEt = (MyEditText) findView(R.id.mSexMet);
		genderEt.setOnClickListener(this);
		nationEt = (MyEditText) findView(R.id.mNationMet);
		pidEt = (MyEditText) findView(R.id.mPidMet);
		avatarImage = (ImageView) findView(R.id.mAvatarIv);
		birthdayEt = (MyEditText) findView(R.id.mBirthdayMet);
		birthdayEt.setOnClickListener(this);
		birthplaceEt = (MyEditText) findView(R.id.mBirthplaceMet);
		telEt = (MyEditText) findView(R.id.mTelMet);
		
		// Only a new customer gets the scan button listener, so an edited customer's identity
		// cannot be rescanned.
		if(customer == null){
			findViewById(R.id.mTakePidImg).setOnClickListener(this);
		}else{
			//设置文本
			nameEt.setText(customer.getName());
			genderEt.setText(customer.getGender() == 1 ? "男": "女");
			nationEt.setText(customer.getNation());
			// Birthday, native place and ID number are kept in fields rather than read from the
			// inputs, because the inputs show blanks or a masked ID. Validation and the edit
			// request read these fields.
			birthday = customer.getBirthday();
			birthdayEt.setText("");
			nativePlace = customer.getNativePlace();
			birthplaceEt.setText("");
			idNum = customer.getIdNum();
			// Hides characters 10 to 13 of the ID, so 123456789012345678 shows as
			// 1234567890****5678. A null ID, or one shorter than 14 characters, is shown
			// unchanged.
			pidEt.setText(idNum == null || idNum.length() < 14 ? idNum : idNum.substring(0, 10) + "****" + idNum.substring(14));
			//加载头像
			ImageLoader.getInstance().displayImage("http://image.example/" + customer.getHeadPicUrl(), avatarImage);
			// In edit mode the tag holds the remote picture path; after a scan it holds a local
			// file path. submitNewVip attaches the tag's file only when that file exists.
			avatarImage.setTag(customer.getHeadPicUrl());
			telEt.setText(customer.getTel());
		}		
		
		((Button)findView(R.id.mSubmitBtn)).setOnClickListener(this);
		// Identity inputs start locked, and only a successful scan unlocks them. The phone input
		// is not touched by setInputsEnabled, so it stays editable.
		setInputsEnabled(false);
	}
	
	/**
	 * Gender and birthday are picked through dialogs, so they are made unclickable rather than
	 * disabled.
	 */
	private void setInputsEnabled(boolean b){
		nameEt.setEnabled(b);
		genderEt.setClickable(b);
		nationEt.setEnabled(b);
		birthdayEt.setClickable(b);
		birthplaceEt.setEnabled(b);
		pidEt.setEnabled(b);
	}
	
	@Override
	protected void initList() {

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mTakePidImg:
			openIdCardScanner();
			break;
		case R.id.mSexMet:
			showGenderDialog();
			break;
		case R.id.mBirthdayMet:
			showDatePicker(birthdayEt);
			break;
		case R.id.mSubmitBtn:
			// Without a network the submit stops before any field is read.
			if(!MyApplication.getInstance().isNetworkAvailable()){
				MessageUtils.showToast(context, getString(R.string.error_msg_no_net));
				break;
			}
			// In edit mode the fields keep the values loaded from the customer, because the inputs
			// only show blanks or a masked ID.
			if(customer == null){
				birthday = birthdayEt.getText().toString().trim();
				nativePlace = birthplaceEt.getText().toString().trim();
				idNum = pidEt.getText().toString().trim();					
			}
			// Adding goes through a confirmation dialog first; an edit is posted at once.
			if(validateInput()){
				if(customer == null){//新增客户
					showConfirmDialog();						
				}else{//修改客户信息
					submitVipEdit();
				}
			}
			break;
		}
	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure. Each failure shows a toast and
	 * focuses the matching input. The order is: ID number, name, nation, gender (one of the two
	 * labels), birthday present and matching the ID, native place, then phone. Returns true only
	 * when every check passes.
	 */
	private boolean validateInput(){
		try {
			String error;
			// The validator returns an error message, and an empty one means the ID is valid. A
			// ParseException from this check or from isBirthdayMatch is reported as a malformed ID
			// number.
			error = IdCardValidator.validate(idNum);
			if(!TextUtils.isEmpty(error)){
				MessageUtils.showToast(context, error);
				return false;
			}
			if(TextUtils.isEmpty(nameEt.getText())	){
				MessageUtils.showToast(context, "身份证信息不完整！");
				nameEt.setText(nameEt.getText().trim());
				nameEt.requestFocus();
				return false;
			}
			if(TextUtils.isEmpty(nationEt.getText())){
				MessageUtils.showToast(context, "身份证信息不完整！");
				nationEt.setText(nationEt.getText().trim());
				nationEt.requestFocus();
				return false;
			}
			if(TextUtils.isEmpty(genderEt.getText())){
				MessageUtils.showToast(context, "身份证信息不完整！");
				genderEt.setText(genderEt.getText().trim());
				genderEt.requestFocus();
				return false;
			}
			// The gender input accepts any text from a scan, so it is checked against the two
			// labels and cleared when it matches neither.
			if(!"男".equals(genderEt.getText()) && !"女".equals(genderEt.getText())){
				MessageUtils.showToast(context, "身份证性别错误！");
				genderEt.setText("");
				genderEt.requestFocus();
				return false;
			}
			if(TextUtils.isEmpty(birthday)){
				MessageUtils.showToast(context, "身份证信息不完整！");
				birthdayEt.requestFocus();
				return false;					
			}
			if(!StringUtils.isBirthdayMatch(birthday, idNum)){
				MessageUtils.showToast(context, "身份证出生日期和身份证号不匹配！");
				birthdayEt.requestFocus();
				return false;					
			}
			if(TextUtils.isEmpty(nativePlace)){
				MessageUtils.showToast(context, "身份证信息不完整！");
				birthplaceEt.setText(nativePlace);
				birthplaceEt.requestFocus();
				return false;					
			}						
		} catch (ParseException e) {
			MessageUtils.showToast(context, "身份证号码格式有误！");
			return false;
		}
		// The phone check sits outside the try because it cannot throw ParseException.
		if(TextUtils.isEmpty(telEt.getText())){
			MessageUtils.showToast(context, "电话号码不能为空！");
			telEt.setText(telEt.getText().trim());
			telEt.requestFocus();
			return false;
		}
		return true;
	}
	
	/**
	 * Builds the add request. The form values go into msgBody, inside an envelope that also holds
	 * the session id from preferences and compression and encryption flags of "0". The envelope is
	 * sent as the multipart part "jsonMsg". Unlike the edit request, birthday, native place and ID
	 * are read from the inputs, which after a scan hold the scanned values.
	 */
	final void submitNewVip(){
		RequestParams params = new RequestParams();
		JSONObject json = new JSONObject();
		try {
			json.accumulate("name", nameEt.getText());
			json.accumulate("nation", nationEt.getText());
			json.accumulate("birthday", birthdayEt.getText());
			json.accumulate("nativePlace", birthplaceEt.getText());
			json.accumulate("idNum", pidEt.getText());
			json.accumulate("tel", telEt.getText());
			// Gender is sent as "1" or "2", or as an empty string when the input holds neither
			// label.
			String gender = "";
			if("男".equals(genderEt.getText())){
				gender = "1";
			}else if("女".equals(genderEt.getText())){
				gender = "2";
			}
			json.accumulate("gender", gender);
			JSONObject st = new JSONObject();
			st.accumulate("sessionId", PreferenceUtils.getInstance(context).getString("key_target_id"));
			st.accumulate("msgBody", json);
			st.accumulate("isCompress", "0");
			st.accumulate("isEncryption", "0");
			// the session id is left out of the log
			MessageUtils.logDebug("post order params> "+json.toString());
			MultipartEntity entity = new MultipartEntity();
			StringBody sb = new StringBody(st.toString(), Charset.forName("UTF-8"));
			entity.addPart("jsonMsg", sb);
			// The photo is attached only when the tag names an existing local file, so a remote
			// picture path in the tag is never uploaded.
			if(avatarImage.getTag() != null && !TextUtils.isEmpty(avatarImage.getTag().toString())
					&& new File(avatarImage.getTag().toString()).exists()){
				MessageUtils.logDebug(avatarImage.getTag().toString());
				FileBody fb = new FileBody(new File(avatarImage.getTag().toString()));
				entity.addPart("file", fb);
			}
			params.setBodyEntity(entity);
		} catch (Exception e) {
			MessageUtils.logError("set params err, "+e.getMessage());
		}
		String url = "http://203.0.113.10:8080/supervision/supervisionApp/agreementCustomers/add";
		HttpUtils http = new HttpUtils();
		http.send(HttpMethod.POST, url, params,//开始请求
				new AddVipCallBack(this));
	}
	
	/**
	 * Builds the edit request as a plain JSON body rather than multipart. It sends the customer's
	 * id, site id and stored picture path, plus name, gender, nation and phone from the inputs.
	 * Birthday, native place and the full ID come from the fields filled in initViews.
	 */
	private void submitVipEdit(){
		// The new phone is stored on the customer object, which EditVipCallBack hands back to the
		// caller. Only the phone can change here, because the other inputs stay locked in edit
		// mode.
		customer.setTel(telEt.getText());
		RequestParams params = new RequestParams();
		JSONObject json = new JSONObject();
		try {
			json.accumulate("id", customer.getId());			
			json.accumulate("name", nameEt.getText());
			String gender = "";
			if("男".equals(genderEt.getText())){
				gender = "1";
			}else if("女".equals(genderEt.getText())){
				gender = "2";
			}
			json.accumulate("gender", gender);
			json.accumulate("nation", nationEt.getText());
			json.accumulate("birthday", birthday);
			json.accumulate("nativePlace", nativePlace);
			json.accumulate("idNum", idNum);
			json.accumulate("tel", telEt.getText());						
			json.accumulate("siteId", customer.getSiteId());
			json.accumulate("headPicUrl", customer.getHeadPicUrl());			
			JSONObject st = new JSONObject();
			st.accumulate("msgBody", json);
			st.accumulate("sessionId", PreferenceUtils.getInstance(context).getString("key_target_id"));
			st.accumulate("isCompress", "0");
			st.accumulate("isEncryption", "0");
			// the session id is left out of the log
			MessageUtils.logDebug("post order params> "+json.toString());
			params.addHeader("Content-Type", "application/json");
			params.setBodyEntity(new StringEntity(st.toString(), "UTF-8"));
		} catch (Exception e) {
			MessageUtils.logError("set params err, "+e.getMessage());
		}
		String url = "http://203.0.113.10:8080/supervision/supervisionApp/agreementCustomers/edit";
		MessageUtils.logDebug(url);
		HttpUtils http = new HttpUtils();
		http.send(HttpMethod.POST, url, params,//开始请求
				new EditVipCallBack(this));
	}
	
	//扫描身份证
	private void openIdCardScanner() {

		Intent it = new Intent(this, CaptureActivity.class);
		it.putExtra("ShouldFront", true);
		// Request code 1 ties the scan result to the check in onActivityResult.
		startActivityForResult(it, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only a successful result for request code 1 is handled. A missing bundle, or a scan
		// result that fails the check below, leaves the form unchanged.
		if (resultCode == RESULT_OK && requestCode == 1) {
			Bundle bundle = data.getExtras();
			if (bundle == null) {
				return;
			}
			EXIDCardResult idResult = (EXIDCardResult) bundle.getParcelable("exocr.idcard.scanResult");
			if (idResult != null && idResult.n == 1) {
				nameEt.setText(idResult.p);
				genderEt.setText(idResult.q);
				nationEt.setText(idResult.s);
				// Scanned birthday, native place and ID are stored in the fields as well as shown.
				// onClick reads them again from the inputs at submit, so manual corrections count.
				birthday = idResult.t;
				birthdayEt.setText(birthday);
				nativePlace = idResult.r;
				birthplaceEt.setText(nativePlace);
				idNum = idResult.o;
				pidEt.setText(idNum);
				// The scanner's photo is shown and saved to a file. The file path goes into the
				// tag, and submitNewVip uploads it from there.
				Bitmap photo = CaptureActivity.d;
				avatarImage.setImageBitmap(photo);
				String path = ImageUtils.saveBitmap(photo, 60, 100, 120);
				avatarImage.setTag(path);
				// Unlocks the identity inputs so scanned values can be corrected by hand.
				setInputsEnabled(true);						
			}
		}
	}

	/**
	 * Identity values read by validation and by the requests. They are filled by a scan, by the
	 * customer in edit mode, or from the inputs at submit for a new customer.
	 */
	private String birthday;
	private String nativePlace;
	private String idNum;
	/**
	 * First year on the year wheel. A wheel index equals year minus minYear, so index 0 is 1900
	 * and index 90 is 1990.
	 */
	int minYear = 1900;
	@SuppressLint("SimpleDateFormat")
	private void showDatePicker(final MyEditText editText){
		final Dialog dialog = new Dialog(context, R.style.MyDialog);
		final Calendar c = Calendar.getInstance();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.pop_dialog_date, (ViewGroup) findViewById(R.id.dialog));
		dialog.setContentView(dialogView);
		final WheelView wvYear = (WheelView) dialogView.findViewById(R.id.mYearWheel);
		final WheelView wvMonth = (WheelView) dialogView.findViewById(R.id.mMonthWheel);
		final WheelView wvDay = (WheelView) dialogView.findViewById(R.id.mDayWheel);
		
		//年
		wvYear.setViewAdapter(new NumericWheelAdapter(context, minYear, c.get(Calendar.YEAR)));
		//月
		wvMonth.setViewAdapter(new NumericWheelAdapter(context, 1, 12, "%02d"));
		//日
		wvDay.setViewAdapter(new NumericWheelAdapter(context, 1, c.getActualMaximum(Calendar.DAY_OF_MONTH), "%02d"));
		wvYear.addChangingListener(new YearChangedListener(this, c, wvDay));
		wvMonth.addChangingListener(new MonthChangedListener(this, c, wvDay));
		String birDate = editText.getText();
		// Existing text is read at fixed positions of yyyy-MM-dd. For example, "1990-03-07" gives
		// calendar month index 2 and wheel items 90, 2 and 6. With no text, the wheels start at
		// today.
		if (!TextUtils.isEmpty(birDate)) {
			int birYear = AppUtils.parseIntSafe(birDate.substring(0, 4));
			int birMoonth = AppUtils.parseIntSafe(birDate.substring(5,	7));
			int birDay = AppUtils.parseIntSafe(birDate.substring(8,	10));
			c.clear();
			c.set(birYear, birMoonth - 1, birDay);
			wvYear.setCurrentItem(c.get(Calendar.YEAR) - minYear);
			wvMonth.setCurrentItem(c.get(Calendar.MONTH));
			wvDay.setCurrentItem(c.get(Calendar.DAY_OF_MONTH)-1);
		}else{
			wvYear.setCurrentItem(c.get(Calendar.YEAR) - minYear);
			wvMonth.setCurrentItem(c.get(Calendar.MONTH));
			wvDay.setCurrentItem(c.get(Calendar.DAY_OF_MONTH)-1);
		}
		Button okBtn = (Button) dialogView.findViewById(R.id.mOkBtn);
		Button cancelBtn = (Button) dialogView.findViewById(R.id.mCancelBtn);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public void onClick(View v) {
				c.clear();
				// Wheel indices map back as year item plus minYear, month item as the zero-based
				// month, and day item plus 1. clear() first resets the time fields so only the
				// date is set.
				c.set(wvYear.getCurrentItem() + minYear, wvMonth.getCurrentItem(), wvDay.getCurrentItem() + 1);
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				editText.setText(df.format(c.getTime()));
				dialog.dismiss();
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	private void showGenderDialog(){
		// A new dialog is built on each call and kept in genderDialog so the list adapter can
		// dismiss it.
		genderDialog = new Dialog(context, R.style.MyDialog);
		genderDialog.setContentView(R.layout.pop_dialog_list);
		((TextView)genderDialog.findViewById(R.id.mDialogTitleTv)).setText("选择性别");
		((ListView)genderDialog.findViewById(R.id.mContentLv))
		.setAdapter(new GenderListAdapter(this, context, Arrays.asList(genderOptions), R.layout.item_dialog_listview));
		genderDialog.show();
		Button cancelBtn = (Button) genderDialog.findViewById(R.id.mCancelBtn);
		cancelBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				genderDialog.dismiss();
			}
		});
	}

	/**
	 * Shows the name, ID and phone for confirmation. setCancelable(false) means only the two
	 * buttons close it, and OK sends the add request.
	 */
	private void showConfirmDialog(){
		final Dialog dialog = new Dialog(context, R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_confirm_add_vip);
		((TextView)dialog.findViewById(R.id.mVipInfoTxv))
			.setText(String.format(getString(R.string.lb_vipinfo), nameEt.getText(), pidEt.getText(), telEt.getText()));
		dialog.findViewById(R.id.mCancelBtn).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.mOkBtn).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				submitNewVip();
			}
		});
		dialog.setCancelable(false);
		dialog.show();
	}

	/** The answer to a new customer: added -> back to the list with RESULT_OK. */
	static class AddVipCallBack extends RequestCallBack<String> {
		private final AddVipActivity activity;

		AddVipCallBack(AddVipActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onStart() {
			WaitDialog.showDialog(activity, "正在添加");
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			WaitDialog.dismissIfShowing();
			JSONObject json = AppUtils.parseJson(responseInfo.result);
			if (json == null) {
				MessageUtils.showToast(activity, activity.getString(R.string.error_msg_server_invalid));
				return;
			}
			int result = json.optInt("result");
			// Result 2 triggers a fresh login, and either successful login path resends the same
			// add request; a login error logs out to home. Result 1 is success, and any other
			// value shows the server's message.
			if (result == 2) {//未登录
				AppUtils.setupLogin(activity, new LoginApi.LoginCallback() {
					@Override
					public void onAccountLogin() {
						activity.submitNewVip();
					}

					@Override
					public void onSiteLogin() {
						activity.submitNewVip();
					}

					@Override
					public void onError(String msg) {
						AppUtils.logoutToHome(activity);
					}
				});
			} else if (result == 1) {
				MessageUtils.showToast(activity, "添加成功");
				// RESULT_OK tells the launching screen that a customer was added.
				activity.setResult(RESULT_OK);
				activity.finish();
			} else {
				MessageUtils.showToast(activity, json.optString("message"));
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			WaitDialog.dismissIfShowing();
			MessageUtils.logDebug(msg);
			MessageUtils.showToast(activity, activity.getString(R.string.error_msg_server_invalid));
		}
	}

	/** The answer to an edit: saved -> back to the list with the edited customer as "editVip". */
	static class EditVipCallBack extends RequestCallBack<String> {
		private final AddVipActivity activity;

		EditVipCallBack(AddVipActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onStart() {
			WaitDialog.showDialog(activity, "正在提交修改");
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			WaitDialog.dismissIfShowing();
			MessageUtils.logDebug(responseInfo.result);
			JSONObject json = AppUtils.parseJson(responseInfo.result);
			if (json == null) {
				MessageUtils.showToast(activity, activity.getString(R.string.error_msg_server_invalid));
				return;
			}
			int result = json.optInt("result");
			// Handled like the add reply, except that after a fresh login the edit request is
			// resent.
			if (result == 2) {//未登录
				AppUtils.setupLogin(activity, new LoginApi.LoginCallback() {
					@Override
					public void onAccountLogin() {
						activity.submitVipEdit();
					}

					@Override
					public void onSiteLogin() {
						activity.submitVipEdit();
					}

					@Override
					public void onError(String msg) {
						AppUtils.logoutToHome(activity);
					}
				});
			} else if (result == 1) {
				MessageUtils.showToast(activity, "修改成功");
				Intent intent = new Intent();
				// Returns the same customer object, changed only in its phone, under the "editVip"
				// key it arrived with.
				intent.putExtra("editVip", activity.customer);
				activity.setResult(RESULT_OK, intent);
				activity.finish();
			} else {
				MessageUtils.showToast(activity, json.optString("message"));
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			WaitDialog.dismissIfShowing();
			MessageUtils.logDebug(msg);
			MessageUtils.showToast(activity, activity.getString(R.string.error_msg_server_invalid));
		}
	}

	/**
	 * A new year: the day wheel gets that year's number of days in the chosen month. The calendar
	 * keeps the chosen year and month (and its day, within the month) for the other listener and the
	 * wheels' first positions.
	 */
	static class YearChangedListener implements OnWheelChangedListener {
		private final AddVipActivity activity;
		private final Calendar c;
		private final WheelView wvDay;

		YearChangedListener(AddVipActivity activity, Calendar c, WheelView wvDay) {
			this.activity = activity;
			this.c = c;
			this.wvDay = wvDay;
		}

		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			// The day is set to 1 before the year changes so the calendar cannot roll into the
			// next month. For example, 29 February 2020 moved to 2019 would otherwise become 1
			// March. The old day is then restored, clamped to the new month's length, so 29
			// becomes 28.
			activity.selectedYear = newValue + activity.minYear;
			activity.selectedMonth = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			c.set(Calendar.DAY_OF_MONTH, 1);
			c.set(Calendar.YEAR, activity.selectedYear);
			int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
			c.set(Calendar.DAY_OF_MONTH, Math.min(day, days));
			wvDay.setViewAdapter(new NumericWheelAdapter(activity, 1, days, "%02d"));
		}
	}

	/** A new month: the day wheel gets that month's number of days in the chosen year. */
	static class MonthChangedListener implements OnWheelChangedListener {
		private final AddVipActivity activity;
		private final Calendar c;
		private final WheelView wvDay;

		MonthChangedListener(AddVipActivity activity, Calendar c, WheelView wvDay) {
			this.activity = activity;
			this.c = c;
			this.wvDay = wvDay;
		}

		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			// The month wheel index is already Calendar's zero-based month. The same set-to-day-1
			// step applies: 31 January moved to a 28-day February would otherwise roll into March,
			// and with the step the day becomes 28.
			activity.selectedMonth = newValue;
			activity.selectedYear = c.get(Calendar.YEAR);
			int day = c.get(Calendar.DAY_OF_MONTH);
			c.set(Calendar.DAY_OF_MONTH, 1);
			c.set(Calendar.MONTH, activity.selectedMonth);
			int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
			c.set(Calendar.DAY_OF_MONTH, Math.min(day, days));
			wvDay.setViewAdapter(new NumericWheelAdapter(activity, 1, days, "%02d"));
		}
	}

	/** The gender choices in the given row layout; a tap fills the gender field and closes the dialog. */
	static class GenderListAdapter extends BaseListAdapter<String> {
		private final AddVipActivity activity;

		GenderListAdapter(AddVipActivity activity, Context context, List<String> items, int layoutId) {
			super(context, items, layoutId);
			this.activity = activity;
		}

		@Override
		public void convert(ViewHolder holder, final String item) {
			holder.setText(R.id.mItemTv, item);
			holder.setOnClickListener(R.id.mListItemLayout, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.genderEt.setText(item);
					activity.genderDialog.dismiss();
				}
			});
		}
	}
}
