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
import cn.calmezo.order_register.util.PreferenceUtils;

/** The other-version screens ui.AgentBusinessMngActivity and ui.SettingActivity. */
public class OldSettingAbTest extends ManageTestCase {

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
}
