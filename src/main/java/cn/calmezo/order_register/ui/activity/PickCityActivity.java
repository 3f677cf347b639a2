/*
 * Lets the user find a city by typing and returns the chosen one to the caller. Each change that
 * leaves a non-empty key queries CityInfoDao.searchCities and puts a fresh adapter on the grid.
 * Clearing the filter hides the results panel. Tapping a row returns RESULT_OK with addrId and a
 * full name and finishes the activity. The back button finishes without setting a result.
 */
package cn.calmezo.order_register.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.adapter.BaseListAdapter;
import cn.calmezo.order_register.adapter.ViewHolder;
import cn.calmezo.order_register.db.CityInfoDao;
import cn.calmezo.order_register.entities.CityInfoPlus;
import cn.calmezo.order_register.widget.ClearEditText;

import java.util.List;

public class PickCityActivity extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_list);
        initViews();
    }

    private void initViews() {
        //返回按钮
        LinearLayout backLayout = (LinearLayout) this.findViewById(R.id.leftBackBt);

        final GridView list = (GridView) findViewById(R.id.list_view_search);

        final LinearLayout llSearch = (LinearLayout) findViewById(R.id.llSearchCity);
        final ClearEditText etFilter = (ClearEditText) findViewById(R.id.etFilter);

        etFilter.setFocusable(true);

        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PickCityActivity.this.finish();
            }
        });

        etFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String key = s.toString();
                // A new adapter is built on every change, so the grid shows only the latest
                // query's matches. An empty key skips the query, and the last adapter stays in
                // place behind the hidden panel.
                if(!TextUtils.isEmpty(key)){
                    llSearch.setVisibility(View.VISIBLE);
                    List<CityInfoPlus> cities = CityInfoDao.searchCities(key);
                    list.setAdapter(new BaseListAdapter<CityInfoPlus>(getApplicationContext(),
                            cities, R.layout.search_city_list_item) {
                        @Override
                        public void convert(ViewHolder holder, final CityInfoPlus data) {
                            // The row shows the province short name, but the returned name uses
                            // the full province name.
                            holder.setText(R.id.tvProvinceName,data.getpShortName());
                            holder.setText(R.id.tvCityName, data.getCname());
                            holder.setText(R.id.tvDistrictName, data.getDname());
                            holder.setOnClickListener(R.id.llCityName,new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent();
                                    Bundle bundle = new Bundle();
                                    String city;
                                    // The name joins province, city and district with no
                                    // separator. For example, P, C and D give PCD, and with an
                                    // empty district the result is PC.
                                    if (TextUtils.isEmpty(data.getDname())) {
                                        city = data.getCname();
                                    }else {
                                        city = data.getCname()+data.getDname();
                                    }
                                    bundle.putString("addrId", data.getAddrId());
                                    bundle.putString("name", data.getPname() + city);
                                    intent.putExtras(bundle);
                                    // The caller receives addrId and name as extras in its
                                    // onActivityResult.
                                    PickCityActivity.this.setResult(RESULT_OK, intent);
                                    PickCityActivity.this.finish();
                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Hiding is done here, because the branch in onTextChanged only handles a
                // non-empty key.
                if(TextUtils.isEmpty(s.toString())){
                    llSearch.setVisibility(View.GONE);
                }
            }
        });

    }
}
