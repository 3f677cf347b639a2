/*
 * Drives the change-password screen and checks one accepted change and three refusals, reading
 * each outcome from the toast or the screen's state. The first test reaches the screen through
 * settings, changes the password, then logs in with the old and the new one to show that only the
 * new one is accepted. The second test opens the same screen from the result of a different
 * account's login and submits an empty pair, a mismatched pair and the initial password.
 */
package cn.calmezo.order_register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;

import cn.calmezo.order_register.ui.activity.HomeActivity;
import cn.calmezo.order_register.ui.activity.LoginActivity;
import cn.calmezo.order_register.ui.activity.ModifyPwdActivity;
import cn.calmezo.order_register.util.PreferenceUtils;

public class PasswordTest extends SettingsScreens {

    /**
     * Only fills both new-password fields and presses submit; all checking is done by the screen,
     * so callers assert on the toast or the screen's state afterwards.
     */
    private void changePassword(Activity screen, String pwd1, String pwd2) {
        type(screen, R.id.modify_pwd_edt_new_pwd1, pwd1);
        type(screen, R.id.modify_pwd_edt_new_pwd2, pwd2);
        click(screen, R.id.modify_pwd_btn_submit);
    }

    @Test
    public void changedPasswordIsTheOneTheNextLoginNeeds() throws Exception {
        Activity screen = row(settingsFromHome(login("13800000001", "123456")), "修改密码");
        assertTrue(screen instanceof ModifyPwdActivity);
        changePassword(screen, "abc987", "abc987");
        // The screen finishes itself after an accepted change, so the test waits for that before
        // reading the toast and knows the message belongs to this submit.
        waitUntil(screen::isFinishing);
        assertEquals("修改成功", toast());

        PreferenceUtils.getInstance(app()).putBoolean("always_online", false); // as after a logout
        // The old password now leaves the user on the login screen with the wrong-password toast.
        assertTrue(login("13800000001", "123456") instanceof LoginActivity);
        assertEquals("密码错误", toast());
        assertTrue(login("13800000001", "abc987") instanceof HomeActivity);
    }

    @Test
    public void emptyMismatchedAndInitialSitePasswordsAreRefused() throws Exception {
        Activity screen = row(login("100001", "654321"), "修改密码");
        changePassword(screen, "", "");
        assertEquals("密码不能为空", toast());

        changePassword(screen, "1234", "4321");
        assertEquals("两次输入密码不一致", toast());
        // After a mismatch the first field is emptied, so the user has to type both fields again.
        assertEquals("", ((TextView) screen.findViewById(R.id.modify_pwd_edt_new_pwd1)).getText().toString());

        changePassword(screen, "111111", "111111");
        assertEquals("网点密码不能为初始密码(111111)", toast());
        // Idles first so any finish the refusal might have queued would already have run; the
        // screen must still be open.
        idle();
        assertFalse(screen.isFinishing());
    }
}
