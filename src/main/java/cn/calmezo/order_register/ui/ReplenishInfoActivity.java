/*
 * Collects a user's ID card details and, for role 1, the details of their site, then submits both.
 * initList fills the form from the site and user cached in MyApplication, locks each site field
 * that already holds a value, and starts the area and company loads. Their callbacks build the
 * city, county and town spinners and the company list. On submit, validateAndSave checks the form
 * and writes it into the shared userInfo and site objects, and a confirm dialog then leads to the
 * avatar upload. onUploaded saves through SiteApi or UserService depending on role, and success
 * ends in onSubmitted, which stores the profile back in the application and opens the home screen.
 * The static nested listeners keep a reference to this activity and read or write its
 * package-visible fields directly.
 */
package cn.calmezo.order_register.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.adapter.BaseListAdapter;
import cn.calmezo.order_register.adapter.ViewHolder;
import cn.calmezo.order_register.core.AppLifecycleTracker;
import cn.calmezo.order_register.core.BaseActivity;
import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.entities.Area;
import cn.calmezo.order_register.entities.AreaUnit;
import cn.calmezo.order_register.entities.ExpressCompany;
import cn.calmezo.order_register.entities.Site;
import cn.calmezo.order_register.entities.UserInfo;
import cn.calmezo.order_register.network.PicUploader.UploadCallback;
import cn.calmezo.order_register.network.AreaLoader.LoadCallback;
import cn.calmezo.order_register.network.AreaLoader;
import cn.calmezo.order_register.network.PicUploader;
import cn.calmezo.order_register.network.SiteApi.SiteCallback;
import cn.calmezo.order_register.network.SiteApi;
import cn.calmezo.order_register.network.UserService;
import cn.calmezo.order_register.util.AppUtils;
import cn.calmezo.order_register.util.StringUtils;
import cn.calmezo.order_register.util.ImageUtils;
import cn.calmezo.order_register.util.Crypto;
import cn.calmezo.order_register.util.IdCardValidator;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.util.CommonUtils;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.widget.MyEditText;

import com.umeng.analytics.MobclickAgent;

import exocr.exocrengine.EXIDCardResult;
import exocr.idcard.CaptureActivity;

import java.lang.reflect.Array;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The activity itself is the upload, area-load and site callback, so those services report
 * straight into the methods below; the user service gets nested callback objects instead.
 */
public class ReplenishInfoActivity extends BaseActivity implements View.OnClickListener,
        UploadCallback, LoadCallback, SiteCallback {

    private MyEditText siteNameEt;
    private MyEditText addressEt;
    private MyEditText leaderTelEt;
    private MyEditText officeTelEt;
    private MyEditText corporationNameEt;
    private MyEditText corporationIdNumEt;
    private MyEditText corporationTelEt;
    private MyEditText nameEt;
    private MyEditText genderEt;
    private MyEditText nationEt;
    private MyEditText birthdayEt;
    private MyEditText birthplaceEt;
    private MyEditText pidEt;
    TextView companyNameTv;
    private MyEditText newPasswordEt;
    private MyEditText newPassword2Et;

    private ImageView scanIv;
    private ImageView avatarIv;
    Button submitBt;

    private AreaLoader areaLoader;
    private SiteApi siteUserPresenter;
    private UserService userPresenter;
    PicUploader picUploader;

    /**
     * userInfo and site are the same objects held by MyApplication, so the form edits them in
     * place; onSubmitted assigns them back to the application after success.
     */
    UserInfo userInfo;
    Site site;
    /**
     * Stays null until onExpressCompaniesLoaded receives a non-null list; the company dialog shows
     * whatever this holds when it opens.
     */
    private List expressCompanyList;
    Dialog companyTypeDialog;
    /**
     * Height for the company dialog, fixed once in setLayout as 80% of the display height.
     */
    private int dialogHeight;

    /**
     * Maps each county name to its list of Area towns, taken from the first AreaUnit;
     * validateAndSave looks up the chosen county here to turn a town position into an Area.
     */
    private Map areaMap;
    private Spinner citySpinner;
    Spinner countySpinner;
    Spinner areaSpinner;
    private ArrayAdapter cityAdapter;
    ArrayAdapter countyAdapter;
    ArrayAdapter areaAdapter;
    /**
     * Index of the last city chosen, used as the first index into the town array; with a single
     * city it stays 0.
     */
    int cityPosition = 0;

    @Override
    protected void setLayout() {
        setContentViewWithToolbar(R.layout.activity_replenish_site_info, R.string.replenish_title, -1, 3);
        Display display = getWindowManager().getDefaultDisplay();
        // The fraction is truncated to an int, e.g. a 1920 px display gives 1536 and a 1001 px
        // display gives 800.
        dialogHeight = (int) (display.getHeight() * 0.8);
    }

    @Override
    protected void initViews() {
        citySpinner = (Spinner) findViewById(R.id.city_spinner);
        countySpinner = (Spinner) findViewById(R.id.county_spinner);
        areaSpinner = (Spinner) findViewById(R.id.area_spinner);

        newPasswordEt = (MyEditText) findViewById(R.id.met_new_password);
        newPassword2Et = (MyEditText) findViewById(R.id.met_new_password2);

        siteNameEt = (MyEditText) findViewById(R.id.met_site_name);
        addressEt = (MyEditText) findViewById(R.id.met_set_address);
        leaderTelEt = (MyEditText) findViewById(R.id.met_leader_tel);
        officeTelEt = (MyEditText) findViewById(R.id.met_office_tel);
        companyNameTv = (TextView) findViewById(R.id.tv_company_name);
        companyNameTv.setOnClickListener(this);

        nameEt = (MyEditText) findViewById(R.id.replenish_info_edt_name);
        genderEt = (MyEditText) findViewById(R.id.replenish_info_edt_sex);
        nationEt = (MyEditText) findViewById(R.id.replenish_info_edt_nation);
        birthdayEt = (MyEditText) findViewById(R.id.replenish_info_edt_birth_date);
        birthplaceEt = (MyEditText) findViewById(R.id.replenish_info_edt_birth_place);
        pidEt = (MyEditText) findViewById(R.id.replenish_info_id_num);

        scanIv = (ImageView) findViewById(R.id.iv_scan);
        scanIv.setOnClickListener(this);
        avatarIv = (ImageView) findViewById(R.id.replenish_info_iv_avatar);
        submitBt = (Button) findViewById(R.id.bt_submit);
        submitBt.setOnClickListener(this);

        corporationNameEt = (MyEditText) findViewById(R.id.met_corporation_name);
        corporationIdNumEt = (MyEditText) findViewById(R.id.met_corporation_idnum);
        corporationTelEt = (MyEditText) findViewById(R.id.met_corporation_tel);
    }

    @Override
    protected void initList() {
        // Both loads report back to this activity, in onAreasLoaded and onExpressCompaniesLoaded,
        // so the spinners and company list exist only after those callbacks run.
        areaLoader = AreaLoader.getInstance(this);
        areaLoader.setListener(this);
        areaLoader.loadAreas("http://server.example:8080/supervision/supervisionApp/areas/municipal");
        areaLoader.loadExpressCompanies();

        siteUserPresenter = SiteApi.create(this);
        siteUserPresenter.setCallback(this);

        userPresenter = UserService.getInstance(this);
        // Until a registration starts, this callback only forwards errors to onSubmitFailed;
        // onUploaded replaces it with HeadPicUploadListener.
        userPresenter.setListener(new ExpressCompanyPresenterCallback(this));

        picUploader = PicUploader.getInstance(this);
        picUploader.setListener(this);

        // This expects the application to hold a site already, because its getters are called
        // below without a null check.
        site = MyApplication.getInstance().site;
        // Each site field is shown and locked only when its value is non-empty and not the literal
        // text "null"; otherwise it stays blank and editable.
        if (!TextUtils.isEmpty(site.getName()) && !TextUtils.equals(site.getName(), "null")) {
            siteNameEt.setText(site.getName());
            siteNameEt.setEnabled(false);
        }
        if (!TextUtils.isEmpty(site.getAddr()) && !TextUtils.equals(site.getAddr(), "null")) {
            addressEt.setText(site.getAddr());
            addressEt.setEnabled(false);
        }
        if (!TextUtils.isEmpty(site.getLeaderTel()) && !TextUtils.equals(site.getLeaderTel(), "null")) {
            leaderTelEt.setText(site.getLeaderTel());
            leaderTelEt.setEnabled(false);
        }
        if (!TextUtils.isEmpty(site.getOfficeTel()) && !TextUtils.equals(site.getOfficeTel(), "null")) {
            officeTelEt.setText(site.getOfficeTel());
            officeTelEt.setEnabled(false);
        }

        if (!TextUtils.isEmpty(site.getCorporation()) && !TextUtils.equals(site.getCorporation(), "null")) {
            corporationNameEt.setText(site.getCorporation());
            corporationNameEt.setEnabled(false);
        }
        if (!TextUtils.isEmpty(site.getCorporationIdNum()) && !TextUtils.equals(site.getCorporationIdNum(), "null")) {
            corporationIdNumEt.setText(site.getCorporationIdNum());
            corporationIdNumEt.setEnabled(false);
        }
        if (!TextUtils.isEmpty(site.getCorporationTel()) && !TextUtils.equals(site.getCorporationTel(), "null")) {
            corporationTelEt.setText(site.getCorporationTel());
            corporationTelEt.setEnabled(false);
        }

        userInfo = MyApplication.getInstance().userInfo;

        // Role 0 may not edit the site: its fields are locked and the corporation fields hidden,
        // though validateForm still checks the site name, address and leader phone shown in the
        // form.
        if (userInfo.getRole() == 0) {
            siteNameEt.setEnabled(false);
            addressEt.setEnabled(false);
            leaderTelEt.setEnabled(false);
            officeTelEt.setEnabled(false);
            companyNameTv.setEnabled(false);
            corporationNameEt.setVisibility(View.GONE);
            corporationIdNumEt.setVisibility(View.GONE);
            corporationTelEt.setVisibility(View.GONE);
        }
        // Type 1 shows the stored company name, while types 2 and 3 show the same two labels that
        // onExpressCompaniesLoaded adds to the list, so CompanyTypeAdapter can map a label back to
        // its type. A type 1 site with no company name stays selectable.
        if (site.getSiteType() == 1 && !TextUtils.isEmpty(site.getCompanyName())) {
            companyNameTv.setText(site.getCompanyName());
            companyNameTv.setEnabled(false);

        }
        if (site.getSiteType() == 2) {
            companyNameTv.setText("个体物流公司");
            companyNameTv.setEnabled(false);

        }
        if (site.getSiteType() == 3) {
            companyNameTv.setText("物流/快递代理点");
            companyNameTv.setEnabled(false);

        }
    }

    @Override
    public void onAreasLoaded(List areas) {
        // A null or empty result means no area data, so the error dialog is shown, and its OK
        // button closes this screen.
        if (areas == null || areas.size() == 0) {
            showNetworkError();
            return;
        }
        // Only the first unit is read; it supplies the one city name and the county-to-town map.
        AreaUnit area = (AreaUnit) areas.get(0);
        String cityArea = area.getCityArea();
        areaMap = area.getAreaMap();

        if (areaMap.size() == 0) {
            return;
        }

        // The city spinner always gets exactly one entry, so its position can only be 0.
        String[] city = new String[]{cityArea};
        String[][] countyArr;

        List keys = new ArrayList();
        Set keySet = areaMap.keySet();
        if (keySet.size() != 0) {
            // Array.newInstance with dimensions 1 and n+1 builds a String[1][n+1], e.g.
            // String[1][4] for three counties; the row is replaced a few lines below anyway.
            countyArr = (String[][]) Array.newInstance(String.class, 1, keySet.size() + 1);
        } else {
            return;
        }
        // Without a stored county id a placeholder is put first so no real county is chosen by
        // default, e.g. keys A and B become [请选择, A, B]; with a county id the list is just [A, B].
        if (!TextUtils.isEmpty(site.getArea2Id())) {
            keys.addAll(0, keySet);
        } else {
            keys.add(0, "请选择");
            keys.addAll(1, keySet);
        }
        // The row is rebuilt to the exact size of keys, so it has n entries when a county id
        // exists and n+1 when the placeholder was added.
        countyArr[0] = (String[]) keys.toArray(new String[keys.size()]);

        // Row i holds the towns for county i, so its index must stay aligned with countyArr[0].
        // The one-slot rows are replaced in the loop for every real county. Only the "请选择" county
        // row keeps its preallocated array, with just its slot set.
        String[][][] townArr = (String[][][]) Array.newInstance(String.class, 1, countyArr[0].length, 1);
        // Without a stored town id, the placeholder county's town list is just the placeholder
        // itself.
        if (TextUtils.isEmpty(site.getArea3Id())) {
            townArr[0][0][0] = "请选择";
        }
        for (int i = 0; i < countyArr[0].length; i++) {
            String county = countyArr[0][i];
            // Skipping the placeholder leaves its preallocated one-slot row in place; real
            // counties always get a new row.
            if (county == null || county.equals("请选择")) {
                continue;
            }
            List townList = (List) areaMap.get(county);
            // Without a stored town id, each list starts with a placeholder, so spinner position
            // equals list index plus one; e.g. towns [X, Y] become [请选择, X, Y], and picking Y
            // gives position 2, which validateAndSave turns back into index 1.
            if (TextUtils.isEmpty(site.getArea3Id())) {
                String[] townArray = new String[townList.size() + 1];
                townArray[0] = "请选择";
                for (int j = 0; j < townList.size(); j++) {
                    townArray[j + 1] = ((Area) townList.get(j)).getName();
                }
                townArr[0][i] = townArray;
            } else {
                // With a stored town id, only the first town of each county is offered, so spinner
                // position 0 maps straight to areaList index 0.
                String[] townArray = new String[1];
                townArray[0] = ((Area) townList.get(0)).getName();
                townArr[0][i] = townArray;
            }
        }

        cityAdapter = new ArrayAdapter(this, R.layout.common_spinner_item, city);
        citySpinner.setAdapter(cityAdapter);
        // When the site already has an id at a level, entry 0 is selected explicitly; with a
        // stored id that entry is a real value rather than the placeholder.
        if (!TextUtils.isEmpty(site.getArea1Id())) {
            citySpinner.setSelection(0, true);
        }

        countyAdapter = new ArrayAdapter(this, R.layout.common_spinner_item, countyArr[0]);
        countySpinner.setAdapter(countyAdapter);
        if (!TextUtils.isEmpty(site.getArea2Id())) {
            countySpinner.setSelection(0, true);
        }

        // The first town list shown belongs to county row 0, matching the county spinner's default
        // position.
        areaAdapter = new ArrayAdapter(this, R.layout.common_spinner_item, townArr[0][0]);
        areaSpinner.setAdapter(areaAdapter);
        if (!TextUtils.isEmpty(site.getArea3Id())) {
            areaSpinner.setSelection(0, true);
        }

        // The listeners index the same arrays built above by spinner position, so those arrays and
        // the adapters' item order must stay aligned.
        citySpinner.setOnItemSelectedListener(new CitySelectedListener(this, countyArr));

        countySpinner.setOnItemSelectedListener(new CountySelectedListener(this, townArr));
    }

    private void showCompanyTypeDialog() {
        // A new dialog is built on every call and kept in companyTypeDialog, so the item tap and
        // cancel listeners can dismiss the one currently open.
        companyTypeDialog = new Dialog(this, R.style.MyDialog);
        companyTypeDialog.setContentView(R.layout.pop_dialog_list);

        TextView titleTv = (TextView) companyTypeDialog.findViewById(R.id.mDialogTitleTv);
        titleTv.setText("选择网点类型");

        ListView dialogLv = (ListView) companyTypeDialog.findViewById(R.id.mContentLv);
        // The adapter gets the activity so that a tapped row can set the site type and close this
        // dialog.
        ListAdapter adapter = new CompanyTypeAdapter(this, this, expressCompanyList,
                R.layout.item_dialog_listview);
        dialogLv.setAdapter(adapter);

        companyTypeDialog.show();
        // The height is set once the dialog has been shown, using the value computed in setLayout.
        WindowManager.LayoutParams lp = companyTypeDialog.getWindow().getAttributes();
        lp.height = dialogHeight; //这里改变我们的高度
        companyTypeDialog.getWindow().setAttributes(lp);

        Button cancelBtn = (Button) companyTypeDialog.findViewById(R.id.mCancelBtn);
        cancelBtn.setOnClickListener(new CompanyDialogCancelListener(this));
    }

    @Override
    public void onExpressCompaniesLoaded(List companies) {
        // A null result leaves the list as it was. Otherwise two entries with fixed ids are
        // inserted into the received list at positions 0 and 1, e.g. [C1, C2] becomes [个体物流公司,
        // 物流/快递代理点, C1, C2].
        if (companies != null) {
            expressCompanyList = companies;
            ExpressCompany expressCompany = new ExpressCompany();
            expressCompany.setId("expressCompany");
            expressCompany.setName("个体物流公司");
            ExpressCompany expressAgent = new ExpressCompany();
            expressAgent.setId("expressAgent");
            expressAgent.setName("物流/快递代理点");
            expressCompanyList.add(0, expressCompany);
            expressCompanyList.add(1, expressAgent);
        }
    }

    @Override
    public void onError(String msg) {
        // Any error reported to this callback shows the same area-loading message, and confirming
        // it closes the screen.
        showNetworkError();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_company_name:
                showCompanyTypeDialog();
                break;

            case R.id.bt_submit:
                // The confirm dialog opens only after validateAndSave has passed and has already
                // written the form into userInfo and site.
                if (validateAndSave()) {
                    showConfirmDialog();
                }
                break;

            case R.id.iv_scan:
                startIdCardScan();
                break;
        }
    }

    /**
     * 提交个人信息前，显示模态对话框进行确认
     */
    private void showConfirmDialog() {
        final Dialog dialog = new Dialog(activity, R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_confirm_idcard);
        TextView infoTv = (TextView) dialog.findViewById(R.id.confirmidcard_tv_info);
        // The arguments fill the format placeholders of the string resource in order: name, ID
        // number, account and site name.
        infoTv.setText(String.format(getString(R.string.replenish_employee_info),
                nameEt.getText(), pidEt.getText(), userInfo.getAccount(), site.getName()));
        dialog.findViewById(R.id.confirmidcard_btn_cancel)
                .setOnClickListener(new ConfirmDialogCancelListener(this, dialog));
        dialog.findViewById(R.id.confirmidcard_btn_confirm).setOnClickListener
                (new ConfirmDialogConfirmListener(this, dialog));
        // Not cancelable, so only the cancel or confirm button can close it.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Validate input data to check if they are all filled and have right format.
     * If data are all right, save data to member var objects to upload to server.
     *
     * @return true if all input data are right and otherwise, false.
     */
    private boolean validateAndSave() {
        // Leaving both password fields blank keeps the current password. Any entry requires both
        // to match and to have at least 6 characters, and a failure clears both; e.g. "abc12"
        // twice fails on length 5.
        String newPwdStr = newPasswordEt.getText();
        String newPwd2Str = newPassword2Et.getText();
        if (!TextUtils.isEmpty(newPwdStr) || !TextUtils.isEmpty(newPwd2Str)) {
            // 如果修改了密码，先检查新密码的格式
            if (!TextUtils.equals(newPwdStr, newPwd2Str)) {
                MessageUtils.showToast(this, "两次输入密码不一致！");
                newPasswordEt.setText("");
                newPassword2Et.setText("");
                newPasswordEt.requestFocus();
                return false;
            } else if (newPwdStr.length() < 6) {
                MessageUtils.showToast(this, "新密码长度至少为6位！");
                newPasswordEt.setText("");
                newPassword2Et.setText("");
                newPasswordEt.requestFocus();
                return false;
            } else {
                userInfo.setPwd(newPwdStr);
            }
        }
        // The password is checked and stored before the form; if the form check then fails,
        // userInfo keeps the new password.
        if (!validateForm()) {
            return false;
        }

        // 物流服务部员工只需填写基本信息
        if (userInfo.getRole() == 1) {
            Object countyItem = countySpinner.getSelectedItem();
            Object areaItem = areaSpinner.getSelectedItem();
            // Both spinners empty means no area data ever loaded, which differs from the user not
            // having chosen yet.
            if (countyItem == null && areaItem == null) {
                MessageUtils.showToast(this, "无法获取网点辖区信息，请与技术支持人员联系。");
                return false;
            } else {
                countyItem = countySpinner.getSelectedItem();
                if (countyItem == null) {
                    MessageUtils.showToast(this, "请选择辖区派出所！");
                    return false;
                }
                // The placeholder county has no key in areaMap, so choosing it yields null here
                // and the same prompt as an unchosen town.
                List areaList = (List) areaMap.get(countyItem.toString());
                if (areaList == null || areaList.size() == 0) {
                    MessageUtils.showToast(this, "请选择辖区派出所！");
                    return false;
                }
                int pos = areaSpinner.getSelectedItemPosition();
                Area selectedArea = null;
                // Position -1 means the town spinner has nothing selected.
                if (pos == -1) {
                    MessageUtils.showToast(this, "请选择辖区派出所！");
                    return false;
                } else if (TextUtils.isEmpty(site.getArea3Id()) && pos == 0) {
                    MessageUtils.showToast(this, "请选择辖区派出所！");
                    return false;
                } else {
                    if (TextUtils.isEmpty(site.getArea3Id())) {
                        // Shifts past the placeholder, e.g. position 1 becomes index 0, the first
                        // real town.
                        pos--;
                        selectedArea = (Area) areaList.get(pos);
                    } else {
                        selectedArea = (Area) areaList.get(pos);
                    }
                }
                // The three area ids all come from the single chosen Area, which carries its own
                // upper levels.
                site.setArea1Id(selectedArea.getLevel1());
                site.setArea2Id(selectedArea.getLevel2());
                site.setArea3Id(selectedArea.getId());
            }
            // The form values are copied even for locked fields, which still hold their prefilled
            // text.
            site.setName(siteNameEt.getText());
            site.setAddr(addressEt.getText());
            site.setLeaderTel(leaderTelEt.getText());
            site.setLeaderName(nameEt.getText());
            site.setOfficeTel(officeTelEt.getText());
            site.setCorporation(corporationNameEt.getText());
            site.setCorporationIdNum(corporationIdNumEt.getText());
            site.setCorporationTel(corporationTelEt.getText());
        }

        userInfo.setName(nameEt.getText());
        // "男" maps to 1 and any other text to 2; validateForm has already allowed only "男" or "女".
        userInfo.setGender(TextUtils.equals(genderEt.getText(), "男") ? (byte) 1 : (byte) 2);
        userInfo.setNation(nationEt.getText());
        userInfo.setBirthday(birthdayEt.getText());
        userInfo.setNativePlace(birthplaceEt.getText());
        userInfo.setIdNum(pidEt.getText());
        // The tag holds the photo file saved after a scan. It stays null if no scan filled it.
        userInfo.setHeadPicUrl((String) avatarIv.getTag());
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the one used by startIdCardScan, so only the scan result is handled
        // here.
        if (resultCode == RESULT_OK && requestCode == 1) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                EXIDCardResult result = (EXIDCardResult) bundle.getParcelable("exocr.idcard.scanResult");
                if (result != null) {
                    //身份证正面
                    MessageUtils.logDebug(result.c());
                    // Only this branch fills the form; any other result type is only logged.
                    if (result.n == 1) {
                        nameEt.setText(result.p);
                        genderEt.setText(result.q);
                        nationEt.setText(result.s);
                        pidEt.setText(result.o);
                        birthdayEt.setText(result.t);
                        birthplaceEt.setText(result.r);
                        Bitmap bitmap = CaptureActivity.d;
                        avatarIv.setImageBitmap(bitmap);
                        // The saved file's path goes into the view's tag, where validateAndSave
                        // reads it for the head picture.
                        String avatarPath = ImageUtils.saveBitmap(bitmap, 60, 100, 120);
                        avatarIv.setTag(avatarPath);

                        // The filled fields are made editable or clickable so the user can correct
                        // the scanned text before submitting.
                        nameEt.setEnabled(true);
                        nationEt.setEnabled(true);
                        pidEt.setEnabled(true);
                        birthplaceEt.setEnabled(true);
                        genderEt.setClickable(true);
                        birthdayEt.setClickable(true);
                    } else {
                        MessageUtils.logDebug("capture type = 2");
                    }
                }
            }
        }
    }

    /**
     * 调用身份证识别识别模块
     */
    private void startIdCardScan() {
        Intent i = new Intent(this, CaptureActivity.class);
        // The request code must stay in step with the check in onActivityResult.
        i.putExtra("ShouldFront", true);
        startActivityForResult(i, 1);
    }

    @Override
    public void onSitesLoaded(List list) {

    }

    @Override
    public void onSubmitted() {
        // Lets the button take presses again once the save has finished.
        submitBt.setClickable(true);
        // The submitted objects become the application's current site and user, so later screens
        // see the new data.
        MyApplication.getInstance().site = site;
        MyApplication.getInstance().userInfo = userInfo;
        // password in cache is ciphered!
        PreferenceUtils.getInstance(this).putString("key_password",
                Crypto.encrypt(userInfo.getPwd()));

        AppLifecycleTracker.getInstance().setState(2);
        PreferenceUtils.getInstance(this).putBoolean("always_online", true);

        // Reports the sign-in to the analytics agent with the user's account.
        MobclickAgent.onProfileSignIn(MyApplication.getInstance().userInfo.getAccount());

        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so going back from home does not
        // return to the form.
        finish();
    }

    /**
     * Only the submit button is re-enabled; the form keeps its input for another try.
     */
    public void onSubmitFailed(String msg) {
        submitBt.setClickable(true);
    }

    @Override
    public void onUploaded(String picUrl) {
        // Role 1 saves the site and user together through SiteApi. Other roles register
        // through UserService, with any new password the form set, and a dedicated callback,
        // which replaces the companies callback set in initList.
        userInfo.setHeadPicUrl(picUrl);
        if (userInfo.getRole() == 1) {
            siteUserPresenter.saveSite(site, userInfo);
            siteUserPresenter.setCallback(this);
        } else {
            // The listener is swapped before addUser starts, so that call's outcome reaches
            // HeadPicUploadListener.
            userPresenter.setListener(new HeadPicUploadListener(this));
            userPresenter.addUser(userInfo, newPasswordEt.getText());
        }
    }

    @Override
    public void onUploadFailed(String msg) {
        // A failed avatar upload re-enables the button and then logs the user out to the home
        // screen.
        submitBt.setClickable(true);
        AppUtils.logoutToHome(this);
    }

    /**
     * 网络错误提示
     */
    private void showNetworkError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("连接服务器失败，无法获取辖区数据，请检查网络。");
        builder.setTitle("提示");
        // The OK listener finishes the activity, so every error routed here ends this screen.
        builder.setPositiveButton("确认", new AlertOkListener(this));
        builder.create().show();
    }

    /**
     * 检查表格输入格式
     */
    private boolean validateForm() {
        // 检查站点信息格式：站点名、地址、负责人电话、公司类型、法人身份证和法人电话
        if (TextUtils.isEmpty(siteNameEt.getText())) {
            // name
            MessageUtils.showToast(this, "网点名称不能为空！");
            // Checks stop at the first failure, which shows a toast and moves focus to the failing
            // field.
            siteNameEt.setText(siteNameEt.getText().trim());
            siteNameEt.requestFocus();
            return false;
        } else if (TextUtils.isEmpty(addressEt.getText())) {
            // address
            MessageUtils.showToast(this, "站点地址不能为空！");
            addressEt.setText(addressEt.getText().trim());
            addressEt.requestFocus();
            return false;
        }
        if (TextUtils.isEmpty(leaderTelEt.getText())) {
            // A blank leader phone falls back to the site's stored number, which is then held to
            // the same format check as typed input.
            if (TextUtils.isEmpty(site.getLeaderTel())) {
                // leader tel
                MessageUtils.showToast(this, "负责人手机号码不能为空！");
                leaderTelEt.requestFocus();
                return false;
            } else {
                leaderTelEt.setText(site.getLeaderTel());
            }
        }
        if (!CommonUtils.isPhoneNumber(leaderTelEt.getText())) {
            // leader tel
            MessageUtils.showToast(this, "负责人手机号码格式不正确！");
            leaderTelEt.setText(leaderTelEt.getText().trim());
            leaderTelEt.requestFocus();
            return false;
        } else if (TextUtils.equals(companyNameTv.getText(), "请选择")) {
            // company type
            MessageUtils.showToast(this, "请选择所属公司！");
            showCompanyTypeDialog();
            return false;
        }
        // The corporation ID is optional and is checked only when given. A ParseException shows a
        // toast and fails validation.
        if (!TextUtils.isEmpty(corporationIdNumEt.getText())) {
            try {
                String msg = IdCardValidator.validate(corporationIdNumEt.getText());
                if (!TextUtils.isEmpty(msg)) {
                    // corporation id num
                    MessageUtils.showToast(this, msg);
                    corporationIdNumEt.setText(corporationIdNumEt.getText().trim());
                    corporationIdNumEt.requestFocus();
                    return false;
                }
            } catch (ParseException e) {
                MessageUtils.showToast(this, "法人身份证号码格式有误！");
                return false;
            }
        }
        // The corporation phone is optional and is format-checked only when something is entered.
        if (!TextUtils.isEmpty(corporationTelEt.getText())
                && !CommonUtils.isPhoneNumber(corporationTelEt.getText())) {
            // corporation tel
            corporationTelEt.setText(corporationTelEt.getText().trim());
            corporationTelEt.requestFocus();
            MessageUtils.showToast(this, "法人手机号码格式有误！");
            return false;
        }

        // 检查身份证信息格式：身份证号、姓名、民族、性别、出生日期和出生地
        try {
            // A non-empty message from the validator means the ID number was rejected, and that
            // message is shown as is.
            String msg = IdCardValidator.validate(pidEt.getText());
            if (!TextUtils.isEmpty(msg)) {
                // pid
                MessageUtils.showToast(this, msg);
                return false;
            } else if (TextUtils.isEmpty(nameEt.getText())) {
                // name
                MessageUtils.showToast(this, "身份证信息不完整！");
                nameEt.setText(nameEt.getText().trim());
                nameEt.requestFocus();
                return false;
            } else if (TextUtils.isEmpty(nationEt.getText())) {
                // nation
                MessageUtils.showToast(this, "身份证信息不完整！");
                nationEt.setText(nationEt.getText().trim());
                nationEt.requestFocus();
                return false;
            } else if (TextUtils.isEmpty(genderEt.getText())) {
                // gender
                MessageUtils.showToast(this, "身份证信息不完整！");
                genderEt.setText(genderEt.getText().trim());
                genderEt.requestFocus();
                return false;
            } else if (!"男".equals(genderEt.getText())
                    && !"女".equals(genderEt.getText())) {
                MessageUtils.showToast(this, "身份证性别错误！");
                genderEt.setText("");
                genderEt.requestFocus();
                return false;
            } else if (TextUtils.isEmpty(birthdayEt.getText())) {
                // birthday
                MessageUtils.showToast(this, "身份证信息不完整！");
                birthdayEt.requestFocus();
                return false;
            } else if (!StringUtils.isBirthdayMatch(birthdayEt.getText().trim(),
                    pidEt.getText())) {
                // check if birthday is consistent with pid
                MessageUtils.showToast(this, "身份证出生日期和身份证号不匹配！");
                birthdayEt.requestFocus();
                return false;
            } else if (TextUtils.isEmpty(birthplaceEt.getText())) {
                // birthplace
                MessageUtils.showToast(this, "身份证信息不完整！");
                birthplaceEt.setText(birthplaceEt.getText().trim());
                birthplaceEt.requestFocus();
                return false;
            }
        } catch (ParseException e) {
            MessageUtils.showToast(this, "身份证号码格式有误！");
            return false;
        }

        // True only when every check above has passed; no field value is changed apart from the
        // trims and fallback noted above.
        return true;
    }

    // The city chosen: the county spinner shows that city's counties.
    static class CitySelectedListener implements AdapterView.OnItemSelectedListener {
        private ReplenishInfoActivity activity;
        private String[][] countyArr;

        CitySelectedListener(ReplenishInfoActivity activity, String[][] countyArr) {
            this.activity = activity;
            this.countyArr = countyArr;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Storing the position here lets CountySelectedListener pick the matching row of the
            // town array.
            activity.cityPosition = position;
            // countyArr has one row per city, and there is only one city, so position is 0 here.
            activity.countyAdapter = new ArrayAdapter(activity, R.layout.common_spinner_item, countyArr[position]);
            activity.countySpinner.setAdapter(activity.countyAdapter);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    // The county chosen: the town spinner shows that county's police stations.
    static class CountySelectedListener implements AdapterView.OnItemSelectedListener {
        private ReplenishInfoActivity activity;
        private String[][][] townArr;

        CountySelectedListener(ReplenishInfoActivity activity, String[][][] townArr) {
            this.activity = activity;
            this.townArr = townArr;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The county position indexes the same order as countyArr[0], so it selects that
            // county's town list.
            activity.areaAdapter = new ArrayAdapter(activity, R.layout.common_spinner_item,
                    townArr[activity.cityPosition][position]);
            activity.areaSpinner.setAdapter(activity.areaAdapter);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    // The company list: a tap sets the site type (and company) and closes the dialog.
    static class CompanyTypeAdapter extends BaseListAdapter<ExpressCompany> {
        private ReplenishInfoActivity activity;

        CompanyTypeAdapter(Context context, ReplenishInfoActivity activity, List<ExpressCompany> items,
                int layoutId) {
            super(context, items, layoutId);
            this.activity = activity;
        }

        @Override
        public void convert(ViewHolder holder, final ExpressCompany company) {
            holder.setText(R.id.mItemTv, company.getName());
            holder.setOnClickListener(R.id.mListItemLayout, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.companyNameTv.setText(company.getName());
                    // The two labels added in onExpressCompaniesLoaded map to types 2 and 3; any
                    // other row is a real company, so its name and id are stored with type 1.
                    if (TextUtils.equals(company.getName(), "个体物流公司")) {
                        activity.site.setSiteType((byte) 2);
                    } else if (TextUtils.equals(company.getName(), "物流/快递代理点")) {
                        activity.site.setSiteType((byte) 3);
                    } else {
                        activity.site.setSiteType((byte) 1);
                        activity.site.setCompanyName(company.getName());
                        activity.site.setCompanyId(company.getId());
                    }
                    // The dialog stored by showCompanyTypeDialog is closed once the choice is
                    // written to the site.
                    activity.companyTypeDialog.dismiss();
                }
            });
        }
    }

    // Closes the company dialog.
    static class CompanyDialogCancelListener implements View.OnClickListener {
        private ReplenishInfoActivity activity;

        CompanyDialogCancelListener(ReplenishInfoActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Closes the dialog without changing the site type or the label.
            activity.companyTypeDialog.dismiss();
        }
    }

    // The area data could not be loaded: confirming closes the screen.
    static class AlertOkListener implements DialogInterface.OnClickListener {
        private ReplenishInfoActivity activity;

        AlertOkListener(ReplenishInfoActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Finishing is the only way out of the error dialog, so the form is never shown
            // without area data.
            activity.finish();
        }
    }

    // Closes the confirm dialog.
    static class ConfirmDialogCancelListener implements View.OnClickListener {
        private Dialog dialog;

        ConfirmDialogCancelListener(ReplenishInfoActivity activity, Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
        }
    }

    // Confirmed: the avatar is uploaded first; onUploaded then saves the profile.
    static class ConfirmDialogConfirmListener implements View.OnClickListener {
        private ReplenishInfoActivity activity;
        private Dialog dialog;

        ConfirmDialogConfirmListener(ReplenishInfoActivity activity, Dialog dialog) {
            this.activity = activity;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            // Uploads the file path that validateAndSave copied from the avatar tag; when it
            // succeeds, onUploaded carries on with the save.
            dialog.dismiss();
            activity.picUploader.uploadPic(activity.userInfo.getHeadPicUrl());
        }
    }

    // The user service's callback until a registration replaces it.
    static class ExpressCompanyPresenterCallback implements UserService.UserCallback {
        private ReplenishInfoActivity activity;

        ExpressCompanyPresenterCallback(ReplenishInfoActivity activity) {
            this.activity = activity;
        }

        /**
         * This callback has no use for site lists or completion; it only handles errors.
         */
        @Override
        public void onSitesLoaded(List<UserInfo> users, Site site) {
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(String error) {
            // A user service error re-enables the submit button.
            activity.onSubmitFailed(error);
        }
    }

    // The registration of a user other than a site leader, after the avatar upload.
    static class HeadPicUploadListener implements UserService.UserCallback {
        private ReplenishInfoActivity activity;

        HeadPicUploadListener(ReplenishInfoActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSitesLoaded(List<UserInfo> users, Site site) {
        }

        @Override
        public void onCompleted() {
            // A completed registration takes the same success path as a site save: store, mark
            // online and open home.
            activity.onSubmitted();
        }

        @Override
        public void onError(String error) {
            // A failed registration re-enables the submit button.
            activity.onSubmitFailed(error);
        }
    }
}
