package cn.calmezo.order_register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.calmezo.order_register.ui.ModifyPwdActivity;
import cn.calmezo.order_register.ui.PickCityActivity;
import cn.calmezo.order_register.ui.ResetPasswordActivity;
import cn.calmezo.order_register.ui.activity.HomeActivity;
import cn.calmezo.order_register.ui.activity.LoginActivity;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.widget.MyEditText;
import server.StubServer;

/** The other-version screens ui.ModifyPwdActivity, ui.ResetPasswordActivity and ui.PickCityActivity. */
public class OldPwdCityTest extends ManageTestCase {

    @Test
    public void oldModifyPwdChangesThePasswordTheNextLoginNeeds() throws Exception {
        assertTrue(login("13800000001", "123456") instanceof HomeActivity);
        Activity screen = launch(ModifyPwdActivity.class);
        type(screen, R.id.modify_pwd_edt_new_pwd1, "abc987");
        type(screen, R.id.modify_pwd_edt_new_pwd2, "abc987");
        click(screen, R.id.modify_pwd_btn_submit);
        waitUntil(screen::isFinishing);
        assertEquals("修改成功", toast());

        PreferenceUtils.getInstance(app()).putBoolean("always_online", false); // as after a logout
        assertTrue(login("13800000001", "123456") instanceof LoginActivity);
        assertEquals("密码错误", toast());
        assertTrue(login("13800000001", "abc987") instanceof HomeActivity);
    }

    @Test
    public void oldResetPasswordSendsACodeAndResetsWithIt() throws Exception {
        launch(LoginActivity.class);
        Activity reset = launch(ResetPasswordActivity.class);
        ((MyEditText) reset.findViewById(R.id.resetPwd_edt_userName)).setText("100001");
        ((MyEditText) reset.findViewById(R.id.resetPwd_edt_leader_tel)).setText("13800000001");
        int toasts = ShadowToast.shownToastCount();
        click(reset, R.id.resetPwd_btn_getCheckCode);
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("验证码已发送至网点负责人,请及时查收!", toast());

        Dialog before = ShadowDialog.getLatestDialog();
        ((MyEditText) reset.findViewById(R.id.resetPwd_edt_checkCode)).setText(StubServer.lastResetCode());
        click(reset, R.id.resetPwd_btn_confirm);
        waitUntil(() -> ShadowDialog.getLatestDialog() != before);
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(done.isShowing());
        done.findViewById(R.id.dialog_reset_pwd_btn_confirm).performClick();
        assertTrue(reset.isFinishing());
        // the server reset the site's password to the first-login one
        assertTrue(login("100001", "111111") instanceof cn.calmezo.order_register.ui.activity.ModifyPwdActivity);
    }

    @Test
    public void oldPickCitySearchesAndReturnsACity() throws Exception {
        Activity pick = launch(PickCityActivity.class);
        ((TextView) pick.findViewById(R.id.etFilter)).setText("杭州");
        idle();
        assertEquals("西湖区", texts(pick, R.id.tvDistrictName).get(3));

        tapRow(pick, R.id.tvDistrictName, "西湖区");
        assertTrue(pick.isFinishing());
        Intent result = shadowOf(pick).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals("330106", result.getStringExtra("addrId"));
        assertEquals("浙江省杭州市西湖区", result.getStringExtra("name"));
    }
}
