/*
 * Collects a user's ID card details and the site name and address, fills them from an ID card
 * scan, checks them and registers the user. Submit calls collectInfo, which runs validateInput and
 * copies the fields into the userInfo object read from MyApplication. A confirm dialog then
 * uploads the saved avatar file through PicUploader. onUploaded writes the returned path into
 * userInfo and calls UserService.addUser, and UserListener stores the session and opens
 * HomeActivity on success. A scan result arrives in onActivityResult, which fills the fields and
 * stores the saved bitmap's file path as the avatar view's tag for collectInfo to read.
 */
package cn.calmezo.order_register.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.network.PicUploader;
import cn.calmezo.order_register.network.UserService;
import cn.calmezo.order_register.core.AppLifecycleTracker;
import cn.calmezo.order_register.core.BaseActivity;
import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.util.AppUtils;
import cn.calmezo.order_register.util.CommonUtils;
import cn.calmezo.order_register.util.Crypto;
import cn.calmezo.order_register.util.IdCardValidator;
import cn.calmezo.order_register.util.ImageUtils;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.util.PickerDialogs;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.util.StringUtils;
import cn.calmezo.order_register.entities.Site;
import cn.calmezo.order_register.entities.UserInfo;
import cn.calmezo.order_register.widget.MyEditText;

import com.umeng.analytics.MobclickAgent;

import exocr.exocrengine.EXIDCardResult;
import exocr.idcard.CaptureActivity;

import java.text.ParseException;
import java.util.List;

/**
 * Acts as its own click listener for the submit, scan, sex and birth-date views, and as the
 * PicUploader callback, so upload results come back to onUploaded or onUploadFailed.
 */
public class ReplenishInfoActivity extends BaseActivity implements View.OnClickListener, PicUploader.UploadCallback {

    private TextView tipText;
    private Button submitButton;
    private MyEditText nameEdit, sexEdit, nationEdit, birthDateEdit, birthPlaceEdit, idNumEdit;
    private MyEditText siteNameEdit, siteAddressEdit;
    private ImageView scanView, avatarView;
    /**
     * Each successful upload gets a new UserListener set on this service just before addUser is
     * called.
     */
    private UserService registerManager;
    private PicUploader picUploader;

    /**
     * Read from MyApplication in initList and written back there once registration completes.
     */
    private Site site;
    /**
     * The same object as MyApplication's userInfo when initList ran; collectInfo and onUploaded
     * change it in place before addUser sends it.
     */
    private UserInfo userInfo;
    /**
     * Read from the key_site_login preference and used only for the tip wording.
     */
    private boolean isSiteLogin;

    @Override
    protected void setLayout() {
        setContentViewWithToolbar(R.layout.activity_replenish_info, R.string.replenish_title, -1, 3);
    }

    @Override
    protected void initViews() {
        siteNameEdit = (MyEditText) findViewById(R.id.met_site_name);
        siteAddressEdit = (MyEditText) findViewById(R.id.met_set_address);
        nameEdit = (MyEditText) findViewById(R.id.replenish_info_edt_name);
        sexEdit = (MyEditText) findViewById(R.id.replenish_info_edt_sex);
        nationEdit = (MyEditText) findViewById(R.id.replenish_info_edt_nation);
        birthDateEdit = (MyEditText) findViewById(R.id.replenish_info_edt_birth_date);
        birthPlaceEdit = (MyEditText) findViewById(R.id.replenish_info_edt_birth_place);
        idNumEdit = (MyEditText) findViewById(R.id.replenish_info_id_num);
        tipText = (TextView) findViewById(R.id.replenishInfo_tv_tip);
        scanView = (ImageView) findViewById(R.id.iv_scan);
        avatarView = (ImageView) findViewById(R.id.replenish_info_iv_avatar);
        submitButton = (Button) findViewById(R.id.bt_submit);

        sexEdit.setOnClickListener(this);
        birthDateEdit.setOnClickListener(this);
        scanView.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        // Sex and birth date start out not clickable; onActivityResult sets them clickable after a
        // scan whose result field n equals 1.
        sexEdit.setClickable(false);
        birthDateEdit.setClickable(false);
    }

    @Override
    protected void initList() {
        registerManager = UserService.getInstance(this);
        picUploader = PicUploader.getInstance(this);
        // Registers this activity so upload results reach onUploaded or onUploadFailed.
        picUploader.setListener(this);

        site = MyApplication.getInstance().site;
        // A name that is empty or the literal text "null" counts as missing and leaves the field
        // editable; a real name is shown and locked.
        if (!TextUtils.isEmpty(site.getName()) && !TextUtils.equals(site.getName(), "null")) {
            siteNameEdit.setText(site.getName());
            siteNameEdit.setEnabled(false);
        }
        // The address gets the same treatment as the name, including the literal "null".
        if (!TextUtils.isEmpty(site.getAddr()) && !TextUtils.equals(site.getAddr(), "null")) {
            siteAddressEdit.setText(site.getAddr());
            siteAddressEdit.setEnabled(false);
        }

        isSiteLogin = PreferenceUtils.getInstance(this).getBoolean("key_site_login");
        userInfo = MyApplication.getInstance().userInfo;

        // For example, account abc with a site login gives "*完善abc负责人身份证"; without a site login
        // the 负责人 part is left out.
        Spannable mSpannable = new SpannableString("*完善"
                + userInfo.getAccount()
                + (isSiteLogin ? "负责人" : "")
                + "身份证");
        // Colors only the range from 0 up to 1, exclusive, which is the leading asterisk.
        mSpannable.setSpan(new ForegroundColorSpan(Color.RED), 0, 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tipText.setText(mSpannable);

        // A site field left empty above stays editable, so that validateInput can pass.
        siteNameEdit.setEnabled(TextUtils.isEmpty(siteNameEdit.getText()));
        siteAddressEdit.setEnabled(TextUtils.isEmpty(siteAddressEdit.getText()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_submit:
                // The dialog opens only when the input passed and was copied; on failure
                // validateInput has already shown a toast and focused the field at fault.
                if (collectInfo())
                    showConfirmDialog();
                break;
            case R.id.iv_scan:
                startScan();
                break;
            case R.id.replenish_info_edt_sex:
                PickerDialogs.showGenderPicker(this, sexEdit);
                break;
            case R.id.replenish_info_edt_birth_date:
                PickerDialogs.showDatePicker(this, birthDateEdit);
                break;
        }
    }

    /**
     * Shows the values for the user to check, taken from the edit fields rather than from
     * userInfo, apart from the account and site name.
     */
    private void showConfirmDialog() {
        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_add_vip);
        ((TextView) dialog.findViewById(R.id.dialog_add_vip_tv_title)).setText("确认身份证信息");
        ((TextView) dialog.findViewById(R.id.dialog_add_vip_tv_name)).setText(nameEdit.getText());
        ((TextView) dialog.findViewById(R.id.dialog_add_vip_tv_sex)).setText(sexEdit.getText());
        ((TextView) dialog.findViewById(R.id.dialog_add_vip_tv_nation)).setText(nationEdit.getText());
        ((TextView) dialog.findViewById(R.id.dialog_add_vip_tv_birth_date)).setText(birthDateEdit.getText());
        ((TextView) dialog.findViewById(R.id.dialog_add_vip_tv_birthplace)).setText(birthPlaceEdit.getText());
        ((TextView) dialog.findViewById(R.id.dialog_add_vip_tv_id_number)).setText(idNumEdit.getText());
        ((TextView) dialog.findViewById(R.id.dialog_add_vip_tv_tel_num)).setText(userInfo.getAccount());
        ((TextView) dialog.findViewById(R.id.dialog_add_vip_tv_remark_label)).setText("所属网点: ");
        ((TextView) dialog.findViewById(R.id.dialog_add_vip_tv_remark)).setText(site.getName());
        dialog.findViewById(R.id.dialog_add_vip_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog; userInfo keeps what collectInfo copied, and the
                // next submit copies the fields again.
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dialog_add_vip_btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The head picture URL here is the local file path that collectInfo copied from
                // the avatar tag. onUploaded replaces it with the returned path.
                picUploader.uploadPic(userInfo.getHeadPicUrl());
            }
        });
        // With cancel turned off, the back key does not dismiss it, so it closes only through its
        // cancel or confirm button.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Returns validateInput's result and copies into userInfo only when it is true, so a failed
     * check leaves userInfo unchanged.
     */
    private boolean collectInfo() {
        boolean result = validateInput();
        if (result) {
            userInfo.setName(nameEdit.getText());
            // validateInput passes only 男 or 女, so 男 stores 1 and 女 stores 2.
            userInfo.setGender(TextUtils.equals(sexEdit.getText(), "男") ? (byte) 1 : (byte) 2);
            userInfo.setNation(nationEdit.getText());
            userInfo.setBirthday(birthDateEdit.getText());
            userInfo.setNativePlace(birthPlaceEdit.getText());
            userInfo.setIdNum(idNumEdit.getText());
            // The tag holds the file path saved in onActivityResult; it is null until a scan has
            // filled the form.
            userInfo.setHeadPicUrl((String) avatarView.getTag());
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored and leave the fields as they were.
        if (resultCode == RESULT_OK) {
            // request code 1: ID card scan started by startScan()
            if (requestCode == 1) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    // The result is read from the extras under the key exocr.idcard.scanResult; a
                    // missing bundle or result changes nothing.
                    EXIDCardResult exIdCardResult = bundle.getParcelable("exocr.idcard.scanResult");
                    if (exIdCardResult != null) {
                        MessageUtils.logDebug(exIdCardResult.c());
                        // The form is filled only when field n is 1; any other value is just
                        // logged.
                        if (exIdCardResult.n == 1) {
                            sexEdit.setClickable(true);
                            birthDateEdit.setClickable(true);
                            //set text
                            nameEdit.setText(exIdCardResult.p);
                            sexEdit.setText(exIdCardResult.q);
                            nationEdit.setText(exIdCardResult.s);
                            idNumEdit.setText(exIdCardResult.o);
                            birthDateEdit.setText(exIdCardResult.t);
                            birthPlaceEdit.setText(exIdCardResult.r);
                            // The bitmap in CaptureActivity's static field d is shown in the
                            // avatar view and saved to a file, and the returned path goes into the
                            // tag for collectInfo.
                            Bitmap bitmap = CaptureActivity.d;
                            avatarView.setImageBitmap(bitmap);
                            String path = ImageUtils.saveBitmap(bitmap, 60, 100, 120);
                            avatarView.setTag(path);

                            // The fields are enabled so the user can correct scanned text before
                            // validateInput checks it.
                            nameEdit.setEnabled(true);
                            nationEdit.setEnabled(true);
                            idNumEdit.setEnabled(true);
                            birthPlaceEdit.setEnabled(true);
                            sexEdit.setClickable(true);
                            birthDateEdit.setClickable(true);
                        } else
                            MessageUtils.logDebug("capture type = 2");
                    }
                }
            }
        }
    }

    private void startScan() {
        Intent intent = new Intent(this, CaptureActivity.class);
        intent.putExtra("ShouldFront", true);
        // Request code 1 ties this scan to the matching branch in onActivityResult.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onUploaded(String path) {
        userInfo.setHeadPicUrl(path);
        registerManager.setListener(new UserListener());
        registerManager.addUser(userInfo);
    }

    @Override
    public void onUploadFailed(String errorMsg) {
        // The submit button is set clickable and AppUtils.logoutToHome takes over; no registration
        // is attempted.
        submitButton.setClickable(true);
        AppUtils.logoutToHome(this);
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which shows a toast, usually
     * focuses that field and returns false. The site fields come first, then the nation text, then
     * the ID number, then the remaining card fields.
     */
    private boolean validateInput() {
        if (TextUtils.isEmpty(siteNameEdit.getText())) {
            MessageUtils.showToast(this, "网点名称不能为空！");
            siteNameEdit.setText(siteNameEdit.getText().trim());
            siteNameEdit.requestFocus();
            return false;
        }
        if (TextUtils.isEmpty(siteAddressEdit.getText())) {
            MessageUtils.showToast(this, "站点地址不能为空！");
            siteAddressEdit.setText(siteAddressEdit.getText().trim());
            siteAddressEdit.requestFocus();
            return false;
        }
        // This runs before the empty check for nation further down, so empty nation text reaches
        // CommonUtils.isEthnicity first.
        if (!CommonUtils.isEthnicity(nationEdit.getText().toString().trim())) {
            MessageUtils.showTwoLineToast(context, "“民族”信息有误，", "请核对身份证文字信息，手动修改！");
            nationEdit.requestFocus();
            return false;
        }
        try {
            // A non-empty message means the number failed and is shown as it is; an empty one
            // means it passed.
            String error = IdCardValidator.validate(idNumEdit.getText());
            if (!TextUtils.isEmpty(error)) {
                MessageUtils.showToast(this, error);
                return false;
            }
            if (TextUtils.isEmpty(nameEdit.getText())) {
                MessageUtils.showToast(this, "身份证信息不完整！");
                nameEdit.setText(nameEdit.getText().trim());
                nameEdit.requestFocus();
                return false;
            }
            if (TextUtils.isEmpty(nationEdit.getText())) {
                MessageUtils.showToast(this, "身份证信息不完整！");
                nationEdit.setText(nationEdit.getText().trim());
                nationEdit.requestFocus();
                return false;
            }
            if (TextUtils.isEmpty(sexEdit.getText())) {
                MessageUtils.showToast(this, "身份证信息不完整！");
                sexEdit.setText(sexEdit.getText().trim());
                sexEdit.requestFocus();
                return false;
            }
            // Any text other than exactly 男 or 女 is cleared from the field.
            if (!"男".equals(sexEdit.getText()) && !"女".equals(sexEdit.getText())) {
                MessageUtils.showToast(this, "身份证性别错误！");
                sexEdit.setText("");
                sexEdit.requestFocus();
                return false;
            }
            if (TextUtils.isEmpty(birthDateEdit.getText())) {
                MessageUtils.showToast(this, "身份证信息不完整！");
                birthDateEdit.requestFocus();
                return false;
            }

            // Compares the trimmed birth date with the ID number; a number that failed validate
            // above never gets here.
            if (!StringUtils.isBirthdayMatch(birthDateEdit.getText().trim(), idNumEdit.getText())) {
                MessageUtils.showToast(this, "身份证出生日期和身份证号不匹配！");
                birthDateEdit.requestFocus();
                return false;
            }
            if (TextUtils.isEmpty(birthPlaceEdit.getText())) {
                MessageUtils.showToast(this, "身份证信息不完整！");
                birthPlaceEdit.setText(birthPlaceEdit.getText().trim());
                birthPlaceEdit.requestFocus();
                return false;
            }
        } catch (ParseException e) {
            MessageUtils.showToast(this, "身份证号码格式有误！");
            return false;
        }
        return true;
    }

    /**
     * Handles UserService results for addUser; only completion and error are acted on.
     */
    private class UserListener implements UserService.UserCallback {

        @Override
        public void onSitesLoaded(List<UserInfo> users, Site loadedSite) {

        }

        @Override
        public void onCompleted() {
            submitButton.setClickable(true);
            MyApplication.getInstance().site = site;
            MyApplication.getInstance().userInfo = userInfo;
            PreferenceUtils.getInstance(ReplenishInfoActivity.this)
                    .putString("key_password", Crypto.encrypt(userInfo.getPwd()));
            AppLifecycleTracker.getInstance().setState(2);
            PreferenceUtils.getInstance(ReplenishInfoActivity.this)
                    .putBoolean("always_online", true);
            //友盟帐号统计
            MobclickAgent.onProfileSignIn(MyApplication.getInstance().userInfo.getAccount());
            startActivity(new Intent(ReplenishInfoActivity.this, HomeActivity.class));
            // finish removes this screen from the back stack, so going back from HomeActivity does
            // not return to the form.
            finish();
        }

        @Override
        public void onError(String errorMsg) {
            // Only the submit button is set clickable; the form keeps its values for another try.
            submitButton.setClickable(true);
        }
    }
}
