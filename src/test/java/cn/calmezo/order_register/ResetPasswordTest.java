/*
 * Drives the forgot-password screen against StubServer. It opens the screen from the login page,
 * types a site code and leader phone, asks for a code and reads back the toast the app shows. The
 * first test reads the code the stub issued last and shows that a different six-digit code is
 * refused. It then confirms with the real code and accepts the done dialog. The second test checks
 * the refusals on the request side, and that a second request is refused even from a freshly
 * opened screen.
 */
package cn.calmezo.order_register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.calmezo.order_register.ui.activity.LoginActivity;
import cn.calmezo.order_register.ui.activity.ModifyPwdActivity;
import cn.calmezo.order_register.ui.activity.ResetPasswordActivity;
import cn.calmezo.order_register.widget.MyEditText;
import server.StubServer;

public class ResetPasswordTest extends AppTestCase {
    private static final String SENT = "验证码已发送至网点负责人,请及时查收!";

    @Test
    public void forgottenPasswordIsResetWithTheCodeSentToTheLeader() throws Exception {
        Activity reset = openReset();
        assertTrue(reset instanceof ResetPasswordActivity);

        assertEquals(SENT, askCode(reset, "100001", "13800000001"));
        String code = StubServer.lastResetCode();
        // Picks a code that is surely wrong: if the issued code happens to be 000000 it sends
        // 111111 instead, so the refusal never depends on the random value.
        assertEquals("验证码错误", confirm(reset, code.equals("000000") ? "111111" : "000000"));

        // The same screen is reused after the refusal, and confirm simply overwrites the
        // check-code field; the result is ignored because success opens a dialog rather than a
        // toast.
        confirm(reset, code);
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(done.isShowing());
        done.findViewById(R.id.dialog_reset_pwd_btn_confirm).performClick();
        // The done dialog's confirm button closes the reset screen.
        assertTrue(reset.isFinishing());
        // the server reset the site's password to the first-login one
        assertTrue(login("100001", "111111") instanceof ModifyPwdActivity);
    }

    @Test
    public void codeRequestRefusesABadPhoneAMismatchAndASecondCodeWithinThreeMinutes() throws Exception {
        Activity reset = openReset();
        assertEquals("手机号格式不正确", askCode(reset, "100001", "1380000"));
        assertEquals("网点代码与负责人电话不匹配", askCode(reset, "100001", "13800000011"));
        assertEquals(SENT, askCode(reset, "100001", "13800000001"));
        reset.finish();

        // The throttle is not kept by the finished activity: a brand-new reset screen with the
        // same site and phone is still refused within the interval.
        Activity again = openReset();
        assertEquals("每次获取验证码的时间间隔不能小于3分钟", askCode(again, "100001", "13800000001"));
    }

    /** The launcher's forgot-password link. */
    private Activity openReset() {
        Activity login = launch(LoginActivity.class);
        click(login, R.id.login_tv_forgetPassword);
        return next(login);
    }

    /** Types the site code and leader phone, asks for a code and returns the toast once one shows. */
    private String askCode(Activity reset, String siteCode, String tel) throws Exception {
        ((MyEditText) reset.findViewById(R.id.resetPwd_edt_userName)).setText(siteCode);
        ((MyEditText) reset.findViewById(R.id.resetPwd_edt_leader_tel)).setText(tel);
        return answer(reset, R.id.resetPwd_btn_getCheckCode);
    }

    private String confirm(Activity reset, String code) throws Exception {
        ((MyEditText) reset.findViewById(R.id.resetPwd_edt_checkCode)).setText(code);
        return answer(reset, R.id.resetPwd_btn_confirm);
    }

    /** Clicks the button and waits until a new toast or dialog shows. */
    private String answer(Activity reset, int button) throws Exception {
        // Takes the toast count and the current dialog before the click, so the wait sees only
        // what this click produced; either a new toast or a different latest dialog ends it.
        int toasts = ShadowToast.shownToastCount();
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(reset, button);
        waitUntil(() -> ShadowToast.shownToastCount() > toasts
                || ShadowDialog.getLatestDialog() != dialog);
        // When the click ended in a dialog instead of a toast, the value returned is not the
        // dialog's text, which is why callers ignore it in that case.
        return toast();
    }
}
