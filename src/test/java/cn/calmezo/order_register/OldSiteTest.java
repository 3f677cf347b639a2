package cn.calmezo.order_register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;

import cn.calmezo.order_register.ui.AddSiteActivity;
import cn.calmezo.order_register.ui.SiteMngActivity;

/** The other version's sub-site screens (ui.SiteMngActivity, ui.AddSiteActivity). */
public class OldSiteTest extends ManageTestCase {

    @Test
    public void listsTheSubSites() throws Exception {
        login("100001", "654321");
        final Activity sites = launch(SiteMngActivity.class);
        waitUntil(() -> texts(sites, R.id.met_site_name).equals(Arrays.asList("示例网点二分部", "示例网点三分部")));
        assertEquals(Arrays.asList("1", "2"), texts(sites, R.id.tv_item_num));
    }

    @Test
    public void addsASubSiteTheServerHolds() throws Exception {
        login("100001", "654321");
        final Activity add = launch(AddSiteActivity.class);
        final Spinner county = (Spinner) add.findViewById(R.id.county_spinner);
        final Field companies = AddSiteActivity.class.getDeclaredField("expressList");
        companies.setAccessible(true);
        waitUntil(() -> county.getAdapter() != null && companies.get(add) != null);
        met(add, R.id.met_site_name, "示例网点四分部");
        met(add, R.id.met_address, "示例市西城区五号路5号");
        met(add, R.id.met_leader_tel, "13800000031");
        click(add, R.id.tv_company_name);
        pick((ListView) dialog().findViewById(R.id.mContentLv), "示例快递");
        assertEquals("示例快递", ((TextView) add.findViewById(R.id.tv_company_name)).getText().toString());
        county.setSelection(2);
        texts(add, R.id.area_spinner);
        ((Spinner) add.findViewById(R.id.area_spinner)).setSelection(1);
        texts(add, R.id.area_spinner);
        click(add, R.id.bt_submit);
        waitUntil(add::isFinishing);
        assertEquals("添加成功", toast());

        JsonObject held = null;
        for (JsonElement e : server.sites()) {
            if ("示例网点四分部".equals(e.getAsJsonObject().get("name").getAsString())) {
                held = e.getAsJsonObject();
            }
        }
        assertNotNull(held);
        assertEquals("1001", held.get("parentSiteId").getAsString());
        assertEquals("13800000031", held.get("leaderTel").getAsString());
        assertEquals("示例快递", held.get("companyName").getAsString());
        assertEquals(county.getSelectedItem().toString().equals("东城区") ? "110101" : "110102",
                held.get("area2Id").getAsString());
    }

    /** Taps the row of the dialog's list that shows that text. */
    private void pick(ListView list, String text) {
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        View v = find(list, text);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }
}
