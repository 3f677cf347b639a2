/*
 * Covers the site's staff screen and the sub-site list for the site login, with everything loaded
 * from and written to the stub server. siteInfo is the shared entry point: it logs in, opens the
 * staff row in settings and waits until four employee rows have arrived. Employee actions go row
 * tap, popup item, then confirmation dialog. Because the screens fill and change asynchronously,
 * tests wait on a list or a toast rather than asserting at once.
 */
package cn.calmezo.order_register;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;

import cn.calmezo.order_register.ui.activity.AddSiteActivity;
import cn.calmezo.order_register.ui.activity.HomeActivity;
import cn.calmezo.order_register.ui.activity.SiteInfoActivity;
import cn.calmezo.order_register.ui.activity.SiteMngActivity;
import cn.calmezo.order_register.widget.MyEditText;

public class SiteTest extends ManageTestCase {

    /** Settings (site login 100001) -> 网点信息（人员管理）, loaded from the server. */
    private Activity siteInfo() throws Exception {
        final Activity info = row(login("100001", "654321"), "网点信息（人员管理）");
        assertTrue(info instanceof SiteInfoActivity);
        // The list fills after the server answers, so later assertions only read it once four
        // phone rows exist.
        waitUntil(() -> texts(info, R.id.tv_employee_tel).size() == 4);
        return info;
    }

    @Test
    public void showsTotalsAndEmployees() throws Exception {
        Activity info = siteInfo();
        assertEquals("示例网点", ((MyEditText) info.findViewById(R.id.met_site_name)).getText());
        // The bill totals are shown with a leading space, and the assertions keep it.
        assertEquals(" 3", ((TextView) info.findViewById(R.id.mBillAllMet)).getText().toString());
        assertEquals(" 0", ((TextView) info.findViewById(R.id.mBillTodayMet)).getText().toString());
        // Employees without a name show as two dashes in the list.
        assertEquals(Arrays.asList("张三", "--", "--", "孙七"), texts(info, R.id.tv_employee_name));
        assertEquals("4", ((MyEditText) info.findViewById(R.id.met_employee_amount)).getText());
    }

    @Test
    public void addsAnEmployeeByPhone() throws Exception {
        final Activity info = siteInfo();
        click(info, R.id.site_info_tv_add_employee);
        ((TextView) dialog().findViewById(R.id.dialog_add_employee_edt_tel_num)).setText("13800000099");
        dialog(R.id.dialog_add_employee_btn_confirm);
        waitUntil(() -> texts(info, R.id.tv_employee_tel).contains("13800000099"));
        assertEquals("添加成功，初始密码为手机号后四位", toast());
        assertEquals(5, texts(info, R.id.tv_employee_tel).size());
    }

    @Test
    public void anEmployeeAddedOfflineFailsWithoutClosingTheScreen() throws Exception {
        Activity settings = login("100001", "654321");
        app().wifiConnected = false;
        app().mobileConnected = false;
        // The app is marked offline, and http.proxyPort points at port 1 where nothing listens, so
        // the add request cannot succeed.
        System.setProperty("http.proxyPort", "1"); // nothing answers there
        Activity info = row(settings, "网点信息（人员管理）");
        click(info, R.id.site_info_tv_add_employee);
        ((TextView) dialog().findViewById(R.id.dialog_add_employee_edt_tel_num)).setText("13800000099");
        dialog(R.id.dialog_add_employee_btn_confirm);
        // The failure is reported only by toast, and the staff screen stays open.
        waitUntil(() -> "提交失败，请稍后重试".equals(toast()));
        assertFalse(info.isFinishing());
    }

    @Test
    public void resetsAPasswordAndMarksOneDeparted() throws Exception {
        final Activity info = siteInfo();
        // Resetting a password: tap the row, pick the reset item in its popup, then confirm.
        tapRow(info, R.id.tv_employee_tel, "13800000005");
        popup(R.id.pw_tv_resetPwd);
        dialog(R.id.dialog_logout_btn_confirm);
        waitUntil(() -> "密码已重置为手机号后四位".equals(toast()));

        tapRow(info, R.id.tv_employee_tel, "13800000003");
        popup(R.id.pw_tv_fire);
        dialog(R.id.dialog_logout_btn_confirm);
        // Marking the third employee departed removes that row, and the remaining rows keep their
        // order.
        waitUntil(() -> texts(info, R.id.tv_employee_tel).equals(
                Arrays.asList("13800000001", "13800000002", "13800000005")));
        // the employee logs in with the last four digits of the phone
        assertTrue(login("13800000005", "0005") instanceof HomeActivity);
    }

    @Test
    public void subSitesListedAndOneAdded() throws Exception {
        login("100001", "654321");
        final Activity sites = launch(SiteMngActivity.class);
        waitUntil(() -> texts(sites, R.id.met_site_name).equals(Arrays.asList("示例网点二分部", "示例网点三分部")));
        // each site's own number of employees (two at 二分部; 三分部 has none, which the list shows as 1)
        assertEquals(Arrays.asList("2", "1"), texts(sites, R.id.met_employee_amount));

        menu(sites, R.id.action_add);
        final Activity add = next(sites);
        assertTrue(add instanceof AddSiteActivity);
        final Spinner county = (Spinner) add.findViewById(R.id.county_spinner);
        // Reads the private companies field by reflection because the company dialog needs it
        // loaded; the test waits for it together with the county adapter.
        final Field companies = AddSiteActivity.class.getDeclaredField("companies");
        companies.setAccessible(true);
        waitUntil(() -> county.getAdapter() != null && companies.get(add) != null);
        met(add, R.id.met_site_name, "示例网点四分部");
        met(add, R.id.met_address, "示例市西城区五号路5号");
        met(add, R.id.met_leader_tel, "13800000031");
        click(add, R.id.tv_company_name);
        pick((ListView) dialog().findViewById(R.id.mContentLv), "示例速运");
        assertEquals("示例速运", ((TextView) add.findViewById(R.id.tv_company_name)).getText().toString());
        county.setSelection(2);
        // texts is called only to settle the area spinner before and after the selection; its
        // result is unused.
        texts(add, R.id.area_spinner);
        ((Spinner) add.findViewById(R.id.area_spinner)).setSelection(1);
        texts(add, R.id.area_spinner);
        click(add, R.id.bt_submit);
        waitUntil(add::isFinishing);
        assertEquals("添加成功", toast());

        // back on the list once the add screen has closed
        getInstrumentation().callActivityOnPause(sites);
        getInstrumentation().callActivityOnResume(sites);
        waitUntil(() -> texts(sites, R.id.met_site_name).size() == 3);
        assertEquals("示例网点四分部", texts(sites, R.id.met_site_name).get(2));
        assertEquals("示例速运", texts(sites, R.id.met_company_name).get(0));
    }

    @Test
    public void refusesABadPhoneOrMissingFields() throws Exception {
        Activity info = siteInfo();
        click(info, R.id.site_info_tv_add_employee);
        ((TextView) dialog().findViewById(R.id.dialog_add_employee_edt_tel_num)).setText("1380000");
        // A seven-digit phone is refused before any request, and the dialog stays open for
        // correction.
        dialog(R.id.dialog_add_employee_btn_confirm);
        assertEquals("员工手机号格式不正确！", toast());
        assertTrue(dialog().isShowing());

        Activity add = launch(AddSiteActivity.class);
        // An empty form is refused on the site name first; once name and address are filled, the
        // ten-digit leader phone is what fails.
        click(add, R.id.bt_submit);
        assertEquals("网点名称不能为空！", toast());
        met(add, R.id.met_site_name, "示例网点四分部");
        met(add, R.id.met_address, "示例市西城区五号路5号");
        met(add, R.id.met_leader_tel, "1380000003");
        click(add, R.id.bt_submit);
        assertEquals("负责人手机号码格式不正确！", toast());
    }
}
