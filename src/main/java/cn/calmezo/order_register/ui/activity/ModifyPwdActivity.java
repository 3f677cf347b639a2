/*
 * Lets the user set a new password by typing it twice. On submit, validateInput runs, the new
 * password is written onto the application's shared userInfo, and UserService is asked to send it.
 * onCompleted then saves the password encrypted under key_password. When the screen was opened for
 * a first login, onCompleted also finishes the sign-in and opens SettingActivity. Each field has
 * an eye icon that toggles masking, and both fields share one TextWatcher for their left icons.
 */
package cn.calmezo.order_register.ui.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.core.AppLifecycleTracker;
import cn.calmezo.order_register.core.BaseActivity;
import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.network.UserService;
import cn.calmezo.order_register.util.AppUtils;
import cn.calmezo.order_register.util.Crypto;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.entities.Site;
import cn.calmezo.order_register.entities.UserInfo;
import cn.calmezo.order_register.widget.ClearEditText;

import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 类名：ModifyPwdActivity
 * 包：cn.calmezo.order_register.ui.activity
 */

public class ModifyPwdActivity extends BaseActivity implements TextWatcher,View.OnClickListener,
        UserService.UserCallback{

    private ClearEditText pwdEdit1;

    private ClearEditText pwdEdit2;

    /**
     * The eye icons beside pwdEdit1 and pwdEdit2; each click flips its field between masked and
     * visible.
     */
    private ImageView toggle1;
    private ImageView toggle2;
    /**
     * Holds the text of the field being edited, captured before each change so afterTextChanged
     * can tell whether that field was empty.
     */
    private String lastInput;

    /**
     * Set by validateInput and read again in onCompleted, where it is saved in encrypted form.
     */
    String newPwd;
    /**
     * Shared UserService instance; initList registers this activity as its listener.
     */
    private UserService presenter;

    /**
     * flag：是否为首次登录进来修改密码
     */
    private boolean isFirstLogin;

    @Override
    protected void setLayout() {
        setContentViewWithToolbar(R.layout.activity_mdf_pwd, R.string.modify_pwd_title, -1, 0);
    }

    @Override
    protected void initViews() {
        pwdEdit1 = (ClearEditText) findViewById(R.id.modify_pwd_edt_new_pwd1);
        pwdEdit1.addTextChangedListener(this);
        pwdEdit2 = (ClearEditText) findViewById(R.id.modify_pwd_edt_new_pwd2);
        pwdEdit2.addTextChangedListener(this);
        toggle1 = (ImageView) findViewById(R.id.modify_pwd_iv_show_or_hide1);
        toggle2 = (ImageView) findViewById(R.id.modify_pwd_iv_show_or_hide2);
        toggle1.setOnClickListener(this);
        toggle2.setOnClickListener(this);
        Button sub = (Button) findViewById(R.id.modify_pwd_btn_submit);
        sub.setOnClickListener(this);
    }

    @Override
    protected void initList() {
        // Defaults to false, so the sign-in is finished on success only when the caller passes
        // true, as LoginActivity's site login does.
        isFirstLogin = getIntent().getBooleanExtra("isFirstLogin", false);
        presenter = UserService.getInstance(this);
        presenter.setListener(this);
    }

    /**
     * Returns true only when every check passes, and each failure shows a toast. The checks run in
     * order: both fields empty, values differ, length below 4, then 111111 while key_site_login is
     * set.
     */
    private boolean validateInput() {
        boolean result = false;
        newPwd = pwdEdit1.getText().toString();
        String newPwd2 = pwdEdit2.getText().toString();
        // A case with one field empty and the other filled is not caught here. It fails the
        // equality check instead; for example, "abcd" and "" fails there.
        if (TextUtils.isEmpty(newPwd) && TextUtils.isEmpty(newPwd2)) {
            MessageUtils.showToast(ModifyPwdActivity.this,"密码不能为空");
            if (pwdEdit2.hasFocus()) {
                pwdEdit2.clearFocus();
            } else {
                pwdEdit2.requestFocus();
            }
            if (pwdEdit1.hasFocus()) {
                pwdEdit1.clearFocus();
            } else {
                pwdEdit1.requestFocus();
            }
            pwdEdit1.setShakeAnimation();
            pwdEdit2.setShakeAnimation();
        } else if (!TextUtils.equals(newPwd, newPwd2)){
            MessageUtils.showToast(ModifyPwdActivity.this,"两次输入密码不一致");
            pwdEdit1.setText("");
            pwdEdit2.setText("");
        } else if (newPwd.length() < 4) {
            MessageUtils.showToast(ModifyPwdActivity.this,"密码长度为4-12个字符");
            pwdEdit1.setText("");
            pwdEdit2.setText("");
        } else if (PreferenceUtils.getInstance(context).getBoolean("key_site_login")
                && "111111".equals(newPwd)) {
            MessageUtils.showToast(ModifyPwdActivity.this,"网点密码不能为初始密码(111111)");
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.modify_pwd_iv_show_or_hide1: {
                togglePasswordVisibility(pwdEdit1, toggle1);
                break;
            }
            case R.id.modify_pwd_iv_show_or_hide2: {
                togglePasswordVisibility(pwdEdit2, toggle2);
                break;
            }
            case R.id.modify_pwd_btn_submit: {
                if (validateInput()) {
                    // modifyPassword receives the application's shared userInfo object, carrying
                    // the new password.
                    UserInfo info = MyApplication.getInstance().userInfo;
                    info.setPwd(newPwd);
                    presenter.modifyPassword(info);
                }
                break;
            }
        }
    }

    public void togglePasswordVisibility(EditText pwdEt, ImageView iv) {
        // Works by exact input-type match. Masked text becomes
        // TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, and that type becomes masked text again. Any other
        // input type, and its icon, is left unchanged.
        if (pwdEt.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
            pwdEt.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            iv.setImageResource(R.drawable.show_pwd_icon);
        } else if (pwdEt.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
            pwdEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            iv.setImageResource(R.drawable.hide_pwd_icon);
        }
    }

    @Override
    public void onSitesLoaded(List<UserInfo> sites, Site site) {
    }

    @Override
    public void onCompleted() {
        MessageUtils.showToast(this, "修改成功");
        // Keeps key_password in step with the value LoginActivity decrypts, both to prefill its
        // form and to test for 111111.
        PreferenceUtils.getInstance(this).putString("key_password", Crypto.encrypt(newPwd));
        if (isFirstLogin) {
            // Finishes the sign-in the same way LoginActivity does, then passes isFirstLogin on to
            // SettingActivity.
            AppLifecycleTracker.getInstance().setState(2);
            PreferenceUtils.getInstance(this).putBoolean("always_online", true);
            MobclickAgent.onProfileSignIn(MyApplication.getInstance().userInfo.getAccount());
            startActivity(new Intent(this, SettingActivity.class).putExtra("isFirstLogin", true));
        }
        finish();
    }

    @Override
    public void onError(String msg) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        lastInput = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The focused field decides which icon changes. The first typed character gives the plain
        // icon, and emptying the field gives the selector icon.
        View focus = this.getCurrentFocus();//获取当前获得焦点的组件
        if (focus != null) {
            switch (focus.getId()) {
                case R.id.modify_pwd_edt_new_pwd1: {
                    if ("".equals(lastInput)) {
                        setIconDrawable(pwdEdit1, R.drawable.password_icon);
                    }
                    if ("".equals(s.toString())) {
                        setIconDrawable(pwdEdit1, R.drawable.selector_password_icon);
                    }
                    break;
                }
                case R.id.modify_pwd_edt_new_pwd2: {
                    if ("".equals(lastInput)) {
                        setIconDrawable(pwdEdit2, R.drawable.password_icon);
                    }
                    if ("".equals(s.toString())) {
                        setIconDrawable(pwdEdit2, R.drawable.selector_password_icon);
                    }
                    break;
                }
            }
        }
    }

    public void setIconDrawable(EditText editText,int drawable) {
        Drawable icon = getResources().getDrawable(drawable);
        // Sized to the intrinsic bounds, and only the left compound drawable is replaced.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        // 图标显示在左侧，其余位置保留原有图标
        editText.setCompoundDrawables(icon,
                editText.getCompoundDrawables()[1],
                editText.getCompoundDrawables()[2],
                editText.getCompoundDrawables()[3]);
        // 设置图标与文字的间距
        editText.setCompoundDrawablePadding(AppUtils.dpToPx(this, 10.0F));
    }

}
