/*
 * Registers an outgoing shipment: the user fills in carrier, waybill number, sender, receiver,
 * goods, ID-card details from a camera scan, and two required photos, then submits. A submit click
 * checks the stored privilege flag, or asks LoginApi and continues in onPrivilegeChecked, then
 * runs validateForm and buildOrderInfo and passes the order to MsgHandler. MsgHandler either sends
 * a multipart HTTP POST through postOrder or goes straight to handleSubmitResult, which saves the
 * order in the local database. Scan, photo and city results come back through onActivityResult,
 * keyed by request codes 1 to 5 that onClick and openCamera must match. Photo file paths live in
 * the ImageViews' tags, which validation, order building, state saving and resetForm all read. The
 * static nested classes hold a reference to the fragment and act as dialog adapters, button
 * listeners and the HTTP callback.
 */
package cn.calmezo.order_register.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.adapter.BaseListAdapter;
import cn.calmezo.order_register.adapter.ViewHolder;
import cn.calmezo.order_register.db.OrderRegisterDb;
import cn.calmezo.order_register.entities.AgentCfg;
import cn.calmezo.order_register.entities.ItemStat;
import cn.calmezo.order_register.entities.OrderInfo;
import cn.calmezo.order_register.network.LoginApi;
import cn.calmezo.order_register.network.LoginApi.PrivilegeCallback;
import cn.calmezo.order_register.util.AppUtils;
import cn.calmezo.order_register.util.StringUtils;
import cn.calmezo.order_register.util.ImageUtils;
import cn.calmezo.order_register.util.Crypto;
import cn.calmezo.order_register.util.IdCardValidator;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.widget.MyEditText;
import cn.calmezo.order_register.widget.wheel.adapters.WheelViewAdapter;
import cn.calmezo.order_register.widget.wheel.OnWheelChangedListener;
import cn.calmezo.order_register.widget.wheel.WheelView;
import cn.calmezo.order_register.widget.wheel.adapters.NumericWheelAdapter;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.http.client.multipart.MultipartEntity;
import com.lidroid.xutils.http.client.multipart.content.FileBody;
import com.lidroid.xutils.http.client.multipart.content.StringBody;

import exocr.exocrengine.EXIDCardResult;
import exocr.idcard.CaptureActivity;

import java.io.File;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class DeliverFragment extends Fragment implements View.OnClickListener,
		PrivilegeCallback {

	private MyEditText orderIdMet; 
	private MyEditText telMet;
	private MyEditText senderMet; 
	private MyEditText pidMet;
	private MyEditText goodsMet;
	private MyEditText amountMet;
	private MyEditText destMet;
	private MyEditText receiverMet;
	private MyEditText receiverTelMet;
	private MyEditText addrIdMet;
	/**
	 * Package-private so SexAdapter can write the chosen gender into it.
	 */
	MyEditText sexMet;
	private MyEditText nationMet;
	private MyEditText birthdayMet;
	private MyEditText birthplaceMet;
	/**
	 * Package-private so CarrierAdapter can write the chosen carrier name into it.
	 */
	MyEditText carrierMet;

	private ImageView avatarIv;
	private ImageView goodsImageIv;
	private ImageView orderImageIv;
	private Button submitBtn;

	Context context;
	/**
	 * Absolute path of the file the camera is told to write into. It is set before the camera
	 * starts and read when result code 1 or 5 arrives, so it is saved and restored across fragment
	 * recreation.
	 */
	private String cameraImagePath;
	private LoginApi submitter;
	/**
	 * Filled only in onResume when the site type is 3. For other site types it stays null, and
	 * carrierMet gets no click listener, so showCarrierDialog is not reached from that field.
	 */
	private List carrierNames;
	
	MsgHandler handler;
	/**
	 * Worked out once in onCreateView as 80% of the display height, for example 1920 px gives 1536
	 * px. It is applied only to the carrier dialog.
	 */
	private int dialogHeight;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		context = getActivity();

		View layout = inflater.inflate(R.layout.fragment_deliver_order,
				container, false);

		carrierMet = (MyEditText) layout
				.findViewById(R.id.met_carrie_company);
		orderIdMet = (MyEditText) layout.findViewById(R.id.mOidMet);
		senderMet = (MyEditText) layout.findViewById(R.id.mSenderMet);
		telMet = (MyEditText) layout.findViewById(R.id.mTelMet);
		pidMet = (MyEditText) layout.findViewById(R.id.mPidMet);
		goodsImageIv = (ImageView) layout.findViewById(R.id.mCameraGoodsIv);
		receiverMet = (MyEditText) layout.findViewById(R.id.mReceiverMet);
		receiverTelMet = (MyEditText) layout.findViewById(R.id.mReceiverTelMet);
		goodsMet = (MyEditText) layout.findViewById(R.id.mGoodsMet);
		amountMet = (MyEditText) layout.findViewById(R.id.mAmountMet);
		destMet = (MyEditText) layout.findViewById(R.id.mDestMet);
		nationMet = (MyEditText) layout.findViewById(R.id.mNationMet);
		sexMet = (MyEditText) layout.findViewById(R.id.mSexMet);
		addrIdMet = (MyEditText) layout.findViewById(R.id.mAddrIdMet);

		avatarIv = (ImageView) layout.findViewById(R.id.mAvatarIv);
		birthdayMet = (MyEditText) layout.findViewById(R.id.mBirthdayMet);
		birthplaceMet = (MyEditText) layout.findViewById(R.id.mBirthplaceMet);
		orderImageIv = (ImageView) layout.findViewById(R.id.mCameraOrderIv);

		// All of these views share this fragment as their listener, and onClick tells them apart
		// by view id.
		addrIdMet.setOnClickListener(this);
		orderIdMet.setOnClickListener(this);
		layout.findViewById(R.id.mCameraPidIv).setOnClickListener(this);
		goodsImageIv.setOnClickListener(this);
		orderImageIv.setOnClickListener(this);
		birthdayMet.setOnClickListener(this);
		sexMet.setOnClickListener(this);

		submitBtn = (Button) layout.findViewById(R.id.mSubmitBtn);
		submitBtn.setOnClickListener(this);

		orderIdMet.setRawInputType();

		// Sex and birthday start locked; only a successful ID-card scan in onActivityResult
		// unlocks them, and resetForm locks them again.
		sexMet.setClickable(false);
		birthdayMet.setClickable(false);
		
		// The handler is created on the thread running onCreateView, so submitted orders are
		// handled on that thread's looper.
		handler = new MsgHandler(this);
		
		dialogHeight = (int)(getActivity().getWindowManager().getDefaultDisplay().getHeight()*0.8);

		submitter = LoginApi.create(getActivity());

		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The carrier list is rebuilt on every resume, so changes to agentCfgs show up the next
		// time the form is shown. Site types other than 3 fix the carrier to the site's own name.
		if(MyApplication.getInstance().site.getSiteType() == 3) {
			List<AgentCfg> agentCfgs = MyApplication.getInstance().agentCfgs;
			carrierNames = new ArrayList<String>(); 
			if(agentCfgs != null && agentCfgs.size() != 0) {
				for (AgentCfg cfg : agentCfgs) {
					carrierNames.add(cfg.getName());
				}
			}
			carrierMet.setOnClickListener(this);
		} else {
			carrierMet.setText(MyApplication.getInstance().site.getName());
		}
	}

	@Override
	public void onPrivilegeChecked() {
		MessageUtils.logDebug("onGetPrivilegeResult");
		
		if(PreferenceUtils.getInstance(context).getBoolean("is_privilege", false)) {
			submitOrder();
		} else {
			MessageUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.tip_no_privilege));
		}
	}

	@Override
	public void onClick(View v) {
		// Request codes used here and in openCamera: 1 goods photo, 2 waybill scan, 3 ID-card
		// scan, 4 city pick, 5 waybill photo. They must match the cases in onActivityResult.
		switch (v.getId()) {
		case R.id.mSubmitBtn:
			// When the flag is already stored the order is submitted at once; otherwise this
			// fragment is registered as the callback before the check starts, so the answer can
			// resume the submit.
			if (PreferenceUtils.getInstance(context).getBoolean("is_privilege", false)) {
				submitOrder();
			} else {
				submitter.setPrivilegeCallback(this);
				submitter.checkPrivilege();
			}
			break;
		case R.id.mCameraPidIv:
			scanIdCard();
			break;
		case R.id.mCameraGoodsIv:
			openCamera(1);
			break;
		case R.id.mCameraOrderIv:
			openCamera(5);
			break;
		case R.id.mOidMet:
			scanWaybill();
			break;
		case R.id.mAddrIdMet:
			startActivityForResult(new Intent(getActivity(), PickCityActivity.class),
					4);
			break;
		case R.id.mBirthdayMet:
			showDatePicker(birthdayMet);
			break;
		case R.id.mSexMet:
			showSexDialog();
			break;
		case R.id.met_carrie_company:
			showCarrierDialog();
			break;
		default:
			break;
		}
	}

	private void scanIdCard() {
		// The scanner's result comes back under request code 3 and is unpacked in
		// onActivityResult.
		Intent intent = new Intent(getActivity(), CaptureActivity.class);
		intent.putExtra("ShouldFront", true);
		startActivityForResult(intent, 3);
	}

	private void submitOrder() {
		// If validation fails nothing changes and the button stays clickable. On success the
		// button is locked until resetForm unlocks it, which stops a second tap from submitting
		// the same form twice.
		if (validateForm()) {
			submitBtn.setClickable(false);

			// 1、获取表单
			OrderInfo orderInfo = buildOrderInfo();

			// 2、Post
			Message msg = new Message();
			// The order is wrapped as a Serializable in a what=1 message rather than handled
			// directly. This means the upload-or-store decision runs on a later pass of the
			// handler's looper.
			Bundle data = new Bundle();
			data.putSerializable("post_order", orderInfo);
			msg.setData(data);
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}

	/**
	 * This is the shared end point for offline submits, failed uploads, request-building errors
	 * and unauthorized replies. The order is always stored locally here, and the form is always
	 * reset, even when the save returns false.
	 */
	private void handleSubmitResult(OrderInfo orderInfo, String toastMsg) {
		// 3、保存
		if (OrderRegisterDb.getInstance(context).saveOrder(orderInfo)) {
			// 成功则对应+1
			int count = 0;
			// Only a successful save counts: today's ItemStat for the logged-in account has its
			// toSubmit count raised by one, for example from 4 to 5. A broadcast with flag
			// "upload_success" then tells listeners to refresh.
			String dbDate = AppUtils.getCurrentDate();
			String account = PreferenceUtils.getInstance(context).getString("key_account");
			ItemStat mItemStat = OrderRegisterDb.getInstance(context).getOrCreateItemStat(dbDate, account);
			count = mItemStat.getToSubmit() + 1;
			mItemStat.setToSubmit(count);
			OrderRegisterDb.getInstance(context).saveItemStat(mItemStat);

			Intent i = new Intent();
			i.setAction("service.update.data");
			i.putExtra("flag", "upload_success");
			context.sendBroadcast(i);
		}

		// Callers pass an empty message when no toast should appear; only the unauthorized path
		// passes text.
		if(!TextUtils.isEmpty(toastMsg)) {
			MessageUtils.showToast(context, toastMsg);
		}
		
		resetForm();
	}

	private void showCarrierDialog() {
		// An empty list means no agent configurations were loaded, so the user is told to
		// configure them and no dialog opens.
		if(carrierNames.size() == 0) {
			MessageUtils.showToast(getActivity(), "请到管理页面配置业务范围");
			return;
		}
		
		// A new dialog is built on each click and kept in carrierDialog, so CarrierAdapter and
		// DialogCancelListener can dismiss the one now showing.
		carrierDialog = new Dialog(getActivity(), R.style.MyDialog);
		carrierDialog.setContentView(R.layout.pop_dialog_list);

		((TextView) carrierDialog.findViewById(R.id.mDialogTitleTv))
				.setText("选择承运公司");

		ListView lv = (ListView) carrierDialog.findViewById(R.id.mContentLv);
		CarrierAdapter mAdapter = new CarrierAdapter(this, getActivity(),
				carrierNames,
				R.layout.item_dialog_listview);
		lv.setAdapter(mAdapter);

		carrierDialog.show();
		
		// The height is set on the window attributes after show(), capping the list dialog at
		// dialogHeight.
		WindowManager.LayoutParams params = carrierDialog.getWindow().getAttributes();
		params.height = dialogHeight;
		carrierDialog.getWindow().setAttributes(params);

		Button cancelBtn = (Button) carrierDialog.findViewById(R.id.mCancelBtn);
		cancelBtn.setOnClickListener(new DialogCancelListener(this));
	}

	private void scanWaybill() {
		// The barcode scanner's answer comes back under request code 2 as the "result" extra.
		Intent intent = new Intent();
		intent.setClass(context, com.zbar.lib.CaptureActivity.class);
		startActivityForResult(intent, 2);
	}

	/* 
	 * 表单验证
	 */
	private boolean validateForm() {
		// 0、承运公司
		if (TextUtils.isEmpty(carrierMet.getText())) {
			// Checks run in a fixed order and stop at the first failure with a single toast, so
			// the user is led to one field at a time. Goods name, destination and city are not
			// checked and may be empty.
			MessageUtils.showToast(context, "请选择承运公司！");
			return false;
		}
		
		// 1、运单号
		if (TextUtils.isEmpty(orderIdMet.getText())) {
			MessageUtils.showToast(context, "运单号不能为空！");
			orderIdMet.setText(orderIdMet.getText().trim());
			orderIdMet.requestFocus();
			return false;
		}

		// 2、身份证信息
		try {
			// IdCardValidator returns an error text, or an empty one when the number passes. A
			// ParseException from this block is reported below as a malformed ID number.
			String errString = IdCardValidator.validate(pidMet.getText());
			if (!TextUtils.isEmpty(errString)) {
				MessageUtils.showToast(context, errString);
				return false;
			}
			if (TextUtils.isEmpty(receiverMet.getText())) {
				MessageUtils.showToast(context, "身份证信息不完整！");
				receiverMet.setText(receiverMet.getText().trim());
				receiverMet.requestFocus();
				return false;
			}

			if (TextUtils.isEmpty(nationMet.getText())) {
				MessageUtils.showToast(context, "身份证信息不完整！");
				nationMet.setText(nationMet.getText().trim());
				nationMet.requestFocus();
				return false;
			}

			if (TextUtils.isEmpty(sexMet.getText())) {
				MessageUtils.showToast(context, "身份证信息不完整！");
				sexMet.setText(sexMet.getText().trim());
				sexMet.requestFocus();
				return false;
			} else if ((!"男".equals(sexMet.getText()))
					&& (!"女".equals(sexMet.getText()))) {
				// The sex value must be exactly one of the two entries in genders; anything else,
				// such as an unexpected value from a scan, is cleared so the user must pick from
				// the dialog.
				MessageUtils.showToast(context, "身份证性别错误！");
				sexMet.setText("");
				sexMet.requestFocus();
				return false;
			}

			if (TextUtils.isEmpty(birthdayMet.getText())) {
				MessageUtils.showToast(context, "身份证信息不完整！");
				birthdayMet.requestFocus();
				return false;
			} else {
				// The birthday field, in the yyyy-MM-dd form written by DateOkListener, must agree
				// with the birth date inside the ID number.
				if (!StringUtils.isBirthdayMatch(birthdayMet.getText().toString()
						.trim(), pidMet.getText())) {
					MessageUtils.showToast(context, "身份证出生日期和身份证号不匹配！");
					birthdayMet.requestFocus();
					return false;
				}
			}

			if (TextUtils.isEmpty(birthplaceMet.getText())) {
				MessageUtils.showToast(context, "身份证信息不完整！");
				birthplaceMet.setText(birthplaceMet.getText().trim());
				birthplaceMet.requestFocus();
				return false;
			}
		} catch (ParseException e) {
			MessageUtils.showToast(context,
					"身份证号码格式有误！");
			return false;
		}
		

		// 3、货物照片
		if (goodsImageIv.getTag() == null
				|| TextUtils.isEmpty(goodsImageIv.getTag().toString())) {
			// The tag holds the compressed photo path. resetForm sets it to "", so a null tag and
			// an empty tag both count as "no photo taken".
			MessageUtils.showToast(context, "请拍摄货物图片！");
			goodsImageIv.requestFocus();
			return false;
		}

		// 4、运单照片
		if (orderImageIv.getTag() == null
				|| TextUtils.isEmpty(orderImageIv.getTag().toString())) {
			MessageUtils.showToast(context, "请拍摄运单图片！");
			orderImageIv.requestFocus();
			return false;
		}

		// 5、收件人电话
		if (TextUtils.isEmpty(receiverTelMet.getText())) {
			MessageUtils.showToast(context, "收件人电话不能为空！");
			receiverTelMet.setText(receiverTelMet.getText().trim());
			receiverTelMet.requestFocus();
			return false;
		}

		// 6、发件人
		if (TextUtils.isEmpty(senderMet.getText())) {
			MessageUtils.showToast(context, "收件人不能为空！");
			senderMet.setText(senderMet.getText().trim());
			senderMet.requestFocus();
			return false;
		}

		// 7、发件人电话
		if (TextUtils.isEmpty(telMet.getText())) {
			MessageUtils.showToast(context, "发件人电话不能为空！");
			telMet.setText(telMet.getText().trim());
			telMet.requestFocus();
			return false;
		}

		// Quantities with a leading zero are rejected: "05" fails, while "0" and "5" pass. An
		// empty field also passes and becomes -1 in buildOrderInfo.
		if (amountMet.getText().length() > 1
				&& amountMet.getText().startsWith("0")) {
			MessageUtils.showToast(context, "数量格式有误!");
			amountMet.requestFocus();
			return false;
		}

		return true;
	}

	/*
	 * 拍摄图片
	 * 
	 * @param action 请求码
	 */
	private void openCamera(int action) {
		// action is the request code, 1 or 5, under which the photo returns. The output file path
		// is stored before the camera starts because the result intent does not carry it.
		Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
            File mFile = ImageUtils.getImageFile("");
            cameraImagePath = mFile.getAbsolutePath();
            Uri imageUri = Uri.fromFile(mFile);
			it.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(it, action);
		} catch (Exception e) {
			// Any failure while making the file or starting the camera only shows a toast, and no
			// result comes back.
			MessageUtils.showToast(context, "打开相机错误");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent resultIntent) {
		// Results other than RESULT_OK are ignored, so cancelling the camera or a scanner keeps
		// the previous image, tag or text.
		if (resultCode == Activity.RESULT_OK) {
			String pathString = "";
			Bitmap bitmap = null;
			switch (requestCode) {
			case 1:
				// 货物图片
				pathString = ImageUtils.compressImage(cameraImagePath, false, 10, 160, 240);
				// The goods photo uses smaller compression arguments than the waybill photo in
				// case 5. The compressed file's path, not the camera original, becomes the tag
				// that is validated, submitted and deleted after a successful upload.
				bitmap = ImageUtils.unswapBytesToBitmap(new File(pathString), 5000, goodsImageIv.getWidth(), goodsImageIv.getHeight());
				goodsImageIv.setImageBitmap(bitmap);
                goodsImageIv.setTag(pathString);
				break;
			case 2:
				// 扫描运单号
				Bundle bundle = resultIntent.getExtras();
				// Fills the waybill field from the scanner's "result" extra.
				String oid = bundle.getString("result");
				orderIdMet.setText(oid);
				break;
			case 3:
				// 身份证识别
				Bundle extras = resultIntent.getExtras();
				if (extras != null) {
					EXIDCardResult result = extras
							.getParcelable("exocr.idcard.scanResult");
					if (result != null) {
						// Scan fields are copied into the form only when n equals 1; any other
						// value is just logged and leaves the form as it was.
						MessageUtils.logDebug(result.c());

						if (result.n == 1) {
							receiverMet.setText(result.p);
							sexMet.setText(result.q);
							nationMet.setText(result.s);
							pidMet.setText(result.o);
							birthdayMet.setText(result.t);
							birthplaceMet.setText(result.r);

							// The scanner's bitmap is shown and also written to a file through
							// saveBitmap. Its path goes into the tag so it can be uploaded as
							// "headPic".
							Bitmap avatar = CaptureActivity.d;
							avatarIv.setImageBitmap(avatar);
							String avatarPathString = ImageUtils.saveBitmap(avatar, 60, 100, 120);
							// After the fields are filled they are unlocked, so the scanned values
							// can be edited before submitting.
							avatarIv.setTag(avatarPathString);

							// 姓名
							receiverMet.setEnabled(true);
							// 民族
							nationMet.setEnabled(true);
							// 身份证号
							pidMet.setEnabled(true);
							// 出生地
							birthplaceMet.setEnabled(true);
							// 性别
							sexMet.setClickable(true);
							// 出生年月日
							birthdayMet.setClickable(true);
						} else {
							MessageUtils.logDebug("capture type = 2");
						}
					}
				}

				break;
			case 4:
				// 选择城市
				Bundle b = resultIntent.getExtras();
				// The picked city's id goes into the tag for buildOrderInfo, and its display name
				// goes into the text. Focus then moves to the destination field.
				String addrId = b.getString("addrId");
				String addr = b.getString("name");
				addrIdMet.setText(addr);
				addrIdMet.setTag(addrId);
				// 调整到下一个编辑框
				destMet.requestFocus();
				break;
			case 5:
				// 运单图片
				pathString = ImageUtils.compressImage(cameraImagePath, false, 30, 320, 480);
				// Same flow as case 1 but for the waybill photo, with its own compression
				// arguments.
				bitmap = ImageUtils.unswapBytesToBitmap(new File(pathString), 5000, orderImageIv.getWidth(), orderImageIv.getHeight());
				orderImageIv.setImageBitmap(bitmap);
				orderImageIv.setTag(pathString);
				break;
			default:
				break;
			}
		}
	}

	private void postOrder(OrderInfo orderInfo) {
		// Turns the stored order into the server's JSON field names. On these fresh objects each
		// accumulate call adds a single value, so it acts as a plain put.
		MessageUtils.logDebug("post order >> " + orderInfo.toString());
		
		RequestParams params = new RequestParams();
		JSONObject jsonMsg = new JSONObject();
		try {
			jsonMsg.accumulate("billId", orderInfo.getOid());
			jsonMsg.accumulate("consignerName", orderInfo.getSender());
			jsonMsg.accumulate("consignerTel", orderInfo.getTel());
			jsonMsg.accumulate("consigneeName", orderInfo.getReceiver());
			jsonMsg.accumulate("consigneeTel", orderInfo.getReceiverTel());
			// The ID number is held in OrderInfo after passing through Crypto.encryptForStorage in
			// buildOrderInfo. It passes through Crypto.decrypt only here, when the request body is
			// built.
			jsonMsg.accumulate("idNum",
                    Crypto.decrypt(orderInfo.getPid()));
			jsonMsg.accumulate("nation", orderInfo.getNation());
			jsonMsg.accumulate("destAddrId", orderInfo.getAddrId());
			jsonMsg.accumulate("dest", orderInfo.getDest());
			jsonMsg.accumulate("goodsName", orderInfo.getGoods());
			// The quantity is -1 when the field was left empty.
			jsonMsg.accumulate("goodsQuantity", orderInfo.getAmount());
			jsonMsg.accumulate("svType", orderInfo.getSvType());
			jsonMsg.accumulate("nameForAgent", orderInfo.getCarrieCompany());
			// Gender is sent as a code: 男 becomes "1", 女 becomes "2", and anything else becomes
			// "".
			jsonMsg.accumulate("gender", "男".equals(orderInfo.getSex()) ? "1"
					: "女".equals(orderInfo.getSex()) ? "2" : "");
			jsonMsg.accumulate("birthday", orderInfo.getBirthday());
			jsonMsg.accumulate("nativePlace", orderInfo.getBirthplace());

			JSONObject jsonParam = new JSONObject();
			// The session id is read from the "key_target_id" preference and wraps msgBody
			// together with the two flags.
			jsonParam.accumulate("sessionId", PreferenceUtils
					.getInstance(context).getString("key_target_id"));
			jsonParam.accumulate("msgBody", jsonMsg);
			jsonParam.accumulate("isCompress", "0");
			jsonParam.accumulate("isEncryption", "0");

			// 日志中不输出 sessionId
			MessageUtils.logDebug("post order params> " + jsonMsg.toString());
			// The JSON goes out as a UTF-8 text part named "jsonMsg". Each photo is attached only
			// when its path is set and the file still exists, so a missing file is skipped
			// silently rather than failing the request.
			MultipartEntity entity = new MultipartEntity();
			StringBody param = new StringBody(jsonParam.toString(),
					Charset.forName("UTF-8"));
			entity.addPart("jsonMsg", param);
			if (!TextUtils.isEmpty(orderInfo.getUrl()) 
					&& new File(orderInfo.getUrl()).exists()) {
				// 货物图片
				entity.addPart("file", new FileBody(new File(orderInfo.getUrl())));
			}
			if (!TextUtils.isEmpty(orderInfo.getOrderImgUrl()) 
					&& new File(orderInfo.getOrderImgUrl()).exists()) {
				// 运单图片
				entity.addPart("billPic",
						new FileBody(new File(orderInfo.getOrderImgUrl())));
			}
			if (!TextUtils.isEmpty(orderInfo.getAvatarImgUrl()) 
					&& new File(orderInfo.getAvatarImgUrl()).exists()) {
				// 头像照片
				entity.addPart("headPic",
						new FileBody(new File(orderInfo.getAvatarImgUrl())));
			}

			params.setBodyEntity(entity);
		} catch (Exception e) {
			MessageUtils.logError("set params err, " + e.getMessage());
			
			handleSubmitResult(orderInfo, "");
			return;
		}
		String url = "http://203.0.113.10:8080/supervision/supervisionApp/bill";
		// A new HttpUtils with an 8000 timeout argument is made per submit. The callback gets the
		// order itself, so the form can be cleared while the upload runs.
		HttpUtils httpUtils = new HttpUtils(8000);
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
				new PostCallback(this, orderInfo));
	}
	
	// 提交失败
	private void onPostFailed(OrderInfo orderInfo){
		// A failed upload is stored like an offline submit: it is saved locally, today's toSubmit
		// count goes up, and no toast is shown.
		handleSubmitResult(orderInfo, "");
	}
	
	private OrderInfo buildOrderInfo() {
		// Copies the form into a new OrderInfo. This object, not the views, is what gets uploaded
		// or stored, so the views can be reset right after.
		OrderInfo orderInfo = new OrderInfo();
		orderInfo.setUid(PreferenceUtils.getInstance(context).getString("key_account"));
		orderInfo.setOid(orderIdMet.getText());
		orderInfo.setTel(telMet.getText());
		orderInfo.setSender(senderMet.getText());
		// An empty quantity is stored as -1; otherwise AppUtils.parseIntSafe converts the text.
		orderInfo.setAmount(TextUtils.isEmpty(amountMet.getText()) ? -1
				: AppUtils.parseIntSafe(amountMet.getText()));
		orderInfo.setDest(destMet.getText());
		orderInfo.setGoods(goodsMet.getText());
        // The ID number is kept only in the form returned by Crypto.encryptForStorage; postOrder
        // reverses it with Crypto.decrypt for the request.
        orderInfo.setPid(Crypto.encryptForStorage(pidMet.getText()));
		// 表单时间
		orderInfo.setTime(AppUtils.getCurrentDateTime());
		if (goodsImageIv.getTag() != null
				&& !TextUtils.isEmpty(goodsImageIv.getTag().toString())) {
			orderInfo.setUrl(goodsImageIv.getTag().toString());
		}
		orderInfo.setReceiver(receiverMet.getText());
		orderInfo.setReceiverTel(receiverTelMet.getText());
		// 发货
		orderInfo.setSvType(1);
		orderInfo.setNation(nationMet.getText());
		orderInfo.setSex(sexMet.getText());
		
		// Unlike the image tags, the city tag is copied even when it is "", which it is after
		// resetForm.
		if (addrIdMet.getTag() != null) {
			orderInfo.setAddrId(addrIdMet.getTag().toString());
		}
		if (orderImageIv.getTag() != null
				&& !TextUtils.isEmpty(orderImageIv.getTag().toString())) {
			orderInfo.setOrderImgUrl(orderImageIv.getTag().toString());
		}
		orderInfo.setBirthday(birthdayMet.getText());
		orderInfo.setBirthplace(birthplaceMet.getText());
		if (avatarIv.getTag() != null
				&& !TextUtils.isEmpty(avatarIv.getTag().toString())) {
			orderInfo.setAvatarImgUrl(avatarIv.getTag().toString());
		}
		// 承运公司
		if(MyApplication.getInstance().site.getSiteType() == 3) {
			orderInfo.setCarrieCompany(carrierMet.getText());
		}
		
		return orderInfo;
	}

	/*
	 * 重置表单
	 */
	final void resetForm() {
		// Clears the form after every local save and at the start of every upload. Tags go back to
		// "", which validateForm treats as missing, and the ID fields are locked again. carrierMet
		// is not cleared, so the chosen carrier carries over to the next order.
		orderIdMet.setText("");
		goodsImageIv.setImageResource(R.drawable.ic_take_goods_normal);
		orderImageIv.setImageResource(R.drawable.ic_take_order_normal);
		goodsImageIv.setTag("");
		orderImageIv.setTag("");

		goodsMet.setText("");
		amountMet.setText("");
		destMet.setText("");

		addrIdMet.setText("");
		addrIdMet.setTag("");

		receiverMet.setText("");
		receiverTelMet.setText("");
		orderIdMet.requestFocus();
		senderMet.setText("");
		sexMet.setText("");
		nationMet.setText("");
		// Resource id 0 removes the avatar image rather than showing a placeholder.
		avatarIv.setImageResource(0);
		avatarIv.setTag("");
		birthdayMet.setText("");
		birthplaceMet.setText("");
		pidMet.setText("");
		telMet.setText("");

		// 姓名
		receiverMet.setEnabled(false);
		// 民族
		nationMet.setEnabled(false);
		// 出生地
		birthplaceMet.setEnabled(false);
		pidMet.setEnabled(false);
		sexMet.setClickable(false);
		birthdayMet.setClickable(false);
		// Unlocks the submit button that submitOrder locked.
		submitBtn.setClickable(true);
	}
    
	/*
	 * 日期选择对话框
	 */
	@SuppressLint(value = "SimpleDateFormat")
	private void showDatePicker(final MyEditText edt) {
		// Builds a three-wheel date picker for edt. The wheels, the change listeners and
		// DateOkListener all share one Calendar.
		final Dialog dateTimeDialog = new Dialog(getActivity(), R.style.MyDialog);
		final Calendar calendar = Calendar.getInstance();
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dateTimePickerView = inflater.inflate(R.layout.pop_dialog_date,
				(ViewGroup) getActivity().findViewById(R.id.dialog));
		dateTimeDialog.setContentView(dateTimePickerView);

		// 初始化滚轮
		final WheelView mYear = (WheelView) dateTimePickerView
				.findViewById(R.id.mYearWheel);
		final WheelView mMonth = (WheelView) dateTimePickerView
				.findViewById(R.id.mMonthWheel);
		final WheelView mDay = (WheelView) dateTimePickerView
				.findViewById(R.id.mDayWheel);

		// The year wheel runs from minYear to the current year, so item index = year - minYear;
		// for example, 1985 with minYear 1900 is index 85.
		mYear.setViewAdapter(new NumericWheelAdapter(getActivity(),
                minYear, calendar.get(Calendar.YEAR)));
		mMonth.setViewAdapter(new NumericWheelAdapter(getActivity(), 1, 12,
				"%02d"));
		// The day wheel starts with the number of days in the current month; the change listeners
		// rebuild it when year or month moves.
		mDay.setViewAdapter(new NumericWheelAdapter(getActivity(), 1,
				calendar.getActualMaximum(Calendar.DAY_OF_MONTH), "%02d"));

		mYear.addChangingListener(new YearChangeListener(
				this, calendar, mDay));
		mMonth.addChangingListener(new MonthChangeListener(
				this, calendar, mDay));
		// An existing value is read at fixed positions, assuming yyyy-MM-dd. For example,
		// "1985-07-23" gives 1985, 7 and 23; the calendar month becomes 6, and the wheels are set
		// to items 85, 6 and 22.
		String preDate = edt.getText().toString();
		if (!TextUtils.isEmpty(preDate)) {
			String preYear = preDate.substring(0, 4);
			String preMonth = preDate.substring(5, 7);
			String preDay = preDate.substring(8, 10);
			int year = AppUtils.parseIntSafe(preYear);
			int month = AppUtils.parseIntSafe(preMonth);
			int day = AppUtils.parseIntSafe(preDay);
			// clear() drops today's time fields before the saved date is set, so the calendar
			// holds only that date.
			calendar.clear();
			calendar.set(year, month - 1, day);
			mYear.setCurrentItem((calendar.get(Calendar.YEAR) - minYear));
			mMonth.setCurrentItem(calendar.get(Calendar.MONTH));
			mDay.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
		} else {
			// An empty field opens the picker at today's date.
			mYear.setCurrentItem((calendar.get(Calendar.YEAR) - minYear));
			mMonth.setCurrentItem(calendar.get(Calendar.MONTH));
			mDay.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
		}

		Button btnSure = (Button) dateTimePickerView
				.findViewById(R.id.mOkBtn);
		Button btnCancel = (Button) dateTimePickerView
				.findViewById(R.id.mCancelBtn);

		btnSure.setOnClickListener(new DateOkListener(
				this, mYear, mMonth, mDay, calendar, edt,
				dateTimeDialog));
		btnCancel.setOnClickListener(new DateCancelListener(
				this, dateTimeDialog));

		dateTimeDialog.show();
	}

    /**
     * Base year shared by showDatePicker, YearChangeListener and DateOkListener to convert between
     * year and wheel index; all three must use the same value.
     */
    int minYear = 1900;

	// 民族列表
	String[] ethnicGroups = new String[] { "阿昌族", "白族", "保安族", "布朗族", "布依族",
			"朝鲜族", "达斡尔族", "傣族", "德昂族", "侗族", "东乡族", "独龙族", "鄂伦春族", "俄罗斯族",
			"鄂温克族", "高山族", "仡佬族", "哈尼族", "哈萨克族", "赫哲族", "回族", "基诺族", "京族",
			"景颇族", "柯尔克孜族", "拉祜族", "黎族", "傈僳族", "珞巴族", "满族", "毛南族", "门巴族",
			"蒙古族", "苗族", "仫佬族", "纳西族", "怒族", "普米族", "羌族", "撒拉族", "畲族", "水族",
			"塔吉克族", "塔塔尔族", "土族", "土家族", "佤族", "维吾尔族", "乌孜别克族", "锡伯族", "瑶族",
			"彝族", "裕固族", "藏族", "壮族" };
	/**
	 * The only two values validateForm accepts for sex, and the items listed in the sex dialog.
	 */
	String[] genders = new String[] { "男", "女" };
	/**
	 * Holds the dialog now showing, so the static adapters and listeners can dismiss it.
	 */
	Dialog carrierDialog;
	Dialog sexDialog;
	WheelViewAdapter wheelAdapter;
	int wheelIndex;
	int listIndex;
	
	/* 
	 * 性别选择的Dialog
	 */
	private void showSexDialog() {
		// A new sex dialog is built on each click and kept in sexDialog for SexAdapter and
		// SexCancelListener. Unlike the carrier dialog, its height is left as the layout gives it.
		sexDialog = new Dialog(context, R.style.MyDialog);
		sexDialog.setContentView(R.layout.pop_dialog_list);
		((TextView) sexDialog.findViewById(R.id.mDialogTitleTv))
				.setText("选择性别");
		ListView lv = (ListView) sexDialog.findViewById(R.id.mContentLv);
		SexAdapter mAdapter = new SexAdapter(this, context,
				Arrays.asList(genders), R.layout.item_dialog_listview);
		lv.setAdapter(mAdapter);
		sexDialog.show();
		Button cancelBtn = (Button) sexDialog.findViewById(R.id.mCancelBtn);
		cancelBtn.setOnClickListener(new SexCancelListener(this));
	}
	
	// 保存表单状态
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The camera output path is saved because the fragment may be recreated while the camera
		// is in front. Without it, result code 1 or 5 would have no file to compress.
		super.onSaveInstanceState(outState);
		
		if (cameraImagePath != null) {
			outState.putString("cameraImageUri", cameraImagePath);
		}
		
		saveFormState(outState);
	}

	/**
	 * Stores only non-empty values, with text trimmed. For photos only the file path is saved;
	 * restoreFormState decodes the image again from that file.
	 */
	private void saveFormState(Bundle outState) {
		if (goodsImageIv.getTag() != null
				&& !TextUtils.isEmpty(goodsImageIv.getTag().toString())) {
			outState.putString("mCameraGoodsIv", goodsImageIv.getTag()
					.toString());
		}

		if (orderImageIv.getTag() != null
				&& !TextUtils.isEmpty(orderImageIv.getTag().toString())) {
			outState.putString("mCameraOrderIv", orderImageIv.getTag()
					.toString());
		}
		if(!TextUtils.isEmpty(carrierMet.getText())) {
			outState.putString("met_carrie_company", carrierMet.getText().trim());
			MessageUtils.logDebug("met_carrie_company:"+carrierMet.getText());
		}
		if (!TextUtils.isEmpty(orderIdMet.getText())) {
			outState.putString("mOidMet", orderIdMet.getText().trim());
		}
		if (!TextUtils.isEmpty(senderMet.getText())) {
			outState.putString("mSenderMet", senderMet.getText().trim());
		}
		if (!TextUtils.isEmpty(sexMet.getText())) {
			outState.putString("mSexMet", sexMet.getText().trim());
		}
		if (!TextUtils.isEmpty(nationMet.getText())) {
			outState.putString("mNationMet", nationMet.getText().trim());
		}
		if (!TextUtils.isEmpty(birthdayMet.getText())) {
			outState.putString("mBirthdayMet", birthdayMet.getText().trim());
		}
		if (!TextUtils.isEmpty(birthplaceMet.getText())) {
			outState.putString("mBirthplaceMet", birthplaceMet.getText().trim());
		}
		if (!TextUtils.isEmpty(pidMet.getText())) {
			outState.putString("mPidMet", pidMet.getText().trim());
		}
		if (avatarIv.getTag() != null
				&& !TextUtils.isEmpty(avatarIv.getTag().toString())) {
			outState.putString("mAvatarIv", avatarIv.getTag().toString());
		}
		if (!TextUtils.isEmpty(telMet.getText())) {
			outState.putString("mTelMet", telMet.getText().trim());
		}
		if (!TextUtils.isEmpty(receiverMet.getText())) {
			outState.putString("mReceiverMet", receiverMet.getText().trim());
		}
		if (!TextUtils.isEmpty(receiverTelMet.getText())) {
			outState.putString("mReceiverTelMet", receiverTelMet.getText()
					.trim());
		}
		if (!TextUtils.isEmpty(goodsMet.getText())) {
			outState.putString("mGoodsMet", goodsMet.getText().trim());
		}
		if (!TextUtils.isEmpty(amountMet.getText())) {
			outState.putString("mAmountMet", amountMet.getText().trim());
		}
		if (!TextUtils.isEmpty(addrIdMet.getText())) {
			// The city text and its id tag are saved as a pair, so the restored field still yields
			// the right addrId in buildOrderInfo.
			outState.putString("mAddrIdMet", addrIdMet.getText().trim());
			outState.putString("mAddrIdTag", addrIdMet.getTag().toString());
		}
		if (!TextUtils.isEmpty(destMet.getText())) {
			outState.putString("mDestMet", destMet.getText().trim());
		}
	}

	// 恢复表单状态
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		// The form's own values are applied after super, so they replace whatever the framework
		// restored into the same views.
		super.onViewStateRestored(savedInstanceState);
		
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("cameraImageUri")) {
				cameraImagePath = savedInstanceState.getString("cameraImageUri");
			}
			
			restoreFormState(savedInstanceState);
		}
	}

	private void restoreFormState(Bundle savedInstanceState) {
		// Keys must match saveFormState. Each saved photo path is decoded back into its ImageView
		// and put back as the tag, so validateForm sees the photo as taken.
		if (savedInstanceState.containsKey("mCameraGoodsIv")) {
			String path = savedInstanceState.getString("mCameraGoodsIv");
			Bitmap tmpBitmap = ImageUtils.unswapBytesToBitmap(new File(path), 5000, goodsImageIv.getWidth(), goodsImageIv.getHeight());
			goodsImageIv.setImageBitmap(tmpBitmap);
			goodsImageIv.setTag(path);
		}

		if (savedInstanceState.containsKey("mCameraOrderIv")) {
			String path = savedInstanceState.getString("mCameraOrderIv");
			Bitmap tmpBitmap = ImageUtils.unswapBytesToBitmap(new File(path), 5000, orderImageIv.getWidth(), orderImageIv.getHeight());
			orderImageIv.setImageBitmap(tmpBitmap);
			orderImageIv.setTag(path);
		}
		if (savedInstanceState.containsKey("met_carrie_company")) {
			String path = savedInstanceState.getString("met_carrie_company");
			carrierMet.setText(path);
			MessageUtils.logDebug("met_carrie_company:"+path);
		}
		if (savedInstanceState.containsKey("mOidMet")) {
			String path = savedInstanceState.getString("mOidMet");
			orderIdMet.setText(path);
		}
		if (savedInstanceState.containsKey("mSenderMet")) {
			String path = savedInstanceState.getString("mSenderMet");
			senderMet.setText(path);
		}
		if (savedInstanceState.containsKey("mSexMet")) {
			String path = savedInstanceState.getString("mSexMet");
			sexMet.setText(path);
		}
		if (savedInstanceState.containsKey("mNationMet")) {
			String path = savedInstanceState.getString("mNationMet");
			nationMet.setText(path);
		}
		if (savedInstanceState.containsKey("mBirthdayMet")) {
			String path = savedInstanceState.getString("mBirthdayMet");
			birthdayMet.setText(path);
		}
		if (savedInstanceState.containsKey("mBirthplaceMet")) {
			String path = savedInstanceState.getString("mBirthplaceMet");
			birthplaceMet.setText(path);
		}
		if (savedInstanceState.containsKey("mPidMet")) {
			String path = savedInstanceState.getString("mPidMet");
			pidMet.setText(path);
		}

		if (savedInstanceState.containsKey("mAvatarIv")) {
			String path = savedInstanceState.getString("mAvatarIv");
			Bitmap tmpBitmap = ImageUtils.unswapBytesToBitmap(new File(path), 5000, avatarIv.getWidth(), avatarIv.getHeight());
			avatarIv.setImageBitmap(tmpBitmap);
			avatarIv.setTag(path);
		}
		if (savedInstanceState.containsKey("mTelMet")) {
			String path = savedInstanceState.getString("mTelMet");
			telMet.setText(path);
		}
		if (savedInstanceState.containsKey("mReceiverMet")) {
			String path = savedInstanceState.getString("mReceiverMet");
			receiverMet.setText(path);
		}
		if (savedInstanceState.containsKey("mReceiverTelMet")) {
			String path = savedInstanceState.getString("mReceiverTelMet");
			receiverTelMet.setText(path);
		}
		if (savedInstanceState.containsKey("mGoodsMet")) {
			String path = savedInstanceState.getString("mGoodsMet");
			goodsMet.setText(path);
		}
		if (savedInstanceState.containsKey("mAmountMet")) {
			String path = savedInstanceState.getString("mAmountMet");
			amountMet.setText(path);
		}
		if (savedInstanceState.containsKey("mAddrIdMet")) {
			String path = savedInstanceState.getString("mAddrIdMet");
			addrIdMet.setText(path);
			// Brings back the city id that buildOrderInfo reads from the tag.
			addrIdMet.setTag(savedInstanceState.getString("mAddrIdTag"));
		}
		if (savedInstanceState.containsKey("mDestMet")) {
			String path = savedInstanceState.getString("mDestMet");
			destMet.setText(path);
		}
	}

	// 提交：在线则上传，否则保存到本地
	static class MsgHandler extends Handler {
		/**
		 * The handler keeps a strong reference to the fragment that created it and calls its
		 * private submit steps.
		 */
		private final DeliverFragment fragment;

		MsgHandler(DeliverFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void handleMessage(Message msg) {
			// what=1 is the only message handled. canUpload() decides between posting to the
			// server and saving straight to the local database.
			if (msg.what == 1) {
				OrderInfo orderInfo = (OrderInfo) msg.getData().getSerializable("post_order");
				if (MyApplication.getInstance().canUpload()) {
					fragment.postOrder(orderInfo);
				} else {
					fragment.handleSubmitResult(orderInfo, "");
				}
			}
		}
	}

	// 上传结果：成功则计入已上传，否则保存到本地
	static class PostCallback extends RequestCallBack<String> {
		/**
		 * Runs on the fragment passed in and the OrderInfo captured at submit time, so the result
		 * handling does not depend on the now-cleared form.
		 */
		private final DeliverFragment fragment;
		private final OrderInfo orderInfo;

		PostCallback(DeliverFragment fragment, OrderInfo orderInfo) {
			this.fragment = fragment;
			this.orderInfo = orderInfo;
		}

		@Override
		public void onStart() {
			// The form is cleared as soon as the request starts, so the user can enter the next
			// order while the upload is in flight.
			fragment.resetForm();
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			MessageUtils.logDebug(responseInfo.result);
			JSONObject resultJo = AppUtils.parseJson(responseInfo.result);
			// A result of 2 means the session is not accepted. The order is stored locally with a
			// logout message, the "always_online" preference is removed, the login screen opens
			// and this activity finishes.
			if (resultJo != null && resultJo.optInt("result") == 2) {
				// 未经授权：保存到本地，重新登录
				fragment.handleSubmitResult(orderInfo, fragment.getString(R.string.error_msg_logout));
				PreferenceUtils.getInstance(fragment.context).remove("always_online");
				fragment.startActivity(new Intent(fragment.context, LoginActivity.class));
				fragment.getActivity().finish();
				return;
			}
			// A reply that does not parse, or any result other than 1, counts as a failure, and
			// the order is stored locally.
			if (resultJo == null || resultJo.optInt("result") != 1) {
				fragment.onPostFailed(orderInfo);
				return;
			}
			Context context = fragment.context;
			ItemStat itemStat = OrderRegisterDb.getInstance(context).getOrCreateItemStat(AppUtils.getCurrentDate(),
					PreferenceUtils.getInstance(context).getString("key_account"));
			// On success the order is not saved locally; only today's submit count goes up, for
			// example from 7 to 8, followed by the same refresh broadcast as a local save.
			itemStat.setSubmit(itemStat.getSubmit() + 1);
			OrderRegisterDb.getInstance(context).saveItemStat(itemStat);
			Intent i = new Intent();
			i.setAction("service.update.data");
			i.putExtra("flag", "upload_success");
			context.sendBroadcast(i);

			// Photo files are deleted only after a confirmed upload. On every failure path they
			// stay on disk, because the locally stored order still refers to them.
			if (StringUtils.isNotBlank(orderInfo.getUrl())) {
				ImageUtils.deleteFile(orderInfo.getUrl());
			}
			if (StringUtils.isNotBlank(orderInfo.getOrderImgUrl())) {
				ImageUtils.deleteFile(orderInfo.getOrderImgUrl());
			}
			if (StringUtils.isNotBlank(orderInfo.getAvatarImgUrl())) {
				ImageUtils.deleteFile(orderInfo.getAvatarImgUrl());
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			MessageUtils.logDebug(msg);
			// Network-level failures take the same local-save path as a rejected reply.
			fragment.onPostFailed(orderInfo);
		}
	}

	// 承运公司列表：点击即填入并关闭对话框
	static class CarrierAdapter extends BaseListAdapter<String> {
		private final DeliverFragment fragment;

		CarrierAdapter(DeliverFragment fragment, Context context, List<String> names, int layoutId) {
			super(context, names, layoutId);
			this.fragment = fragment;
		}

		@Override
		public void convert(ViewHolder holder, final String name) {
			// Each row shows one carrier name. Tapping it writes the name into carrierMet and
			// closes the dialog now held in carrierDialog.
			holder.setText(R.id.mItemTv, name);
			holder.setOnClickListener(R.id.mListItemLayout, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragment.carrierMet.setText(name);
					fragment.carrierDialog.dismiss();
				}
			});
		}
	}

	static class DialogCancelListener implements View.OnClickListener {
		private final DeliverFragment fragment;

		DialogCancelListener(DeliverFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onClick(View v) {
			// Closes the carrier dialog without changing the field.
			fragment.carrierDialog.dismiss();
		}
	}

	// 性别列表：点击即填入并关闭对话框
	static class SexAdapter extends BaseListAdapter<String> {
		private final DeliverFragment fragment;

		SexAdapter(DeliverFragment fragment, Context context, List<String> genders, int layoutId) {
			super(context, genders, layoutId);
			this.fragment = fragment;
		}

		@Override
		public void convert(ViewHolder holder, final String gender) {
			// Tapping a row writes that gender into sexMet and closes the current sex dialog.
			holder.setText(R.id.mItemTv, gender);
			holder.setOnClickListener(R.id.mListItemLayout, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragment.sexMet.setText(gender);
					fragment.sexDialog.dismiss();
				}
			});
		}
	}

	static class SexCancelListener implements View.OnClickListener {
		private final DeliverFragment fragment;

		SexCancelListener(DeliverFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onClick(View v) {
			// Closes the sex dialog without changing the field.
			fragment.sexDialog.dismiss();
		}
	}

	// 年份变化时，按所选年月更新日的范围，所选的日保留（不超过当月天数）
	static class YearChangeListener implements OnWheelChangedListener {
		private final DeliverFragment fragment;
		private final Calendar calendar;
		private final WheelView dayWheel;

		YearChangeListener(DeliverFragment fragment, Calendar calendar, WheelView dayWheel) {
			this.fragment = fragment;
			this.calendar = calendar;
			this.dayWheel = dayWheel;
		}

		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			// The day is moved to 1 before the year changes, so the calendar cannot roll into the
			// next month. It is then clamped to the new month length: Feb 29 2000 moved to 2001
			// gives 28 days and day 28.
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.YEAR, newValue + fragment.minYear);
			int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, days));
			// The day wheel is rebuilt with 1..days so the month's last day can be chosen.
			dayWheel.setViewAdapter(new NumericWheelAdapter(fragment.getActivity(), 1, days, "%02d"));
		}
	}

	// 月份变化时，按所选年月更新日的范围，所选的日保留（不超过当月天数）
	static class MonthChangeListener implements OnWheelChangedListener {
		private final DeliverFragment fragment;
		private final Calendar calendar;
		private final WheelView dayWheel;

		MonthChangeListener(DeliverFragment fragment, Calendar calendar, WheelView dayWheel) {
			this.fragment = fragment;
			this.calendar = calendar;
			this.dayWheel = dayWheel;
		}

		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			// Same steps as the year listener, using the month index, which counts from 0 like
			// Calendar.MONTH. For example, Jan 31 2001 moved to index 1 sets day 1, finds 28 days,
			// and ends on Feb 28.
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.MONTH, newValue);
			int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, days));
			dayWheel.setViewAdapter(new NumericWheelAdapter(fragment.getActivity(), 1, days, "%02d"));
		}
	}

	// 确定：按滚轮写入 yyyy-MM-dd 并关闭对话框
	static class DateOkListener implements View.OnClickListener {
		private final DeliverFragment fragment;
		private final WheelView yearWheel;
		private final WheelView monthWheel;
		private final WheelView dayWheel;
		private final Calendar calendar;
		private final MyEditText edt;
		private final Dialog dialog;

		DateOkListener(DeliverFragment fragment, WheelView yearWheel, WheelView monthWheel, WheelView dayWheel,
				Calendar calendar, MyEditText edt, Dialog dialog) {
			this.fragment = fragment;
			this.yearWheel = yearWheel;
			this.monthWheel = monthWheel;
			this.dayWheel = dayWheel;
			this.calendar = calendar;
			this.edt = edt;
			this.dialog = dialog;
		}

		@SuppressLint(value = "SimpleDateFormat")
		@Override
		public void onClick(View v) {
			// The date is taken from the wheel positions, not from the listeners' calendar state.
			// Month indexes already count from 0 and day indexes need +1; for example, items 85, 6
			// and 22 give 1985-07-23.
			calendar.set(yearWheel.getCurrentItem() + fragment.minYear, monthWheel.getCurrentItem(),
					dayWheel.getCurrentItem() + 1);
			// Writes the same yyyy-MM-dd form that showDatePicker reads back with fixed substrings
			// and that validateForm compares with the ID number.
			edt.setText(new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()));
			dialog.dismiss();
		}
	}

	static class DateCancelListener implements View.OnClickListener {
		private final Dialog dialog;

		DateCancelListener(DeliverFragment fragment, Dialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			// Closes the date dialog; the field keeps its earlier value.
			dialog.dismiss();
		}
	}
}
