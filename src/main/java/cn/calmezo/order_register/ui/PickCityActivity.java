/*
 * Picks a city or district by search. Each change in the filter text queries CityInfoDao and shows
 * the matches in a grid. A tap on a match returns its addrId and display name to the caller with
 * RESULT_OK and closes the screen. The back button closes the screen without setting a result. The
 * listener classes are static and hold the Activity passed in rather than the outer instance.
 */
package cn.calmezo.order_register.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.adapter.BaseListAdapter;
import cn.calmezo.order_register.adapter.ViewHolder;
import cn.calmezo.order_register.db.CityInfoDao;
import cn.calmezo.order_register.entities.CityInfoPlus;

import java.util.List;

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
        GridView gvSearch = (GridView) findViewById(R.id.list_view_search);
        LinearLayout llSearch = (LinearLayout) findViewById(R.id.llSearchCity);
        EditText edFilter = (EditText) findViewById(R.id.etFilter);
        edFilter.setFocusable(true);
        leftBackBt.setOnClickListener(new PickCityBackListener(this));
        // Every text change in the filter goes to CitySearchWatcher, which is given llSearch and
        // gvSearch.
        edFilter.addTextChangedListener(new CitySearchWatcher(this, llSearch, gvSearch));
    }

    /**
     * 返回按钮：关闭本页。
     */
    static class PickCityBackListener implements View.OnClickListener {
        private final Activity activity;

        PickCityBackListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.finish();
        }
    }

    /**
     * 按输入的文字搜索城市和区县，结果显示在gvSearch中；点中一项时把addrId和名称交回调用方。
     */
    static class CitySearchWatcher implements TextWatcher {
        /**
         * Used for the application context of each new adapter, and for setResult and finish when
         * a row is picked.
         */
        private final Activity activity;
        /**
         * Container of the result grid; it is shown while the filter has text and hidden once the
         * text is cleared.
         */
        private final LinearLayout llSearch;
        private final GridView gvSearch;

        CitySearchWatcher(Activity activity, LinearLayout llSearch, GridView gvSearch) {
            this.activity = activity;
            this.llSearch = llSearch;
            this.gvSearch = gvSearch;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * Each non-empty change runs a new search and replaces the grid's adapter, so the grid
         * shows results for the whole current text. An empty text does nothing here;
         * afterTextChanged hides the results.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String key = s.toString();
            if (!TextUtils.isEmpty(key)) {
                llSearch.setVisibility(View.VISIBLE);
                List<CityInfoPlus> cities = CityInfoDao.searchCities(key);
                gvSearch.setAdapter(new BaseListAdapter<CityInfoPlus>(activity.getApplicationContext(),
                        cities, R.layout.search_city_list_item) {
                    @Override
                    public void convert(ViewHolder holder, final CityInfoPlus data) {
                        // Each row shows the province short name, city and district, and a tap
                        // anywhere on llCityName picks that row.
                        holder.setText(R.id.tvProvinceName, data.getpShortName());
                        holder.setText(R.id.tvCityName, data.getCname());
                        holder.setText(R.id.tvDistrictName, data.getDname());
                        holder.setOnClickListener(R.id.llCityName, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 名称为省+市，有区县时再加区县
                                String city;
                                // For example, province "浙江省", city "杭州市" and district "西湖区" give
                                // the name "浙江省杭州市西湖区"; with no district the name is "浙江省杭州市".
                                if (TextUtils.isEmpty(data.getDname())) {
                                    city = data.getCname();
                                } else {
                                    city = data.getCname() + data.getDname();
                                }
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putString("addrId", data.getAddrId());
                                // The returned name starts with getPname, not the short province
                                // name shown in the row.
                                bundle.putString("name", data.getPname() + city);
                                intent.putExtras(bundle);
                                activity.setResult(RESULT_OK, intent);
                                activity.finish();
                            }
                        });
                    }
                });
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // 清空输入时隐藏搜索结果
            if (TextUtils.isEmpty(s.toString())) {
                llSearch.setVisibility(View.GONE);
            }
        }
    }
}
