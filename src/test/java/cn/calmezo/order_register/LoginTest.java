/*
 * Drives the login screen end to end against the test server. The tests cover which screen each
 * account and password leads to, refusals of blank fields, the no-network case, the first-login
 * password change, restarts with a stored session, and logout. Each test launches its own
 * LoginActivity through login() or launch(). Results are read from started activities, toasts,
 * dialogs and the app's preferences.
 */
package cn.calmezo.order_register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import cn.calmezo.order_register.ui.activity.HomeActivity;
import cn.calmezo.order_register.ui.activity.LoginActivity;
import cn.calmezo.order_register.ui.activity.ModifyPwdActivity;
import cn.calmezo.order_register.ui.activity.ReplenishInfoActivity;
import cn.calmezo.order_register.ui.activity.SettingActivity;
import cn.calmezo.order_register.util.PreferenceUtils;

public class LoginTest extends AppTestCase {

    @Test
    public void activeAccountLandsOnHome() throws Exception {
        Activity next = login("13800000001", "123456");
        assertTrue(next instanceof HomeActivity);
    }

    @Test
    public void wrongPasswordStaysWithTheServersMessage() throws Exception {
        Activity next = login("13800000001", "000000");
        // Nothing was started, so login() hands back the login screen; the toast carries the
        // server's text.
        assertTrue(next instanceof LoginActivity);
        assertEquals("密码错误", toast());
    }

    @Test
    public void accountOfStatus0Or1CompletesItsProfileAndOfStatus3IsRefused() throws Exception {
        // The route depends on the server's data for each account. The first two go on to profile
        // completion, and the last stays on the login screen with the app's invalid-user message.
        assertTrue(login("13800000002", "123456") instanceof ReplenishInfoActivity);
        assertTrue(login("13800000003", "123456") instanceof ReplenishInfoActivity);
        assertTrue(login("13800000004", "123456") instanceof LoginActivity);
        assertEquals(app().getString(R.string.error_msg_user_invalid), toast());
    }

    @Test
    public void loginRefusesEmptyFields772AccountsAndNoNetwork() throws Exception {
        Activity login = launch(LoginActivity.class);
        networkChanged();
        // Blank fields are refused without a wait, so the toast can be read straight after the
        // click.
        assertEquals("账号不能为空", submit(login, "", "123456"));
        assertEquals("密码不能为空", submit(login, "13800000001", ""));

        // An account starting with 772 is answered with the upgrade-notice dialog rather than a
        // toast.
        submit(login, "77200000001", "123456");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app().getString(R.string.lb_sys_upgrade_notice),
                ((TextView) dialog.findViewById(R.id.dialog_tv_message)).getText().toString());

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi and mobile are both marked disconnected, and the broadcast then lets the app pick
        // up the change.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        networkChanged();
        assertEquals(app().getString(R.string.error_msg_no_net), submit(login, "13800000001", "123456"));
        // None of the submits started a screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void siteLoginOpensSettingsAndFirstLoginForcesAPasswordChange() throws Exception {
        Activity first = login("100002", "111111");
        // A site account's first login goes to the password change, flagged by the isFirstLogin
        // extra; the other site account opens Settings.
        assertTrue(first instanceof ModifyPwdActivity);
        assertTrue(first.getIntent().getBooleanExtra("isFirstLogin", false));
        assertEquals("首次登录，请修改密码！", toast());

        assertTrue(login("100001", "654321") instanceof SettingActivity);
    }

    @Test
    public void restartAfterAnAccountLoginSkipsToHomeWhichLogsInAgain() throws Exception {
        assertTrue(login("13800000001", "123456") instanceof HomeActivity);
        // key_target_id holds the session; a different value later shows that a new login took
        // place.
        String firstSession = prefs().getString("key_target_id");

        restartApp();
        Activity login = launch(LoginActivity.class);
        // After the restart, the login screen finishes at once and starts Home with needLogin set.
        assertTrue(login.isFinishing());
        Activity home = next(login);
        assertTrue(home instanceof HomeActivity);
        assertTrue(home.getIntent().getBooleanExtra("needLogin", false));
        // Home logs in again in the background; the test waits for a new session id, then checks
        // that Home stayed open and the user was restored.
        waitUntil(() -> !firstSession.equals(prefs().getString("key_target_id")));
        assertFalse(home.isFinishing());
        assertEquals("13800000001", app().userInfo.getAccount());
    }

    @Test
    public void restartAfterASiteLoginRestoresTheSiteAndSkipsTheLoginScreen() throws Exception {
        assertTrue(login("100001", "654321") instanceof SettingActivity);
        String firstSession = prefs().getString("key_target_id");

        restartApp();
        // For a site login, onCreate itself restores the site and user before any screen opens.
        assertEquals("1001", app().site.getId());
        assertEquals("100001", app().userInfo.getAccount());
        Activity home = next(launch(LoginActivity.class));
        assertTrue(home instanceof HomeActivity);
        waitUntil(() -> !firstSession.equals(prefs().getString("key_target_id")));
        assertFalse(home.isFinishing());
    }

    @Test
    public void logoutReturnsToTheLoginScreenWithThePasswordCleared() throws Exception {
        Activity setting = login("100001", "654321");
        click(setting, R.id.setting_tv_logout);
        // Confirms the logout dialog directly, then drains the looper.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_logout_btn_confirm).performClick();
        idle();

        Activity login = next(setting);
        assertTrue(login instanceof LoginActivity);
        assertTrue(setting.isFinishing());
        // Logout clears always_online and the stored password but keeps the account. The new login
        // screen shows that account with an empty password field.
        assertFalse(prefs().getBoolean("always_online"));
        assertEquals("", prefs().getString("key_password"));
        assertEquals("100001", ((TextView) login.findViewById(R.id.login_edt_account)).getText().toString());
        assertEquals("", ((TextView) login.findViewById(R.id.login_edt_pwd)).getText().toString());
    }

    /** Fills the login form, presses the button and returns the toast it shows. */
    private String submit(Activity login, String account, String password) {
        type(login, R.id.login_edt_account, account);
        type(login, R.id.login_edt_pwd, password);
        click(login, R.id.mLoginSubmitBtn);
        return toast();
    }

    private PreferenceUtils prefs() {
        // Looked up on each call, because restartApp clears the singleton.
        return PreferenceUtils.getInstance(app());
    }
}
