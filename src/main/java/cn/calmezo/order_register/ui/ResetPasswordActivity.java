package cn.calmezo.order_register.ui;

import android.content.IntentFilter;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.core.BaseActivity;
import cn.calmezo.order_register.utils.DeviceUtils;
import cn.calmezo.order_register.utils.MessageUtils;
import cn.calmezo.order_register.utils.SharedPrefsUtils;
import cn.calmezo.order_register.widget.MyEditText;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener{

    // 1.tip Tv
    private TextView tipTv;
    // 2.用户名称Edt
    private MyEditText userNameEdit;
    // 3.手机号码Edt
    private MyEditText leaderTelEdit;
    // 4.验证码Edt
    MyEditText checkCodeEdit;
    // 5.获取验证码Btn
    Button getCodeButton;
    // 6.确定Btn
    private Button confirmButton;
    // 7.取消Btn
    private Button cancelButton;

    CheckCodeTimer countDownTimer;
    private SmsReceiver smsReceiver;

    // 1、手机号加当天日期，作为当天获取次数的存储键
    String verifyKey;
    // 2、该手机号当天已获取验证码的次数
    int dailyCodeCount;
    // 3、用户名和负责人电话匹配错误的次数
    int errorCount;

    @Override
    protected void initLayout() {

        setupPage(R.layout.activity_reset_password,R.string.reset_password_title,0);
    }

    @Override
    protected void initViews() {
        tipTv = (TextView) findViewById(R.id.resetPwd_tv_tip);
        userNameEdit = (MyEditText) findViewById(R.id.resetPwd_edt_userName);
        leaderTelEdit = (MyEditText) findViewById(R.id.resetPwd_edt_leader_tel);
        checkCodeEdit = (MyEditText) findViewById(R.id.resetPwd_edt_checkCode);
        getCodeButton = (Button) findViewById(R.id.resetPwd_btn_getCheckCode);
        confirmButton = (Button) findViewById(R.id.resetPwd_btn_confirm);
        cancelButton = (Button) findViewById(R.id.resetPwd_btn_cancel);

        getCodeButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    protected void initData() {

        tipTv.setText(Html.fromHtml("<font color='#808080'>请联系网点负责人,进行</font><font color='#ff0000'>密码重置</font><font color='#808080'>。</font>"));

        // 验证码180秒倒计时
        countDownTimer = new CheckCodeTimer(this,180000L,1000L);
        smsReceiver = new SmsReceiver(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        intentFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(smsReceiver, intentFilter);
    }

    Handler handler = new ResetPasswordHandler(this);
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.resetPwd_btn_getCheckCode:
                // 1、先获取用户名称
                String userName = userNameEdit.getText();
                if(TextUtils.isEmpty(userName)){
                    showMessage("网点代码不能为空");
                    return;
                }
                // 2、先获取手机号码
                String leaderTel = leaderTelEdit.getText();
                if(TextUtils.isEmpty(leaderTel)){
                    showMessage("手机号不能为空");
                    return;
                }else if(!leaderTel.matches("[1][34578]\\d{9}")){
                    showMessage("手机号格式不正确");
                    return;
                }

                // 3、距该手机号上次获取验证码不足3分钟时，不允许再次获取
                SharedPrefsUtils eh = SharedPrefsUtils.getInstance(this);
                long last = eh.getLong(leaderTel, new long[0]);
                long now = System.currentTimeMillis();
                if (now
                        - last < 180000L) {
                    showMessage("每次获取验证码的时间间隔不能小于3分钟");
                    return;
                }

                // 手机号加当天日期作为键
                verifyKey = leaderTel + DeviceUtils.getTodayDate();
                dailyCodeCount = eh.getInt(verifyKey, new int[0]);

                if (dailyCodeCount >= 3) {
                    showMessage("每个账户每天最多只能获取3次验证码");
                    return;
                }

                // 4、发起网络访问前,判断用户名和负责人电话匹配错误次数是否已达上限
                errorCount = eh.getInt("errorTimes", new int[0]);

                if (errorCount >= 6) {
                    // 错误达到6次时,需距上次记录的错误时间满15分钟,才能进行本次操作
                    long last3Time = eh.getLong("theThirdErrorTime", new long[0]);
                    long cur3time = System.currentTimeMillis();
                    if ((cur3time - last3Time) < 900000L) {
                        showMessage("用户名和负责人电话匹配错误3次,需要等待15分钟,才能再次操作");
                        return;
                    }
                }


                sendCheckCode(userName,leaderTel);

                break;
            case R.id.resetPwd_btn_confirm:
                // 1、获取验证码
                String checkCode = checkCodeEdit.getText();
                if(TextUtils.isEmpty(checkCode)){
                    showMessage("验证码不能为空");
                    return;
                }

                // 2、请求服务器重置密码
                resetPassword(checkCode);

                break;
            case R.id.resetPwd_btn_cancel:
                // 1、关闭当前窗口
                finish();
                break;
            default:
                break;
        }
    }

    public void sendCheckCode(String userName,String leaderTel) {


        RequestParams entity = new RequestParams();
        entity.addHeader("Content-Type", "application/json");
        JSONObject params = new JSONObject();

        try {
            params.accumulate("userName", userName);
            params.accumulate("leaderTel", leaderTel);
            JSONObject msg = new JSONObject();
            msg.accumulate("msgBody", params);
            MessageUtils.log(msg.toString());

            StringEntity stringEntity = new StringEntity(msg.toString(), "utf-8");

            entity.setBodyEntity(stringEntity);

        } catch (Exception e) {

            MessageUtils.logError(e.getMessage());
        }

        // 发送网络请求
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configDefaultHttpCacheExpiry(1000);//设置缓存有效期为1秒

        httpUtils.send(HttpMethod.POST, "http://server.example:8080/supervision/supervisionApp/sites/sendPwdVc",
                entity, new SendCodeCallback(this,leaderTel));
    }

    public void resetPassword(String checkCode) {

        RequestParams entity = new RequestParams();
        entity.addHeader("Content-Type", "application/json");

        JSONObject params = new JSONObject();

        try {
            params.accumulate("vc",checkCode);
            JSONObject msg = new JSONObject();
            msg.accumulate("msgBody", params);

            StringEntity stringEntity = new StringEntity(msg.toString(), "utf-8");

            entity.setBodyEntity(stringEntity);

        } catch (Exception e) {

            MessageUtils.logError(e.getMessage());
        }

        // 发送网络请求
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configDefaultHttpCacheExpiry(1000);//设置缓存有效期为1秒

        httpUtils.send(HttpMethod.POST, "http://server.example:8080/supervision/supervisionApp/sites/resetPwd",
                entity, new ResetPasswordCallback(this));
    }

    // 每次使用SmsBroadcastReceiver，必须在使用activity退出的时候将其注销，否则系统会报：
    // Activity has leaked IntentReceiver错误
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(smsReceiver);
    }
}
