/*
 * Drives the account and parcel screens through Robolectric against the server held by the
 * ParcelCase base. Each test opens a screen, fills its views, clicks, then polls with waitUntil or
 * advances the main looper until the effect shows up in one of three places: the server's bills or
 * sites, the local OrderRegisterDb, or the next activity started. The application object and its
 * userInfo carry the session between helpers, so login or home must run before any screen that
 * reads it. Several tests destroy the hosting Home before a reply arrives, to show that late
 * replies are still counted or left alone.
 */
package cn.calmezo.order_register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import cn.calmezo.order_register.db.OrderRegisterDb;
import cn.calmezo.order_register.entities.ItemStat;
import cn.calmezo.order_register.entities.OrderInfo;
import cn.calmezo.order_register.ui.DeliverFragment;
import cn.calmezo.order_register.ui.HomeActivity;
import cn.calmezo.order_register.ui.LoginActivity;
import cn.calmezo.order_register.ui.PickCityActivity;
import cn.calmezo.order_register.ui.PickupFragment;
import cn.calmezo.order_register.ui.ReplenishInfoActivity;
import cn.calmezo.order_register.ui.ReplenishInfoActivity_old;
import cn.calmezo.order_register.ui.ResetPasswordActivity;
import cn.calmezo.order_register.ui.StatFragment;
import cn.calmezo.order_register.ui.UploadService;
import cn.calmezo.order_register.util.AppUtils;
import cn.calmezo.order_register.util.Crypto;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.widget.MyEditText;
import server.StubServer;

/**
 * The other version's account and parcel screens (ui.LoginActivity, ui.HomeActivity and its tabs
 * ui.PickupFragment, ui.DeliverFragment and ui.StatFragment, ui.UploadService,
 * ui.ResetPasswordActivity, ui.ReplenishInfoActivity and its _old), each opened by an explicit intent.
 */
public class OldAccountScreensTest extends ParcelCase {
    /**
     * The account behind most tests: login must leave it in userInfo, and the stat rows and
     * pending orders are keyed by it.
     */
    static final String ACCOUNT = "13800000001";

    @Test
    public void oldLoginLogsInAndOpensTheOldHome() throws Exception {
        Activity login = launch(LoginActivity.class);
        networkChanged();
        type(login, R.id.login_edt_account, ACCOUNT);
        type(login, R.id.login_edt_pwd, "123456");
        click(login, R.id.mLoginSubmitBtn);
        // Polls until the submit button is clickable again before checking that the login screen
        // finished and started HomeActivity.
        waitUntil(() -> login.findViewById(R.id.mLoginSubmitBtn).isClickable());
        assertTrue(login.isFinishing());
        assertTrue(next(login) instanceof HomeActivity);
        assertEquals(ACCOUNT, app().userInfo.getAccount());
    }

    @Test
    public void oldHomeShowsItsThreeTabs() throws Exception {
        login(ACCOUNT, "123456");
        HomeActivity home = launch(HomeActivity.class);
        TabLayout tabs = home.findViewById(R.id.home_tab);
        assertEquals(3, tabs.getTabCount());
        // Joins the three titles with single spaces so that one assertion checks both their text
        // and their order.
        assertEquals("收件采集 派件采集 统计", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText()
                + " " + tabs.getTabAt(2).getText());
    }

    /** The old Home (after an account login with a location fix) and its tab of that type. */
    private <T extends Fragment> T oldTab(Class<T> type) throws Exception {
        home(ACCOUNT);
        HomeActivity host = launch(HomeActivity.class);
        // Scans every fragment attached to the host and returns the first one of the type; an
        // AssertionError naming the type is thrown when none is attached.
        for (Fragment tab : host.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(tab)) {
                return type.cast(tab);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Opens the birthday picker on the scanned card's date and confirms it untouched: the day stays. */
    private void confirmBirthdayPicker(Fragment f) {
        click(f, R.id.mBirthdayMet);
        dialog(R.id.mOkBtn);
        // The expected day is the birth date the scanned card carries, so confirming without
        // touching the picker must leave it in place.
        assertEquals("1990-03-07", row(f, R.id.mBirthdayMet).getText());
    }

    @Test
    public void oldReceiveFormRegistersAParcelTheServerHolds() throws Exception {
        PickupFragment f = oldTab(PickupFragment.class);
        capture(f.getActivity(), f, "SF2000000001", false);
        confirmBirthdayPicker(f);
        row(f, R.id.pickup_met_local_tel).setText("13711112222");
        row(f, R.id.pickup_met_remote_name).setText("王芳");
        row(f, R.id.pickup_met_remote_tel).setText("13733334444");
        row(f, R.id.pickup_edt_product_name).setText("衣服");
        row(f, R.id.pickup_edt_product_number).setText("2");
        click(f, R.id.mSubmitBtn);
        // Advances the main looper's clock by 1.6 seconds so that delayed main-thread work posted
        // by the submit gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));

        // The bill count reaching four marks the arrival of this one submission; the upload test
        // below expects four after one upload and five after the next.
        waitUntil(() -> server.bills().size() == 4);
        JsonObject bill = lastBill();
        // svType is 0 for this receive form, against 1 for the send form below.
        assertEquals("SF2000000001 0", bill.get("billId").getAsString() + " " + bill.get("svType").getAsInt());
        // Name, gender and ID number come from the card that capture scanned; only the sender's
        // phone was typed in this test.
        assertEquals("李明 1 13711112222 " + ID, bill.get("consignerName").getAsString() + " "
                + bill.get("gender").getAsString() + " " + bill.get("consignerTel").getAsString() + " "
                + bill.get("idNum").getAsString());
        assertEquals("王芳 13733334444 衣服 2", bill.get("consigneeName").getAsString() + " "
                + bill.get("consigneeTel").getAsString() + " " + bill.get("goodsName").getAsString()
                + " " + bill.get("goodsQuantity").getAsInt());
        // No address was typed, so this is the address capture filled in.
        assertEquals("北京市北京市东城区东长安街1号", bill.get("consignerAddr").getAsString());
        // After a successful submit the form clears the order id and the sender's name, ready for
        // the next parcel.
        assertEquals("", row(f, R.id.mOidMet).getText());
        assertEquals("", row(f, R.id.pickup_met_local_name).getText());
    }

    @Test
    public void oldReceiveFormAnsweredAfterHomeIsClosedIsStillCounted() throws Exception {
        home(ACCOUNT);
        // A Home built through a controller, so the test can pause, stop and destroy it at a
        // moment it chooses.
        ActivityController<HomeActivity> other = Robolectric.buildActivity(HomeActivity.class).setup();
        PickupFragment f = null;
        for (Fragment tab : other.get().getSupportFragmentManager().getFragments()) {
            // Keeps the last PickupFragment found; f stays null if there is none, and the calls
            // below would then fail.
            f = tab instanceof PickupFragment ? (PickupFragment) tab : f;
        }
        // An effectively final copy, so that the lambdas passed to answerLate can capture it.
        PickupFragment form = f;
        capture(other.get(), form, "SF2000000002", false);
        row(form, R.id.pickup_met_local_tel).setText("13711112222");
        row(form, R.id.pickup_met_remote_name).setText("王芳");
        row(form, R.id.pickup_met_remote_tel).setText("13733334444");
        row(form, R.id.pickup_edt_product_name).setText("衣服");
        row(form, R.id.pickup_edt_product_number).setText("2");
        // Waits until no thread named HttpUtils is alive, so no earlier request is still running
        // when answerLate takes control of the next reply.
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "HttpUtils".equals(t.getName())));
        // the parcel is posted, Home is closed, then the server's answer arrives
        answerLate(() -> {
            click(form, R.id.mSubmitBtn);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        }, () -> other.pause().stop().destroy(), "{\"result\":1}");
        // Today's submitted count for the account is 1 even though the host was destroyed before
        // the reply arrived.
        assertEquals(1, OrderRegisterDb.getInstance(app()).getOrCreateItemStat(AppUtils.getCurrentDate(), ACCOUNT).getSubmit());
    }

    @Test
    public void oldSendFormRegistersAParcelToAPickedCity() throws Exception {
        DeliverFragment f = oldTab(DeliverFragment.class);
        Activity host = f.getActivity();
        // The carrier field is filled from the session's site before the user types anything.
        assertEquals("示例网点", row(f, R.id.met_carrie_company).getText());
        capture(host, f, "SF2000000001", false);
        confirmBirthdayPicker(f);
        row(f, R.id.mReceiverTelMet).setText("13711112222");
        row(f, R.id.mSenderMet).setText("王芳");
        row(f, R.id.mTelMet).setText("13733334444");
        row(f, R.id.mGoodsMet).setText("衣服");
        row(f, R.id.mAmountMet).setText("2");

        // the destination city, searched and picked in the old PickCityActivity
        click(f, R.id.mAddrIdMet);
        // Clicking the destination field started PickCityActivity for a result; the picker is
        // built from that same intent so that its result can be routed back by hand.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(PickCityActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity pick = Robolectric.buildActivity(PickCityActivity.class, started.intent).setup().get();
        ((TextView) pick.findViewById(R.id.etFilter)).setText("杭州");
        // Lets the filter's search run, so the district row exists before it is tapped.
        idle();
        tapRow(pick, R.id.tvDistrictName, "西湖区");
        // Delivers the picker's result code and intent to the host as if the picker had finished
        // on its own.
        shadowOf(host).receiveResult(started.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        idle();
        assertEquals("浙江省杭州市西湖区", row(f, R.id.mAddrIdMet).getText());
        row(f, R.id.mDestMet).setText("文三路1号");

        click(f, R.id.mSubmitBtn);
        waitUntil(() -> server.bills().size() == 4);
        // Also waits for the order id to clear, which happens once the screen has handled the
        // reply, so the fields are read only after that.
        waitUntil(() -> row(f, R.id.mOidMet).getText().isEmpty());
        JsonObject bill = lastBill();
        assertEquals("SF2000000001 1", bill.get("billId").getAsString() + " " + bill.get("svType").getAsInt());
        // The district's code is the same one PickCityActivity returns in the pick-city test.
        assertEquals("330106 文三路1号", bill.get("destAddrId").getAsString() + " " + bill.get("dest").getAsString());
        // On the send form the name typed into mSenderMet goes out as consignerName, and the card
        // holder's name goes out as consigneeName.
        assertEquals("王芳 李明 " + ID, bill.get("consignerName").getAsString() + " "
                + bill.get("consigneeName").getAsString() + " " + bill.get("idNum").getAsString());
    }

    @Test
    public void oldStatFragmentShowsTheLocalAndTheServersCounts() throws Exception {
        login(ACCOUNT, "123456");
        OrderRegisterDb db = OrderRegisterDb.getInstance(app());
        // Local rows for a past day (4 submitted, 1 waiting) and for today (2 submitted, 3
        // waiting).
        ItemStat past = db.getOrCreateItemStat("2017-07-15", ACCOUNT);
        past.setSubmit(4);
        past.setToSubmit(1);
        db.saveItemStat(past);
        ItemStat today = db.getOrCreateItemStat(AppUtils.getCurrentDate(), ACCOUNT);
        today.setSubmit(2);
        today.setToSubmit(3);
        db.saveItemStat(today);

        HomeActivity home = launch(HomeActivity.class);
        StatFragment stat = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            stat = f instanceof StatFragment ? (StatFragment) f : stat;
        }
        TextView todayLabel = stat.getView().findViewById(R.id.mTodayStatLabel);
        TextView allLabel = stat.getView().findViewById(R.id.mAllStatLabel);
        // uploaded: the server's counts (2 bills of this user, none today); waiting: the local rows
        waitUntil(() -> todayLabel.getText().toString().equals("今日: 已上传 0 单, 待上传 3 单"));
        // Waiting counts come from the local rows, 1 + 3 = 4, while the uploaded count is the
        // server's 2 rather than the local 4 + 2 = 6.
        assertEquals("累计: 已上传 2 单, 待上传 4 单", allLabel.getText().toString());

        // counts that arrive after Home is closed are left alone
        ActivityController<HomeActivity> other = Robolectric.buildActivity(HomeActivity.class).setup();
        // Switches stat to the StatFragment of the second Home, the one about to be destroyed.
        for (Fragment f : other.get().getSupportFragmentManager().getFragments()) {
            stat = f instanceof StatFragment ? (StatFragment) f : stat;
        }
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "HttpUtils".equals(t.getName())));
        // Starts a refresh, destroys the Home, then delivers new counts. No assertion follows, so
        // the test passes as long as nothing throws.
        answerLate(stat::onRefresh, () -> other.pause().stop().destroy(),
                "{\"result\":1,\"msgBody\":{\"userBillCount\":3,\"userBillCountToday\":1}}");
    }

    @Test
    public void oldUploadServiceUploadsAPendingOrder() throws Exception {
        login(ACCOUNT, "123456");
        OrderRegisterDb db = OrderRegisterDb.getInstance(app());
        OrderInfo order = new OrderInfo();
        order.setUid(ACCOUNT);
        order.setOid("SF4000000001");
        // The ID is stored encrypted, yet the bill checked below must carry it in plain form.
        order.setPid(Crypto.encrypt(ID));
        order.setSender("李明");
        order.setTel("13711112222");
        order.setTime(AppUtils.getCurrentDateTime());
        db.saveOrder(order);
        ItemStat stat = db.getOrCreateItemStat(AppUtils.getCurrentDate(), ACCOUNT);
        // Raises the waiting count by one to match the single pending order; after the upload, the
        // stat row must read 1 submitted and 0 waiting.
        stat.setToSubmit(stat.getToSubmit() + 1);
        db.saveItemStat(stat);

        // startCommand takes flags 0 and start id 1; later starts use ids 2 and 3.
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class).create().startCommand(0, 1);
        waitUntil(() -> db.findOrders(ACCOUNT).isEmpty());
        JsonObject bill = lastBill();
        assertEquals("SF4000000001 李明 13711112222 " + ID, bill.get("billId").getAsString() + " "
                + bill.get("consignerName").getAsString() + " " + bill.get("consignerTel").getAsString() + " "
                + bill.get("idNum").getAsString());
        ItemStat after = db.getOrCreateItemStat(AppUtils.getCurrentDate(), ACCOUNT);
        assertEquals("1 0", after.getSubmit() + " " + after.getToSubmit());

        // a failed upload's retry comes due as the service is started again: the order goes once
        pendingOrder(ACCOUNT, "SF4000000002");
        // With the server unreachable, the upload of the second order fails.
        serverReachable(false);
        service.startCommand(0, 2);
        long now = SystemClock.uptimeMillis();
        // Waits until the main looper holds a task due more than 500 seconds from now, which is
        // taken as the retry having been scheduled.
        waitUntil(() -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() > now + 500000);
        serverReachable(true);
        // Holding the app's monitor keeps both the new start and the due retry from reaching the
        // database until both have begun.
        synchronized (app()) { // the database busy (OrderRegisterDb locks on the app) as both begin
            service.startCommand(0, 3);
            Thread.sleep(200);
            // Ten minutes of looper time brings the scheduled retry due while the lock is still
            // held.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        }
        waitUntil(() -> db.findOrders(ACCOUNT).isEmpty());
        Thread.sleep(500);
        idle();
        // Five is the four after the first upload plus one: the second order reached the server
        // only once.
        assertEquals(5, server.bills().size());
    }

    @Test
    public void oldResetPasswordSendsACodeAndResetsWithIt() throws Exception {
        launch(cn.calmezo.order_register.ui.activity.LoginActivity.class);
        Activity reset = launch(ResetPasswordActivity.class);
        met(reset, R.id.resetPwd_edt_userName, "100001");
        met(reset, R.id.resetPwd_edt_leader_tel, "13800000001");
        // Records the toast count so the wait can detect a new toast rather than an older one.
        int toasts = ShadowToast.shownToastCount();
        click(reset, R.id.resetPwd_btn_getCheckCode);
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("验证码已发送至网点负责人,请及时查收!", toast());

        // Records the current dialog so the wait can detect the one the confirm opens.
        Dialog before = ShadowDialog.getLatestDialog();
        // Types the reset code the server generated most recently.
        met(reset, R.id.resetPwd_edt_checkCode, StubServer.lastResetCode());
        click(reset, R.id.resetPwd_btn_confirm);
        waitUntil(() -> ShadowDialog.getLatestDialog() != before);
        dialog(R.id.dialog_reset_pwd_btn_confirm);
        assertTrue(reset.isFinishing());
        // the server reset the site's password to the first-login one
        assertTrue(login("100001", "111111") instanceof cn.calmezo.order_register.ui.activity.ModifyPwdActivity);
    }

    /** Selects the spinner's entry that shows that text, once the spinners above have settled. */
    private void choose(Activity screen, int id, String text) {
        // Settles first so the spinner's adapter holds the entries for the current upper
        // selections.
        settle(screen);
        Spinner spinner = (Spinner) screen.findViewById(id);
        Adapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Compares each adapter item with the text through equals, so it only matches items
            // that are Strings equal to the text.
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
        // Three passes, each reading the area spinner's texts and idling, give every spinner in
        // the chain a chance to refill the one below it.
        for (int i = 0; i < 3; i++) {
            texts(screen, R.id.area_spinner);
            idle();
        }
    }

    /** Scans, submits, confirms the ID-card dialog, and waits for the screen to open the old Home. */
    private void submitProfile(Activity screen) throws Exception {
        // The card's name and ID are what the confirm dialog and the later login check expect.
        scanCard(screen, R.id.iv_scan, "110101199003070011", "陈十", "1990-03-07", "示例省示例市一号路1号");
        click(screen, R.id.bt_submit);
        // Only the start of the confirm text is checked: its first two lines, name and ID number.
        assertTrue(((TextView) dialog().findViewById(R.id.confirmidcard_tv_info)).getText().toString()
                .startsWith("姓名: 陈十\n身份证号: 110101199003070011"));
        dialog(R.id.confirmidcard_btn_confirm);
        waitUntil(screen::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Logs in again (the stored session set aside): the server gives the completed user. */
    private void loginAgain(String account, String password) throws Exception {
        // Clearing always_online makes login go to the server rather than reuse the stored
        // session.
        PreferenceUtils.getInstance(app()).putBoolean("always_online", false);
        assertTrue(login(account, password) instanceof cn.calmezo.order_register.ui.activity.HomeActivity);
        assertEquals("陈十 110101199003070011", app().userInfo.getName() + " " + app().userInfo.getIdNum());
        // Checks that the server recorded a picture path for the user.
        assertTrue(app().userInfo.getHeadPicUrl().startsWith("pic/"));
    }

    @Test
    public void oldReplenishCompletesASiteLeadersSiteAndProfile() throws Exception {
        // a site leader (role 1) whose site lacks its area, type and corporation
        login("13800000041", "123456");
        final Activity screen = launch(ReplenishInfoActivity.class);
        final Spinner county = (Spinner) screen.findViewById(R.id.county_spinner);
        // The private company list is read by reflection; it is the only shown signal that the
        // companies have loaded.
        final Field companies = ReplenishInfoActivity.class.getDeclaredField("expressCompanyList");
        companies.setAccessible(true);
        waitUntil(() -> county.getAdapter() != null && companies.get(screen) != null);
        // the station list opens while the county is still 请选择
        settle(screen);
        // Opens the station spinner while the county is still unselected; nothing is asserted
        // here, so it only has to not throw.
        screen.findViewById(R.id.area_spinner).performClick();
        idle();
        click(screen, R.id.tv_company_name);
        pick((ListView) dialog().findViewById(R.id.mContentLv), "示例速运");
        assertEquals("示例速运", ((TextView) screen.findViewById(R.id.tv_company_name)).getText().toString());
        choose(screen, R.id.county_spinner, "东城区");
        choose(screen, R.id.area_spinner, "和平里派出所");
        met(screen, R.id.met_office_tel, "010-60000005");
        met(screen, R.id.met_new_password, "654321");
        met(screen, R.id.met_new_password2, "654321");
        submitProfile(screen);

        JsonObject site = null;
        // Keeps the last site whose id is 1005; if none matches, site stays null and the assertion
        // below fails.
        for (JsonElement e : server.sites()) {
            site = "1005".equals(e.getAsJsonObject().get("id").getAsString()) ? e.getAsJsonObject() : site;
        }
        // area2Id is the county's code and area3Id the chosen station's code, followed by the
        // company, office phone and the leader from the card.
        assertEquals("110101 110101002 示例速运 010-60000005 陈十 110101199003070011",
                site.get("area2Id").getAsString() + " " + site.get("area3Id").getAsString() + " "
                        + site.get("companyName").getAsString() + " " + site.get("officeTel").getAsString() + " "
                        + site.get("leaderName").getAsString() + " " + site.get("leaderIdNum").getAsString());
        // the new password is the one the server now takes
        loginAgain("13800000041", "654321");
    }

    @Test
    public void oldReplenishSendsAnEmployeesNewPassword() throws Exception {
        // an employee (role 0) whose profile is still to complete (status 0)
        login("13800000002", "123456");
        Activity screen = launch(ReplenishInfoActivity.class);
        met(screen, R.id.met_new_password, "888888");
        met(screen, R.id.met_new_password2, "888888");
        submitProfile(screen);
        loginAgain("13800000002", "888888");
    }

    @Test
    public void oldReplenishOldCompletesTheProfile() throws Exception {
        // an account whose profile is still to complete (status 1)
        login("13800000003", "123456");
        Activity screen = launch(ReplenishInfoActivity_old.class);
        // The tip text embeds the logged-in account.
        assertEquals("*完善13800000003身份证",
                ((TextView) screen.findViewById(R.id.replenishInfo_tv_tip)).getText().toString());
        assertEquals("示例网点", ((MyEditText) screen.findViewById(R.id.met_site_name)).getText());
        submitProfile(screen);
        loginAgain("13800000003", "123456");
    }
}
