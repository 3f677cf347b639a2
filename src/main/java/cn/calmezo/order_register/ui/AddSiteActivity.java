/*
 * Collects the details of a new site, fills in its area from cascading city, county and area
 * spinners, and submits it as a Site through SiteApi. initList starts the area and express-company
 * loads, and the results arrive through the LoadCallback methods. onAreasLoaded builds the spinner
 * arrays from the first AreaUnit, and the nested selection listeners swap adapters as the user
 * picks. The type dialog writes the site type into the shared site field. Submit validates the
 * form, resolves the chosen Area and copies the parent data from the logged-in site. Any load or
 * submit error shows a dialog whose confirm button closes the page.
 */
package cn.calmezo.order_register.ui;

import android.app.Dialog;
import android.content.Context;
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
import cn.calmezo.order_register.core.BaseActivity;
import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.entities.Area;
import cn.calmezo.order_register.entities.AreaUnit;
import cn.calmezo.order_register.entities.ExpressCompany;
import cn.calmezo.order_register.entities.Site;
import cn.calmezo.order_register.network.AreaLoader.LoadCallback;
import cn.calmezo.order_register.network.AreaLoader;
import cn.calmezo.order_register.network.SiteApi.SiteCallback;
import cn.calmezo.order_register.network.SiteApi;
import cn.calmezo.order_register.util.IdCardValidator;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.util.CommonUtils;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.widget.MyEditText;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 添加网点
 */
public class AddSiteActivity extends BaseActivity implements View.OnClickListener, LoadCallback,
		SiteCallback {
	/**
	 * Form inputs whose text is copied into site on submit; the three corporation fields are
	 * optional.
	 */
	private MyEditText siteNameEdit;
	private MyEditText addressEdit;
	private MyEditText leaderTelEdit;
	private MyEditText officeTelEdit;
	private MyEditText corporationNameEdit;
	private MyEditText corporationIdNumEdit;
	private MyEditText corporationTelEdit;
	/**
	 * The spinners form a cascade of city, county and area; the nested listeners replace the
	 * county and area adapters.
	 */
	private Spinner citySpinner;
	Spinner countySpinner;
	Spinner areaSpinner;
	private AreaLoader areaLoader;
	private SiteApi siteSubmitter;
	private Button selectMeButton;
	private Button submitButton;

	/**
	 * Maps each county name to its list of Area objects. It is only filled by onAreasLoaded, and
	 * submit reaches it only after a county has been selected.
	 */
	private Map areaMap;
	private ArrayAdapter cityAdapter;
	ArrayAdapter countyAdapter;
	ArrayAdapter areaAdapter;
	/**
	 * Express companies from the loader with two built-in site types in front; it stays null if
	 * the loader passes null.
	 */
	private List expressList;
	/**
	 * Filled in two places: the type dialog sets the site type and company fields, and the submit
	 * handler sets the rest before submitSite.
	 */
	Site site;
	TextView companyNameView;
	/**
	 * Recreated on each showTypeDialog call; the list item and cancel listeners dismiss whichever
	 * instance is current.
	 */
	Dialog typeDialog;
	private int dialogHeight;
	int pendingRequests = 0;

	@Override
	protected void setLayout() {
		setContentViewWithToolbar(R.layout.activity_add_site, R.string.add_site_title, -1, 0);
		// 用于设置dialog高度，为屏幕高度的80%
		dialogHeight = (int) (getWindowManager().getDefaultDisplay().getHeight() * 0.8);
	}

	@Override
	protected void initViews() {
		citySpinner = (Spinner) findViewById(R.id.city_spinner);
		countySpinner = (Spinner) findViewById(R.id.county_spinner);
		areaSpinner = (Spinner) findViewById(R.id.area_spinner);
		siteNameEdit = (MyEditText) findViewById(R.id.met_site_name);
		addressEdit = (MyEditText) findViewById(R.id.met_address);
		leaderTelEdit = (MyEditText) findViewById(R.id.met_leader_tel);
		officeTelEdit = (MyEditText) findViewById(R.id.met_office_tel);
		companyNameView = (TextView) findViewById(R.id.tv_company_name);
		// Acts as the button that opens the type dialog; validateForm treats its empty text as no
		// type chosen.
		companyNameView.setOnClickListener(this);
		selectMeButton = (Button) findViewById(R.id.bt_select_me);
		selectMeButton.setOnClickListener(this);
		submitButton = (Button) findViewById(R.id.bt_submit);
		submitButton.setOnClickListener(this);
		corporationNameEdit = (MyEditText) findViewById(R.id.met_corporation_name);
		corporationIdNumEdit = (MyEditText) findViewById(R.id.met_corporation_idnum);
		corporationTelEdit = (MyEditText) findViewById(R.id.met_corporation_tel);
	}

	@Override
	protected void initList() {
		// The activity is the loader's listener, so results of both loads come back through
		// onAreasLoaded, onExpressCompaniesLoaded and onAreaLoadFailed.
		areaLoader = AreaLoader.getInstance(this);
		areaLoader.setListener(this);
		areaLoader.loadAreas("http://203.0.113.10:8080/supervision/supervisionApp/areas/municipal");
		areaLoader.loadExpressCompanies();
		siteSubmitter = SiteApi.create(this);
		siteSubmitter.setCallback(this);
		// One Site per screen; the type dialog writes into it before submit does.
		site = new Site();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_select_me:
			// Fills the leader phone with the logged-in account stored under "key_account".
			leaderTelEdit.setText(PreferenceUtils.getInstance(this).getString("key_account"));
			break;
		case R.id.tv_company_name:
			// 显示快递公司选择对话框
			showTypeDialog();
			break;
		case R.id.bt_submit:
			// 提交数据
			if (!validateForm())
				return;
			// Three checks guard the area lookup: a county must be selected, it must map to a
			// non-empty list, and the area spinner must be past its placeholder.
			Object countyObj = countySpinner.getSelectedItem();
			if (countyObj == null) {
				MessageUtils.showToast(this, "请选择辖区派出所！");
				return;
			}
			// Looks up the displayed county name; the "请选择" placeholder is not a key in areaMap,
			// so choosing it yields null and stops the submit.
			List areaList = (List) areaMap.get(countyObj.toString());
			if (areaList == null || areaList.size() == 0) {
				MessageUtils.showToast(this, "请选择辖区派出所！");
				return;
			}
			int areaPosition = areaSpinner.getSelectedItemPosition();
			// -1 means nothing is selected, and 0 is the placeholder row.
			if (areaPosition == -1 || areaPosition == 0) {
				MessageUtils.showToast(this, "请选择辖区派出所！");
				return;
			}
			// Spinner rows are offset by one for the placeholder, so position 3 maps to areaList
			// index 2.
			Area area = (Area) areaList.get(areaPosition - 1);
			site.setName(siteNameEdit.getText());
			site.setAddr(addressEdit.getText());
			site.setLeaderTel(leaderTelEdit.getText());
			site.setOfficeTel(officeTelEdit.getText());
			// Parent site, FAE phone and operator come from the logged-in user's site in
			// MyApplication, so that site must be set before submitting.
			site.setParentSiteId(MyApplication.getInstance().site.getId());// 设置登录用户的网点是上级网点
			site.setParentLeaderId(MyApplication.getInstance().site.getLeaderId());// 设置登录用户是上级网点负责人
			// The level-1 and level-2 ids come from the chosen Area, and the Area's own id becomes
			// the level-3 id.
			site.setArea1Id(area.getLevel1());
			site.setArea2Id(area.getLevel2());
			site.setArea3Id(area.getId());
			site.setFaeTel(MyApplication.getInstance().site.getFaeTel());
			site.setOperatorId(MyApplication.getInstance().site.getLeaderId()); // 操作人ID设置为负责人ID
			site.setOperatorType((byte) 2);
			site.setCorporation(corporationNameEdit.getText());
			site.setCorporationIdNum(corporationIdNumEdit.getText());
			site.setCorporationTel(corporationTelEdit.getText());
			
			// Blocks repeat taps while a submit is in flight. Both onSubmitted and
			// onError re-enable it, so the button stays disabled until one of them runs.
			submitButton.setClickable(false);
			// The outcome arrives through onSubmitted or onError.
			siteSubmitter.submitSite(site);
			break;
		default:
			break;
		}

	}

	// 显示快递公司选择的popup对话框
	private void showTypeDialog() {
		// 创建并设置自定义dialog
		typeDialog = new Dialog(this, R.style.MyDialog);
		typeDialog.setContentView(R.layout.pop_dialog_list);

		TextView titleTv = (TextView) typeDialog.findViewById(R.id.mDialogTitleTv);
		ListView contentLv = (ListView) typeDialog.findViewById(R.id.mContentLv);
		titleTv.setText("选择网点类型");
		// Lists expressList, including the two built-in types; a tap on a row is handled in
		// DialogListAdapter.
		DialogListAdapter adapter = new DialogListAdapter(this, this, expressList,
				R.layout.item_dialog_listview);
		contentLv.setAdapter(adapter);
		// 显示dialog
		typeDialog.show();
		// 设置dialog高度,高度已在setLayout()中计算
		WindowManager.LayoutParams dialogParams = typeDialog.getWindow().getAttributes();
		dialogParams.height = dialogHeight;
		typeDialog.getWindow().setAttributes(dialogParams);
		// 设置关闭按钮的监听器
		Button cancelButton = (Button) typeDialog.findViewById(R.id.mCancelBtn);
		cancelButton.setOnClickListener(new CancelClickListener(this));
	}

	// 成功加载行政区数据
	@Override
	public void onAreasLoaded(List areaUnitList) {
		// A null or empty result is treated as a load failure, which shows the dialog that closes
		// the page.
		if (areaUnitList == null || areaUnitList.size() == 0) {
			showLoadErrorDialog();
			return;
		}
		// Only the first AreaUnit is used, so the city spinner always holds the single name from
		// getCityArea.
		AreaUnit areaUnit = ((AreaUnit) areaUnitList.get(0));
		String countyOrCity = areaUnit.getCityArea();
		areaMap = areaUnit.getAreaMap();
		// An empty map returns before any adapter is set, which leaves all three spinners empty.
		if (areaMap.size() == 0)
			return;

		String[] cityArray = { countyOrCity };

		Set countySet = areaMap.keySet();
		if (countySet.size() == 0)
			return;

		// Arrays are indexed by city, county and area, and the city dimension has size 1 to match
		// cityArray. For counties A and B, countyItems[0] becomes {"请选择", "A", "B"} in key-set
		// order.
		String[][] countyItems = new String[1][countySet.size() + 1]; // 二维数组，用于存放县级行政区的数组
		List countyItemList = new ArrayList();
		countyItemList.add(0, "请选择");
		countyItemList.addAll(1, countySet);
		countyItems[0] = (String[]) countyItemList.toArray(new String[countyItemList.size()]);

		// areaItems[0][i] holds the placeholder plus the area names of county i, while row 0 keeps
		// a one-item placeholder list for when no county is chosen.
		String[][][] areaItems = new String[1][countyItems[0].length][1];// 三维数组存放详细地址数组
		areaItems[0][0][0] = "请选择";
		for (int i = 0; i < countyItems[0].length; i++) {
			String county = countyItems[0][i];
			if (county == null || county.equals("请选择"))
				continue;
			List cityAreaList = (List) areaMap.get(county);
			// One extra slot for the placeholder; for example, 3 areas give a 4-item array. This
			// replaces the one-slot placeholder row.
			String[] areaArray = new String[cityAreaList.size() + 1];
			areaArray[0] = "请选择";
			for (int j = 0; j < cityAreaList.size(); j++) {
				areaArray[j + 1] = ((Area) cityAreaList.get(j)).getName();
			}
			areaItems[0][i] = areaArray;
		}

		// 城市下拉列表
		cityAdapter = new ArrayAdapter(this, R.layout.common_spinner_item, cityArray);
		citySpinner.setAdapter(cityAdapter);
		citySpinner.setSelection(0, true);
		// 县下拉列表
		countyAdapter = new ArrayAdapter(this, R.layout.common_spinner_item, countyItems[0]);// 加载县级行政区数据
		countySpinner.setAdapter(countyAdapter);
		// 地址下拉列表
		areaMap = ((AreaUnit) areaUnitList.get(0)).getAreaMap();
		// The area spinner shows only the placeholder until a county is chosen.
		areaAdapter = new ArrayAdapter(this, R.layout.common_spinner_item, areaItems[0][0]);
		areaSpinner.setAdapter(areaAdapter);
		// 市区下拉列表选择监听
		citySpinner.setOnItemSelectedListener(new CityItemSelectedListener(this, countyItems));
		// 县下拉列表选择监听
		countySpinner.setOnItemSelectedListener(new CountyItemSelectedListener(this, countyItems, areaItems));
	}

	@Override
	public void onSitesLoaded(List sites) {
	}

	@Override
	public void onExpressCompaniesLoaded(List expressList) {
		// The built-in entries go in front of the loaded companies at positions 0 and 1.
		// DialogListAdapter recognises them by these exact names to set site types 2 and 3. A null
		// list leaves expressList unchanged.
		if (expressList != null) {
			this.expressList = expressList;
			ExpressCompany company = new ExpressCompany();
			company.setId("expressCompany");
			company.setName("个体物流公司");
			ExpressCompany agentPoint = new ExpressCompany();
			agentPoint.setId("expressAgent");
			agentPoint.setName("物流/快递代理点");
			this.expressList.add(0, company);
			this.expressList.add(1, agentPoint);
		}
		
	}

	/**
	 * Shows the dialog whose confirm button finishes the activity.
	 */
	public void onAreaLoadFailed(String msg) {
		showLoadErrorDialog();
	}

	@Override
	public void onSubmitted() {
		// Re-enables the button that the submit handler disabled, then closes the page.
		submitButton.setClickable(true);
		MessageUtils.showToast(this, "添加成功");
		finish();
		
	}

	@Override
	public void onError(String msg) {
		// Re-enables submit, then shows the same error dialog as a failed area load, whose confirm
		// closes the page.
		submitButton.setClickable(true);
		onAreaLoadFailed(msg);
	}

	private void showLoadErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("连接服务器失败，无法获取辖区数据，请检查网络。");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new ErrorDialogListener(this));
		builder.create().show();
	}
	
	/**
	 * Checks run in order and stop at the first failure, which shows a toast and usually focuses
	 * the field. Name, address, leader phone (also format-checked) and site type are required,
	 * while the corporation ID and phone are checked only when filled in.
	 */
	private boolean validateForm(){
		if (TextUtils.isEmpty(siteNameEdit.getText())) {
			MessageUtils.showToast(this, "网点名称不能为空！");
			siteNameEdit.setText(siteNameEdit.getText().trim());
			siteNameEdit.requestFocus();
			return false;
		}
		if (TextUtils.isEmpty(addressEdit.getText())) {
			MessageUtils.showToast(this, "站点地址不能为空！");
			addressEdit.setText(addressEdit.getText().trim());
			addressEdit.requestFocus();
			return false;
		}
		if(TextUtils.isEmpty(leaderTelEdit.getText())){
			MessageUtils.showToast(this, "负责人手机号码不能为空！");
			leaderTelEdit.setText(leaderTelEdit.getText().trim());
			leaderTelEdit.requestFocus();
			return false;
		}
		if (!CommonUtils.isPhoneNumber(leaderTelEdit.getText())) {
			MessageUtils.showToast(this, "负责人手机号码格式不正确！");
			leaderTelEdit.setText(leaderTelEdit.getText().trim());
			leaderTelEdit.requestFocus();
			return false;
		}
		
		// With no type chosen yet, the dialog is reopened so the user can pick one.
		if(TextUtils.isEmpty(companyNameView.getText())){
			MessageUtils.showToast(this, "请选择网点类型！");
			showTypeDialog();
			return false;
		}
		
		if (!TextUtils.isEmpty(corporationIdNumEdit.getText())) {
			try {
				// A non-empty returned message means the number is invalid. A ParseException is
				// reported with a generic format toast instead.
				String error = IdCardValidator.validate(corporationIdNumEdit.getText());
				if (!TextUtils.isEmpty(error)) {
					MessageUtils.showToast(this, error);
					corporationIdNumEdit.setText(corporationIdNumEdit.getText().trim());
					corporationIdNumEdit.requestFocus();
					return false;
				}
			} catch (ParseException e) {
				MessageUtils.showToast(this, "法人身份证号码格式有误！");
				return false;
			}
		}
		if (!TextUtils.isEmpty(corporationTelEdit.getText())) {
			if (!CommonUtils.isPhoneNumber(corporationTelEdit.getText())) {
				corporationTelEdit.setText(corporationTelEdit.getText().trim());
				corporationTelEdit.requestFocus();
				MessageUtils.showToast(this, "法人手机号码格式有误！");
				return false;
			}
		}
		
		
		
		return true;
	}


	// 网点类型列表：选中一项即设为网点类型并关闭对话框
	static class DialogListAdapter extends BaseListAdapter<ExpressCompany> {
		private AddSiteActivity activity;

		DialogListAdapter(Context context, AddSiteActivity activity, List<ExpressCompany> items, int layoutId) {
			super(context, items, layoutId);
			this.activity = activity;
		}

		/**
		 * Each row shows a company name. A tap copies the name into companyNameView and sets the
		 * site type: 2 or 3 for the built-in names, and 1 for a loaded company, which also stores
		 * that company's name and id.
		 */
		@Override
		public void convert(ViewHolder holder, final ExpressCompany company) {
			holder.setText(R.id.mItemTv, company.getName());
			holder.setOnClickListener(R.id.mListItemLayout, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.companyNameView.setText(company.getName());
					// only a loaded company sets the company name and id; the built-in types leave them empty
					activity.site.setCompanyName(null);
					activity.site.setCompanyId(null);
					if (TextUtils.equals(company.getName(), "个体物流公司")) {
						activity.site.setSiteType((byte) 2);
					} else if (TextUtils.equals(company.getName(), "物流/快递代理点")) {
						activity.site.setSiteType((byte) 3);
					} else {
						activity.site.setSiteType((byte) 1);
						activity.site.setCompanyName(company.getName());
						activity.site.setCompanyId(company.getId());
					}
					// Closes the dialog instance stored on the activity, the one showTypeDialog
					// last created.
					activity.typeDialog.dismiss();
				}
			});
		}
	}

	// 关闭网点类型对话框
	static class CancelClickListener implements View.OnClickListener {
		private AddSiteActivity activity;

		CancelClickListener(AddSiteActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Dismisses the activity's current typeDialog.
			activity.typeDialog.dismiss();
		}
	}

	// 选中城市：县下拉列表换成该城市的县
	static class CityItemSelectedListener implements AdapterView.OnItemSelectedListener {
		private AddSiteActivity activity;
		private String[][] countyItems;

		CityItemSelectedListener(AddSiteActivity activity, String[][] countyItems) {
			this.activity = activity;
			this.countyItems = countyItems;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// position indexes the first dimension of countyItems; onAreasLoaded builds a single
			// city row, so only position 0 occurs. Setting a new adapter also resets the county
			// selection.
			activity.countyAdapter = new ArrayAdapter(activity, R.layout.common_spinner_item, countyItems[position]);
			activity.countySpinner.setAdapter(activity.countyAdapter);
			// A city with no counties also empties the area spinner.
			if (countyItems[position].length == 0) {
				activity.areaAdapter = new ArrayAdapter(activity, R.layout.common_spinner_item, new String[0]);
				activity.areaSpinner.setAdapter(activity.areaAdapter);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	// 选中县：派出所下拉列表换成该县的派出所
	static class CountyItemSelectedListener implements AdapterView.OnItemSelectedListener {
		private AddSiteActivity activity;
		private String[][] countyItems;
		private String[][][] areaItems;

		CountyItemSelectedListener(AddSiteActivity activity, String[][] countyItems, String[][][] areaItems) {
			this.activity = activity;
			this.countyItems = countyItems;
			this.areaItems = areaItems;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			int city = activity.citySpinner.getSelectedItemPosition();
			// For the county placeholder, the area list holds only "请选择" when real counties exist.
			// Any other position uses areaItems, so position 2 gives the second county's
			// placeholder and area names.
			if (position == 0 && countyItems[city].length > 1) {
				activity.areaAdapter = new ArrayAdapter(activity, R.layout.common_spinner_item, new String[] { "请选择" });
			} else {
				activity.areaAdapter = new ArrayAdapter(activity, R.layout.common_spinner_item, areaItems[city][position]);
			}
			activity.areaSpinner.setAdapter(activity.areaAdapter);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	// 辖区数据加载失败：确认后关闭页面
	static class ErrorDialogListener implements DialogInterface.OnClickListener {
		private AddSiteActivity activity;

		ErrorDialogListener(AddSiteActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Any confirm on the error dialog closes the page, because it cannot work without area
			// data.
			activity.finish();
		}
	}

}
