/*
 * Covers the profile-completion screen that a status-0 account reaches at login. A scanned ID card
 * and a confirmed dialog submit the profile and open Home, after which a new login goes straight
 * to Home with the card data the server kept. The other tests show that a site without an address
 * makes the address field editable while the site name stays locked, and that an ID number with a
 * wrong check character is refused before any dialog or next screen.
 */
package cn.calmezo.order_register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.ui.activity.HomeActivity;
import cn.calmezo.order_register.ui.activity.ReplenishInfoActivity;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.widget.MyEditText;

public class ReplenishInfoTest extends ManageTestCase {

    /** Logs in the status-0 account and scans the given ID number with the card camera. */
    private Activity scanCard(String idNum) throws Exception {
        Activity screen = login("13800000002", "123456");
        assertTrue(screen instanceof ReplenishInfoActivity);
        scanCard(screen, R.id.iv_scan, idNum, "陈十", "1990-03-07", "示例省示例市一号路1号");
        return screen;
    }

    @Test
    public void scannedCardCompletesTheProfileAndOpensHome() throws Exception {
        Activity screen = scanCard("110101199003070011");
        click(screen, R.id.bt_submit);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_add_vip_btn_confirm).performClick();
        // The screen finishes once the profile is accepted, and next(screen) is the activity it
        // started.
        waitUntil(screen::isFinishing);
        assertTrue(next(screen) instanceof HomeActivity);

        // the server kept the card: the next login goes straight Home with it
        PreferenceUtils.getInstance(app()).putBoolean("always_online", false);
        // Clearing always_online just above makes this a full login, so the name and ID checked
        // below come back from the server.
        assertTrue(login("13800000002", "123456") instanceof HomeActivity);
        assertEquals("陈十", MyApplication.getInstance().userInfo.getName());
        assertEquals("110101199003070011", MyApplication.getInstance().userInfo.getIdNum());
        // The head picture URL brought back by the login starts with pic/.
        assertTrue(MyApplication.getInstance().userInfo.getHeadPicUrl().startsWith("pic/"));
    }

    @Test
    public void siteAddressMissingIsTypedIn() throws Exception {
        login("13800000002", "123456");
        // The site address is emptied after login and before the screen is launched, so the screen
        // treats it as missing.
        app().site.setAddr("");
        Activity screen = launch(ReplenishInfoActivity.class);
        assertFalse(((MyEditText) screen.findViewById(R.id.met_site_name)).getEditText().isEnabled());
        MyEditText address = screen.findViewById(R.id.met_set_address);
        assertTrue(address.getEditText().isEnabled());
        address.setText("示例市东城区一号路1号");
        scanCard(screen, R.id.iv_scan, "110101199003070011", "陈十", "1990-03-07", "示例省示例市一号路1号");
        click(screen, R.id.bt_submit);
        // With the address typed and a card scanned, submit gets as far as the confirm dialog.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_add_vip_btn_confirm));
    }

    @Test
    public void badIdNumberIsRefused() throws Exception {
        // Same number as the passing test except the last digit, so only the check character is
        // wrong.
        Activity screen = scanCard("110101199003070012");
        click(screen, R.id.bt_submit);
        assertEquals("身份证无效，不是合法的身份证号码", toast());
        // No confirm dialog and no started activity: the refusal stops before either.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_add_vip_btn_confirm));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
