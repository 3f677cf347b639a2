package cn.calmezo.order_register.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import cn.calmezo.order_register.R;

/**
 * This is a plain Activity, not BaseActivity, so it sets its own content view in onCreate.
 */
public class PickCityActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_list);
        setupSearch();
    }

    /**
     * 设置返回按钮和城市搜索。
     */
    private void setupSearch() {
        LinearLayout leftBackBt = (LinearLayout) findViewById(R.id.leftBackBt);
        GridView gvHot = (GridView) findViewById(R.id.list_view_search);
        LinearLayout llSearch = (LinearLayout) findViewById(R.id.llSearchCity);
        EditText edFilter = (EditText) findViewById(R.id.etFilter);
        edFilter.setFocusable(true);
        leftBackBt.setOnClickListener(new PickCityBackListener(this));
        // Every text change in the filter goes to CitySearchWatcher, which is given llSearch and
        // gvHot.
        edFilter.addTextChangedListener(new CitySearchWatcher(this, llSearch, gvHot));
    }
}
