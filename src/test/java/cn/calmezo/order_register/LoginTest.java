package cn.calmezo.order_register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

import cn.calmezo.order_register.ui.activity.HomeActivity;
import cn.calmezo.order_register.ui.activity.LoginActivity;

public class LoginTest extends AppTestCase {

    @Test
    public void activeAccountLandsOnHome() throws Exception {
        Activity next = login("13800000001", "123456");
        assertTrue(next instanceof HomeActivity);
    }

    @Test
    public void wrongPasswordStaysWithTheServersMessage() throws Exception {
        Activity next = login("13800000001", "000000");
        assertTrue(next instanceof LoginActivity);
        assertEquals("密码错误", toast());
    }
}
