/*
 * Collects identity details for the account held by MyApplication and submits them together with a
 * scanned avatar. The site name and address come from the shared Site and stay read-only, while
 * the identity fields are typed in or filled from a front-side card scan started with request code
 * 1. Submitting runs validateInputs and then copies the fields into the shared UserInfo, and a
 * confirm dialog shows a summary. Confirming uploads the avatar through PicUploader. onUploaded
 * then swaps the UserService listener and calls addUser, and onCompleted stores the session and
 * opens HomeActivity. Each failure path re-enables the submit button, and a failed avatar upload
 * also calls AppUtils.logoutToHome.
 */
package cn.calmezo.order_register.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.network.UserService.UserCallback;
import cn.calmezo.order_register.network.PicUploader;
import cn.calmezo.order_register.network.PicUploader.UploadCallback;
import cn.calmezo.order_register.network.UserService;
import cn.calmezo.order_register.core.AppLifecycleTracker;
import cn.calmezo.order_register.core.BaseActivity;
import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.util.ImageUtils;
import cn.calmezo.order_register.util.AppUtils;
import cn.calmezo.order_register.util.StringUtils;
import cn.calmezo.order_register.util.IdCardValidator;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.util.CommonUtils;
import cn.calmezo.order_register.util.Crypto;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.entities.Site;
import cn.calmezo.order_register.entities.UserInfo;
import cn.calmezo.order_register.widget.MyEditText;

import com.umeng.analytics.MobclickAgent;

import exocr.exocrengine.EXIDCardResult;
import exocr.idcard.CaptureActivity;

import java.text.ParseException;
import java.util.List;

/**
 * The activity implements both callbacks, but UserService is given wrapper listeners that forward
 * to onCompleted and onError here, while PicUploader calls this class directly.
 */
public class ReplenishInfoActivity_old extends BaseActivity implements View.OnClickListener,
        UserCallback, UploadCallback {

    Button submitButton;
    UserInfo userInfo;
    Site site;

    /**
     * Package-visible so that ConfirmIdCardClickListener can start the upload from the dialog.
     */
    PicUploader picUploader;
    private MyEditText siteNameEdit;
    private MyEditText siteAddressEdit;
    private MyEditText nameEdit;
    private MyEditText sexEdit;
    private MyEditText nationEdit;
    private MyEditText birthdayEdit;
    private MyEditText pidEdit;
    private MyEditText birthplaceEdit;
    private ImageView ivAvatar;
    private TextView tipTv;
    private ImageView ivScan;

    /**
     * Its listener is set twice: first in initList, then again in onUploaded just before addUser.
     */
    private UserService userInfoUploader;

    @Override
    protected void setLayout() {
        setContentViewWithToolbar(R.layout.activity_replenish_info,R.string.replenish_title,-1,3);
    }

    @Override
    protected void initViews() {
        siteNameEdit = (MyEditText) findViewById(R.id.met_site_name);
        siteAddressEdit = (MyEditText) findViewById(R.id.met_set_address);

        nameEdit = (MyEditText) findViewById(R.id.replenish_info_edt_name);

        sexEdit = (MyEditText) findViewById(R.id.replenish_info_edt_sex);
        nationEdit = (MyEditText) findViewById(R.id.replenish_info_edt_nation);

        birthdayEdit = (MyEditText)findViewById(R.id.replenish_info_edt_birth_date);

        birthplaceEdit = (MyEditText) findViewById(R.id.replenish_info_edt_birth_place);
        pidEdit = (MyEditText)findViewById(R.id.replenish_info_id_num);
        tipTv = (TextView) findViewById(R.id.replenishInfo_tv_tip);
        ivScan = (ImageView) findViewById(R.id.iv_scan);

        ivScan.setOnClickListener(this);
        ivAvatar = (ImageView) findViewById(R.id.replenish_info_iv_avatar);
        submitButton = (Button) findViewById(R.id.bt_submit);
        submitButton.setOnClickListener(this);

    }

    @Override
    protected void initList() {

        // UserInfoCallback only forwards to this activity, so UserService results land in
        // onCompleted or onError.
        userInfoUploader = UserService.getInstance(this);
        userInfoUploader.setListener(new UserInfoCallback(this));

        picUploader = PicUploader.getInstance(this);
        picUploader.setListener(this);


        // This is the application's shared Site; getName is called on it right away, so it must be
        // non-null when the screen opens.
        site = MyApplication.getInstance().site;

        // 网点名称不为空时直接显示，且不可编辑
        if(!TextUtils.isEmpty(site.getName()) && !TextUtils.equals(site.getName(),"null")){
            siteNameEdit.setText(site.getName());
            siteNameEdit.setEnabled(false);
        }

        // 网点地址不为空时直接显示，且不可编辑
        if(!TextUtils.isEmpty(site.getAddr()) && !TextUtils.equals(site.getAddr(),"null")){
            siteAddressEdit.setText(site.getAddr());
            siteAddressEdit.setEnabled(false);
        }


        // userInfo refers to the object held by MyApplication, so the setters in
        // validateAndFillInfo change that shared object before anything is uploaded.
        userInfo = MyApplication.getInstance().userInfo;

        tipTv.setText("*完善"+userInfo.getAccount()+"身份证");

        // 此界面网点名称和地址不能手动填写
        siteNameEdit.setEnabled(false);
        siteAddressEdit.setEnabled(false);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.bt_submit:
                // Validation also writes the fields into userInfo, so cancelling the dialog leaves
                // those values in the shared object.
                if (validateAndFillInfo()) {
                    showConfirmDialog();
                }
                break;
            case R.id.iv_scan:
                startIdCardScan();
                break;

        }

    }

    private void showConfirmDialog() {
        final Dialog dialog = new Dialog(context,R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_confirm_idcard);
        TextView tv = (TextView) dialog.findViewById(R.id.confirmidcard_tv_info);
        // The arguments are name, ID number, account and site name, in that order, and they must
        // match the placeholders in replenish_employee_info.
        tv.setText(String.format(getString(R.string.replenish_employee_info),nameEdit.getText(),pidEdit.getText(),userInfo.getAccount(),site.getName()
        ));
        dialog.findViewById(R.id.confirmidcard_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.confirmidcard_btn_confirm).setOnClickListener(new ConfirmIdCardClickListener(this, dialog));

        // Not cancelable, so only the cancel or confirm button can close it.
        dialog.setCancelable(false);

        dialog.show();

    }

    // 校验通过后，将输入的身份证信息填入用户信息
    private boolean validateAndFillInfo() {
        boolean valid = true;
        if (validateInputs()) {
            userInfo.setName(nameEdit.getText());
            // Any text other than "男" maps to 2, but validateInputs has already limited the field
            // to "男" or "女", so in practice only 1 and 2 occur.
            userInfo.setGender((byte) (TextUtils.equals(sexEdit.getText(), "男") ? 1 : 2));
            userInfo.setNation(nationEdit.getText());
            userInfo.setBirthday(birthdayEdit.getText());
            userInfo.setNativePlace(birthplaceEdit.getText());
            userInfo.setIdNum(pidEdit.getText());
            // The tag is the file path saved after a scan. If no scan was made, the tag was never
            // set and the value is null.
            userInfo.setHeadPicUrl((String)ivAvatar.getTag());// 扫描身份证后保存的头像
        } else {
            valid = false;// 表明用户输入有误的
        }

        return valid;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 1, the code used in startIdCardScan, is
        // processed; anything else is ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    EXIDCardResult result = bundle
                            .getParcelable("exocr.idcard.scanResult");
                    if (result != null) {
                        MessageUtils.logDebug(result.c());
                        // Any other value is only logged and leaves the fields unchanged.
                        if (result.n == 1) {// 正面
                            nameEdit.setText(result.p);

                            sexEdit.setText(result.q);

                            nationEdit.setText(result.s);

                            pidEdit.setText(result.o);
                            birthdayEdit.setText(result.t);

                            birthplaceEdit.setText(result.r);

                            Bitmap bitmap = CaptureActivity.d;
                            ivAvatar.setImageBitmap(bitmap);

                            // 1、压缩bitmap
                            String path = ImageUtils.saveBitmap(bitmap, 60,100,120);
                            // The saved path rides on the view's tag until validateAndFillInfo
                            // copies it into userInfo, and ConfirmIdCardClickListener then uploads
                            // it.
                            ivAvatar.setTag(path);

                            // After a scan the fields are left editable, so the user can correct
                            // scanned values before submitting.
                            nameEdit.setEnabled(true);
                            nationEdit.setEnabled(true);
                            pidEdit.setEnabled(true);
                            birthplaceEdit.setEnabled(true);
                            sexEdit.setClickable(true);
                            birthdayEdit.setClickable(true);


                        } else {
                            MessageUtils.logDebug("capture type = 2");
                        }

                    }

                }
            }
        }
    }

    private void startIdCardScan() {
        Intent intent = new Intent(this, CaptureActivity.class);
        intent.putExtra("ShouldFront", true);// 取身份证正面
        // Request code 1 is the one onActivityResult checks for.
        startActivityForResult(intent, 1);
    }


    @Override
    public void onCompleted() {
        submitButton.setClickable(true);
        // 保存账户信息到内存
        MyApplication.getInstance().site = site;
        MyApplication.getInstance().userInfo = userInfo;
        // 保存加密后的密码到SharedPreferences中去
        PreferenceUtils.getInstance(this).putString("key_password", Crypto.encrypt(userInfo.getPwd()));
        AppLifecycleTracker.getInstance().setState(2);// 表明已经登陆

        PreferenceUtils.getInstance(this).putBoolean("always_online", true);
        MobclickAgent.onProfileSignIn(MyApplication.getInstance().userInfo.getAccount());// 统计时供友盟统计员工信息使用
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);

        finish();
    }

    @Override
    public void onSitesLoaded(List datas, Site loadedSite) {

    }

    @Override
    public void onError(String msg) {
        submitButton.setClickable(true);
    }

    @Override
    public void onUploaded(String path) {
        userInfo.setHeadPicUrl(path);
        // 上传个人信息
        userInfoUploader.setListener(new HeadPicUploadCallback(this));
        userInfoUploader.addUser(userInfo);


    }

    @Override
    public void onUploadFailed(String msg) {
        submitButton.setClickable(true);

        AppUtils.logoutToHome(this);
    }

    // 检查用户输入的信息是否合法
    private boolean validateInputs() {

        boolean valid = true;
        if (TextUtils.isEmpty(siteNameEdit.getText())) {
            MessageUtils.showToast(this, "网点名称不能为空！");
            siteNameEdit.setText(siteNameEdit.getText().trim());
            siteNameEdit.requestFocus();
            valid = false;
        } else if (TextUtils.isEmpty(siteAddressEdit.getText())) {
            MessageUtils.showToast(this, "站点地址不能为空！");
            siteAddressEdit.setText(siteAddressEdit.getText().trim());
            siteAddressEdit.requestFocus();
            valid = false;
        } else if (!CommonUtils.isEthnicity(nationEdit.getText().toString().trim())) {
            MessageUtils.showToast(context, "民族信息有误！");
            nationEdit.setText("");
            nationEdit.requestFocus();
            valid = false;
        } else
            try {
                // An empty result means the number is valid. The validator may also throw
                // ParseException, which the catch below turns into a format error.
                String errorMsg = IdCardValidator.validate(pidEdit.getText());
                if (!TextUtils.isEmpty(errorMsg)) {
                    MessageUtils.showToast(this, errorMsg);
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
                // Only the exact strings "男" and "女" are accepted, matching the gender mapping in
                // validateAndFillInfo.
                if (!"男".equals(sexEdit.getText()) && !"女".equals(sexEdit.getText())) {
                    MessageUtils.showToast(this, "身份证性别错误！");
                    sexEdit.setText("");
                    sexEdit.requestFocus();
                    return false;
                }
                if (TextUtils.isEmpty(birthdayEdit.getText())) {
                    MessageUtils.showToast(this, "身份证信息不完整！");
                    birthdayEdit.requestFocus();
                    return false;
                }
                // StringUtils.isBirthdayMatch compares the trimmed birthday with the ID number,
                // for example when a card was scanned and the birthday was then edited by hand.
                if (!StringUtils.isBirthdayMatch(birthdayEdit.getText().trim(),
                        pidEdit.getText())) {
                    MessageUtils.showToast(this, "身份证出生日期和身份证号不匹配！");
                    birthdayEdit.requestFocus();
                    return false;
                }
                if (TextUtils.isEmpty(birthplaceEdit.getText())) {
                    MessageUtils.showToast(this, "身份证信息不完整！");
                    birthplaceEdit.setText(birthplaceEdit.getText().trim());
                    birthplaceEdit.requestFocus();
                    return false;
                }
            } catch (ParseException e) {
                MessageUtils.showToast(this, "身份证号码格式有误！");
                // Inside the try, each failure returns directly, so valid becomes false only
                // through this catch or the earlier branches.
                valid = false;
            }
        return valid;
    }

    // Confirmed: the avatar is uploaded first; onUploaded then uploads the user.
    static class ConfirmIdCardClickListener implements View.OnClickListener {
        private ReplenishInfoActivity_old activity;
        private Dialog dialog;

        ConfirmIdCardClickListener(ReplenishInfoActivity_old activity, Dialog dialog) {
            this.activity = activity;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
            // Uploads the path that validateAndFillInfo copied from the avatar tag; the result
            // comes back in onUploaded or onUploadFailed.
            activity.picUploader.uploadPic(activity.userInfo.getHeadPicUrl());
        }
    }

    // The user uploader's callback until the upload after the avatar replaces it.
    static class UserInfoCallback implements UserService.UserCallback {
        private ReplenishInfoActivity_old activity;

        UserInfoCallback(ReplenishInfoActivity_old activity) {
            this.activity = activity;
        }

        @Override
        public void onSitesLoaded(List<UserInfo> users, Site site) {
        }

        @Override
        public void onCompleted() {
            // Forwards to the activity, which stores the session and opens HomeActivity.
            activity.onCompleted();
        }

        @Override
        public void onError(String error) {
            activity.onError(error);
        }
    }

    // The user uploaded after the avatar: the session is kept and Home opens.
    static class HeadPicUploadCallback implements UserService.UserCallback {
        private ReplenishInfoActivity_old activity;

        HeadPicUploadCallback(ReplenishInfoActivity_old activity) {
            this.activity = activity;
        }

        @Override
        public void onSitesLoaded(List<UserInfo> users, Site site) {
        }

        @Override
        public void onCompleted() {
            // Reached after the addUser call made in onUploaded completes.
            activity.onCompleted();
        }

        @Override
        public void onError(String error) {
            activity.onError(error);
        }
    }
}
