/*
 * Helpers for tests of the management screens, built on AppTestCase. texts() and pick() first
 * force a layout at 720×1280 px so that list views create their row views. tapRow() and pick()
 * then climb from a matched label to the nearest ancestor with a click listener. Dialog and popup
 * helpers act on the one shown last. scanCard() and deliver() complete activity-for-result round
 * trips through Robolectric's shadows, and most helpers end by draining the looper.
 */
package cn.calmezo.order_register;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.calmezo.order_register.db.OrderRegisterDb;
import cn.calmezo.order_register.entities.VipCustomer;
import cn.calmezo.order_register.widget.MyEditText;
import exocr.exocrengine.EXIDCardResult;
import exocr.idcard.CaptureActivity;

/** Helpers of the management screens' tests (Settings rows, toolbar menus, lists, dialogs, popups). */
public abstract class ManageTestCase extends AppTestCase {

    /** Keeps a VIP customer 郑十 on the phone only, with that id, site and ID number. */
    protected void keepCustomer(String id, String siteId, String idNum) {
        VipCustomer kept = new VipCustomer();
        kept.setId(id);
        kept.setSiteId(siteId);
        kept.setName("郑十");
        kept.setIdNum(idNum);
        // The customer is written only to the local database through its singleton; other fields
        // keep their defaults.
        OrderRegisterDb.getInstance(app()).saveVipCustomer(kept);
    }

    /** Taps a toolbar menu item. */
    protected void menu(Activity activity, int itemId) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** The texts of the shown views with that id (list rows included), in order. */
    protected List<String> texts(Activity activity, int id) {
        // 720×1280 px is the configured 360×640dp screen at xhdpi. Measuring and laying out at
        // that size makes list views create row views for the current data before they are read.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        List<String> out = new ArrayList<>();
        collect(root, id, out);
        return out;
    }

    private void collect(View v, int id, List<String> out) {
        // A hidden or gone view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v.getId() == id && v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), id, out);
            }
        }
    }

    /** Taps the list row that shows that text. */
    protected void tapRow(Activity activity, int id, String text) {
        // Called only for its layout side effect, so the row views exist before the search.
        texts(activity, id);
        View v = find(activity.getWindow().getDecorView(), text);
        // Climbs to the nearest ancestor with a click listener, such as an item view given one by
        // BaseViewHolder; a text with no such ancestor makes the climb throw.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    /** Taps a view of the popup shown last. */
    protected void popup(int id) {
        // Looks the view up in the content of the popup shown last.
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        idle();
    }

    protected Dialog dialog() {
        // The latest dialog may already be dismissed; callers check isShowing when that matters.
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a view of the dialog shown last. */
    protected void dialog(int id) {
        dialog().findViewById(id).performClick();
        idle();
    }

    /** Scans a card (its front) through the ID-card camera stand-in that the screen's button starts. */
    protected void scanCard(Activity screen, int button, String idNum, String name, String birthday, String address) {
        // The click must start CaptureActivity for a result. The card and bitmap are put into
        // CaptureActivity's static fields before that activity is built.
        click(screen, button);
        EXIDCardResult card = new EXIDCardResult();
        card.n = 1;
        card.o = idNum;
        card.p = name;
        card.q = "男";
        card.r = address;
        card.s = "汉";
        card.t = birthday;
        CaptureActivity.pending = card;
        CaptureActivity.d = Bitmap.createBitmap(200, 240, Bitmap.Config.ARGB_8888);
        // Both started lists are read: the for-result entry supplies the request, and the plain
        // entry is checked to be CaptureActivity.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Setup runs the camera activity's lifecycle with the request intent. Its result code and
        // data then go back through the screen's onActivityResult.
        Activity camera = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
        shadowOf(screen).receiveResult(request, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        idle();
    }

    /** Taps the row of the dialog's list that shows that text. */
    protected void pick(ListView list, String text) {
        // measure(0, 0) is an unspecified spec both ways; together with the layout that follows,
        // it makes the list create its row views.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        View v = find(list, text);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    /**
     * Sets the text on the app's MyEditText without draining the looper.
     */
    protected void met(Activity activity, int id, String text) {
        ((MyEditText) activity.findViewById(id)).setText(text);
    }

    /** Hands the result the finished activity set back to the one that started it. */
    protected void deliver(Activity from, Activity finished) {
        // receiveResult looks up the request code by the finished activity's intent, so that
        // activity must have been started for a result by from.
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
    }
}
