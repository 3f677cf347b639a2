package cn.calmezo.order_register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.gson.JsonElement;

import org.junit.Test;

import java.util.Arrays;

import cn.calmezo.order_register.ui.AgentBusinessMngActivity;
import cn.calmezo.order_register.ui.HomeActivity;
import cn.calmezo.order_register.ui.LoginActivity;
import cn.calmezo.order_register.ui.SettingActivity;
import cn.calmezo.order_register.util.PreferenceUtils;

/** The other-version screens ui.AgentBusinessMngActivity and ui.SettingActivity. */
public class OldSettingTest extends ManageTestCase {

    @Test
    public void oldAgentBusinessMngAddsACompanyTheServerHolds() throws Exception {
        login("300001", "654321");
        final Activity list = launch(AgentBusinessMngActivity.class);
        waitUntil(() -> texts(list, R.id.item_business_tv_site_name).equals(Arrays.asList("示例物流甲", "示例物流乙")));

        menu(list, R.id.action_add);
        AlertDialog dialog = (AlertDialog) dialog();
        ((TextView) dialog.findViewById(R.id.et_input)).setText("示例物流丙");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitUntil(() -> texts(list, R.id.item_business_tv_site_name).size() == 3);
        assertEquals("示例物流丙", texts(list, R.id.item_business_tv_site_name).get(2));

        JsonElement held = null;
        for (JsonElement cfg : server.agentCfgs()) {
            if ("示例物流丙".equals(cfg.getAsJsonObject().get("name").getAsString())) {
                held = cfg;
            }
        }
        assertNotNull(held);
        assertEquals("1004", held.getAsJsonObject().get("siteId").getAsString());
    }

    @Test
    public void oldSettingShowsSiteAndUserAndLogsOut() throws Exception {
        login("13800000001", "123456");
        Activity settings = launch(SettingActivity.class);
        assertEquals(app().site.getName(), ((TextView) settings.findViewById(R.id.setting_tv_site_name)).getText().toString());
        assertEquals(app().userInfo.getName() + ",13800000001",
                ((TextView) settings.findViewById(R.id.setting_tv_user_label)).getText().toString());

        click(settings, R.id.setting_tv_logout);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(settings.isFinishing());
        assertEquals("", PreferenceUtils.getInstance(app()).getString("key_password", ""));
        assertFalse(PreferenceUtils.getInstance(app()).getBoolean("always_online"));

        // the old home, told to log out (key_home_action 2), hands over to the login screen
        Intent toHome = shadowOf(settings).peekNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
        assertEquals(2, toHome.getIntExtra("key_home_action", 0));
        Activity home = next(settings);
        Activity login = next(home);
        assertTrue(login instanceof LoginActivity);
        assertEquals("", ((TextView) login.findViewById(R.id.login_edt_pwd)).getText().toString());
    }
}
