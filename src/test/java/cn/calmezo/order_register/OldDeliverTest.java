package cn.calmezo.order_register;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import cn.calmezo.order_register.ui.DeliverFragment;
import cn.calmezo.order_register.ui.PickCityActivity;
import exocr.exocrengine.EXIDCardResult;

/** The other version's send form (ui.DeliverFragment): a parcel sent, its destination picked by city. */
public class OldDeliverTest extends ParcelCase {

    @Test
    public void parcelSentWithPickedDestinationReachesTheServer() throws Exception {
        login("13800000001", "123456");
        // Hosted in a plain FragmentActivity until ui.HomeActivity (its send tab) is in the build.
        FragmentActivity host = launch(FragmentActivity.class);
        DeliverFragment f = new DeliverFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        idle();
        assertEquals("示例网点", row(f, R.id.met_carrie_company).getText());

        com.zbar.lib.CaptureActivity.pending = "SF2000000001";
        click(f, R.id.mOidMet);
        answer(host, com.zbar.lib.CaptureActivity.class);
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
        answer(host, exocr.idcard.CaptureActivity.class);
        click(f, R.id.mCameraGoodsIv);
        photo(host);
        click(f, R.id.mCameraOrderIv);
        photo(host);
        row(f, R.id.mReceiverTelMet).setText("13711112222");
        row(f, R.id.mSenderMet).setText("王芳");
        row(f, R.id.mTelMet).setText("13733334444");
        row(f, R.id.mGoodsMet).setText("衣服");
        row(f, R.id.mAmountMet).setText("2");

        // The destination city, searched and picked in PickCityActivity.
        click(f, R.id.mAddrIdMet);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(PickCityActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity pick = Robolectric.buildActivity(PickCityActivity.class, started.intent).setup().get();
        ((TextView) pick.findViewById(R.id.etFilter)).setText("杭州");
        idle();
        View root = pick.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        View city = find(root, "西湖区");
        while (!city.hasOnClickListeners()) {
            city = (View) city.getParent();
        }
        city.performClick();
        shadowOf(host).receiveResult(started.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        idle();
        assertEquals("浙江省杭州市西湖区", row(f, R.id.mAddrIdMet).getText());
        row(f, R.id.mDestMet).setText("文三路1号");

        click(f, R.id.mSubmitBtn);
        waitUntil(() -> server.bills().size() == 4);
        waitUntil(() -> row(f, R.id.mOidMet).getText().isEmpty());
        JsonObject bill = lastBill();
        assertEquals("SF2000000001 1", bill.get("billId").getAsString() + " " + bill.get("svType").getAsInt());
        assertEquals("330106 文三路1号", bill.get("destAddrId").getAsString() + " " + bill.get("dest").getAsString());
        assertEquals("王芳 李明 " + ID, bill.get("consignerName").getAsString() + " "
                + bill.get("consigneeName").getAsString() + " " + bill.get("idNum").getAsString());
    }
}
