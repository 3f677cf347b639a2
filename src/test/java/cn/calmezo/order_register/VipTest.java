/*
 * Covers the frequent-customer screens: the list loaded from the server for a site, search by
 * name, adding with a scanned ID card, editing, deleting, and picking a customer for a parcel from
 * Home. It also covers the form refusals and the birthday wheel. vipList logs in as the site,
 * opens the customers row and waits for the two customers the server returns. The add and edit
 * screens return to the list through deliver. Two tests use native graphics so that the face
 * pictures decode into real bitmaps.
 */
package cn.calmezo.order_register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import cn.calmezo.order_register.db.OrderRegisterDb;
import cn.calmezo.order_register.entities.VipCustomer;
import cn.calmezo.order_register.ui.activity.AddVipActivity;
import cn.calmezo.order_register.ui.activity.HomeActivity;
import cn.calmezo.order_register.ui.activity.VipMngActivity;
import cn.calmezo.order_register.widget.MyEditText;
import cn.calmezo.order_register.widget.wheel.WheelView;

public class VipTest extends ManageTestCase {

    /** Settings (site login 100001) -> 常用客户管理, its list loaded from the server. */
    private Activity vipList() throws Exception {
        final Activity vips = row(login("100001", "654321"), "常用客户管理");
        assertTrue(vips instanceof VipMngActivity);
        waitUntil(() -> texts(vips, R.id.mNameValueTxv).size() == 2);
        return vips;
    }

    @Test
    public void listedAndSearched() throws Exception {
        Activity vips = vipList();
        assertEquals(Arrays.asList("钱八", "吴九"), texts(vips, R.id.mNameValueTxv));
        assertEquals("1101011990****0027", texts(vips, R.id.mIdNumTxv).get(0));
        ((EditText) vips.findViewById(R.id.mSearchEt)).setText("吴");
        idle();
        // Typing part of a name filters the list down to the matching customer.
        assertEquals(Arrays.asList("吴九"), texts(vips, R.id.mNameValueTxv));
    }

    @Test
    public void clearedSearchShowsAllAgainAndAShortIdNumberShowsAsIs() throws Exception {
        Activity vips = vipList();
        EditText search = vips.findViewById(R.id.mSearchEt);
        search.setText("吴");
        idle();
        search.setText("");
        idle();
        assertEquals(Arrays.asList("钱八", "吴九"), texts(vips, R.id.mNameValueTxv));
        // a customer kept on the phone whose number is too short to mask
        keepCustomer("9001", "1001", "1101");
        search.setText("郑");
        idle();
        // A customer held only on the phone shows up when searched, and its four-character number
        // is shown as it is, without masking.
        assertEquals(Arrays.asList("1101"), texts(vips, R.id.mIdNumTxv));
    }

    @Test
    public void customerGoneFromTheServerLeavesTheList() throws Exception {
        Activity settings = login("100003", "654321");
        // a customer kept on the phone that the server no longer holds
        keepCustomer("9002", "1003", null);
        final Activity vips = row(settings, "常用客户管理");
        // The server does not return the customer kept on the phone, so the list ends empty and
        // the no-data label shows.
        waitUntil(() -> vips.findViewById(R.id.mNoDataLabel).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList(), texts(vips, R.id.mNameValueTxv));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void addedWithAScannedCard() throws Exception {
        final Activity vips = vipList();
        menu(vips, R.id.action_add);
        final Activity add = next(vips);
        scan(add, "110101198807070012");
        met(add, R.id.mTelMet, "13600000003");
        click(add, R.id.mSubmitBtn);
        // Submit asks for confirmation first, and the screen closes only after the dialog's
        // confirm.
        dialog(R.id.dialog_add_vip_btn_confirm);
        waitUntil(add::isFinishing);
        assertEquals("添加成功", toast());
        deliver(vips, add);
        waitUntil(() -> texts(vips, R.id.mNameValueTxv).size() == 3);
        // The new customer is appended as the third row.
        assertEquals("郑十", texts(vips, R.id.mNameValueTxv).get(2));
        // the list loads the face picture uploaded with it, served back as the JPEG taken
        String url = null;
        // Finds the saved customer's head picture path in the local database; the last match wins,
        // and the URL stays null if there is none.
        for (VipCustomer c : OrderRegisterDb.getInstance(app()).getVipCustomersBySite("1001")) {
            url = "郑十".equals(c.getName()) ? "http://images.example/" + c.getHeadPicUrl() : url;
        }
        final String picture = url;
        // Passes once ImageLoader's memory cache holds a bitmap for that URI, meaning the list
        // really loaded the picture.
        waitUntil(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(picture,
                ImageLoader.getInstance().getMemoryCache()).isEmpty());
    }

    @Test
    public void editedThenDeleted() throws Exception {
        final Activity vips = vipList();
        tapRow(vips, R.id.mNameValueTxv, "吴九");
        // In this list the popup's reset-password item opens the edit screen and the fire item
        // deletes; the item ids are shared with the employee popup.
        popup(R.id.pw_tv_resetPwd);
        final Activity edit = next(vips);
        met(edit, R.id.mTelMet, "13600000009");
        click(edit, R.id.mSubmitBtn);
        waitUntil(edit::isFinishing);
        assertEquals("修改成功", toast());
        deliver(vips, edit);
        // The edited phone appears on the second row, where the edited customer sits.
        assertEquals("13600000009", texts(vips, R.id.mTelTxv).get(1));

        tapRow(vips, R.id.mNameValueTxv, "钱八");
        popup(R.id.pw_tv_fire);
        dialog(R.id.dialog_logout_btn_confirm);
        waitUntil(() -> texts(vips, R.id.mNameValueTxv).size() == 1);
        // the server holds the change: a fresh list has only the edited customer
        final Activity again = launch(VipMngActivity.class);
        // A fresh list from the server contains only the edited customer, so both the edit and the
        // delete reached the server.
        waitUntil(() -> texts(again, R.id.mTelTxv).equals(Arrays.asList("13600000009")));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedForAParcel() throws Exception {
        Activity home = login("13800000001", "123456");
        assertTrue(home instanceof HomeActivity);
        click(home, R.id.mPickVipTxv);
        final Activity vips = next(home);
        waitUntil(() -> texts(vips, R.id.mNameValueTxv).size() == 2);
        tapRow(vips, R.id.mNameValueTxv, "钱八");
        // Picking a row closes the list and puts the customer in the result intent's vip extra.
        assertTrue(vips.isFinishing());
        assertEquals("钱八", ((VipCustomer) shadowOf(vips).getResultIntent().getSerializableExtra("vip")).getName());
        deliver(home, vips);
        assertEquals("钱八", ((MyEditText) home.findViewById(R.id.pickup_met_local_name)).getText());
        // and the seeded face picture shows
        final ImageView avatar = home.findViewById(R.id.mAvatarIv);
        // The avatar shows once the image load replaces the view's drawable with a BitmapDrawable.
        waitUntil(() -> avatar.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void addRefusesAMissingCardOrPhone() throws Exception {
        Activity add = launchAfterLogin();
        click(add, R.id.mSubmitBtn);
        // Checks run in this order: card length, then phone, then card validity; the last number
        // differs from the valid one only in its final check digit.
        assertEquals("身份证号码长度应该为15位或18位", toast());
        scan(add, "110101198807070012");
        click(add, R.id.mSubmitBtn);
        assertEquals("电话号码不能为空！", toast());
        scan(add, "110101198807070013");
        met(add, R.id.mTelMet, "13600000003");
        click(add, R.id.mSubmitBtn);
        assertEquals("身份证无效，不是合法的身份证号码", toast());
        assertFalse(add.isFinishing());
    }

    @Test
    public void anAccountCannotDelete() throws Exception {
        login("13800000001", "123456");
        final Activity vips = launch(VipMngActivity.class);
        waitUntil(() -> texts(vips, R.id.mNameValueTxv).size() == 2);
        tapRow(vips, R.id.mNameValueTxv, "钱八");
        // An account (phone) login hides the popup's delete item.
        assertEquals(View.GONE, shadowOf(app()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.pw_tv_fire).getVisibility());
    }

    @Test
    public void birthdayPickerReopensOnTheStoredDaysMonth() throws Exception {
        Activity add = launchAfterLogin();
        scanCard(add, R.id.mTakePidImg, "110101199002100012", "郑十", "1990-02-10", "示例省示例市");
        click(add, R.id.mBirthdayMet);
        ((WheelView) dialog().findViewById(R.id.mDayWheel)).setCurrentItem(29); // February has no 30th
        dialog(R.id.mOkBtn);
        // Index 29 in February is not a valid day, and the stored date stays as scanned.
        assertEquals("1990-02-10", ((MyEditText) add.findViewById(R.id.mBirthdayMet)).getText());

        click(add, R.id.mBirthdayMet);
        ((WheelView) dialog().findViewById(R.id.mMonthWheel)).setCurrentItem(0);
        ((WheelView) dialog().findViewById(R.id.mDayWheel)).setCurrentItem(30);
        dialog(R.id.mOkBtn);
        click(add, R.id.mBirthdayMet);
        dialog(R.id.mOkBtn);
        assertEquals("1990-01-31", ((MyEditText) add.findViewById(R.id.mBirthdayMet)).getText());
    }

    private Activity launchAfterLogin() throws Exception {
        login("100001", "654321");
        // Logs in as the site, then opens the add screen directly with the vip_add action instead
        // of going through the list.
        return launch(AddVipActivity.class, new Intent(app(), AddVipActivity.class).setAction("vip_add"));
    }

    /** Scans a card with that number through the ID-card camera stand-in. */
    private void scan(Activity add, String idNum) {
        // Only the number varies between scans; the name, birthday and address passed with it are
        // fixed.
        scanCard(add, R.id.mTakePidImg, idNum, "郑十", "1988-07-07", "示例省示例市");
    }
}
