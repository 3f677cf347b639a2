package cn.calmezo.order_register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import cn.calmezo.order_register.ui.SiteInfoActivity;
import cn.calmezo.order_register.util.PreferenceUtils;

/** The other-version screens ui.SiteInfoActivity, ui.VipMngActivity and ui.AddVipActivity. */
public class OldVipSiteInfoTest extends ManageTestCase {

    @Test
    public void oldSiteInfoListsTheEmployeesAndAddsOne() throws Exception {
        login("100001", "654321");
        Intent intent = new Intent(app(), SiteInfoActivity.class).putExtra("site", app().site);
        final Activity info = launch(SiteInfoActivity.class, intent);
        waitUntil(() -> texts(info, R.id.tv_employee_tel).equals(
                Arrays.asList("13800000001", "13800000002", "13800000003", "13800000005")));
        assertEquals("4", ((cn.calmezo.order_register.widget.MyEditText) info.findViewById(R.id.met_employee_amount)).getText());

        click(info, R.id.site_info_tv_add_employee);
        AlertDialog add = (AlertDialog) dialog();
        ((TextView) add.findViewById(R.id.et_input)).setText("13800000099");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitUntil(() -> texts(info, R.id.tv_employee_tel).contains("13800000099"));
        assertEquals("添加成功，初始密码为手机号后四位", toast());
        assertEquals(5, texts(info, R.id.tv_employee_tel).size());
        // the server holds the new employee
        assertTrue(get("sites/refreshSiteAndUsers/v2?siteId=1001").contains("\"13800000099\""));
    }

    /** The stand-in server's answer to a GET of the app's current session. */
    private String get(String pathAndQuery) throws Exception {
        String session = PreferenceUtils.getInstance(app()).getString("key_target_id");
        URL url = new URL("http://server.example:8080/supervision/supervisionApp/" + pathAndQuery
                + (pathAndQuery.contains("?") ? "&" : "?") + "sessionId=" + session);
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
