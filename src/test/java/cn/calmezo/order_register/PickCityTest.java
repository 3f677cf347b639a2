/*
 * Opens the city picker, types a city into its filter and checks the listed rows: a city-level row
 * with an empty district comes first, then one row per district. Tapping a district row ends the
 * picker with RESULT_OK and puts the area id and the full province, city and district name into
 * the result intent.
 */
package cn.calmezo.order_register;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;

import cn.calmezo.order_register.ui.activity.PickCityActivity;

public class PickCityTest extends ManageTestCase {

    @Test
    public void typingListsMatchingCitiesAndPickingReturnsOne() throws Exception {
        Activity pick = launch(PickCityActivity.class);
        ((TextView) pick.findViewById(R.id.etFilter)).setText("杭州");
        // Idles so that whatever the text change queued on the main looper has run before the rows
        // are read.
        idle();
        assertEquals(Arrays.asList("杭州市", "杭州市", "杭州市", "杭州市"), texts(pick, R.id.tvCityName));
        assertEquals(Arrays.asList("", "上城区", "拱墅区", "西湖区"), texts(pick, R.id.tvDistrictName));

        tapRow(pick, R.id.tvDistrictName, "西湖区");
        Intent result = shadowOf(pick).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals("330106", result.getStringExtra("addrId"));
        assertEquals("浙江省杭州市西湖区", result.getStringExtra("name"));
    }
}
