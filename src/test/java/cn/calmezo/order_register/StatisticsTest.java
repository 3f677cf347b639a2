/*
 * Tests how parcels that cannot be uploaded are kept in the local database, counted on the
 * statistics tab and sent later. They are sent either by UploadService once Wi-Fi returns or by
 * the bulk-upload button. Robolectric records startService calls without running them, so helpers
 * fake the connectivity broadcast, drain the started-service queue and run the last UploadService
 * intent by hand. keepOneParcel and assertSent bracket each scenario: the first checks one parcel
 * waiting while the server holds three bills, the second checks that it arrived and the counts
 * moved.
 */
package cn.calmezo.order_register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Set;

import cn.calmezo.order_register.db.OrderRegisterDb;
import cn.calmezo.order_register.entities.ItemStat;
import cn.calmezo.order_register.service.UploadService;
import cn.calmezo.order_register.ui.Fragment.PickupFragment;
import cn.calmezo.order_register.ui.Fragment.StatisticsFragment;
import cn.calmezo.order_register.ui.activity.HomeActivity;
import cn.calmezo.order_register.util.AppUtils;

/** Job 7: statistics, parcels kept on the phone, the bulk upload and the upload service. */
public class StatisticsTest extends ParcelCase {
    /**
     * Used both to log in and as the account key in the local database.
     */
    static final String ACCOUNT = "13800000001";

    /** Wi-Fi connected or not (no mobile data), as the system would broadcast it. */
    protected void network(boolean up) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is built CONNECTED or DISCONNECTED with its connected flag matching up, while
        // mobile is always disconnected, so up means Wi-Fi only.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, up);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
        // With the network down there is no active network at all, rather than an inactive Wi-Fi
        // entry.
        shadowOf(manager).setActiveNetworkInfo(up ? wifi : null);
        networkChanged();
    }

    /** Forgets the services started so far. */
    protected void forgetStartedServices() {
        // Each call removes one intent from the queue, so looping until null empties it.
        while (shadowOf(app()).getNextStartedService() != null) {
            // drained
        }
    }

    /** Runs the UploadService the app started last, as Android would. */
    protected ServiceController<UploadService> runStartedUploadService() {
        Intent started = null;
        // Drains the whole queue and keeps only the last intent; if nothing was started, started
        // stays null and the next line throws.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            started = i;
        }
        assertEquals(UploadService.class.getName(), started.getComponent().getClassName());
        // create followed by startCommand runs onCreate then onStartCommand with start id 1, the
        // way the system would.
        return Robolectric.buildService(UploadService.class, started).create().startCommand(0, 1);
    }

    protected StatisticsFragment keepOneParcel(HomeActivity home, String waybill) throws Exception {
        PickupFragment f = fragment(home, PickupFragment.class, false);
        fill(home, f, waybill);
        submit(f);
        StatisticsFragment stats = fragment(home, StatisticsFragment.class, false);
        // One parcel is pending and none has been uploaded today.
        waitUntil(() -> text(stats, R.id.mTodayStatLabel).equals("今日: 已上传 0 单, 待上传 1 单"));
        RecyclerView list = stats.getView().findViewById(R.id.recyclerView);
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals(waybill, ((TextView) list.getChildAt(0).findViewById(R.id.item_tv_bill_num)).getText().toString());
        assertEquals("1101051990****1239", ((TextView) list.getChildAt(0).findViewById(R.id.item_tv_id_num)).getText().toString());
        assertEquals(View.VISIBLE, stats.getView().findViewById(R.id.statOrder_btn_bulkUpload).getVisibility());
        // The server still holds only three bills, so the parcel has not been sent.
        assertEquals(3, server.bills().size());
        return stats;
    }

    protected void assertSent(HomeActivity home, StatisticsFragment stats, String waybill) throws Exception {
        waitUntil(() -> text(stats, R.id.mTodayStatLabel).equals("今日: 已上传 1 单, 待上传 0 单"));
        assertEquals(0, ((RecyclerView) stats.getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // The last bill the server received carries this waybill and the test's ID number.
        assertEquals(waybill + " " + ID, lastBill().get("billId").getAsString() + " " + lastBill().get("idNum").getAsString());
        refreshStats(home);
        assertEquals("今日: 已上传 1 单, 待上传 0 单", text(stats, R.id.mTodayStatLabel));
        assertEquals("累计: 已上传 3 单, 待上传 0 单", text(stats, R.id.mAllStatLabel));
    }

    @Test
    public void offlineParcelIsKeptThenSentByTheUploadServiceWhenTheNetworkIsBack() throws Exception {
        HomeActivity home = home(ACCOUNT);
        network(false);
        StatisticsFragment stats = keepOneParcel(home, "SF2000000001");
        // Services started while offline are forgotten, so the one run next is the one started by
        // the reconnection.
        forgetStartedServices();
        network(true);
        runStartedUploadService();
        assertSent(home, stats, "SF2000000001");
    }

    @Test
    public void parcelKeptWhileTheServerIsDownIsSentByTheBulkUpload() throws Exception {
        HomeActivity home = home(ACCOUNT);
        serverReachable(false);
        StatisticsFragment stats = keepOneParcel(home, "SF2000000002");
        serverReachable(true);
        forgetStartedServices();
        click(stats, R.id.statOrder_btn_bulkUpload);
        runStartedUploadService();
        assertSent(home, stats, "SF2000000002");
    }

    @Test
    public void itemStatsKeepTheDateGivenAndTheTotalSumsTheDays() throws Exception {
        HomeActivity home = home(ACCOUNT);
        OrderRegisterDb db = OrderRegisterDb.getInstance(app());
        // getOrCreateItemStat keeps the date it was given rather than today's.
        ItemStat past = db.getOrCreateItemStat("2017-07-15", ACCOUNT);
        assertEquals("2017-07-15", past.getDate());
        past.setSubmit(4);
        past.setToSubmit(1);
        db.saveItemStat(past);
        ItemStat today = db.getOrCreateItemStat(AppUtils.getCurrentDate(), ACCOUNT);
        today.setSubmit(2);
        today.setToSubmit(3);
        db.saveItemStat(today);
        assertEquals(4, db.getOrCreateItemStat("2017-07-15", ACCOUNT).getSubmit());

        // The upload_success broadcast makes the statistics tab reload its counts from the
        // database.
        app().sendBroadcast(new Intent("service.update.data").putExtra("flag", "upload_success"));
        idle();
        StatisticsFragment stats = fragment(home, StatisticsFragment.class, false);
        assertEquals("今日: 已上传 2 单, 待上传 3 单", text(stats, R.id.mTodayStatLabel));
        // The totals add both days: 4 + 2 = 6 uploaded and 1 + 3 = 4 waiting.
        assertEquals("累计: 已上传 6 单, 待上传 4 单", text(stats, R.id.mAllStatLabel));
    }

    @Test
    public void countsArrivingAfterHomeIsClosedAreLeftAlone() throws Exception {
        home(ACCOUNT);
        ActivityController<HomeActivity> other = Robolectric.buildActivity(HomeActivity.class).setup();
        StatisticsFragment stats = fragment(other.get(), StatisticsFragment.class, false);
        // Waits until no HttpUtils thread is alive, so the opening load has finished and cannot be
        // mistaken for the late answer. The refresh then starts, Home is paused, stopped and
        // destroyed, and only after that is the answer delivered; no further assertion follows.
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "HttpUtils".equals(t.getName())));
        idle();
        // the counts are asked for, Home is closed, then the answer arrives
        answerLate(stats::onRefresh, () -> other.pause().stop().destroy(),
                "{\"result\":1,\"msgBody\":{\"userBillCount\":3,\"userBillCountToday\":1}}");
    }

    @Test
    public void uploadServiceUploadsAgainAfterAFailedUpload() throws Exception {
        home(ACCOUNT);
        pendingOrder(ACCOUNT, "SF3000000001");

        serverReachable(false);
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class).create().startCommand(0, 1);
        // the failure schedules a retry in 10 minutes
        long now = SystemClock.uptimeMillis();
        // A failed upload schedules a retry: the latest task on the main looper lies more than
        // 500000 ms ahead, which fits the ten-minute delay.
        waitUntil(() -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() > now + 500000);
        assertEquals(3, server.bills().size());

        serverReachable(true);
        // A second start, with the server reachable again, sends the pending order as the fourth
        // bill.
        service.startCommand(0, 2);
        waitUntil(() -> OrderRegisterDb.getInstance(app()).findOrders(ACCOUNT).isEmpty());
        assertEquals("SF3000000001 " + ID, lastBill().get("billId").getAsString() + " " + lastBill().get("idNum").getAsString());
        assertTrue(server.bills().size() == 4);

        // the retry still scheduled comes due as the service is started again: the order goes once
        pendingOrder(ACCOUNT, "SF3000000002");
        synchronized (app()) { // the database busy (OrderRegisterDb locks on the app) as both begin
            service.startCommand(0, 3);
            // The pause lets the new start's work reach the lock before idleFor moves the clock
            // ten minutes and releases the scheduled retry, so both are waiting when the lock is
            // freed.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        }
        waitUntil(() -> OrderRegisterDb.getInstance(app()).findOrders(ACCOUNT).isEmpty());
        Thread.sleep(500);
        idle();
        // Five bills in all: the second order was sent once even though two runs picked it up.
        assertEquals(5, server.bills().size());
    }

    @Test
    public void uploadServiceStoppedDuringAnUploadFinishesItAndEndsItsThread() throws Exception {
        home(ACCOUNT);
        pendingOrder(ACCOUNT, "SF3000000003");
        // Threads alive before the service starts, so that only threads it creates are checked
        // afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Robolectric.buildService(UploadService.class).create().startCommand(0, 1).destroy();
        waitUntil(() -> OrderRegisterDb.getInstance(app()).findOrders(ACCOUNT).isEmpty());
        assertEquals("SF3000000003", lastBill().get("billId").getAsString());
        // Threads named pool- come from Executors' default thread factory; none created by this
        // service may remain once the upload finishes after destroy.
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("pool-") && !before.contains(t)));
    }
}
