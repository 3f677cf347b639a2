/*
 * Lets the signed-in user set a new password. Two inputs carry the same TextInputFilter. A submit
 * listener validates them, writes the value into MyApplication's userInfo and sends it through
 * UserService. On success, the callback stores the password encrypted under key_password and
 * closes the screen. validateInput leaves the typed value in newPassword, which onCompleted reads
 * later, so the two share that field across the request.
 */
package cn.calmezo.order_register.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.core.BaseActivity;
import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.network.UserService;
import cn.calmezo.order_register.util.Crypto;
import cn.calmezo.order_register.util.TextInputFilter;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.entities.Site;
import cn.calmezo.order_register.entities.UserInfo;

import java.util.List;

public class ModifyPwdActivity extends BaseActivity implements UserService.UserCallback {
    private EditText newPwdEdt;
    private EditText confirmEdt;
    /**
     * Shared UserService from getInstance; initList registers this activity as its listener, so
     * results arrive in onCompleted and onError.
     */
    UserService modifyPresenter;
    String newPassword;

    @Override
    protected void setLayout() {
        setContentViewWithToolbar(R.layout.activity_mdf_pwd, R.string.modify_pwd_title, -1, 0);
    }

    @Override
    protected void initViews() {
        newPwdEdt = (EditText) findViewById(R.id.modify_pwd_edt_new_pwd1);
        // The same filter with the same argument is put on both fields, so they accept the same
        // input.
        newPwdEdt.addTextChangedListener(new TextInputFilter(newPwdEdt, 10));
        confirmEdt = (EditText) findViewById(R.id.modify_pwd_edt_new_pwd2);
        confirmEdt.addTextChangedListener(new TextInputFilter(confirmEdt, 10));
        Button bt_submit = (Button) findViewById(R.id.modify_pwd_btn_submit);
        bt_submit.setOnClickListener(new ModifyPwdSubmitListener(this));
    }

    /**
     * As a side effect, this stores the new password in newPassword, which onCompleted encrypts.
     * Checks run in order: new password empty, confirmation empty, mismatch, then length below 4.
     * A mismatch or a short password clears both fields. Only one length is checked because both
     * values are equal by that point.
     */
    final boolean validateInput() {
        boolean result=false;
        newPassword = newPwdEdt.getText().toString();
        String confirm = confirmEdt.getText().toString();
        if (TextUtils.isEmpty(newPassword)) {
            MessageUtils.showToast(this, "请输入新密码");
            newPwdEdt.requestFocus();
        }else if(TextUtils.isEmpty(confirm)){
            MessageUtils.showToast(this, "请输入新密码");
            confirmEdt.requestFocus();
        }else if(!TextUtils.equals(newPassword,confirm)){
            MessageUtils.showToast(this, "两次输入密码不一致");
            newPwdEdt.setText("");
            confirmEdt.setText("");
        }else if(newPassword.length()<4){
            MessageUtils.showToast(this, "密码长度为4-12个字符");
            newPwdEdt.setText("");
            confirmEdt.setText("");
        }else {
            result=true;
        }
        return result;
    }

    @Override
    protected void initList() {
        modifyPresenter = UserService.getInstance(this);
        modifyPresenter.setListener(this);
    }

    @Override
    public void onCompleted() {
        // On success, the password kept by validateInput is stored encrypted under key_password,
        // the form LoginActivity decrypts to pre-fill its login fields; then the screen closes.
        MessageUtils.showToast(this, "修改成功");
        // 修改成功后在本地记录该密码
        PreferenceUtils.getInstance(this).putString("key_password", Crypto.encrypt(newPassword));
        this.finish();
    }

    /**
     * Empty: a failed change shows nothing and leaves the screen and both fields as they are.
     */
    @Override
    public void onError(String msg) {

    }

    /**
     * Empty: required by UserCallback, but this screen only sends modifyPassword.
     */
    @Override
    public void onSitesLoaded(List<UserInfo> users, Site site) {

    }

    /**
     * 提交按钮：输入校验通过后，把新密码写到当前用户上并提交服务器。
     */
    static class ModifyPwdSubmitListener implements View.OnClickListener {
        private final ModifyPwdActivity activity;

        ModifyPwdSubmitListener(ModifyPwdActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // validateInput must run first, because it fills newPassword, which the next lines
            // read.
            if (activity.validateInput()) {
                UserInfo info = MyApplication.getInstance().userInfo;
                // This changes the userInfo object held in MyApplication before the server has
                // answered.
                info.setPwd(activity.newPassword);
                activity.modifyPresenter.modifyPassword(info);
            }
        }
    }
}
