package cn.calmezo.order_register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.ui.ReplenishInfoActivity;
import cn.calmezo.order_register.ui.ReplenishInfoActivity_old;
import cn.calmezo.order_register.ui.activity.HomeActivity;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.widget.MyEditText;
import exocr.exocrengine.EXIDCardResult;
import exocr.idcard.CaptureActivity;

/** The other-version profile screens (ui.ReplenishInfoActivity and its _old), opened by an explicit intent. */
public class OldReplenishTest extends ManageTestCase {

    /** Scans a card through the stand-in ID-card camera, as the screen's scan button does. */
    private void scanCard(Activity screen) {
        click(screen, R.id.iv_scan);
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        EXIDCardResult card = new EXIDCardResult();
        card.n = 1;
        card.o = "110101199003070011";
        card.p = "陈十";
        card.q = "男";
        card.r = "示例省示例市一号路1号";
        card.s = "汉";
        card.t = "1990-03-07";
        CaptureActivity.pending = card;
        CaptureActivity.d = Bitmap.createBitmap(200, 240, Bitmap.Config.ARGB_8888);
        Activity camera = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        shadowOf(screen).receiveResult(scan.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        idle();
    }

    /** Selects the spinner's entry that shows that text, once the spinners above have settled. */
    private void choose(Activity screen, int id, String text) {
        settle(screen);
        Spinner spinner = (Spinner) screen.findViewById(id);
        Adapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text.equals(adapter.getItem(i))) {
                spinner.setSelection(i);
                settle(screen);
                return;
            }
        }
        throw new AssertionError(text + " not offered");
    }

    /** Lays the screen out until no spinner has a selection left to report (each refills the next). */
    private void settle(Activity screen) {
        for (int i = 0; i < 3; i++) {
            texts(screen, R.id.area_spinner);
            idle();
        }
    }

    /** Confirms the ID-card dialog, then waits for the screen to open the other-version Home. */
    private void confirm(Activity screen) throws Exception {
        assertTrue(((TextView) dialog().findViewById(R.id.confirmidcard_tv_info)).getText().toString()
                .startsWith("姓名: 陈十\n身份证号: 110101199003070011"));
        dialog(R.id.confirmidcard_btn_confirm);
        waitUntil(screen::isFinishing);
        assertEquals("cn.calmezo.order_register.ui.HomeActivity",
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Logs in again (the session stored by the screen set aside) and returns the user the server gave. */
    private void loginAgain(String account, String password) throws Exception {
        PreferenceUtils.getInstance(app()).putBoolean("always_online", false);
        assertTrue(login(account, password) instanceof HomeActivity);
        assertEquals("陈十", MyApplication.getInstance().userInfo.getName());
        assertEquals("110101199003070011", MyApplication.getInstance().userInfo.getIdNum());
        assertTrue(MyApplication.getInstance().userInfo.getHeadPicUrl().startsWith("pic/"));
    }

    @Test
    public void siteLeaderCompletesSiteAndProfile() throws Exception {
        // a site leader (role 1) whose site lacks its area, type and corporation
        login("13800000041", "123456");
        final Activity screen = launch(ReplenishInfoActivity.class);
        final Spinner county = (Spinner) screen.findViewById(R.id.county_spinner);
        final Field companies = ReplenishInfoActivity.class.getDeclaredField("expressCompanyList");
        companies.setAccessible(true);
        waitUntil(() -> county.getAdapter() != null && companies.get(screen) != null);
        click(screen, R.id.tv_company_name);
        ListView list = (ListView) dialog().findViewById(R.id.mContentLv);
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        View row = find(list, "示例速运");
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        idle();
        assertEquals("示例速运", ((TextView) screen.findViewById(R.id.tv_company_name)).getText().toString());

        choose(screen, R.id.county_spinner, "东城区");
        choose(screen, R.id.area_spinner, "和平里派出所");
        met(screen, R.id.met_office_tel, "010-60000005");
        met(screen, R.id.met_new_password, "654321");
        met(screen, R.id.met_new_password2, "654321");
        scanCard(screen);
        click(screen, R.id.bt_submit);
        confirm(screen);

        JsonObject site = null;
        for (JsonElement e : server.sites()) {
            if ("1005".equals(e.getAsJsonObject().get("id").getAsString())) {
                site = e.getAsJsonObject();
            }
        }
        assertEquals("110101002", site.get("area3Id").getAsString());
        assertEquals("110101", site.get("area2Id").getAsString());
        assertEquals("示例速运", site.get("companyName").getAsString());
        assertEquals("010-60000005", site.get("officeTel").getAsString());
        assertEquals("陈十", site.get("leaderName").getAsString());
        assertEquals("110101199003070011", site.get("leaderIdNum").getAsString());
        // the new password is the one the server now takes
        loginAgain("13800000041", "654321");
    }

    @Test
    public void oldScreenCompletesTheProfile() throws Exception {
        // an account whose profile is still to complete (status 1)
        login("13800000003", "123456");
        Activity screen = launch(ReplenishInfoActivity_old.class);
        assertEquals("*完善13800000003身份证",
                ((TextView) screen.findViewById(R.id.replenishInfo_tv_tip)).getText().toString());
        assertEquals("示例网点", ((MyEditText) screen.findViewById(R.id.met_site_name)).getText());
        scanCard(screen);
        click(screen, R.id.bt_submit);
        confirm(screen);
        loginAgain("13800000003", "123456");
    }
}
