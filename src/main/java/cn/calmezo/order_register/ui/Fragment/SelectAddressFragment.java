/*
 * Shows a bottom-anchored dialog with three linked wheels for choosing a province, city and
 * district from an XML asset, and reports the choice as a comma-joined string. onCreateView builds
 * the view once, parses the asset into name lists and maps keyed by province and city, then fills
 * the wheels. updateCities and updateDistricts push each change down to the lower wheels and keep
 * the selected fields in step. After the first layout, applyInitialAddress moves the wheels toward
 * an "address" argument, and onChanged continues that cascade using defaultCity and defaultCounty.
 * Confirm passes the selection to the listener and closes the dialog.
 */
package cn.calmezo.order_register.ui.Fragment;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.region.CityModel;
import cn.calmezo.order_register.region.DistrictModel;
import cn.calmezo.order_register.region.ProvinceModel;
import cn.calmezo.order_register.region.RegionXmlHandler;
import cn.calmezo.order_register.widget.wheel.OnWheelChangedListener;
import cn.calmezo.order_register.widget.wheel.WheelView;
import cn.calmezo.order_register.widget.wheel.adapters.ArrayWheelAdapter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class SelectAddressFragment extends DialogFragment implements View.OnClickListener, OnWheelChangedListener {

    private View rootView;

    private TextView sel_addr_tv_title;
    private TextView sel_addr_tv_cancel;
    private TextView sel_addr_tv_confirm;

    private WheelView mProvince;
    private WheelView mCity;
    private WheelView mCounty;

    protected List<String> provinceNames;

    /**
     * cityMap maps a province name to its city names. countyMap is keyed by city name alone, so
     * cities that share a name in different provinces share one entry, and the last one parsed
     * wins.
     */
    protected Map<String, List<String>> cityMap = new HashMap<>();
    protected Map<String, List<String>> countyMap = new HashMap<>();
    /**
     * Keyed by city name joined directly to district name; for example, city "A" and district "B"
     * give the key "AB".
     */
    protected Map<String, String> zipcodeMap = new HashMap<>();

    protected String selectedProvince;
    protected String selectedCity;
    protected String selectedCounty;
    protected String selectedZipcode;

    /**
     * Filled from the "address" argument and never cleared here, so every later province or city
     * change also tries to select them again.
     */
    private String defaultCity;
    private String defaultCounty;

    private OnAddressSelectedListener onAddressSelectedListener;

    public interface OnAddressSelectedListener {
        void onAddressSelected(String address);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The style is set before super creates the dialog, so the created dialog uses it.
        setStyle(STYLE_NO_TITLE, R.style.bottom_dialog_style);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only once and reused whenever the view is created again; onDestroyView
        // detaches it from its old parent so it can be attached again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_select_address, container, false);

            initViews();
            setupWheels();
            bindListeners();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Waits for the first layout so the wheels are measured before the animated scroll. The
        // listener removes itself on its first call, so applyInitialAddress runs once per
        // attachment; below API 16 the older method name is used.
        mProvince.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mProvince.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mProvince.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                applyInitialAddress();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs in onStart because the dialog window exists by then; it stretches the window to
        // full width and anchors it to the bottom.
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(attributes);
    }

    private void initViews() {
        sel_addr_tv_title = (TextView) rootView.findViewById(R.id.sel_addr_tv_title);
        sel_addr_tv_cancel = (TextView) rootView.findViewById(R.id.sel_addr_tv_cancel);
        sel_addr_tv_confirm = (TextView) rootView.findViewById(R.id.sel_addr_tv_confirm);

        mProvince = (WheelView) rootView.findViewById(R.id.sel_addr_wv_province);
        mCity = (WheelView) rootView.findViewById(R.id.sel_addr_wv_city);
        mCounty = (WheelView) rootView.findViewById(R.id.sel_addr_wv_district);
    }

    private void setupWheels() {
        // The title text is the tag the fragment was shown with.
        sel_addr_tv_title.setText(getTag());
        loadProvinceData();

        // Must come after loadProvinceData, which fills provinceNames; updateCities then fills the
        // city and district wheels for the province at index 0.
        mProvince.setViewAdapter(new ArrayWheelAdapter<Object>(getContext(), provinceNames.toArray()));
        // 设置可见条目数量
        mProvince.setVisibleItems(7);
        mCity.setVisibleItems(7);
        mCounty.setVisibleItems(7);
        updateCities();
    }

    private void bindListeners() {
        sel_addr_tv_cancel.setOnClickListener(this);
        sel_addr_tv_confirm.setOnClickListener(this);

        mProvince.addChangingListener(this);
        mCity.addChangingListener(this);
        mCounty.addChangingListener(this);
    }

    /**
     * Moves only the highest wheel that differs from the argument, and onChanged moves the lower
     * ones. Example: with "P,C,D" and a different current province, only the province wheel is
     * set; its change selects C, and that change selects D. The placeholder "请选择" counts as no
     * address.
     */
    private void applyInitialAddress() {
        Bundle args = getArguments();
        if (args != null) {
            String address = args.getString("address");
            if (!TextUtils.isEmpty(address) && !"请选择".equals(address)) {
                String[] addressArray = address.split(",");
                String province = addressArray[0];
                if (addressArray.length >= 2) {
                    defaultCity = addressArray[1];
                }
                if (addressArray.length >= 3) {
                    defaultCounty = addressArray[2];
                }
                if (!TextUtils.isEmpty(province)) {
                    if (!province.equals(selectedProvince)) {
                        mProvince.setCurrentItem(provinceNames.indexOf(province), true);
                    } else {
                        if (!TextUtils.isEmpty(defaultCity)) {
                            if (!defaultCity.equals(selectedCity)) {
                                mCity.setCurrentItem(cityMap.get(selectedProvince).indexOf(defaultCity), true);
                            } else {
                                if (!TextUtils.isEmpty(defaultCounty)) {
                                    if (!defaultCounty.equals(selectedCounty)) {
                                        mCounty.setCurrentItem(countyMap.get(selectedCity).indexOf(defaultCounty), true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sel_addr_tv_cancel:
                dismiss();
                break;
            case R.id.sel_addr_tv_confirm:
                // When no listener is set, confirm does nothing and the dialog stays open.
                if (onAddressSelectedListener != null) {
                    String address = selectedProvince + "," + selectedCity + "," + selectedCounty;
                    // Drops one trailing comma left by an empty district; for example "P,C,"
                    // becomes "P,C".
                    if (address.charAt(address.length() - 1) == ',') {
                        address = address.substring(0, address.length() - 1);
                    }
                    onAddressSelectedListener.onAddressSelected(address);
                    dismiss();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // Each upper wheel's change rebuilds the wheels below it before the default is applied, so
        // the index lookup uses the new lists.
        if (wheel == mProvince) {
            updateCities();

            if (!TextUtils.isEmpty(defaultCity)) {
                mCity.setCurrentItem(cityMap.get(selectedProvince).indexOf(defaultCity), true);
            }

        } else if (wheel == mCity) {
            updateDistricts();

            if (!TextUtils.isEmpty(defaultCounty)) {
                mCounty.setCurrentItem(countyMap.get(selectedCity).indexOf(defaultCounty), true);
            }

        } else if (wheel == mCounty) {
            // Reads the district name by its new index, then finds the zipcode with the
            // city-plus-district key.
            selectedCounty = countyMap.get(selectedCity).get(newValue);
            selectedZipcode = zipcodeMap.get(selectedCity + selectedCounty);
        }
    }

    /**
     * 加载省市区数据
     */
    protected void loadProvinceData() {
        // 数据在assets下的province_data.xml文件里面
        AssetManager asset = getContext().getAssets();
        // Parses the asset with SAX through RegionXmlHandler. Any Throwable is printed and
        // swallowed, so the maps keep whatever was filled before the error.
        try {
            InputStream input = asset.open("province_data.xml");
            // 创建一个解析xml的工厂对象
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // 解析xml
            SAXParser parser = spf.newSAXParser();
            RegionXmlHandler handler = new RegionXmlHandler();
            parser.parse(input, handler);
            input.close();

            // 获取解析出来的数据
            List<ProvinceModel> provinceList = handler.getProvinces();

            // The starting selection is the first province, its first city and that city's first
            // district.
            if (provinceList != null && !provinceList.isEmpty()) {
                selectedProvince = provinceList.get(0).getName();
                List<CityModel> cityList = provinceList.get(0).getCityList();
                if (cityList != null && !cityList.isEmpty()) {
                    selectedCity = cityList.get(0).getName();
                    List<DistrictModel> counties = cityList.get(0).getDistrictList();
                    selectedCounty = counties.get(0).getName();
                    selectedZipcode = counties.get(0).getZipcode();
                }
            }

            // Walks every province, city and district once, filling the name list and the three
            // maps used by the wheels.
            provinceNames = new ArrayList<>();

            // 遍历所有省的数据
            for (int i = 0; i < provinceList.size(); i++) {
                provinceNames.add(provinceList.get(i).getName());
                List<CityModel> cityList = provinceList.get(i).getCityList();
                List<String> cityNames = new ArrayList<>();
                // 遍历省下面的所有市的数据
                for (int j = 0; j < cityList.size(); j++) {
                    cityNames.add(cityList.get(j).getName());
                    List<DistrictModel> countyList = cityList.get(j).getDistrictList();
                    List<String> countyNames = new ArrayList<>();
                    // 遍历市下面所有区/县的数据
                    for (int k = 0; k < countyList.size(); k++) {
                        // 区/县对应的邮编，保存到zipcodeMap
                        zipcodeMap.put(cityNames.get(j) + countyList.get(k).getName(), countyList.get(k).getZipcode());
                        countyNames.add(countyList.get(k).getName());
                    }
                    countyMap.put(cityNames.get(j), countyNames);
                }
                cityMap.put(provinceList.get(i).getName(), cityNames);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void updateCities() {
        // An unknown province gets an empty city list. The city wheel is reset to index 0, and the
        // change is passed down to the districts.
        int pCurrent = mProvince.getCurrentItem();
        selectedProvince = provinceNames.get(pCurrent);
        List<String> cities = cityMap.get(selectedProvince);
        if (cities == null) {
            cities = new ArrayList<>();
        }

        mCity.setViewAdapter(new ArrayWheelAdapter<Object>(getContext(), cities.toArray()));
        mCity.setCurrentItem(0);
        updateDistricts();
    }

    private void updateDistricts() {
        int cCurrent = mCity.getCurrentItem();
        selectedCity = cityMap.get(selectedProvince).get(cCurrent);
        List<String> districts = countyMap.get(selectedCity);
        // A city with no districts gets a single empty entry, so the wheel shows one blank item
        // and selectedCounty becomes "", which confirm turns into a trailing comma and removes.
        if (districts == null || districts.isEmpty()) {
            districts = new ArrayList<>();
            districts.add("");
        }
        mCounty.setViewAdapter(new ArrayWheelAdapter<Object>(getContext(), districts.toArray()));
        mCounty.setCurrentItem(0);
        selectedCounty = districts.get(0);
        selectedZipcode = zipcodeMap.get(selectedCity + selectedCounty);
    }

    /**
     * 将根视图从父布局中移除
     */
    @Override
    public void onDestroyView() {
        // Detaches the kept root view from the old dialog's container so onCreateView can return
        // it again.
        super.onDestroyView();
        if (rootView != null) {
            ViewParent parent = rootView.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(rootView);
            }
        }
    }

    /**
     * Must be set before confirm is tapped; otherwise the choice is not delivered.
     */
    public void setOnAddressSelectedListener(OnAddressSelectedListener listener) {
        this.onAddressSelectedListener = listener;
    }
}
