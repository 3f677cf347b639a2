/*
 * Registers a new site beneath the site held by MyApplication. Loading starts in initList:
 * AreaLoader callbacks fill the three area spinners and the company list, and SiteApi reports how
 * a submission ended. One Site object is shared by the company-type dialog, which writes its type
 * and company fields, and by the submit handler, which fills in the rest from the form, the chosen
 * Area and the parent site before sending it. The submit button is disabled while a request is out
 * and re-enabled by either SiteApi callback. Area errors and submit errors both show a dialog that
 * closes the screen.
 */
package cn.calmezo.order_register.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.adapter.BaseListAdapter;
import cn.calmezo.order_register.adapter.ViewHolder;
import cn.calmezo.order_register.network.AreaLoader;
import cn.calmezo.order_register.network.SiteApi;
import cn.calmezo.order_register.core.BaseActivity;
import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.util.CommonUtils;
import cn.calmezo.order_register.util.IdCardValidator;
import cn.calmezo.order_register.entities.Area;
import cn.calmezo.order_register.entities.AreaUnit;
import cn.calmezo.order_register.entities.ExpressCompany;
import cn.calmezo.order_register.entities.Site;
import cn.calmezo.order_register.widget.MyEditText;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as its own click listener for the company label and both buttons, and as the callback
 * target of both network helpers, so every load and submit result arrives in this class.
 */
public class AddSiteActivity extends BaseActivity implements
        View.OnClickListener, AreaLoader.LoadCallback, SiteApi.SiteCallback {

    private MyEditText siteNameInput;
    private MyEditText addressInput;
    private MyEditText leaderTelInput;
    private MyEditText officeTelInput;

    private MyEditText corporationNameInput;
    private MyEditText corporationIdInput;
    private MyEditText corporationTelInput;

    private Spinner citySpinner;
    private Spinner countySpinner;
    private Spinner areaSpinner;

    private Button selectMeButton;
    private Button submitButton;

    private AreaLoader areaPresenter;
    private SiteApi sitePresenter;

    /**
     * Filled by onExpressCompaniesLoaded with two built-in site types placed ahead of the loaded
     * companies; the company-type dialog lists exactly this list.
     */
    private List<ExpressCompany> companies;
    /**
     * Maps each county name shown in the county spinner to its list of Area entries. Each list
     * keeps the same order as the station spinner's entries after its placeholder, which is how a
     * spinner position is turned back into an Area on submit.
     */
    private Map<String, List<Area>> areaMap;

    private Dialog dialog;
    /**
     * Window height for the company-type dialog, computed once in setLayout.
     */
    private int dialogHeight;
    private TextView companyNameView;

    private ArrayAdapter<String> cityAdapter;
    private ArrayAdapter<String> countyAdapter;
    private ArrayAdapter<String> areaAdapter;
    /**
     * Row of the county and station tables for the selected city; onAreasLoaded gives the city
     * spinner a single entry, so the index stays 0.
     */
    private int selectedCityIndex = 0;
    /**
     * Created once in initList and filled in place; the company dialog sets type fields before
     * submit, so replacing this object would drop the chosen type.
     */
    private Site site;

    @Override
    protected void setLayout() {
        setContentViewWithToolbar(R.layout.activity_add_site,
                R.string.add_site_title, -1, 0);

        // Eighty percent of the display height, truncated to an int; a 1920-pixel display gives
        // 1536.
        dialogHeight = (int) (getWindowManager().getDefaultDisplay()
                .getHeight() * 0.8);
    }

    @Override
    protected void initViews() {
        citySpinner = (Spinner) findViewById(R.id.city_spinner);
        countySpinner = (Spinner) findViewById(R.id.county_spinner);
        areaSpinner = (Spinner) findViewById(R.id.area_spinner);

        siteNameInput = (MyEditText) findViewById(R.id.met_site_name);
        addressInput = (MyEditText) findViewById(R.id.met_address);
        leaderTelInput = (MyEditText) findViewById(R.id.met_leader_tel);
        officeTelInput = (MyEditText) findViewById(R.id.met_office_tel);
        companyNameView = (TextView) findViewById(R.id.tv_company_name);
        companyNameView.setOnClickListener(this);
        selectMeButton = (Button) findViewById(R.id.bt_select_me);
        selectMeButton.setOnClickListener(this);

        submitButton = (Button) findViewById(R.id.bt_submit);
        submitButton.setOnClickListener(this);

        corporationNameInput = (MyEditText) findViewById(R.id.met_corporation_name);
        corporationIdInput = (MyEditText) findViewById(R.id.met_corporation_idnum);
        corporationTelInput = (MyEditText) findViewById(R.id.met_corporation_tel);
    }

    @Override
    protected void initList() {
        areaPresenter = AreaLoader.getInstance(this);
        // The listener is set before the loads below start, so their results reach onAreasLoaded,
        // onExpressCompaniesLoaded and onAreaLoadError.
        areaPresenter.setListener(this);

        areaPresenter
                .loadAreas("http://server.example:8080/supervision/supervisionApp/areas/municipal");
        areaPresenter.loadExpressCompanies();

        sitePresenter = SiteApi.create(this);
        sitePresenter.setCallback(this);

        site = new Site();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.tv_company_name:
            showCompanyTypeDialog();
            break;

        case R.id.bt_select_me: {
            leaderTelInput.setText(PreferenceUtils.getInstance(this).getString("key_account"));
        }
            break;
        case R.id.bt_submit:
            // Each check below stops the submit with a toast, in this order: form fields, a county
            // selected, that county having stations, then a station other than the placeholder.
            if (validateInput()) {
                Object areaLevel2 = countySpinner.getSelectedItem();
                if (areaLevel2 == null) {
                    MessageUtils.showToast(this, "请选择辖区派出所！");
                    break;
                }

                // Selecting the county placeholder finds no list in areaMap here and ends in the
                // same toast.
                List<Area> areas = areaMap.get(areaLevel2.toString());
                if ((areas == null) || (areas.size() == 0)) {
                    MessageUtils.showToast(this, "请选择辖区派出所！");
                    break;
                }

                // The station spinner holds the placeholder followed by the area names in list
                // order, so position 2 picks areas.get(1); -1 means nothing is selected.
                int pos = areaSpinner.getSelectedItemPosition();
                if ((pos == -1) || (pos == 0)) {
                    MessageUtils.showToast(this, "请选择辖区派出所！");
                    break;
                }
                // position 0 is the "please select" placeholder
                Area area = areas.get(pos - 1);

                site.setName(this.siteNameInput.getText());
                site.setAddr(this.addressInput.getText());
                site.setLeaderTel(this.leaderTelInput.getText());
                site.setOfficeTel(this.officeTelInput.getText());
                // Parent ids, FAE phone and operator id all come from the logged-in site in
                // MyApplication, which must already be set when this screen submits.
                site.setParentSiteId(MyApplication.getInstance().site.getId());
                site.setParentLeaderId(MyApplication.getInstance().site
                        .getLeaderId());

                // All three area ids come from the chosen station Area itself, not from the
                // spinner texts.
                site.setArea1Id(area.getLevel1());
                site.setArea2Id(area.getLevel2());
                site.setArea3Id(area.getId());

                site.setFaeTel(MyApplication.getInstance().site.getFaeTel());
                site.setOperatorId(MyApplication.getInstance().site
                        .getLeaderId());
                site.setOperatorType((byte) 2);

                site.setCorporation(this.corporationNameInput.getText());
                site.setCorporationIdNum(this.corporationIdInput.getText());
                site.setCorporationTel(this.corporationTelInput.getText());

                // Blocks repeated taps while the request is out; onSubmitted and onError make the
                // button clickable again.
                submitButton.setClickable(false);

                sitePresenter.submitSite(site);
            }
            break;
        }
    }

    /**
     * Builds a new dialog on each call and stores it in the dialog field, which the item and
     * cancel handlers dismiss.
     */
    private void showCompanyTypeDialog() {
        dialog = new Dialog(this, R.style.MyDialog);
        dialog.setContentView(R.layout.pop_dialog_list);
        ((TextView) dialog.findViewById(R.id.mDialogTitleTv)).setText("选择网点类型");
        // Adapter
        ListView lvPopDialog = (ListView) dialog.findViewById(R.id.mContentLv);
        // Each row shows a company name. Tapping it copies the name into companyNameView, which
        // validateInput reads to know a type was chosen.
        final BaseListAdapter<ExpressCompany> companyAdapter =
                new BaseListAdapter<ExpressCompany>(this, companies,
                        R.layout.item_dialog_listview) {
                    @Override
                    public void convert(ViewHolder holder,
                            final ExpressCompany company) {
                        holder.setText(R.id.mItemTv, company.getName());
                        holder.setOnClickListener(R.id.mListItemLayout,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        companyNameView.setText(company
                                                .getName());
                                        // These names must match the entries built in
                                        // onExpressCompaniesLoaded. Only a loaded company (type 1)
                                        // sets the company name and id; the built-in types leave
                                        // them empty.
                                        site.setCompanyName(null);
                                        // Both fields are cleared first, so switching from a
                                        // loaded company to a built-in type leaves no company data
                                        // on the shared Site.
                                        site.setCompanyId(null);
                                        // The type follows the displayed name: 个体物流公司 gives 2,
                                        // 物流/快递代理点 gives 3, and any other entry gives 1.
                                        if (TextUtils.equals(company.getName(),
                                                "个体物流公司")) {
                                            site.setSiteType((byte) 2);
                                        } else if (TextUtils.equals(
                                                company.getName(), "物流/快递代理点")) {
                                            site.setSiteType((byte) 3);
                                        } else {
                                            site.setSiteType((byte) 1);
                                            site.setCompanyName(company
                                                    .getName());
                                            site.setCompanyId(company.getId());
                                        }

                                        dialog.dismiss();
                                    }
                                });
                    }
                };

        lvPopDialog.setAdapter(companyAdapter);
        dialog.show();

        // The window height is set from dialogHeight after show, so the dialog occupies that fixed
        // share of the screen.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.height = dialogHeight;
        dialog.getWindow().setAttributes(params);

        dialog.findViewById(R.id.mCancelBtn)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
    }

    @Override
    public void onAreasLoaded(List<AreaUnit> areaUnits) {
        // Missing or empty data counts as a load failure and leads to the dialog that closes the
        // screen.
        if ((areaUnits == null) || (areaUnits.size() == 0)) {
            showAreaErrorDialog();
            return;
        }

        // Only the first unit is used: the city spinner gets its single city name and areaMap gets
        // its county-to-station map.
        AreaUnit unit = areaUnits.get(0);
        String cityAreas[] = { unit.getCityArea() };
        areaMap = unit.getAreaMap();

        // An empty map returns without setting any adapter, leaving the spinners empty; a later
        // submit then stops at the county check because no item is selected.
        if (areaMap.size() == 0) {
            return;
        }

        Set<String> set = areaMap.keySet();
        String[][] areaLevel2List;
        String[][][] areaLevel3List;
        List<String> list;

        if (set.size() == 0) {
            return;
        }

        // The county table has one row per city. Its only row is the placeholder followed by the
        // keys in keySet order, so three counties give four entries.
        areaLevel2List = new String[1][set.size() + 1];
        list = new ArrayList<String>();
        list.add(0, "请选择");
        list.addAll(1, set);
        areaLevel2List[0] = list.toArray(new String[list.size()]);

        // The station table is indexed by city and county. Slot 0 keeps a 50-element array
        // starting with the placeholder; every other slot is replaced below by an array sized to
        // that county's stations.
        areaLevel3List = new String[1][areaLevel2List[0].length][50];
        areaLevel3List[0][0][0] = "请选择";
        for (int i = 0; i < areaLevel2List[0].length; i++) {
            String area2 = areaLevel2List[0][i];

            if ((area2 == null) || (area2.equals("请选择"))) {
                continue;
            }

            // For a county with two stations A and B the row becomes placeholder, A, B, so spinner
            // position k maps to subAreas index k minus 1.
            List<Area> subAreas = areaMap.get(area2);
            String[] area3List = new String[subAreas.size() + 1];
            area3List[0] = "请选择";
            for (int k = 0; k < subAreas.size(); k++) {
                area3List[k + 1] = subAreas.get(k).getName();
            }
            areaLevel3List[0][i] = area3List;
        }

        cityAdapter = new ArrayAdapter<String>(AddSiteActivity.this,
                R.layout.common_spinner_item, cityAreas);
        citySpinner.setAdapter(cityAdapter);
        citySpinner.setSelection(0, true);

        countyAdapter = new ArrayAdapter<String>(AddSiteActivity.this,
                R.layout.common_spinner_item, areaLevel2List[0]);
        countySpinner.setAdapter(countyAdapter);

        areaMap = areaUnits.get(0).getAreaMap();
        areaAdapter = new ArrayAdapter<String>(AddSiteActivity.this,
                R.layout.common_spinner_item, areaLevel3List[0][0]);
        areaSpinner.setAdapter(areaAdapter);

        // Picking a city rebuilds the county spinner from that city's row and records the row in
        // selectedCityIndex; a city without counties also empties the station spinner.
        citySpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                            View view, int pos, long id) {
                        countyAdapter = new ArrayAdapter<String>(
                                AddSiteActivity.this,
                                R.layout.common_spinner_item,
                                areaLevel2List[pos]);
                        countySpinner.setAdapter(countyAdapter);

                        selectedCityIndex = pos;

                        if (areaLevel2List[pos].length == 0) {
                            String noStations[] = {};
                            areaAdapter = new ArrayAdapter<String>(
                                    AddSiteActivity.this,
                                    R.layout.common_spinner_item, noStations);
                            areaSpinner.setAdapter(areaAdapter);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        // Picking the county placeholder while real counties exist shows a single placeholder
        // station. Otherwise the station slot at the same position is shown, which lines up
        // because both tables were built from the same county order.
        countySpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                            View view, int pos, long id) {
                        if ((pos == 0)
                                && (areaLevel2List[selectedCityIndex].length > 1)) {
                            areaAdapter = new ArrayAdapter<String>(
                                    AddSiteActivity.this,
                                    R.layout.common_spinner_item,
                                    new String[] { "请选择" });
                        } else {
                            areaAdapter = new ArrayAdapter<String>(
                                    AddSiteActivity.this,
                                    R.layout.common_spinner_item,
                                    areaLevel3List[selectedCityIndex][pos]);
                        }

                        areaSpinner.setAdapter(areaAdapter);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
    }

    @Override
    public void onExpressCompaniesLoaded(List<ExpressCompany> companies) {
        // A null list is ignored, and companies keeps its previous value.
        if (null != companies) {
            this.companies = companies;
            ExpressCompany individualCompany = new ExpressCompany();
            individualCompany.setId("expressCompany");
            individualCompany.setName("个体物流公司");

            ExpressCompany expressAgent = new ExpressCompany();
            expressAgent.setId("expressAgent");
            expressAgent.setName("物流/快递代理点");

            // The built-in entries are inserted at the head of the list received from AreaLoader,
            // so they appear first in the dialog. Their ids are not copied to the Site, because
            // the dialog clears the company id for these names.
            this.companies.add(0, individualCompany);
            this.companies.add(1, expressAgent);

        }
    }

    /**
     * Every area load failure ends in the same dialog; msg is not shown.
     */
    public void onAreaLoadError(String msg) {
        showAreaErrorDialog();
    }

    @Override
    public void onSubmitted() {
        // Re-enabled before finish, matching the onError path.
        submitButton.setClickable(true);
        MessageUtils.showToast(this, "添加成功");
        finish();
    }

    /**
     * Site lists are not used on this screen.
     */
    @Override
    public void onSitesLoaded(List<Site> sites) {
    }

    @Override
    public void onError(String msg) {
        // A failed submission re-enables the button, then shows the area error dialog, and
        // confirming that dialog closes this screen.
        submitButton.setClickable(true);
        onAreaLoadError(msg);
    }

    /**
     * Built fresh on each call; its only button finishes the activity.
     */
    private void showAreaErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                this);
        builder.setMessage("连接服务器失败，无法获取辖区数据，请检查网络。");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        builder.create().show();
    }

    /**
     * Returns on the first failing check, in form order, after a toast and usually after focusing
     * that field; true means all required fields are filled and any optional ones present are well
     * formed.
     */
    private boolean validateInput() {
        if (TextUtils.isEmpty(this.siteNameInput.getText())) {
            MessageUtils.showToast(this, "网点名称不能为空！");
            this.siteNameInput.setText(this.siteNameInput.getText().trim());
            this.siteNameInput.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(this.addressInput.getText())) {
            MessageUtils.showToast(this, "站点地址不能为空！");
            this.addressInput.setText(this.addressInput.getText().trim());
            this.addressInput.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(this.leaderTelInput.getText())) {
            MessageUtils.showToast(this, "负责人手机号码不能为空！");
            this.leaderTelInput.setText(this.leaderTelInput.getText().trim());
            this.leaderTelInput.requestFocus();
            return false;
        }

        if (!CommonUtils.isPhoneNumber(this.leaderTelInput.getText())) {
            MessageUtils.showToast(this, "负责人手机号码格式不正确！");
            this.leaderTelInput.setText(this.leaderTelInput.getText().trim());
            this.leaderTelInput.requestFocus();
            return false;
        }

        // The company label is the only record that a type was chosen, so an empty label reopens
        // the picker immediately.
        if (TextUtils.isEmpty(companyNameView.getText())) {
            MessageUtils.showToast(this, "请选择网点类型！");
            showCompanyTypeDialog();
            return false;
        }

        // The corporation ID and phone are optional, and each is checked only when it is not
        // empty.
        if (!TextUtils.isEmpty(this.corporationIdInput.getText())) {
            try {
                // returns an error message, or empty when the ID number is valid
                String error = IdCardValidator.validate(this.corporationIdInput.getText());
                if (!TextUtils.isEmpty(error)) {
                    MessageUtils.showToast(this, error);
                    this.corporationIdInput.setText(this.corporationIdInput
                            .getText().trim());
                    this.corporationIdInput.requestFocus();
                    return false;
                }
            } catch (ParseException e) {
                // A parse failure inside the validator is reported as a general format error
                // without moving focus.
                MessageUtils.showToast(this, "法人身份证号码格式有误！");
                return false;
            }
        }

        // Uses the same phone-number check as the leader number.
        if (!TextUtils.isEmpty(this.corporationTelInput.getText())
                && !CommonUtils.isPhoneNumber(this.corporationTelInput
                        .getText())) {

            this.corporationTelInput.setText(this.corporationTelInput.getText()
                    .trim());
            this.corporationTelInput.requestFocus();
            MessageUtils.showToast(this, "法人手机号码格式有误！");
            return false;
        }

        return true;
    }
}
