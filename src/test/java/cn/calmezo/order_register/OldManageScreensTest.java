/*
 * Drives the settings and management screens through Robolectric against the server held by
 * ManageTestCase. Each test first logs in as a site account or an agent account. It then checks
 * both what the screen lists and what the server holds afterwards, reading the server directly
 * through the private get helper with the session id the app stored. Lists are compared through
 * texts(), which reads the visible row texts for a view id, usually inside waitUntil because the
 * screens load asynchronously.
 */
package cn.calmezo.order_register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import cn.calmezo.order_register.ui.AddSiteActivity;
import cn.calmezo.order_register.ui.AddVipActivity;
import cn.calmezo.order_register.ui.AgentBusinessMngActivity;
import cn.calmezo.order_register.ui.HomeActivity;
import cn.calmezo.order_register.ui.LoginActivity;
import cn.calmezo.order_register.ui.ModifyPwdActivity;
import cn.calmezo.order_register.ui.PickCityActivity;
import cn.calmezo.order_register.ui.SettingActivity;
import cn.calmezo.order_register.ui.SiteInfoActivity;
import cn.calmezo.order_register.ui.SiteMngActivity;
import cn.calmezo.order_register.ui.VipMngActivity;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.widget.MyEditText;

/**
 * The other version's settings and management screens (ui.SettingActivity, ui.ModifyPwdActivity,
 * ui.SiteMngActivity, ui.AddSiteActivity, ui.SiteInfoActivity, ui.VipMngActivity, ui.AddVipActivity,
 * ui.AgentBusinessMngActivity, ui.PickCityActivity), each opened by an explicit intent.
 */
public class OldManageScreensTest extends ManageTestCase {

    /** The stand-in server's answer to a GET of the app's current session. */
    private String get(String pathAndQuery) throws Exception {
        // The session id is read from the preferences the app wrote at login, so get must run
        // after a login.
        String session = PreferenceUtils.getInstance(app()).getString("key_target_id");
        // Appends sessionId with & when the path already has a query and with ? otherwise; for
        // example, "agreementCustomers/load" becomes "...load?sessionId=<id>".
        URL url = new URL("http://server.example:8080/supervision/supervisionApp/" + pathAndQuery
                + (pathAndQuery.contains("?") ? "&" : "?") + "sessionId=" + session);
        // Reads the whole body as UTF-8; try-with-resources closes the stream even when reading
        // fails.
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void oldSettingShowsSiteAndUserAndLogsOut() throws Exception {
        login("13800000001", "123456");
        Activity settings = launch(SettingActivity.class);
        assertEquals("示例网点", ((TextView) settings.findViewById(R.id.setting_tv_site_name)).getText().toString());
        // The label is the user's name, a comma, then the account.
        assertEquals("张三,13800000001",
                ((TextView) settings.findViewById(R.id.setting_tv_user_label)).getText().toString());

        click(settings, R.id.setting_tv_logout);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(settings.isFinishing());
        // Logging out clears the stored password and the always_online flag, so the next login has
        // to go to the server.
        assertEquals("", PreferenceUtils.getInstance(app()).getString("key_password", ""));
        assertFalse(PreferenceUtils.getInstance(app()).getBoolean("always_online"));
        // the old home, told to log out (key_home_action 2), hands over to the old login screen
        Intent toHome = shadowOf(settings).peekNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
        assertEquals(2, toHome.getIntExtra("key_home_action", 0));
        // The first next() is the Home that was told to log out, and the second is the login
        // screen it hands over to.
        Activity login = next(next(settings));
        assertTrue(login instanceof LoginActivity);
        assertEquals("", ((TextView) login.findViewById(R.id.login_edt_pwd)).getText().toString());
    }

    @Test
    public void oldModifyPwdChangesThePasswordTheNextLoginNeeds() throws Exception {
        login("13800000001", "123456");
        Activity screen = launch(ModifyPwdActivity.class);
        type(screen, R.id.modify_pwd_edt_new_pwd1, "abc987");
        type(screen, R.id.modify_pwd_edt_new_pwd2, "abc987");
        click(screen, R.id.modify_pwd_btn_submit);
        waitUntil(screen::isFinishing);
        assertEquals("修改成功", toast());

        PreferenceUtils.getInstance(app()).putBoolean("always_online", false); // as after a logout
        // The old password is now refused: the login screen stays open and shows a wrong-password
        // toast.
        assertTrue(login("13800000001", "123456") instanceof cn.calmezo.order_register.ui.activity.LoginActivity);
        assertEquals("密码错误", toast());
        assertTrue(login("13800000001", "abc987") instanceof cn.calmezo.order_register.ui.activity.HomeActivity);
    }

    @Test
    public void oldSiteMngListsTheSubSites() throws Exception {
        login("100001", "654321");
        final Activity sites = launch(SiteMngActivity.class);
        // Waits for the two sub-sites and then checks that they are numbered from 1 in list order.
        waitUntil(() -> texts(sites, R.id.met_site_name).equals(Arrays.asList("示例网点二分部", "示例网点三分部")));
        assertEquals(Arrays.asList("1", "2"), texts(sites, R.id.tv_item_num));
    }

    @Test
    public void oldAddSiteAddsASubSiteTheServerHolds() throws Exception {
        login("100001", "654321");
        final Activity add = launch(AddSiteActivity.class);
        final Spinner county = (Spinner) add.findViewById(R.id.county_spinner);
        final Field companies = AddSiteActivity.class.getDeclaredField("expressList");
        companies.setAccessible(true);
        // Waits for both the county adapter and the private express list, read by reflection, so
        // the company picker and the area spinners are ready.
        waitUntil(() -> county.getAdapter() != null && companies.get(add) != null);
        met(add, R.id.met_site_name, "示例网点四分部");
        met(add, R.id.met_address, "示例市西城区五号路5号");
        met(add, R.id.met_leader_tel, "13800000031");
        click(add, R.id.tv_company_name);
        pick((ListView) dialog().findViewById(R.id.mContentLv), "示例快递");
        assertEquals("示例快递", ((TextView) add.findViewById(R.id.tv_company_name)).getText().toString());
        // Selects the county at index 2 and then the area at index 1, calling texts between them
        // so the area spinner is laid out and refilled after the county change.
        county.setSelection(2);
        texts(add, R.id.area_spinner);
        ((Spinner) add.findViewById(R.id.area_spinner)).setSelection(1);
        texts(add, R.id.area_spinner);
        click(add, R.id.bt_submit);
        waitUntil(add::isFinishing);
        assertEquals("添加成功", toast());

        JsonObject held = null;
        for (JsonElement e : server.sites()) {
            held = "示例网点四分部".equals(e.getAsJsonObject().get("name").getAsString()) ? e.getAsJsonObject() : held;
        }
        // The expected area2Id follows whichever county index 2 holds; parentSiteId is the
        // logged-in site 1001.
        assertEquals("1001 13800000031 示例快递 " + (county.getSelectedItem().equals("东城区") ? "110101" : "110102"),
                held.get("parentSiteId").getAsString() + " " + held.get("leaderTel").getAsString() + " "
                        + held.get("companyName").getAsString() + " " + held.get("area2Id").getAsString());
    }

    @Test
    public void oldSiteInfoListsTheEmployeesAndAddsOne() throws Exception {
        login("100001", "654321");
        // The screen reads the site to show from the "site" extra, taken from the session.
        Intent intent = new Intent(app(), SiteInfoActivity.class).putExtra("site", app().site);
        final Activity info = launch(SiteInfoActivity.class, intent);
        waitUntil(() -> texts(info, R.id.tv_employee_tel).equals(
                Arrays.asList("13800000001", "13800000002", "13800000003", "13800000005")));
        // The employee count field matches the four listed numbers.
        assertEquals("4", ((MyEditText) info.findViewById(R.id.met_employee_amount)).getText());

        click(info, R.id.site_info_tv_add_employee);
        AlertDialog add = (AlertDialog) dialog();
        ((TextView) add.findViewById(R.id.et_input)).setText("13800000099");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitUntil(() -> texts(info, R.id.tv_employee_tel).contains("13800000099"));
        assertEquals("添加成功，初始密码为手机号后四位", toast());
        assertEquals(5, texts(info, R.id.tv_employee_tel).size());
        // The server's own reload of the site also lists the new number.
        assertTrue(get("sites/refreshSiteAndUsers/v2?siteId=1001").contains("\"13800000099\""));

        // a number the server refuses is not listed when a later departure completes
        click(info, R.id.site_info_tv_add_employee);
        add = (AlertDialog) dialog();
        ((TextView) add.findViewById(R.id.et_input)).setText("13800000099");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A second add of the same number is refused with a toast, and no row is added for it.
        waitUntil(() -> "该手机号已被注册".equals(toast()));
        tapRow(info, R.id.tv_employee_tel, "13800000005");
        // Picks the fire entry from the row's popup, and the following line confirms it.
        popup(R.id.pw_tv_fire);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitUntil(() -> !texts(info, R.id.tv_employee_tel).contains("13800000005"));
        // After the departure, the list holds the first three employees and the one added earlier,
        // with no extra row for the refused duplicate.
        assertEquals(Arrays.asList("13800000001", "13800000002", "13800000003", "13800000099"),
                texts(info, R.id.tv_employee_tel));
    }

    @Test
    public void oldVipMngListsTheCustomersAndDeletesOne() throws Exception {
        login("100001", "654321");
        final Activity vips = launch(VipMngActivity.class);
        waitUntil(() -> texts(vips, R.id.mNameValueTxv).equals(Arrays.asList("钱八", "吴九")));
        // The list masks four middle digits of the ID number.
        assertEquals("1101011990****0027", texts(vips, R.id.mIdNumTxv).get(0));

        tapRow(vips, R.id.mNameValueTxv, "钱八");
        popup(R.id.pw_tv_fire);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitUntil(() -> texts(vips, R.id.mNameValueTxv).equals(Arrays.asList("吴九")));
        // the server no longer holds 钱八 (4001)
        String left = get("agreementCustomers/load");
        assertFalse(left.contains("\"4001\""));
        assertTrue(left.contains("\"4002\""));

        // a customer kept on the phone whose number is too short to mask shows it as it is
        keepCustomer("9001", "1001", "1101");
        ((EditText) vips.findViewById(R.id.mSearchEt)).setText("郑");
        idle();
        assertEquals(Arrays.asList("1101"), texts(vips, R.id.mIdNumTxv));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void oldVipEditShowsThePictureAndKeepsWhatItDoesNotSend() throws Exception {
        login("100001", "654321");
        final Activity vips = launch(VipMngActivity.class);
        waitUntil(() -> texts(vips, R.id.mNameValueTxv).size() == 2);
        tapRow(vips, R.id.mNameValueTxv, "钱八");
        // The reset-password popup entry opens the edit screen, which next(vips) returns.
        popup(R.id.pw_tv_resetPwd);
        Activity edit = next(vips);
        // the seeded face picture shows in place of the placeholder shape
        final ImageView avatar = edit.findViewById(R.id.mAvatarIv);
        waitUntil(() -> avatar.getDrawable() instanceof BitmapDrawable);

        met(edit, R.id.mTelMet, "13600000008");
        click(edit, R.id.mSubmitBtn);
        waitUntil(edit::isFinishing);
        assertEquals("修改成功", toast());
        // the old edit sends no remarks: the server keeps them
        JSONObject held = new JSONObject(get("agreementCustomers/load")).getJSONArray("msgBody").getJSONObject(0);
        assertEquals("钱八 13600000008 每周一寄件", held.getString("name") + " " + held.getString("tel") + " "
                + held.getString("remarks"));
    }

    @Test
    public void oldAddVipAddsACustomerFromAScannedCard() throws Exception {
        login("100001", "654321");
        // The "vip_add" action opens the screen in add mode.
        Activity add = launch(AddVipActivity.class, new Intent(app(), AddVipActivity.class).setAction("vip_add"));
        scanCard(add, R.id.mTakePidImg, "110101198807070012", "郑十", "1988-07-07", "示例省示例市");
        assertEquals("郑十", ((MyEditText) add.findViewById(R.id.mSenderMet)).getText());

        met(add, R.id.mTelMet, "13600000003");
        click(add, R.id.mSubmitBtn);
        assertEquals("姓名: 郑十\n身份证号: 110101198807070012\n电话: 13600000003",
                ((TextView) dialog().findViewById(R.id.mVipInfoTxv)).getText().toString());
        dialog(R.id.mOkBtn);
        waitUntil(add::isFinishing);
        assertEquals("添加成功", toast());
        // The screen finishes with RESULT_OK, so a list that opened it can reload.
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // the server holds the new customer, with the face picture taken from the card
        JSONArray all = new JSONObject(get("agreementCustomers/load")).getJSONArray("msgBody");
        JSONObject added = all.getJSONObject(all.length() - 1);
        // Three customers: the two listed ones plus the new one, which is appended last.
        assertEquals("3 郑十 110101198807070012 13600000003", all.length() + " " + added.getString("name") + " "
                + added.getString("idNum") + " " + added.getString("tel"));
        assertTrue(added.getString("headPicUrl").startsWith("pic/"));
    }

    @Test
    public void oldAgentBusinessMngAddsACompanyTheServerHolds() throws Exception {
        login("300001", "654321");
        final Activity list = launch(AgentBusinessMngActivity.class);
        waitUntil(() -> texts(list, R.id.item_business_tv_site_name).equals(Arrays.asList("示例物流甲", "示例物流乙")));

        menu(list, R.id.action_add);
        AlertDialog dialog = (AlertDialog) dialog();
        EditText name = dialog.findViewById(R.id.et_input);
        name.setText("示例物流丙");
        // The input filter drops the emoji, a surrogate pair, and leaves the name as typed.
        name.getText().append("\uD83D\uDE00"); // an emoji typed after the name is refused
        assertEquals("示例物流丙", name.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitUntil(() -> texts(list, R.id.item_business_tv_site_name).size() == 3);
        assertEquals("示例物流丙", texts(list, R.id.item_business_tv_site_name).get(2));
        String held = null;
        for (JsonElement cfg : server.agentCfgs()) {
            // Keeps the siteId of the last config with the new name; held stays null if none
            // matches.
            held = "示例物流丙".equals(cfg.getAsJsonObject().get("name").getAsString())
                    ? cfg.getAsJsonObject().get("siteId").getAsString() : held;
        }
        assertEquals("1004", held);
    }

    @Test
    public void oldAgentBusinessMngOfASiteWithoutCompaniesAddsItsFirst() throws Exception {
        login("300001", "654321");
        // Deletes every agent config through the server before the screen opens, so its list
        // starts empty.
        for (JsonElement cfg : server.agentCfgs()) {
            get("agentCfgs/del?id=" + cfg.getAsJsonObject().get("id").getAsString());
        }
        final Activity list = launch(AgentBusinessMngActivity.class);
        final Field shown = AgentBusinessMngActivity.class.getDeclaredField("businesses");
        shown.setAccessible(true);
        // No row will appear, so the wait is on the private list read by reflection, which is set
        // once loading ends.
        waitUntil(() -> shown.get(list) != null);
        menu(list, R.id.action_add);
        AlertDialog dialog = (AlertDialog) dialog();
        ((TextView) dialog.findViewById(R.id.et_input)).setText("示例物流丙");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> texts(list, R.id.item_business_tv_site_name).equals(Arrays.asList("示例物流丙")));
    }

    @Test
    public void oldPickCitySearchesAndReturnsACity() throws Exception {
        Activity pick = launch(PickCityActivity.class);
        ((TextView) pick.findViewById(R.id.etFilter)).setText("杭州");
        idle();
        tapRow(pick, R.id.tvDistrictName, "西湖区");
        // Tapping a district finishes the picker at once.
        assertTrue(pick.isFinishing());
        Intent result = shadowOf(pick).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        // The result carries the district's code in addrId and the full province, city and
        // district name in name.
        assertEquals("330106 浙江省杭州市西湖区", result.getStringExtra("addrId") + " " + result.getStringExtra("name"));
    }
}
