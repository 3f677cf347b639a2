package cn.calmezo.order_register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import cn.calmezo.order_register.db.OrderRegisterDb;
import cn.calmezo.order_register.entities.OrderInfo;
import cn.calmezo.order_register.ui.Fragment.PickupFragment;
import cn.calmezo.order_register.ui.Fragment.StatisticsFragment;
import cn.calmezo.order_register.ui.activity.HomeActivity;
import cn.calmezo.order_register.ui.activity.PickupSettingActivity;
import cn.calmezo.order_register.ui.activity.VipMngActivity;
import cn.calmezo.order_register.util.Crypto;
import cn.calmezo.order_register.widget.MyEditText;
import cn.calmezo.order_register.widget.wheel.WheelView;
import exocr.exocrengine.EXIDCardResult;

/** Helpers of the parcel tests: Home with a location fix, the device stand-ins, the form. */
@Config(shadows = ParcelCase.FixGeocoder.class)
abstract class ParcelCase extends ManageTestCase {
    /**
     * The ID number on every scanned card and pending order; tests compare bills and fields
     * against it and build invalid numbers from it.
     */
    static final String ID = "110105199003071239";

    /** Every Geocoder answers with the address a run gives (Robolectric keeps it per instance). */
    @Implements(Geocoder.class)
    public static class FixGeocoder {
        /**
         * Static so home() can set it before any Geocoder is created; until then every lookup
         * returns an empty list.
         */
        static List<Address> answer = Collections.emptyList();

        /**
         * Reports a geocoder as present, so code that checks isPresent before a lookup goes on to
         * call getFromLocation.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Ignores the coordinates and maxResults, so every lookup gets the same list.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return answer;
        }
    }

    /** A parcel of that account kept on the phone, waiting for the upload service. */
    protected void pendingOrder(String account, String waybill) {
        // Saved straight into the local database with only the account, waybill, encrypted ID and
        // sender set; all other fields keep OrderInfo's defaults.
        OrderInfo order = new OrderInfo();
        order.setUid(account);
        order.setOid(waybill);
        order.setPid(Crypto.encrypt(ID));
        order.setSender("李明");
        OrderRegisterDb.getInstance(app()).saveOrder(order);
    }

    /** The stand-in server reachable, or not (requests go to a closed port). */
    protected void serverReachable(boolean reachable) throws Exception {
        int port = server.port();
        if (!reachable) {
            // Port 0 lets the system choose a free port, and try-with-resources closes it at the
            // end of the block, so nothing is listening there when requests arrive and connections
            // are refused.
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
        }
        // Only the proxy port changes; which proxy host is used is not set here.
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Makes a request through ask, runs meanwhile once it has come in, then answers it with body. */
    protected void answerLate(Runnable ask, Runnable meanwhile, String body) throws Exception {
        try (ServerSocket slow = new ServerSocket(0)) {
            // accept throws SocketTimeoutException after 20 s, so a request that never arrives
            // fails the test instead of hanging it.
            slow.setSoTimeout(20000);
            System.setProperty("http.proxyPort", String.valueOf(slow.getLocalPort()));
            ask.run();
            try (Socket asked = slow.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(asked.getInputStream()));
                // Reads header lines up to the blank line that ends them and leaves any request
                // body unread; if the connection closes before that line, readLine returns null
                // and the call throws.
                while (!in.readLine().isEmpty()) {
                    // the request's head
                }
                // meanwhile runs while the app is still waiting for the response, which is the
                // window the caller wants to act in.
                meanwhile.run();
                byte[] bytes = body.getBytes("UTF-8");
                // Content-Length is the byte length of the UTF-8 body, not its character count;
                // for the body {"result":1} it is 12.
                asked.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + bytes.length + "\r\n\r\n").getBytes("UTF-8"));
                asked.getOutputStream().write(bytes);
                // Waits until no thread named HttpUtils is left, so the app has read this answer
                // before the socket closes and the main looper is idled to run what it posted
                // back.
                waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "HttpUtils".equals(t.getName())));
            }
        }
        idle();
    }

    /** Logs in to Home with a GPS fix in 北京市东城区 for the location service. */
    protected HomeActivity home(String account) throws Exception {
        // Grants fine location and turns the GPS provider on, so the app can read a last known fix
        // on this provider.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.91);
        fix.setLongitude(116.41);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address address = new Address(Locale.CHINA);
        address.setAdminArea("北京市");
        address.setLocality("北京市");
        address.setSubLocality("东城区");
        address.setThoroughfare("东长安街");
        address.setSubThoroughfare("1号");
        // Set before login so the lookup that Home starts already gets this address; the receive
        // tab then shows it as the local address.
        FixGeocoder.answer = Collections.singletonList(address);
        // Every account in these tests uses the same password; the assert makes a login that does
        // not reach Home fail here.
        Activity home = login(account, "123456");
        assertTrue(home instanceof HomeActivity);
        return (HomeActivity) home;
    }

    /**
     * Matches on type and on whether the fragment has arguments: send true selects the instance
     * created with arguments, which tests use for the send tab, and false selects the one without.
     * Returns the first match in the fragment manager's order and fails the test if there is none.
     */
    protected <T extends Fragment> T fragment(HomeActivity home, Class<T> type, boolean send) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && (f.getArguments() != null) == send) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Unchecked cast: an id that is not a MyEditText throws ClassCastException, and a fragment
     * without a view throws NullPointerException.
     */
    protected MyEditText row(Fragment f, int id) {
        return (MyEditText) f.getView().findViewById(id);
    }

    /**
     * Idles after the click so that anything the handler posted has run before the test reads the
     * screen.
     */
    protected void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        idle();
    }

    /** Runs the device stand-in the fragment started and hands its answer back. */
    protected void answer(Activity home, Class<? extends Activity> device) {
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(device.getName(), started.intent.getComponent().getClassName());
        Activity done = Robolectric.buildActivity(device, started.intent).setup().get();
        shadowOf(home).receiveResult(started.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle();
    }

    /** The camera: writes a small JPEG where the fragment asked for it. */
    protected void photo(Activity home) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // The fragment chooses where the picture goes and passes it in EXTRA_OUTPUT; the JPEG is
        // written to that Uri's path, so it must be a file path the test can open.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        Uri out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream stream = new FileOutputStream(new File(out.getPath()))) {
            // A blank 64x48 bitmap saved as JPEG at quality 90, enough for the fragment to decode.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        // The result carries no data, so the fragment has to read the picture from the Uri it
        // gave.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle();
    }

    /** The gallery's media store: answers the picture path of any image Uri. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by pick() before the provider is registered; every query returns one row with this
         * value in the DATA column, whatever Uri, projection or selection is asked for.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // DATA is the only column, so a query that asks for other columns still gets just this
            // one.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * Writes have no effect: insert returns null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The gallery: the user picks a JPEG already on the phone. */
    protected void pick(Activity home) throws Exception {
        // Expects an ACTION_PICK request, writes the picture into the app's files directory and
        // returns a media content Uri as the picked item.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        File picture = new File(app().getFilesDir(), "gallery.jpg");
        try (FileOutputStream stream = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        Gallery.path = picture.getPath();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        Intent data = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, data);
        idle();
    }

    /** Scans the waybill and the ID card, takes both photos, types the parties and goods, picks an address. */
    protected void fill(HomeActivity home, PickupFragment f, String waybill) throws Exception {
        // Defaults to taking the waybill photo with the camera.
        fill(home, f, waybill, false);
    }

    /** The same, with the waybill photo picked from the gallery when asked. */
    protected void fill(HomeActivity home, PickupFragment f, String waybill, boolean gallery) throws Exception {
        capture(home, f, waybill, gallery);
        // Only the sender's phone is typed; the sender's name comes from the scanned card, as the
        // receive test checks.
        row(f, R.id.pickup_met_local_tel).setText("13711112222");
        row(f, R.id.pickup_met_remote_name).setText("王芳");
        row(f, R.id.pickup_met_remote_tel).setText("13733334444");
        row(f, R.id.pickup_edt_product_name).setText("衣服");
        row(f, R.id.pickup_edt_product_number).setText("2");
        // Opens the address picker, which the fragment shows as a DialogFragment.
        click(f, R.id.pickup_tv_sel_remote_addr);
        DialogFragment picker = null;
        // Keeps the last DialogFragment in the manager's list; if there is none, picker stays null
        // and the lines below throw.
        for (Fragment d : home.getSupportFragmentManager().getFragments()) {
            if (d instanceof DialogFragment) {
                picker = (DialogFragment) d;
            }
        }
        ((WheelView) picker.getDialog().findViewById(R.id.sel_addr_wv_province)).setCurrentItem(1);
        // Confirms after the province wheel is moved to item 1; the receive test shows this gives
        // 浙江省,杭州市,西湖区.
        picker.getDialog().findViewById(R.id.sel_addr_tv_confirm).performClick();
        idle();
    }

    /** Scans the waybill and the ID card, then takes the goods photo and the waybill photo (or picks it). */
    protected void capture(Activity home, Fragment f, String waybill, boolean gallery) throws Exception {
        com.zbar.lib.CaptureActivity.pending = waybill;
        click(f, R.id.mOidMet);
        answer(home, com.zbar.lib.CaptureActivity.class);
        EXIDCardResult card = new EXIDCardResult();
        card.n = 1;
        card.o = ID;
        card.p = "李明";
        card.q = "男";
        card.s = "汉";
        card.t = "1990-03-07";
        card.r = "北京市朝阳区建国路88号";
        exocr.idcard.CaptureActivity.pending = card;
        exocr.idcard.CaptureActivity.d = Bitmap.createBitmap(40, 50, Bitmap.Config.ARGB_8888);
        click(f, R.id.mCameraPidIv);
        answer(home, exocr.idcard.CaptureActivity.class);
        click(f, R.id.mCameraGoodsIv);
        photo(home);
        // gallery only changes how the waybill photo is obtained; the goods photo is always taken
        // with the camera.
        if (gallery) {
            click(f, R.id.pickup_select_way_bill_photo);
            pick(home);
        } else {
            click(f, R.id.mCameraOrderIv);
            photo(home);
        }
    }

    /** Submits and runs the 1.5 s pause the form takes before it posts. */
    protected void submit(PickupFragment f) {
        click(f, R.id.mSubmitBtn);
        // 1600 ms covers the form's 1.5 s delay, so the post has started when this returns; the
        // server's answer may still be pending, which is why tests wait afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
    }

    protected String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /** The statistics tab pulled down: the server's counts. */
    protected void refreshStats(HomeActivity home) throws Exception {
        // Turns the refresh indicator on and calls onRefresh directly, as a pull would, then waits
        // for the fragment to turn it off, which marks the end of the fetch.
        StatisticsFragment stats = fragment(home, StatisticsFragment.class, false);
        SwipeRefreshLayout pull = stats.getView().findViewById(R.id.swipeRefreshLayout);
        pull.setRefreshing(true);
        stats.onRefresh();
        waitUntil(() -> !pull.isRefreshing());
    }

    /** The last bill the server holds. */
    protected JsonObject lastBill() {
        // Throws when the server holds no bills, because the index would be -1.
        JsonArray bills = server.bills();
        return bills.get(bills.size() - 1).getAsJsonObject();
    }
}

/** Jobs 5 and 6: Home's tabs and registering a parcel received or sent. */
public class PickupTest extends ParcelCase {

    /**
     * The setting is saved from the settings screen launched with action send; onStart is then
     * called on Home by hand so it applies the setting, and the tabs go from 3 to 2 with
     * statistics moving to index 1.
     */
    @Test
    public void homeShowsReceiveSendAndStatisticsTabsAndHidesSendAsSet() throws Exception {
        HomeActivity home = home("13800000001");
        TabLayout tabs = home.findViewById(R.id.home_tab);
        assertEquals(3, tabs.getTabCount());
        assertEquals("收件采集", tabs.getTabAt(0).getText());
        assertEquals("派件采集", tabs.getTabAt(1).getText());
        assertEquals("统计", tabs.getTabAt(2).getText());

        Activity setting = launch(PickupSettingActivity.class,
                new Intent(home, PickupSettingActivity.class).setAction("send"));
        click(setting, R.id.pickup_setting_rb_hide);
        click(setting, R.id.pickup_setting_btn_submit);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(home);
        idle();
        assertEquals(2, tabs.getTabCount());
        assertEquals("统计", tabs.getTabAt(1).getText());
    }

    @Test
    public void parcelReceivedIsSubmittedAndCountedByTheServer() throws Exception {
        HomeActivity home = home("13800000001");
        PickupFragment f = fragment(home, PickupFragment.class, false);
        // The local address comes from the fixed GPS fix and the geocoder answer set up by home().
        assertEquals("北京市,北京市,东城区", text(f, R.id.pickup_tv_sel_local_addr));
        fill(home, f, "SF1000000001");
        assertEquals("SF1000000001", row(f, R.id.mOidMet).getText());
        assertEquals("李明", row(f, R.id.pickup_met_local_name).getText());
        assertEquals("浙江省,杭州市,西湖区", text(f, R.id.pickup_tv_sel_remote_addr));
        submit(f);
        StatisticsFragment stats = fragment(home, StatisticsFragment.class, false);
        // One uploaded and none pending means the bill reached the server; after that the waybill
        // field on the form is cleared.
        waitUntil(() -> text(stats, R.id.mTodayStatLabel).equals("今日: 已上传 1 单, 待上传 0 单"));
        assertEquals("", row(f, R.id.mOidMet).getText());
        JsonObject bill = lastBill();
        assertEquals("SF1000000001", bill.get("billId").getAsString());
        // svType is 0 for a parcel from the receive tab; the send test expects 1.
        assertEquals(0, bill.get("svType").getAsInt());
        assertEquals("李明 13711112222 " + ID, bill.get("consignerName").getAsString() + " "
                + bill.get("consignerTel").getAsString() + " " + bill.get("idNum").getAsString());
        // The peer fields hold the address picked on the wheel, and the dw fields hold the
        // geocoded local address.
        assertEquals("王芳 浙江省杭州市西湖区 北京市东城区东长安街1号", bill.get("consigneeName").getAsString() + " "
                + bill.get("peerSheng").getAsString() + bill.get("peerShi").getAsString() + bill.get("peerQuxian").getAsString()
                + " " + bill.get("dwShi").getAsString() + bill.get("dwQuxian").getAsString() + bill.get("dwDetail").getAsString());
        refreshStats(home);
        assertEquals("今日: 已上传 1 单, 待上传 0 单", text(stats, R.id.mTodayStatLabel));
        assertEquals("累计: 已上传 3 单, 待上传 0 单", text(stats, R.id.mAllStatLabel));
    }

    /**
     * Native graphics so the JPEGs written by photo() and pick() really decode into
     * BitmapDrawables.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void parcelSentIsSubmittedFromTheSendTab() throws Exception {
        HomeActivity home = home("13800000001");
        PickupFragment f = fragment(home, PickupFragment.class, true);
        // On the send tab the ID block is labelled for the recipient.
        assertEquals("收件人身份证信息", text(f, R.id.pickup_tv_id_card_info));
        fill(home, f, "SF1000000002", true);
        // the photo taken and the one picked decode and show
        assertTrue(((ImageView) f.getView().findViewById(R.id.mCameraGoodsIv)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((ImageView) f.getView().findViewById(R.id.mCameraOrderIv)).getDrawable() instanceof BitmapDrawable);
        submit(f);
        StatisticsFragment stats = fragment(home, StatisticsFragment.class, false);
        waitUntil(() -> text(stats, R.id.mTodayStatLabel).equals("今日: 已上传 1 单, 待上传 0 单"));
        JsonObject bill = lastBill();
        assertEquals(1, bill.get("svType").getAsInt());
        // On the send tab the roles swap: the typed remote name is the consigner and the
        // cardholder is the consignee, with the same ID number.
        assertEquals("王芳 李明 " + ID, bill.get("consignerName").getAsString() + " "
                + bill.get("consigneeName").getAsString() + " " + bill.get("idNum").getAsString());
    }

    @Test
    public void batchModeKeepsTheSenderForTheNextParcelAndClearEmptiesIt() throws Exception {
        HomeActivity home = home("13800000001");
        PickupFragment f = fragment(home, PickupFragment.class, false);
        click(f, R.id.pickup_cb_continue);
        // Turning on continue mode first shows a notice, which is dismissed before filling.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_i_know).performClick();
        fill(home, f, "SF1000000004");
        submit(f);
        waitUntil(() -> server.bills().size() == 4);
        assertEquals("", row(f, R.id.mOidMet).getText());
        // Only the waybill is cleared; the sender's name and ID stay for the next parcel.
        assertEquals("李明 " + ID, row(f, R.id.pickup_met_local_name).getText() + " " + row(f, R.id.mPidMet).getText());
        click(f, R.id.pickup_iv_clear);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_logout_btn_confirm).performClick();
        // After the clear is confirmed, both fields are empty and only the joining space is left.
        assertEquals(" ", row(f, R.id.pickup_met_local_name).getText() + " " + row(f, R.id.mPidMet).getText());
    }

    @Test
    public void parcelAnsweredAfterHomeIsClosedIsStillCounted() throws Exception {
        HomeActivity home = home("13800000001");
        // A second Home is built on top of the logged-in one, and the parcel is filled in on it so
        // it can be destroyed while the first Home stays alive.
        final ActivityController<HomeActivity> other = Robolectric.buildActivity(HomeActivity.class).setup();
        final PickupFragment f = fragment(other.get(), PickupFragment.class, false);
        fill(other.get(), f, "SF1000000005");
        // Waits for any request the fill started to finish, so the listener in answerLate receives
        // only the submit's request.
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "HttpUtils".equals(t.getName())));
        // the parcel is posted, Home is closed, then the server's answer arrives
        answerLate(() -> submit(f), () -> other.pause().stop().destroy(), "{\"result\":1}");
        // The first Home's statistics count the upload even though the Home that posted it was
        // destroyed before the answer arrived.
        StatisticsFragment stats = fragment(home, StatisticsFragment.class, false);
        assertEquals("今日: 已上传 1 单, 待上传 0 单", text(stats, R.id.mTodayStatLabel));
    }

    @Test
    public void typeThreeSiteChoosesACarrierCompany() throws Exception {
        HomeActivity home = home("13900000001");
        PickupFragment f = fragment(home, PickupFragment.class, false);
        // For this account the untouched form is first refused for the missing carrier company.
        submit(f);
        assertEquals("请选择承运公司！", toast());
        click(f, R.id.met_carrie_company);
        // The carrier list appears later, so the test waits until the latest dialog exists and
        // contains its list view.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.mContentLv) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.mContentLv);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1's view is built fresh by the adapter and its layout is clicked; the choice reaches
        // the form field and the dialog closes.
        list.getAdapter().getView(1, null, list).findViewById(R.id.mListItemLayout).performClick();
        idle();
        assertEquals("示例物流乙", row(f, R.id.met_carrie_company).getText());
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void vipCustomerPickedFillsTheSender() throws Exception {
        HomeActivity home = home("13800000001");
        PickupFragment f = fragment(home, PickupFragment.class, false);
        click(f, R.id.mPickVipTxv);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // The VIP screen is launched from the intent the fragment started; after the first row is
        // clicked it finishes, and its result is handed back to Home by hand.
        Activity vip = launch(VipMngActivity.class, started.intent);
        RecyclerView list = vip.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getChildCount() == 2);
        list.getChildAt(0).performClick();
        assertTrue(vip.isFinishing());
        shadowOf(home).receiveResult(started.intent, shadowOf(vip).getResultCode(), shadowOf(vip).getResultIntent());
        idle();
        assertEquals("钱八", row(f, R.id.pickup_met_local_name).getText());
        assertEquals("女 汉", row(f, R.id.mSexMet).getText() + " " + row(f, R.id.mNationMet).getText());
        assertEquals("13600000001", row(f, R.id.pickup_met_local_tel).getText());
        // The ID number comes back with its middle digits masked, and is shown that way in the
        // form.
        assertEquals("1101011990****0027", row(f, R.id.mPidMet).getText());
    }

    @Test
    public void withoutPrivilegeTheNoticeShows() throws Exception {
        HomeActivity home = home("13800000005");
        PickupFragment f = fragment(home, PickupFragment.class, false);
        // Clicked directly, without submit()'s delay, because the notice is expected instead of a
        // post.
        click(f, R.id.mSubmitBtn);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_reset_pwd_msg) != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_reset_pwd_msg);
        assertEquals("您没有采集权限，请联系网点负责人开通", message.getText().toString());
        // Still three bills: the notice stopped the post.
        assertEquals(3, server.bills().size());
    }

    @Test
    public void emptyWaybillAndBadIdNumberAreRefused() throws Exception {
        HomeActivity home = home("13800000001");
        PickupFragment f = fragment(home, PickupFragment.class, false);
        fill(home, f, "SF1000000003");
        row(f, R.id.mOidMet).setText("");
        submit(f);
        assertEquals("运单号不能为空！", toast());
        row(f, R.id.mOidMet).setText("SF1000000003");
        // Only the final character of the 18-digit number changes, so the length is right but the
        // check character is wrong.
        row(f, R.id.mPidMet).setText(ID.substring(0, 17) + "0");
        submit(f);
        assertEquals("身份证无效，不是合法的身份证号码", toast());
        // 14 digits, a length that is neither 15 nor 18.
        row(f, R.id.mPidMet).setText("11010519900307");
        submit(f);
        assertEquals("身份证号码长度应该为15位或18位", toast());
        // None of the refused submits reached the server.
        assertEquals(3, server.bills().size());
    }
}
