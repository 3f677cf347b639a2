package cn.calmezo.order_register.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.core.BaseActivity;
import cn.calmezo.order_register.privilege.RequestCallback;
import cn.calmezo.order_register.privilege.UserPresenter;
import cn.calmezo.order_register.util.CryptoUtils;
import cn.calmezo.order_register.util.MaxLengthWatcher;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.util.PrefsHelper;

import java.util.List;

/**
 * Takes a new password twice and, once the server accepts it, stores an encrypted copy that
 * LoginActivity later pre-fills.
 */
public class ModifyPwdActivity extends BaseActivity implements RequestCallback {
    private EditText newPwdEdt;
    private EditText confirmEdt;
    UserPresenter modifyPresenter;
    String newPassword;

    @Override
    protected void initLayout() {
        setupContentView(R.layout.activity_mdf_pwd, R.string.modify_pwd_title, -1, 0);
    }

    @Override
    protected void initView() {
        newPwdEdt = (EditText) findViewById(R.id.et_new_pwd);
        newPwdEdt.addTextChangedListener(new MaxLengthWatcher(newPwdEdt, 10));
        confirmEdt = (EditText) findViewById(R.id.et_new_pwd_2);
        confirmEdt.addTextChangedListener(new MaxLengthWatcher(confirmEdt, 10));
        Button bt_submit = (Button) findViewById(R.id.bt_mdf_pwd);
        bt_submit.setOnClickListener(new ModifyPwdSubmitListener(this));
    }

    /**
     * As a side effect, this stores the new password in newPassword, which onSuccess encrypts.
     * Checks run in order: new password empty, confirmation empty, mismatch, then length below 4.
     * A mismatch or a short password clears both fields. Only one length is checked because both
     * values are equal by that point.
     */
    final boolean validateInput() {
        boolean result=false;
        newPassword = newPwdEdt.getText().toString();
        String confirm = confirmEdt.getText().toString();
        if (TextUtils.isEmpty(newPassword)) {
            MessageUtils.showMessage(this, "请输入新密码");
            newPwdEdt.requestFocus();
        }else if(TextUtils.isEmpty(confirm)){
            MessageUtils.showMessage(this, "请输入新密码");
            confirmEdt.requestFocus();
        }else if(!TextUtils.equals(newPassword,confirm)){
            MessageUtils.showMessage(this, "两次输入密码不一致");
            newPwdEdt.setText("");
            confirmEdt.setText("");
        }else if(newPassword.length()<4){
            MessageUtils.showMessage(this, "密码长度为4-12个字符");
            newPwdEdt.setText("");
            confirmEdt.setText("");
        }else {
            result=true;
        }
        return result;
    }

    @Override
    protected void initData() {
        modifyPresenter = UserPresenter.getInstance((Activity)this);
        modifyPresenter.setCallback((RequestCallback) this);
    }

    @Override
    public void onSuccess() {
        MessageUtils.showMessage(this, "修改成功");
        // 修改成功后在本地记录该密码
        PrefsHelper.getInstance(this).putString("key_password", CryptoUtils.encrypt(newPassword));
        this.finish();
    }

    @Override
    public void onError(String msg) {

    }

    @Override
    public void onListLoaded(List users) {

    }
}
