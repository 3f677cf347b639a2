/*
 * Resets a site password with an SMS verification code. The get-code button checks the user name
 * and phone, then applies local limits kept in PreferenceUtils before posting to sendPwdVc: a
 * 3-minute gap per phone, 3 codes per phone per day, and a 15-minute wait after 6 mismatches.
 * SendCodeCallback updates those counters and starts the 180-second button countdown. SmsReceiver
 * pulls a six-digit code from incoming messages and passes it through ResetPasswordHandler into
 * the code field. Confirm posts the code to resetPwd, and ResetPasswordCallback shows a dialog
 * that closes the screen. The receiver is registered in initList and must be unregistered in
 * onDestroy.
 */
package cn.calmezo.order_register.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.core.BaseActivity;
import cn.calmezo.order_register.util.AppUtils;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.widget.MyEditText;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Fields read by the nested static classes are package-visible, and those classes reach them
 * through their stored activity reference.
 */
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

    /**
     * Started only by SendCodeCallback after a successful send, and cancelled in onDestroy.
     */
    CheckCodeTimer countDownTimer;
    private SmsReceiver smsReceiver;

    // 1、手机号加当天日期，作为当天获取次数的存储键
    String verifyKey;
    // 2、该手机号当天已获取验证码的次数
    int dailyCodeCount;
    // 3、用户名和负责人电话匹配错误的次数
    int errorCount;

    @Override
    protected void setLayout() {

        setContentViewWithToolbar(R.layout.activity_reset_password,R.string.reset_password_title,0);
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
    protected void initList() {

        tipTv.setText(Html.fromHtml("<font color='#808080'>请联系网点负责人,进行</font><font color='#ff0000'>密码重置</font><font color='#808080'>。</font>"));

        // 验证码180秒倒计时
        countDownTimer = new CheckCodeTimer(this,180000L,1000L);
        smsReceiver = new SmsReceiver(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // The highest priority puts this receiver ahead of lower-priority receivers of the SMS
        // broadcast.
        intentFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(smsReceiver, intentFilter);
    }

    /**
     * Created during construction on the UI thread, so its messages are handled on that thread.
     */
    Handler handler = new ResetPasswordHandler(this);
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.resetPwd_btn_getCheckCode:
                // 1、先获取用户名称
                String userName = userNameEdit.getText();
                if(TextUtils.isEmpty(userName)){
                    MessageUtils.showToast(this, "网点代码不能为空");
                    return;
                }
                // 2、先获取手机号码
                String leaderTel = leaderTelEdit.getText();
                if(TextUtils.isEmpty(leaderTel)){
                    MessageUtils.showToast(this, "手机号不能为空");
                    return;
                }else if(!leaderTel.matches("[1][34578]\\d{9}")){
                    MessageUtils.showToast(this, "手机号格式不正确");
                    return;
                }

                // 3、距该手机号上次获取验证码不足3分钟时，不允许再次获取
                PreferenceUtils prefs = PreferenceUtils.getInstance(this);
                // The phone number itself is the key, and SendCodeCallback stores the time of the
                // last successful send under it. A click 120 s after a send gives 120000 < 180000
                // and is rejected.
                long last = prefs.getLong(leaderTel);
                long now = System.currentTimeMillis();
                if (now
                        - last < 180000L) {
                    MessageUtils.showToast(this, "每次获取验证码的时间间隔不能小于3分钟");
                    return;
                }

                // 手机号加当天日期作为键
                verifyKey = leaderTel + AppUtils.getCurrentDate();
                dailyCodeCount = prefs.getInt(verifyKey);

                // The count is raised only in SendCodeCallback on a successful send, so this
                // allows three successful sends per phone per day.
                if (dailyCodeCount >= 3) {
                    MessageUtils.showToast(this, "每个账户每天最多只能获取3次验证码");
                    return;
                }

                // 4、发起网络访问前,判断用户名和负责人电话匹配错误次数是否已达上限
                errorCount = prefs.getInt("errorTimes");

                // For example, if errorTimes is 6 and theThirdErrorTime was 10 minutes ago, 600000
                // < 900000 blocks the click. After 15 minutes the request goes out with errorCount
                // still 6.
                if (errorCount >= 6) {
                    // 错误达到6次时,需距上次记录的错误时间满15分钟,才能进行本次操作
                    long last3Time = prefs.getLong("theThirdErrorTime");
                    long cur3time = System.currentTimeMillis();
                    if ((cur3time - last3Time) < 900000L) {
                        MessageUtils.showToast(this, "用户名和负责人电话匹配错误3次,需要等待15分钟,才能再次操作");
                        return;
                    }
                }


                sendCheckCode(userName,leaderTel);

                break;
            case R.id.resetPwd_btn_confirm:
                // 1、获取验证码
                String checkCode = checkCodeEdit.getText();
                if(TextUtils.isEmpty(checkCode)){
                    MessageUtils.showToast(this, "验证码不能为空");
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

    /**
     * Builds a body of the form {"msgBody":{"userName":...,"leaderTel":...}}. If building it
     * throws, the error is only logged and the request goes out with just the header.
     */
    public void sendCheckCode(String userName,String leaderTel) {


        RequestParams entity = new RequestParams();
        entity.addHeader("Content-Type", "application/json");
        JSONObject params = new JSONObject();

        try {
            params.accumulate("userName", userName);
            params.accumulate("leaderTel", leaderTel);
            JSONObject msg = new JSONObject();
            msg.accumulate("msgBody", params);
            MessageUtils.logDebug(msg.toString());

            StringEntity stringEntity = new StringEntity(msg.toString(), "utf-8");

            entity.setBodyEntity(stringEntity);

        } catch (Exception e) {

            MessageUtils.logError(e.getMessage());
        }

        // 发送网络请求
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configDefaultHttpCacheExpiry(1000);//设置缓存有效期为1秒

        // leaderTel is passed to the callback so that a success stamps the send time for that
        // phone.
        httpUtils.send(HttpMethod.POST, "http://server.example:8080/supervision/supervisionApp/sites/sendPwdVc",
                entity, new SendCodeCallback(this,leaderTel));
    }

    /**
     * Same request shape as sendCheckCode, with {"msgBody":{"vc":...}} as the body.
     */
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
        // Cancelling stops further ticks from updating the button after the activity is gone.
        countDownTimer.cancel();
        unregisterReceiver(smsReceiver);
    }

    /**
     * 验证码倒计时：计时中按钮显示剩余秒数且不可点，结束后恢复。
     */
    static class CheckCodeTimer extends CountDownTimer {
        private final ResetPasswordActivity activity;

        CheckCodeTimer(ResetPasswordActivity activity, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.activity = activity;
        }

        @Override
        public void onTick(long millis) {
            // Integer division drops the remainder, so 179500 ms shows as 179秒. The first tick
            // also disables the button, which onFinish enables again.
            activity.getCodeButton.setText((millis / 1000) + "秒");
            if (activity.getCodeButton.isEnabled()) {
                activity.getCodeButton.setEnabled(false);
            }
        }

        @Override
        public void onFinish() {
            activity.getCodeButton.setText("获取验证码");
            activity.getCodeButton.setEnabled(true);
        }
    }

    /**
     * 把短信中读到的验证码填入验证码输入框。
     */
    static class ResetPasswordHandler extends Handler {
        private final ResetPasswordActivity activity;

        ResetPasswordHandler(ResetPasswordActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 1 matches the what value used by SmsReceiver in obtainMessage.
            if (msg.what == 1) {
                activity.checkCodeEdit.setText(msg.obj.toString());
            }
        }
    }

    /**
     * 短信监听：收到验证码短信时取出6位验证码交给handler。
     */
    static class SmsReceiver extends BroadcastReceiver {
        private final ResetPasswordActivity activity;

        SmsReceiver(ResetPasswordActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The SMS_RECEIVED broadcast carries the raw PDUs under "pdus", and each PDU is
            // decoded separately.
            Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
            for (Object pdu : pdus) {
                SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu);
                String smsBody = sms.getMessageBody();
                // Only messages containing this marker text are searched for a code.
                if (smsBody.contains("示例公司")) {
                    // find returns the first run of six digits, so a body with "12345678" yields
                    // "123456".
                    Matcher m = Pattern.compile("(\\d{6})").matcher(smsBody);
                    if (m.find()) {
                        // Posted with what 1; the handler fills the code field when it processes
                        // the message.
                        activity.handler.obtainMessage(1, m.group()).sendToTarget();
                    }
                }
            }
        }
    }

    /**
     * 获取验证码的应答：成功时记下获取时间和当天次数并开始倒计时，失败时累计匹配错误次数。
     */
    static class SendCodeCallback extends RequestCallBack<String> {
        private final ResetPasswordActivity activity;
        private final String leaderTel;

        SendCodeCallback(ResetPasswordActivity activity, String leaderTel) {
            this.activity = activity;
            this.leaderTel = leaderTel;
        }

        @Override
        public void onStart() {
            // Blocks repeat taps while the request runs; both onSuccess and onFailure restore
            // clickability.
            activity.getCodeButton.setClickable(false);
        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            MessageUtils.logDebug(responseInfo.result);
            JSONObject resultJson = AppUtils.parseJson(responseInfo.result);
            PreferenceUtils prefs = PreferenceUtils.getInstance(activity);
            if (resultJson != null) {
                // A result of 1 means the server sent the code. Any other value is counted as a
                // user name and phone mismatch.
                if (resultJson.optInt("result") == 1) {
                    MessageUtils.showToast(activity, "验证码已发送至网点负责人,请及时查收!");
                    prefs.putLong(leaderTel, System.currentTimeMillis());
                    activity.countDownTimer.start();
                    // Adds one to the count read at click time and stores it under that day's key.
                    prefs.putInt(activity.verifyKey, activity.dailyCodeCount + 1);
                    // Reached with 6 only after the 15-minute wait has passed, so a success then
                    // clears the mismatch count.
                    if (activity.errorCount == 6) {
                        prefs.putInt("errorTimes", 0);
                    }
                } else {
                    MessageUtils.showToast(activity, resultJson.optString("message"));
                    // 统计用户名和负责人电话匹配错误次数
                    prefs.putInt("errorTimes", ++activity.errorCount);
                    if (activity.errorCount == 6) {
                        prefs.putLong("theThirdErrorTime", System.currentTimeMillis());
                    } else if (activity.errorCount == 7) {
                        prefs.putInt("errorTimes", 1);
                    }
                }
            } else {
                // parseJson gave no object for this reply, which is reported as a failed send.
                MessageUtils.showToast(activity, "验证码获取失败");
            }
            activity.getCodeButton.setClickable(true);
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            MessageUtils.showToast(activity, "验证码获取失败" + msg);
            activity.getCodeButton.setClickable(true);
        }
    }

    /**
     * 重置密码的应答：成功时弹出提示框，确定后关闭本页。
     */
    static class ResetPasswordCallback extends RequestCallBack<String> {
        private final ResetPasswordActivity activity;

        ResetPasswordCallback(ResetPasswordActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            MessageUtils.logDebug(responseInfo.result);
            JSONObject resultJson = AppUtils.parseJson(responseInfo.result);
            if (resultJson != null) {
                // Only a result of 1 counts as success. The dialog cannot be cancelled, so closing
                // this screen requires its confirm button.
                if (resultJson.optInt("result") == 1) {
                    final Dialog dialog = new Dialog(activity, R.style.MyDialog);
                    dialog.setContentView(R.layout.dialog_confirm_reset_pwd);
                    dialog.findViewById(R.id.dialog_reset_pwd_btn_confirm).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            activity.finish();
                        }
                    });
                    dialog.setCancelable(false);
                    dialog.show();
                } else {
                    // Shows the server's message field for a rejected code.
                    MessageUtils.showToast(activity, resultJson.optString("message"));
                }
            } else {
                MessageUtils.showToast(activity, "重置密码失败");
            }
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            MessageUtils.showToast(activity, "重置密码失败" + msg);
        }
    }
}
