package cn.calmezo.order_register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.calmezo.order_register.db.OrderRegisterDb;
import cn.calmezo.order_register.entities.ItemStat;
import cn.calmezo.order_register.entities.OrderInfo;
import cn.calmezo.order_register.ui.HomeActivity;
import cn.calmezo.order_register.ui.LoginActivity;
import cn.calmezo.order_register.ui.StatFragment;
import cn.calmezo.order_register.ui.UploadService;
import cn.calmezo.order_register.util.AppUtils;
import cn.calmezo.order_register.util.Crypto;

/** The other-version screens ui.LoginActivity, ui.HomeActivity, ui.StatFragment and ui.UploadService. */
public class OldHomeTest extends AppTestCase {
    static final String ACCOUNT = "13800000001";
    static final String ID = "110105199003071239";

    @Test
    public void oldLoginLogsInAndOpensTheOldHome() throws Exception {
        Activity login = launch(LoginActivity.class);
        networkChanged();
        type(login, R.id.login_edt_account, ACCOUNT);
        type(login, R.id.login_edt_pwd, "123456");
        click(login, R.id.mLoginSubmitBtn);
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
        assertEquals("收件采集 派件采集 统计", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText()
                + " " + tabs.getTabAt(2).getText());
    }

    @Test
    public void oldStatFragmentShowsTheLocalAndTheServersCounts() throws Exception {
        login(ACCOUNT, "123456");
        OrderRegisterDb db = OrderRegisterDb.getInstance(app());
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
            if (f instanceof StatFragment) {
                stat = (StatFragment) f;
            }
        }
        TextView todayLabel = stat.getView().findViewById(R.id.mTodayStatLabel);
        TextView allLabel = stat.getView().findViewById(R.id.mAllStatLabel);
        // uploaded: the server's counts (2 bills of this user, none today); waiting: the local rows
        waitUntil(() -> todayLabel.getText().toString().equals("今日: 已上传 0 单, 待上传 3 单"));
        assertEquals("累计: 已上传 2 单, 待上传 4 单", allLabel.getText().toString());
    }

    @Test
    public void oldUploadServiceUploadsAPendingOrder() throws Exception {
        login(ACCOUNT, "123456");
        OrderRegisterDb db = OrderRegisterDb.getInstance(app());
        OrderInfo order = new OrderInfo();
        order.setUid(ACCOUNT);
        order.setOid("SF4000000001");
        order.setPid(Crypto.encrypt(ID));
        order.setSender("李明");
        order.setTel("13711112222");
        order.setTime(AppUtils.getCurrentDateTime());
        db.saveOrder(order);
        ItemStat stat = db.getOrCreateItemStat(AppUtils.getCurrentDate(), ACCOUNT);
        stat.setToSubmit(stat.getToSubmit() + 1);
        db.saveItemStat(stat);

        Robolectric.buildService(UploadService.class).create().startCommand(0, 1);
        waitUntil(() -> db.findOrders(ACCOUNT).isEmpty());
        JsonArray bills = server.bills();
        JsonObject bill = bills.get(bills.size() - 1).getAsJsonObject();
        assertEquals("SF4000000001 李明 13711112222 " + ID, bill.get("billId").getAsString() + " "
                + bill.get("consignerName").getAsString() + " " + bill.get("consignerTel").getAsString() + " "
                + bill.get("idNum").getAsString());
        ItemStat after = db.getOrCreateItemStat(AppUtils.getCurrentDate(), ACCOUNT);
        assertEquals(1 + " " + 0, after.getSubmit() + " " + after.getToSubmit());
    }
}
