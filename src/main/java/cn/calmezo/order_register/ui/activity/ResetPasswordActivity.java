/*
 * Lets a user ask for a password-reset verification code for a site code and a leader phone
 * number, then submit the code they receive. Before a request goes out, limits kept in preferences
 * are checked: at least 3 minutes between sends per phone, at most three sends per phone per date,
 * and a 15-minute wait after six failed requests. A successful send updates those counters and
 * starts a 180-second countdown that disables the request button. An SMS receiver registered in
 * initList pulls a six-digit code from matching messages and passes it through a Handler into the
 * code field. onDestroy cancels the timer and unregisters the receiver.
 */
package cn.calmezo.order_register.ui.activity;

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
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * 重置密码
 */
public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Failed-request count loaded from the "errorTimes" preference on each request click; the
     * failure branch of sendCheckCode increments it, so the click handler and the callback share
     * it.
     */
    private int errorCount;
    /**
     * Preference key for the daily counter, made of the phone number followed by the current date,
     * so each phone gets a separate counter for each date; set before sendCheckCode and read again
     * in its success callback.
     */
    private String checkCodeKey;
    /**
     * Counter value read under checkCodeKey at click time; a successful send stores this value
     * plus one.
     */
    private int dailyCodeCount;

    @Override
    protected void setLayout() {
        setContentViewWithToolbar(R.layout.activity_reset_password, R.string.reset_password_title, 0);
    }

    private TextView tipView;
    private MyEditText userNameEdit;
    private MyEditText leaderTelEdit;
    private MyEditText checkCodeEdit;
    private Button getCodeButton;
    private Button confirmButton;
    private Button cancelButton;

    @Override
    protected void initViews() {
        this.tipView = (TextView) findViewById(R.id.resetPwd_tv_tip);
        this.userNameEdit = (MyEditText) findViewById(R.id.resetPwd_edt_userName);
        this.leaderTelEdit = (MyEditText) findViewById(R.id.resetPwd_edt_leader_tel);
        this.checkCodeEdit = (MyEditText) findViewById(R.id.resetPwd_edt_checkCode);
        this.getCodeButton = (Button) findViewById(R.id.resetPwd_btn_getCheckCode);
        this.confirmButton = (Button) findViewById(R.id.resetPwd_btn_confirm);
        this.cancelButton = (Button) findViewById(R.id.resetPwd_btn_cancel);

        // All three buttons go to the same onClick, which switches on the view id.
        this.getCodeButton.setOnClickListener(this);
        this.confirmButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
    }

    @Override
    protected void initList() {
        // Built as HTML so one phrase shows in red and the rest in grey.
        this.tipView.setText(Html.fromHtml("<font color='#666666'>请联系网点负责人,进行</font><font color='#ff2c2c'>密码重置</font><font color='#666666'>。</font>"));
        // 180000 ms in 1000 ms ticks gives a 180-second countdown, the same 3-minute interval that
        // onClick enforces per phone.
        this.countDownTimer = new ResendTimer(180000, 1000);

        //启动短信监听
        smsReceiver = new SmsReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // Maximum priority places this receiver ahead of lower-priority receivers of the ordered
        // SMS broadcast; it never aborts the broadcast.
        filter.setPriority(Integer.MAX_VALUE);
        // Paired with unregisterReceiver in onDestroy; Android throws if a receiver is
        // unregistered without having been registered.
        registerReceiver(smsReceiver, filter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.resetPwd_btn_getCheckCode:
                String userName = this.userNameEdit.getText();
                if (TextUtils.isEmpty(userName)) {
                    MessageUtils.showToast(this, "网点代码不能为空");
                    return;
                }
                String leaderTel = this.leaderTelEdit.getText();
                if (TextUtils.isEmpty(leaderTel)) {
                    MessageUtils.showToast(this, "手机号不能为空");
                    return;
                }
                // Accepts 11 digits that start with 1 and whose second digit is 3, 4, 5, 7 or 8;
                // for example 13812345678 passes and 16012345678 fails.
                if (!leaderTel.matches("[1][34578]\\d{9}")) {
                    MessageUtils.showToast(this, "手机号格式不正确");
                    return;
                }
                // The last successful send time is stored under the phone number itself; a send at
                // time T blocks further requests for that phone until T + 180000 ms.
                if (System.currentTimeMillis() - PreferenceUtils.getInstance(this).getLong(leaderTel) < 180000) {
                    MessageUtils.showToast(this, "每次获取验证码的时间间隔不能小于3分钟");
                    return;
                }

                // Each phone number gets one counter key per date.
                this.checkCodeKey = leaderTel + AppUtils.getCurrentDate();
                dailyCodeCount = PreferenceUtils.getInstance(this).getInt(checkCodeKey);
                // Three successful sends are allowed per key, because the counter only grows when
                // the server returns result 1.
                if (dailyCodeCount >= 3) {
                    MessageUtils.showToast(this,"每个账户每天最多只能获取3次验证码");
                    return;
                }

                // Read fresh on each click, so the failure count and lockout persist after the
                // activity is recreated.
                this.errorCount = PreferenceUtils.getInstance(this).getInt("errorTimes");
                // Below six failures the request goes straight out; at six or more it goes out
                // only once 900000 ms (15 minutes) have passed since the "theThirdErrorTime" stamp
                // written when the count reached six.
                if (errorCount < 6) {
                    sendCheckCode(userName, leaderTel);
                } else {
                    if (System.currentTimeMillis() - PreferenceUtils.getInstance(this).getLong("theThirdErrorTime") < 900000) {
                        MessageUtils.showToast(this, "用户名和负责人电话匹配错误6次,需要等待15分钟,才能再次操作");
                    } else {
                        sendCheckCode(userName, leaderTel);
                    }
                }
                break;
            case R.id.resetPwd_btn_confirm:
                String verifyCode = this.checkCodeEdit.getText();
                if (TextUtils.isEmpty(verifyCode)) {
                    MessageUtils.showToast(this, "验证码不能为空");
                    return;
                }
                submitResetPassword(verifyCode);
                break;
            case R.id.resetPwd_btn_cancel:
                finish();
                break;
        }
    }

    /**
     * 获取验证码
     */
    public void sendCheckCode(final String userName, final String leaderTel) {
        // Sends the body {"msgBody":{"userName":...,"leaderTel":...}} as UTF-8 JSON.
        RequestParams params = new RequestParams();
        params.addHeader("Content-Type", "application/json");

        JSONObject msgBody = new JSONObject();
        try {
            msgBody.accumulate("userName", userName);
            msgBody.accumulate("leaderTel", leaderTel);

            JSONObject postData = new JSONObject();
            postData.accumulate("msgBody", msgBody);
            MessageUtils.logDebug(postData.toString());
            params.setBodyEntity(new StringEntity(postData.toString(), "UTF-8"));
        } catch (Exception ex) {
            MessageUtils.logError(ex.getMessage());
        }

        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configDefaultHttpCacheExpiry(1000);
        httpUtils.send(HttpRequest.HttpMethod.POST, "http://server.example:8080/supervision/supervisionApp/sites/sendPwdVc", params, new RequestCallBack<String>() {
            // Makes the button unclickable while the request is in flight so repeated taps send
            // nothing; both onSuccess and onFailure make it clickable again.
            public void onStart() {
                getCodeButton.setClickable(false);
            }

            public void onSuccess(ResponseInfo<String> responseInfo) {
                MessageUtils.logDebug(responseInfo.result);
                JSONObject resultJson = AppUtils.parseJson(responseInfo.result);
                if (resultJson != null) {
                    int result = resultJson.optInt("result");
                    // Only result 1 counts as sent; any other result shows the server's message
                    // and counts as a failure.
                    if (result == 1) {
                        MessageUtils.showToast(ResetPasswordActivity.this, "验证码已发送至网点负责人,请及时查收!");
                        // This timestamp is what the 3-minute check in onClick reads.
                        PreferenceUtils.getInstance(ResetPasswordActivity.this).putLong(leaderTel, System.currentTimeMillis());
                        countDownTimer.start();

                        // Uses the key and count captured at click time, so the number stored is
                        // one more than the value the daily check saw.
                        PreferenceUtils.getInstance(ResetPasswordActivity.this).putInt(checkCodeKey, dailyCodeCount + 1);

                        // A request that passed the lockout still has errorCount equal to 6, so a
                        // successful send then clears the failure count.
                        if (errorCount == 6) {
                            PreferenceUtils.getInstance(ResetPasswordActivity.this).putInt("errorTimes", 0);
                        }
                    } else {
                        MessageUtils.showToast(ResetPasswordActivity.this, resultJson.optString("message"));

                        //统计用户名和负责人电话不匹配错误次数
                        PreferenceUtils.getInstance(ResetPasswordActivity.this).putInt("errorTimes", ++errorCount);
                        if (errorCount == 6) {
                            PreferenceUtils.getInstance(ResetPasswordActivity.this).putLong("theThirdErrorTime", System.currentTimeMillis());
                        } else if (errorCount == 7) {
                            PreferenceUtils.getInstance(ResetPasswordActivity.this).putInt("errorTimes", 1);
                        }
                    }
                } else {
                    MessageUtils.showToast(ResetPasswordActivity.this, "验证码获取失败");
                }
                // Also reached when the response cannot be parsed, so the button never stays
                // locked after any reply.
                getCodeButton.setClickable(true);
            }

            public void onFailure(HttpException error, String msg) {
                MessageUtils.showToast(ResetPasswordActivity.this, "验证码获取失败" + msg);
                getCodeButton.setClickable(true);
            }
        });
    }

    /**
     * Created while the activity is built on the main thread, so it runs there; message 1 carries
     * the extracted code string into the code field.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                checkCodeEdit.setText(msg.obj.toString());
            }
        }
    };

    /**
     * For each PDU in the broadcast, decodes the message and keeps only bodies that contain a
     * fixed marker text. The first six consecutive digits are taken as the code; for example, a
     * matching body with "...123456..." yields "123456".
     */
    class SmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "pdus" is the standard SMS_RECEIVED extra, an array whose elements are byte arrays,
            // one per message part.
            Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
            for (Object pdu : pdus) {
                byte[] data = (byte[]) pdu;
                SmsMessage sms = SmsMessage.createFromPdu(data);
                String smsBody = sms.getMessageBody();
                if (smsBody.contains("示例公司")) {
                    Pattern p = Pattern.compile("(\\d{6})");
                    Matcher m = p.matcher(smsBody);
                    if (m.find()) {
                        handler.obtainMessage(1, m.group()).sendToTarget();
                    }
                }
            }
        }
    }

    private SmsReceiver smsReceiver;


    /**
     * 提交重置密码
     */
    public void submitResetPassword(String verifyCode) {
        // Only the code is sent, as {"msgBody":{"vc":...}}; the user name and phone are not part
        // of this request.
        RequestParams params = new RequestParams();
        params.addHeader("Content-Type", "application/json");

        JSONObject msgBody = new JSONObject();
        try {
            msgBody.accumulate("vc", verifyCode);

            JSONObject postData = new JSONObject();
            postData.accumulate("msgBody", msgBody);
            params.setBodyEntity(new StringEntity(postData.toString(), "UTF-8"));
        } catch (Exception ex) {
            MessageUtils.logError(ex.getMessage());
        }

        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configDefaultHttpCacheExpiry(1000);
        httpUtils.send(HttpRequest.HttpMethod.POST, "http://server.example:8080/supervision/supervisionApp/sites/resetPwd", params, new RequestCallBack<String>() {
            public void onSuccess(ResponseInfo<String> responseInfo) {
                MessageUtils.logDebug(responseInfo.result);
                JSONObject resultJson = AppUtils.parseJson(responseInfo.result);
                if (resultJson != null) {
                    int result = resultJson.optInt("result");
                    // Result 1 opens the success dialog; any other result shows the server's
                    // message, and an unparseable reply shows a generic failure toast.
                    if (result == 1) {
                        showSuccessDialog();
                    } else {
                        MessageUtils.showToast(ResetPasswordActivity.this, resultJson.optString("message"));
                    }
                } else {
                    MessageUtils.showToast(ResetPasswordActivity.this, "重置密码失败");
                }
            }

            public void onFailure(HttpException error, String msg) {
                MessageUtils.showToast(ResetPasswordActivity.this, "重置密码失败" + msg);
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so its confirm button is the only way out; that button
     * dismisses it and closes the activity.
     */
    public void showSuccessDialog() {
        final Dialog dialog = new Dialog(this, R.style.MyDialog);
        // 加载对话框布局文件
        dialog.setContentView(R.layout.dialog_confirm_reset_pwd);
        dialog.findViewById(R.id.dialog_reset_pwd_btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Shows the remaining seconds on the request button and keeps it disabled until the time runs
     * out; for example, millis 179000 shows "179秒". It uses setEnabled, a separate flag from the
     * setClickable calls in sendCheckCode.
     */
    class ResendTimer extends CountDownTimer {

        public ResendTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millis) {
            getCodeButton.setText((millis / 1000) + "秒");
            // Disables the button on the first tick only; later ticks find it already disabled.
            if (getCodeButton.isEnabled()) {
                getCodeButton.setEnabled(false);
            }
        }

        @Override
        public void onFinish() {
            // Restores the original label and enables the button again after 180 seconds.
            getCodeButton.setText("获取验证码");
            getCodeButton.setEnabled(true);
        }
    }

    private ResendTimer countDownTimer;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled so later ticks cannot touch the views of a destroyed activity.
        countDownTimer.cancel();
        unregisterReceiver(smsReceiver);
    }
}
