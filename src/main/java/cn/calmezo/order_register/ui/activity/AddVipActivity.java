/*
 * Screen for registering a new VIP customer from a scanned ID card, or for editing one passed in
 * by the caller. setLayout picks the mode from the intent action, and initViews fills the form: in
 * add mode the ID-card fields stay locked until a scan result arrives in onActivityResult, while
 * in edit mode they stay locked and only phone and remarks can change. Pressing submit checks the
 * network, copies the form into the shared birthday, nativePlace and idNum fields when adding, and
 * runs validateInput. Adding then goes through a confirmation dialog to submitNewVip, a multipart
 * upload with the avatar file. Editing goes straight to submitVipEdit, a JSON post. Both resend
 * themselves after a re-login and finish with RESULT_OK on success.
 */
package cn.calmezo.order_register.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.core.BaseActivity;
import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.entities.VipCustomer;
import cn.calmezo.order_register.network.LoginApi;
import cn.calmezo.order_register.util.AppUtils;
import cn.calmezo.order_register.util.CommonUtils;
import cn.calmezo.order_register.util.IdCardValidator;
import cn.calmezo.order_register.util.ImageUtils;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.util.PickerDialogs;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.util.StringUtils;
import cn.calmezo.order_register.widget.MyEditText;
import cn.calmezo.order_register.widget.WaitDialog;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.http.client.multipart.MultipartEntity;
import com.lidroid.xutils.http.client.multipart.content.FileBody;
import com.lidroid.xutils.http.client.multipart.content.StringBody;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import exocr.exocrengine.EXIDCardResult;
import exocr.idcard.CaptureActivity;

import java.io.File;
import java.nio.charset.Charset;
import java.text.ParseException;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Implements OnClickListener itself, so one onClick switch serves the scan button, the gender and
 * date pickers and the submit button.
 */
public class AddVipActivity extends BaseActivity implements View.OnClickListener {

    private MyEditText nameEt;
    private MyEditText sexEt;
    private MyEditText nationEt;
    private MyEditText birthdayEt;
    private MyEditText birthplaceEt;
    private MyEditText pidEt;
    private MyEditText telEt;
    private MyEditText remarksEt;
    private ImageView avatarIv;

    /**
     * Values that are validated and sent. They are kept apart from the visible fields because edit
     * mode shows the ID number masked and the birthday and birthplace blank.
     */
    private String birthday;
    private String nativePlace;
    private String idNum;

    /**
     * Non-null only in edit mode; every add-or-edit branch in this class tests it.
     */
    private VipCustomer vipCustomer;
    /**
     * Index passed in by the caller, -1 if absent, and returned unchanged with the edited
     * customer.
     */
    private int position;

    @Override
    protected void setLayout() {
        Intent intent = getIntent();
        int titleRes = R.string.lb_add_vip_title;
        // Only the vip_edit action switches to edit mode; any other action, or none, opens an
        // empty add form.
        if ("vip_edit".equals(intent.getAction())) {
            vipCustomer = (VipCustomer) intent.getSerializableExtra("editVip");
            position = intent.getIntExtra("position", -1);
            titleRes = R.string.lb_edit_vip_title;
        }

        setContentViewWithToolbar(R.layout.activity_add_vip, titleRes, -1, 0);
    }

    @Override
    protected void initViews() {
        nameEt = (MyEditText) findView(R.id.mSenderMet);
        sexEt = (MyEditText) findView(R.id.mSexMet);
        sexEt.setOnClickListener(this);
        nationEt = (MyEditText) findView(R.id.mNationMet);
        pidEt = (MyEditText) findView(R.id.mPidMet);
        avatarIv = (ImageView) findView(R.id.mAvatarIv);
        birthdayEt = (MyEditText) findView(R.id.mBirthdayMet);
        birthdayEt.setOnClickListener(this);
        birthplaceEt = (MyEditText) findView(R.id.mBirthplaceMet);
        telEt = (MyEditText) findView(R.id.mTelMet);
        remarksEt = (MyEditText) findView(R.id.addVip_edt_remarks);
        EditText et = remarksEt.getEditText();
        // Makes the remarks box a top-aligned, wrapping multi-line field instead of a single
        // horizontally scrolling line.
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        et.setGravity(Gravity.TOP);
        et.setSingleLine(false);
        et.setHorizontallyScrolling(false);

        // The scan button gets a listener only in add mode, so in edit mode tapping it does
        // nothing.
        if (vipCustomer == null) {
            ((ImageView) findView(R.id.mTakePidImg)).setOnClickListener(this);
        } else {
            nameEt.setText(vipCustomer.getName());
            // Any gender value other than 1 is shown as the female label.
            sexEt.setText(vipCustomer.getGender() == 1 ? "男" : "女");
            nationEt.setText(vipCustomer.getNation());
            // Birthday and birthplace are kept only in the backing fields and left blank on
            // screen.
            birthday = vipCustomer.getBirthday();
            birthdayEt.setText("");
            nativePlace = vipCustomer.getNativePlace();
            birthplaceEt.setText("");
            idNum = vipCustomer.getIdNum();
            // An 18-character number keeps its first 10 and last 4 characters with **** in
            // between. A 14-character one becomes its first 10 plus ****. Anything shorter, or
            // null, is shown as is.
            pidEt.setText(idNum == null || idNum.length() < 14 ? idNum : idNum.substring(0, 10) + "****" + idNum.substring(14));

            // The stored picture path is joined to the image host for display only.
            String imageUrl = "http://images.orders.example/" + vipCustomer.getHeadPicUrl();
            // RGB_565 uses 2 bytes per pixel instead of 4, halving the memory of the cached
            // avatar.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            ImageLoader.getInstance().displayImage(imageUrl, avatarIv, options);
            // The tag keeps the bare server path so validateInput sees an avatar in edit mode.
            avatarIv.setTag(vipCustomer.getHeadPicUrl());
            telEt.setText(vipCustomer.getTel());
            remarksEt.setText(vipCustomer.getRemarks());
        }

        ((Button) findView(R.id.mSubmitBtn)).setOnClickListener(this);

        // Locks the ID-card fields in both modes. Only a successful scan unlocks them, so these
        // values come from the card unless changed afterwards.
        setIdCardFieldsEnabled(false);
    }

    /**
     * Text fields are enabled or disabled, while gender and birthday, which open pickers on click,
     * are made clickable or not.
     */
    private void setIdCardFieldsEnabled(boolean status) {
        nameEt.setEnabled(status);
        sexEt.setClickable(status);
        nationEt.setEnabled(status);
        birthdayEt.setClickable(status);
        birthplaceEt.setEnabled(status);
        pidEt.setEnabled(status);
    }

    @Override
    protected void initList() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mTakePidImg:
                startIdCardScan();
                break;

            case R.id.mSexMet:
                PickerDialogs.showGenderPicker(this, sexEt);
                break;

            case R.id.mBirthdayMet:
                PickerDialogs.showDatePicker(this, birthdayEt);
                break;

            case R.id.mSubmitBtn:
                // Without a network nothing is read or validated.
                if (!MyApplication.getInstance().isNetworkAvailable()) {
                    MessageUtils.showToast(context, getString(R.string.error_msg_no_net));
                    return;
                }
                // In add mode the form text is the source. In edit mode the values loaded in
                // initViews are kept, since the screen shows only a masked ID and blank dates.
                if (vipCustomer == null) {
                    birthday = birthdayEt.getText().toString().trim();
                    nativePlace = birthplaceEt.getText().toString().trim();
                    idNum = pidEt.getText().toString().trim();
                }
                // Adding asks for confirmation first; edits are sent without it.
                if (validateInput()) {
                    if (vipCustomer == null) {
                        showConfirmDialog();
                    } else {
                        submitVipEdit();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Returns true only when every check passes. Each failure shows a toast, usually focuses the
     * field involved, and stops at the first problem. ID-card checks come first, then the avatar,
     * the nation and the phone number.
     */
    private boolean validateInput() {
        try {
            // An empty message from the validator means the number passed.
            String msg = IdCardValidator.validate(idNum);
            if (!TextUtils.isEmpty(msg)) {
                MessageUtils.showToast(context, msg);
                return false;
            }

            if (TextUtils.isEmpty(nameEt.getText())) {
                MessageUtils.showToast(context, "身份证信息不完整！");
                nameEt.setText(nameEt.getText().trim());
                nameEt.requestFocus();
                return false;

            } else if (TextUtils.isEmpty(nationEt.getText())) {
                MessageUtils.showToast(context, "身份证信息不完整！");
                nationEt.setText(nationEt.getText().trim());
                nationEt.requestFocus();
                return false;

            } else if (TextUtils.isEmpty(sexEt.getText())) {
                MessageUtils.showToast(context, "身份证信息不完整！");
                sexEt.setText(sexEt.getText().trim());
                sexEt.requestFocus();
                return false;

            } else if (!"男".equals(sexEt.getText()) && !"女".equals(sexEt.getText())) {
                MessageUtils.showToast(context, "身份证性别错误！");
                sexEt.setText("");
                sexEt.requestFocus();
                return false;

            } else if (TextUtils.isEmpty(birthday)) {
                MessageUtils.showToast(context, "身份证信息不完整！");
                birthdayEt.requestFocus();
                return false;

            } else if (!StringUtils.isBirthdayMatch(birthday, idNum)) {
                MessageUtils.showToast(context, "身份证出生日期和身份证号不匹配！");
                birthdayEt.requestFocus();
                return false;

            } else if (TextUtils.isEmpty(nativePlace)) {
                MessageUtils.showToast(context, "身份证信息不完整！");
                birthplaceEt.setText(nativePlace);
                birthplaceEt.requestFocus();
                return false;
            }

        } catch (ParseException e) {
            MessageUtils.showToast(context, "身份证号码格式有误！");
            return false;
        }

        // The tag holds a local file path after a scan, or the server picture path in edit mode.
        // Without either, the submit is refused.
        if (avatarIv.getTag() == null || TextUtils.isEmpty(avatarIv.getTag().toString())) {
            MessageUtils.showToast(context, "头像不能为空!");
            return false;

        } else if (!CommonUtils.isEthnicity(nationEt.getText().toString().trim())) {
            MessageUtils.showTwoLineToast(context, "“民族”信息有误，", "请核对身份证文字信息，手动修改！");
            nationEt.requestFocus();
            return false;

        } else if (TextUtils.isEmpty(telEt.getText())) {
            MessageUtils.showToast(context, "电话号码不能为空！");
            telEt.setText(telEt.getText().trim());
            telEt.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Reached only from the confirmation dialog. It builds the request from the visible field
     * text, which in add mode holds the scanned or edited values.
     */
    private void submitNewVip() {
        RequestParams params = new RequestParams();
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.accumulate("name", nameEt.getText());
            dataObj.accumulate("nation", nationEt.getText());
            dataObj.accumulate("birthday", birthdayEt.getText());
            dataObj.accumulate("nativePlace", birthplaceEt.getText());
            dataObj.accumulate("idNum", pidEt.getText());
            dataObj.accumulate("tel", telEt.getText());
            // For example "男" is sent as "1" and "女" as "2"; any other text becomes an empty
            // string.
            dataObj.accumulate("gender", "男".equals(sexEt.getText()) ? "1" : "女".equals(sexEt.getText()) ? "2" : "");
            dataObj.accumulate("remarks", remarksEt.getText().toString());

            JSONObject bodyObj = new JSONObject();
            // The session id saved under key_target_id goes into the outer envelope, beside the
            // customer data in msgBody.
            String sessionId = PreferenceUtils.getInstance(context).getString("key_target_id");
            bodyObj.accumulate("sessionId", sessionId);
            bodyObj.accumulate("msgBody", dataObj);
            bodyObj.accumulate("isCompress", "0");
            bodyObj.accumulate("isEncryption", "0");

            MessageUtils.logDebug("post order params> " + dataObj.toString());

            // The JSON envelope travels as the jsonMsg text part of a multipart body so the avatar
            // file can go alongside it.
            MultipartEntity multipart = new MultipartEntity();
            multipart.addPart("jsonMsg", new StringBody(bodyObj
                    .toString(), Charset.forName("UTF-8")));
            // The avatar is attached only if the tag path exists as a file; otherwise only the
            // JSON part is sent.
            if (avatarIv.getTag() != null && !TextUtils.isEmpty(avatarIv.getTag().toString())) {
                File file = new File(avatarIv.getTag().toString());
                if (file.exists()) {
                    MessageUtils.logDebug(avatarIv.getTag().toString());
                    multipart.addPart("file", new FileBody(file));
                }
            }

            params.setBodyEntity(multipart);

        } catch (Exception e) {
            MessageUtils.logError("set params err, " + e.getMessage());
        }

        new HttpUtils().send(HttpRequest.HttpMethod.POST,
                "http://api.orders.example:8080/supervision/supervisionApp/agreementCustomers/add",
                params, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                WaitDialog.showDialog(context, "正在添加");
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                WaitDialog.dismissIfShowing();
                JSONObject json = AppUtils.parseJson(responseInfo.result);
                if (json != null) {
                    int result = json.optInt("result");
                    // Result 2 starts a login, and either login route resends through a new call
                    // of this method. A login error returns to the home screen instead.
                    if (result == 2) {  // 未登录
                        AppUtils.setupLogin(context, new LoginApi.LoginCallback() {
                            @Override
                            public void onAccountLogin() {
                                submitNewVip();
                            }

                            @Override
                            public void onSiteLogin() {
                                submitNewVip();
                            }

                            @Override
                            public void onError(String errorMsg) {
                                AppUtils.logoutToHome(context);
                            }
                        });
                    } else if (result == 1) {   // 成功
                        // Result 1 closes the screen with RESULT_OK and no data.
                        MessageUtils.showToast(AddVipActivity.this, "添加成功");
                        setResult(RESULT_OK);
                        activity.finish();
                    } else {
                        // Any other result code shows the server's message text.
                        MessageUtils.showToast(AddVipActivity.this, json.optString("message"));
                    }
                } else {
                    MessageUtils.showToast(AddVipActivity.this, getString(R.string.error_msg_server_invalid));
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                WaitDialog.dismissIfShowing();
                MessageUtils.logDebug(s);
                MessageUtils.showToast(AddVipActivity.this, getString(R.string.error_msg_server_invalid));
            }
        });
    }

    /**
     * Copies phone and remarks into vipCustomer first, so the object returned to the caller
     * carries the edits.
     */
    private void submitVipEdit() {
        vipCustomer.setTel(telEt.getText());
        vipCustomer.setRemarks(remarksEt.getText().toString());

        RequestParams params = new RequestParams();
        JSONObject dataObj = new JSONObject();
        try {
            // ID-card values come from the fields loaded in initViews, not the masked screen text.
            // siteId and headPicUrl are sent back as received.
            dataObj.accumulate("id", vipCustomer.getId());
            dataObj.accumulate("name", nameEt.getText());
            dataObj.accumulate("gender", "男".equals(sexEt.getText()) ? "1" : "女".equals(sexEt.getText()) ? "2" : "");
            dataObj.accumulate("nation", nationEt.getText());
            dataObj.accumulate("birthday", birthday);
            dataObj.accumulate("nativePlace", nativePlace);
            dataObj.accumulate("idNum", idNum);
            dataObj.accumulate("tel", telEt.getText());
            dataObj.accumulate("siteId", vipCustomer.getSiteId());
            dataObj.accumulate("headPicUrl", vipCustomer.getHeadPicUrl());
            dataObj.accumulate("remarks", remarksEt.getText().toString());

            JSONObject bodyObj = new JSONObject();
            bodyObj.accumulate("msgBody", dataObj);
            String sessionId = PreferenceUtils.getInstance(context).getString("key_target_id");
            bodyObj.accumulate("sessionId", sessionId);
            bodyObj.accumulate("isCompress", "0");
            bodyObj.accumulate("isEncryption", "0");

            MessageUtils.logDebug("post order params> " + dataObj.toString());

            // Unlike adding, the JSON goes as the raw UTF-8 request body with no file part.
            params.addHeader("Content-Type", "application/json");
            params.setBodyEntity(new StringEntity(bodyObj.toString(), "UTF-8"));

        } catch (Exception e) {
            MessageUtils.logError("set params err, " + e.getMessage());
        }
        MessageUtils.logDebug("http://api.orders.example:8080/supervision/supervisionApp/agreementCustomers/edit");
        new HttpUtils().send(HttpRequest.HttpMethod.POST,
                "http://api.orders.example:8080/supervision/supervisionApp/agreementCustomers/edit",
                params, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                WaitDialog.showDialog(context, "正在提交修改");
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                WaitDialog.dismissIfShowing();
                MessageUtils.logDebug(responseInfo.result);
                JSONObject json = AppUtils.parseJson(responseInfo.result);
                if (json != null) {
                    int result = json.optInt("result");
                    // Same re-login and resend handling as in submitNewVip.
                    if (result == 2) {  // 未登录
                        AppUtils.setupLogin(context, new LoginApi.LoginCallback() {
                            @Override
                            public void onAccountLogin() {
                                submitVipEdit();
                            }

                            @Override
                            public void onSiteLogin() {
                                submitVipEdit();
                            }

                            @Override
                            public void onError(String errorMsg) {
                                AppUtils.logoutToHome(context);
                            }
                        });
                    } else if (result == 1) {
                        MessageUtils.showToast(AddVipActivity.this, "修改成功");
                        // The updated customer and its original position go back to the caller.
                        Intent intent = new Intent();
                        intent.putExtra("editVip", vipCustomer);
                        intent.putExtra("position", position);
                        setResult(RESULT_OK, intent);
                        activity.finish();
                    } else {
                        MessageUtils.showToast(AddVipActivity.this, json.optString("message"));
                    }
                } else {
                    MessageUtils.showToast(AddVipActivity.this, getString(R.string.error_msg_server_invalid));
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                WaitDialog.dismissIfShowing();
                MessageUtils.logDebug(s);
                MessageUtils.showToast(AddVipActivity.this, getString(R.string.error_msg_server_invalid));
            }
        });
    }

    private void startIdCardScan() {
        Intent i = new Intent(this, CaptureActivity.class);
        i.putExtra("ShouldFront", true);
        // Request code 1 is the only one onActivityResult handles.
        startActivityForResult(i, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        String path;
        // A cancelled or failed scan leaves the form and its locked fields unchanged.
        if ((resultCode == RESULT_OK) && (requestCode == 1)) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                EXIDCardResult result = (EXIDCardResult) bundle
                        .getParcelable("exocr.idcard.scanResult");
                // Fields are filled only when n equals 1; otherwise the result is ignored.
                if (result != null && result.n == 1) {
                    nameEt.setText(result.p);
                    sexEt.setText(result.q);
                    nationEt.setText(result.s);
                    // The birthday and birthplace go into both the backing fields and the visible
                    // text, so a later picker change is read again on submit.
                    birthday = result.t;
                    birthdayEt.setText(birthday);
                    nativePlace = result.r;
                    birthplaceEt.setText(nativePlace);
                    idNum = result.o;
                    pidEt.setText(idNum);

                    // The bitmap is read from CaptureActivity's static field d, shown, and saved
                    // to a file. That file's path becomes the tag used for validation and upload.
                    Bitmap bmp = CaptureActivity.d;
                    avatarIv.setImageBitmap(bmp);
                    path = ImageUtils.saveBitmap(bmp, 60, 100, 120); // 生成头像文件
                    avatarIv.setTag(path);

                    // Unlocks the ID-card fields so scan errors can be corrected by hand.
                    setIdCardFieldsEnabled(true);
                }
            }
        }
    }

    /**
     * Lists the entered values in a dialog for a final check before adding.
     */
    private void showConfirmDialog() {
        final Dialog dialog = new Dialog(this, R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_add_vip);
        ((TextView) dialog.findViewById(R.id.dialog_add_vip_tv_name)).setText(nameEt.getText());
        ((TextView) dialog.findViewById(R.id.dialog_add_vip_tv_sex)).setText(sexEt.getText());
        ((TextView) dialog.findViewById(R.id.dialog_add_vip_tv_nation)).setText(nationEt.getText());
        ((TextView) dialog.findViewById(R.id.dialog_add_vip_tv_birth_date)).setText(birthdayEt.getText());
        ((TextView) dialog.findViewById(R.id.dialog_add_vip_tv_birthplace)).setText(birthplaceEt.getText());
        ((TextView) dialog.findViewById(R.id.dialog_add_vip_tv_id_number)).setText(pidEt.getText());
        ((TextView) dialog.findViewById(R.id.dialog_add_vip_tv_tel_num)).setText(telEt.getText());
        ((TextView) dialog.findViewById(R.id.dialog_add_vip_tv_remark)).setText(remarksEt.getText());

        dialog.findViewById(R.id.dialog_add_vip_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dialog_add_vip_btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before sending, so the dialog is not left open behind the wait dialog.
                dialog.dismiss();
                submitNewVip();
            }
        });
        // Not cancelable, so only the two buttons close it.
        dialog.setCancelable(false);
        dialog.show();
    }
}
