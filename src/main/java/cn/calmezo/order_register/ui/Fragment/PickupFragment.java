/*
 * Runs one parcel registration form that records either a pickup (receive mode) or a send, chosen
 * by the "send" argument; the "local" person is the one whose ID card is captured. Identity data
 * comes from an ID-card scan, a picked regular customer or manual entry, and photos come back
 * through onActivityResult with each image's file path kept in its ImageView tag. Submitting
 * checks a stored privilege flag, validates the form, builds an OrderInfo and hands it to
 * SubmitHandler, which after a short loading pause either uploads it as a multipart POST or stores
 * it locally. Refused or failed uploads fall back to the local database, and resetInputs then
 * clears the per-order fields, keeping the identity part when continuous entry is on. A shared
 * location helper fills the local address and coordinates once per start.
 */
package cn.calmezo.order_register.ui.Fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.adapter.BaseListAdapter;
import cn.calmezo.order_register.adapter.ViewHolder;
import cn.calmezo.order_register.network.AgentCfgManager;
import cn.calmezo.order_register.network.LoginApi;
import cn.calmezo.order_register.db.OrderRegisterDb;
import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.util.AppUtils;
import cn.calmezo.order_register.util.Crypto;
import cn.calmezo.order_register.util.ImageUtils;
import cn.calmezo.order_register.util.LocationHelper;
import cn.calmezo.order_register.util.PickerDialogs;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.util.StringUtils;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.util.CommonUtils;
import cn.calmezo.order_register.util.IdCardValidator;
import cn.calmezo.order_register.entities.AgentCfg;
import cn.calmezo.order_register.entities.ItemStat;
import cn.calmezo.order_register.entities.OrderInfo;
import cn.calmezo.order_register.entities.VipCustomer;
import cn.calmezo.order_register.ui.activity.LoginActivity;
import cn.calmezo.order_register.ui.activity.VipMngActivity;
import cn.calmezo.order_register.widget.ClearEditText;
import cn.calmezo.order_register.widget.LoadingDialog;
import cn.calmezo.order_register.widget.MyEditText;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.http.client.multipart.MultipartEntity;
import com.lidroid.xutils.http.client.multipart.content.FileBody;
import com.lidroid.xutils.http.client.multipart.content.StringBody;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import exocr.exocrengine.EXIDCardResult;
import exocr.idcard.CaptureActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 收件/寄件登记界面
 */
public class PickupFragment extends Fragment implements View.OnClickListener, AgentCfgManager.AgentCfgCallback, LoginApi.PrivilegeCallback {

    /**
     * Host activity captured in onCreateView; used for toasts, database access and broadcasts.
     */
    private Context context;
    private ImageView avatarView;
    private ImageView goodsPhotoView;
    private ImageView orderPhotoView;
    private MyEditText pidEdit;
    private MyEditText birthdayEdit;
    private MyEditText genderEdit;
    private MyEditText nationEdit;
    private MyEditText birthplaceEdit;
    private ClearEditText remoteDetailEdit;
    private MyEditText localNameEdit;   // 发件人/收件人
    private MyEditText remoteNameEdit; // 收件人/发件人
    private MyEditText oidEdit;
    private ClearEditText localDetailEdit;
    private Button submitButton;
    private ImageView goodsPhotoButton;
    private ImageView wayBillPhotoView;
    /**
     * ID number and phone of the previously built order. With the initial empty values, the first
     * ID scan only clears a phone field that is already empty, which changes nothing.
     */
    private String lastPid = "";
    private String lastTel = "";
    private LoadingDialog loadingDialog;
    /**
     * Customer returned by the regular-customer screen (request 6); validateForm, postOrder and
     * buildOrderInfo read it while fromVip is true.
     */
    private VipCustomer vipCustomer;
    /**
     * True while the identity came from vipCustomer. In that case pidEdit shows a masked number
     * and the birthday and birthplace edits are blank, so submitOrder must not copy those edits
     * into pidText, birthdayText and birthplaceText. An ID scan and the clear dialog set it back
     * to false.
     */
    private boolean fromVip;
    /**
     * Read once from the fragment arguments. True means sending, which swaps the person that the
     * local and remote fields stand for in labels, messages, preference keys and buildOrderInfo.
     */
    private boolean sendMode;
    private MyEditText remoteTelEdit;    // 收件人/发件人 电话
    private MyEditText localTelEdit;     // 发件人/收件人 电话
    private MyEditText carrieCompanyEdit;    // 承运公司

    private Dialog agentDialog;
    /**
     * 80% of the display height in pixels, e.g. 1920 gives 1536; applied to the carrier dialog
     * window after it is shown.
     */
    private int dialogHeight;
    private CheckBox continueCheckBox;
    /**
     * Carrier names for the carrier dialog. Created in onResume only for site type 3 and refilled
     * in onLoaded, so the list exists whenever the carrier field can be clicked.
     */
    private List<String> agentNames;
    /**
     * Used only for the privilege check; its outcome arrives through onPrivilegeChecked.
     */
    private LoginApi orderSubmitter;
    private AgentCfgManager agentManager;
    private MyEditText productNameEdit;
    private MyEditText productNumberEdit;
    private TextView idCardInfoText;    // 身份证信息
    private LinearLayout localAddrLayout;   // 本地地址（发货/收货）
    private LinearLayout remoteAddrLayout;  // 对方地址（收货/发货）
    private TextView localAddrLabel;    // 本地地址标题
    private TextView remoteAddrLabel;   // 对方地址标题
    private TextView localAddrText;
    private TextView remoteAddrText;
    /**
     * Created lazily on first use and then reused, so the selection listener is attached only
     * once.
     */
    private SelectAddressFragment localAddrPicker;  // 本地地址选择器
    private SelectAddressFragment remoteAddrPicker; // 对方地址选择器
    private PreferenceUtils prefs;
    /**
     * File path of the image being captured or picked. takePhoto sets it before launching the
     * camera and onActivityResult compresses from it, so onSaveInstanceState keeps it across
     * recreation.
     */
    private String cameraImagePath;
    SubmitHandler submitHandler;
    /**
     * Runs the two-step submit on the looper that was current when it was created, here the UI
     * thread in onCreateView. The fragment is held through a WeakReference so a delayed message
     * does not keep a destroyed fragment alive; a message that arrives after the fragment is
     * collected is dropped.
     */
    private static class SubmitHandler extends Handler {
        private final WeakReference<PickupFragment> fragmentRef;
        SubmitHandler(PickupFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }
        @Override
        public void handleMessage(Message msg) {
            PickupFragment fragment = fragmentRef.get();
            if (fragment != null) {
                switch (msg.what) {
                    // Step 1, sent by submitOrder: show a cancelable loading dialog, then forward
                    // the same Bundle as message 2 after 1500 ms, so the dialog is visible before
                    // any upload or save starts.
                    case 1:
                        fragment.loadingDialog = new LoadingDialog(fragment.getActivity());
                        fragment.loadingDialog.setCancelable(true);
                        fragment.loadingDialog.setCanceledOnTouchOutside(false);
                        fragment.loadingDialog.show();

                        Bundle data = msg.getData();
                        Message message = new Message();
                        message.setData(data);
                        message.what = 2;
                        fragment.submitHandler.sendMessageDelayed(message, 1500);
                        break;
                    // Step 2: the dialog is dismissed whether or not the user already cancelled
                    // it. The order then goes to the server when MyApplication allows uploading;
                    // otherwise it goes straight to the local database with no toast.
                    case 2:
                        fragment.loadingDialog.dismiss();
                        data = msg.getData();
                        OrderInfo order = (OrderInfo) data.get("post_order");
                        Boolean isMulti = data.getBoolean("isMulti");
                        if (MyApplication.getInstance().canUpload()) {
                            fragment.postOrder(order, isMulti);
                        } else {
                            fragment.onOrderSaved(order, "", isMulti);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Add, delete and update notifications from AgentCfgManager need no handling here; only
     * onLoaded and onError matter.
     */
    @Override
    public void onAdded() {}

    @Override
    public void onDeleted(AgentCfg agentCfg) {}

    @Override
    public void onUpdated() {}

    /**
     * Binds every view, routes clicks to this fragment, restores the continuous-entry checkbox
     * from the preference for this mode and starts location updates. The gender and birthday edits
     * open pickers on click, so they stay non-clickable until setInputEnabled(true).
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        Bundle bundle = getArguments();
        if(bundle != null){
            // Without arguments sendMode stays false and the form runs in receive mode.
            sendMode = bundle.getBoolean("send");   // true 为寄件，false 为收件
        }
        prefs = PreferenceUtils.getInstance(context);
        View layout = inflater.inflate(R.layout.fragment_pickup, container, false);
        carrieCompanyEdit = layout.findViewById(R.id.met_carrie_company);
        oidEdit = layout.findViewById(R.id.mOidMet);
        localNameEdit = layout.findViewById(R.id.pickup_met_local_name);
        localTelEdit = layout.findViewById(R.id.pickup_met_local_tel);
        pidEdit = layout.findViewById(R.id.mPidMet);
        goodsPhotoView = layout.findViewById(R.id.mCameraGoodsIv);
        remoteNameEdit = layout.findViewById(R.id.pickup_met_remote_name);
        remoteTelEdit = layout.findViewById(R.id.pickup_met_remote_tel);
        productNameEdit = layout.findViewById(R.id.pickup_edt_product_name);
        productNumberEdit = layout.findViewById(R.id.pickup_edt_product_number);
        nationEdit = layout.findViewById(R.id.mNationMet);
        genderEdit = layout.findViewById(R.id.mSexMet);
        avatarView = layout.findViewById(R.id.mAvatarIv);
        birthdayEdit = layout.findViewById(R.id.mBirthdayMet);
        birthplaceEdit = layout.findViewById(R.id.mBirthplaceMet);
        orderPhotoView = layout.findViewById(R.id.mCameraOrderIv);
        goodsPhotoButton = layout.findViewById(R.id.pickup_select_goods_photo);
        wayBillPhotoView = layout.findViewById(R.id.pickup_select_way_bill_photo);
        goodsPhotoButton.setOnClickListener(this);
        wayBillPhotoView.setOnClickListener(this);
        oidEdit.setOnClickListener(this);
        layout.findViewById(R.id.mCameraPidIv).setOnClickListener(this);
        goodsPhotoView.setOnClickListener(this);
        orderPhotoView.setOnClickListener(this);
        birthdayEdit.setOnClickListener(this);
        genderEdit.setOnClickListener(this);
        submitButton = layout.findViewById(R.id.mSubmitBtn);
        submitButton.setOnClickListener(this);
        oidEdit.setRawInputType();
        genderEdit.setClickable(false);
        birthdayEdit.setClickable(false);
        submitHandler = new SubmitHandler(this);
        // 继续标志
        continueCheckBox = layout.findViewById(R.id.pickup_cb_continue);
        // The checkbox mirrors "batch_submit_send" or "batch_submit_receive". submitOrder reads
        // the same keys to decide isMulti, so the two modes keep separate continuous-entry
        // settings.
        continueCheckBox.setChecked(sendMode?prefs.getBoolean("batch_submit_send"):prefs.getBoolean("batch_submit_receive"));
        continueCheckBox.setOnClickListener(this);
        dialogHeight = (int) (getActivity().getWindowManager().getDefaultDisplay().getHeight() * 0.8);
        orderSubmitter = LoginApi.create(getActivity());
        agentManager = AgentCfgManager.create(getActivity());
        agentManager.setCallback(this);
        // 定位服务
        locationHelper = ((MyApplication) (getActivity().getApplication())).locationHelper;
        locationHelper.addListener(locationListener);
        // The host intent's "from" extra picks the options. A value of 0, which is also the
        // default when the extra is absent, uses the helper's default options. A value of 1 reuses
        // its current options, and any other value starts with whatever options are already set.
        int from = getActivity().getIntent().getIntExtra("from", 0);
        if(from == 0){
            locationHelper.setOption(locationHelper.getDefaultOption());
        }else if(from == 1){
            locationHelper.setOption(locationHelper.getOption());
        }
        locationHelper.start();
        // VIP
        layout.findViewById(R.id.mPickVipTxv).setOnClickListener(this);
        layout.findViewById(R.id.pickup_iv_clear).setOnClickListener(this);
        idCardInfoText = layout.findViewById(R.id.pickup_tv_id_card_info);
        localAddrLayout = layout.findViewById(R.id.pickup_ll_local_addr);
        localAddrLabel = layout.findViewById(R.id.pickup_tv_local_addr);
        localAddrText = layout.findViewById(R.id.pickup_tv_sel_local_addr);
        localDetailEdit = layout.findViewById(R.id.pickup_cet_local_addr);
        remoteAddrLayout = layout.findViewById(R.id.pickup_ll_remote_addr);
        remoteAddrLabel = layout.findViewById(R.id.pickup_tv_remote_addr);
        remoteAddrText = layout.findViewById(R.id.pickup_tv_sel_remote_addr);
        remoteDetailEdit = layout.findViewById(R.id.pickup_cet_remote_addr);
        localAddrText.setOnClickListener(this);
        remoteAddrText.setOnClickListener(this);
        return layout;
    }

    /**
     * Applies the labels for the mode and shows or hides the address and product sections from
     * per-user preferences. Each key is the account name followed by the setting name, and every
     * section is visible by default. Only send mode relabels; receive mode keeps the layout's own
     * texts. buildOrderInfo leaves hidden sections out and validateForm skips a hidden quantity,
     * so these settings decide what gets submitted.
     */
    @Override
    public void onStart() {
        super.onStart();
        String user = prefs.getString("key_account");
        if(sendMode){
            idCardInfoText.setText("收件人身份证信息");
            continueCheckBox.setText("收件人继续收件");
            localTelEdit.setLabel("收件人电话:");
            localAddrLabel.setText("收货地址:");
            remoteNameEdit.setLabel("发件人:");
            remoteTelEdit.setLabel("发件人电话:");
            remoteAddrLabel.setText("发货地址:");
            localAddrLayout.setVisibility(prefs.getBoolean(user+"key_send_setting_receiving_address", true)?View.VISIBLE:View.GONE);
            remoteAddrLayout.setVisibility(prefs.getBoolean(user+"key_send_setting_shipping_address", true)?View.VISIBLE:View.GONE);
            productNameEdit.setVisibility(prefs.getBoolean(user+"key_send_setting_product_name", true)?View.VISIBLE:View.GONE);
            productNumberEdit.setVisibility(prefs.getBoolean(user+"key_send_setting_product_number", true)?View.VISIBLE:View.GONE);
        }else{
            localAddrLayout.setVisibility(prefs.getBoolean(user+"key_pickup_setting_shipping_address", true)?View.VISIBLE:View.GONE);
            remoteAddrLayout.setVisibility(prefs.getBoolean(user+"key_pickup_setting_receiving_address", true)?View.VISIBLE:View.GONE);
            productNameEdit.setVisibility(prefs.getBoolean(user+"key_pickup_setting_product_name", true)?View.VISIBLE:View.GONE);
            productNumberEdit.setVisibility(prefs.getBoolean(user+"key_pickup_setting_product_number", true)?View.VISIBLE:View.GONE);
        }
    }

    /**
     * Carrier selection exists only for site type 3. The name list is rebuilt from the application
     * cache on every resume and is empty when nothing is cached yet. Other site types hide the
     * field, and validateForm and buildOrderInfo skip it by the same test.
     */
    @Override
    public void onResume() {
        super.onResume();
        // 配置承运公司信息
        if (MyApplication.getInstance().site.getSiteType() == 3) {
            List<AgentCfg> agentCfgs = MyApplication.getInstance().agentCfgs;
            agentNames = new ArrayList<>();
            if (agentCfgs != null && agentCfgs.size() != 0) {
                for (AgentCfg agentCfg : agentCfgs) {
                    agentNames.add(agentCfg.getName());
                }
            }
            carrieCompanyEdit.setOnClickListener(this);
        } else {
            carrieCompanyEdit.setVisibility(View.GONE);
        }
    }

    /**
     * Reached after checkPrivilege. It re-reads the stored "is_privilege" flag instead of
     * receiving a value, so it depends on the check having written that preference first. Without
     * the privilege, a dialog explains why nothing is submitted.
     */
    @Override
    public void onPrivilegeChecked() {
        MessageUtils.logDebug("onGetPrivilegeResult");
        if (prefs.getBoolean("is_privilege", false)) {
            submitOrder();
        } else {
            MessageUtils.showConfirmDialog(getActivity(), getActivity().getResources().getString(R.string.tip_no_privilege));
        }
    }

    @Override
    public void onError(String error) {
        // Re-enables the carrier field that the click handler disabled while loading.
        carrieCompanyEdit.setClickable(true);
    }

    /**
     * Replaces the application-wide cache with the fresh list so later resumes rebuild names from
     * it, then opens the dialog. An empty list ends in the configuration toast inside
     * showAgentDialog.
     */
    @Override
    public void onLoaded(List<AgentCfg> agentCfgs) {
        carrieCompanyEdit.setClickable(true);
        MyApplication.getInstance().agentCfgs = agentCfgs;
        agentNames.clear();
        for (AgentCfg cfg : agentCfgs) {
            agentNames.add(cfg.getName());
        }
        showAgentDialog();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mSexMet:
                // 选择性别
                PickerDialogs.showGenderPicker(getActivity(), genderEdit);
                break;
            case R.id.mBirthdayMet:
                // 选择日期
                PickerDialogs.showDatePicker(getActivity(), birthdayEdit);
                break;
            case R.id.mSubmitBtn:
                // A stored privilege skips the network check; otherwise submission continues in
                // onPrivilegeChecked.
                if (prefs.getBoolean("is_privilege", false)) {
                    submitOrder();
                } else {
                    orderSubmitter.setPrivilegeCallback(this);
                    orderSubmitter.checkPrivilege();
                }
                break;
            case R.id.mCameraPidIv:
                // 拍摄身份证照
                startIdCardCapture();
                break;
            case R.id.mCameraGoodsIv:
                // 拍摄物品照
                takePhoto(1);
                break;
            case R.id.pickup_select_goods_photo:
                // 从相册选取物品照
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 7);
                break;
            case R.id.mCameraOrderIv:
                // 拍摄运单照
                takePhoto(5);
                break;
            case R.id.pickup_select_way_bill_photo:
                // 从相册选取运单照
                intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 8);
                break;
            case R.id.met_carrie_company:
                // 选择承运公司
                carrieCompanyEdit.setClickable(false);
                agentManager.loadAgentCfgs();
                break;
            case R.id.mOidMet:
                // 运单输入框点击 --> 扫码
                startBarcodeScan();
                break;
            case R.id.mPickVipTxv:
                // 选择常用客户
                Intent vipIntent = new Intent(context, VipMngActivity.class);
                vipIntent.putExtra("pickup", true);
                startActivityForResult(vipIntent, 6);
                break;
            case R.id.pickup_iv_clear:
                // 清除表单
                final Dialog clearDialog = new Dialog(getContext(), R.style.MyDialog);
                clearDialog.setContentView(R.layout.dialog_logout);
                TextView messageTxv = clearDialog.findViewById(R.id.dialog_tv_message);
                String message = sendMode?"确认清除收件人身份信息":"确认清除发件人身份信息";
                messageTxv.setText(message);
                clearDialog.findViewById(R.id.dialog_logout_btn_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearDialog.dismiss();
                    }
                });
                clearDialog.findViewById(R.id.dialog_logout_btn_confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearDialog.dismiss();
                        fromVip = false;
                        clearForm();
                    }
                });
                clearDialog.setCancelable(false);
                clearDialog.show();
                break;
            case R.id.pickup_tv_sel_local_addr:
                // 显示本地地址选择器
                String addr = localAddrText.getText().toString().trim();
                showLocalAddressPicker(addr);
                break;
            case R.id.pickup_tv_sel_remote_addr:
                // 显示对方地址选择器
                addr = remoteAddrText.getText().toString().trim();
                showRemoteAddressPicker(addr);
                break;
            case R.id.pickup_cb_continue:
                // Checking stores true under the mode's key and shows the one-time notice until
                // that notice's flag is set. Unchecking removes the key instead of storing false.
                if(continueCheckBox.isChecked()){
                    if(sendMode){
                        prefs.putBoolean("batch_submit_send", true);
                        if(!prefs.getBoolean("confirm_dialog_flag_send")){
                            showConfirmDialog();
                        }
                    }else{
                        prefs.putBoolean("batch_submit_receive", true);
                        if(!prefs.getBoolean("confirm_dialog_flag_receive")){
                            showConfirmDialog();
                        }
                    }
                }else {
                    if(sendMode){
                        prefs.remove("batch_submit_send");
                    }else {
                        prefs.remove("batch_submit_receive");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * @desc 选择本地地址
     * @param addr 当前地址
     */
    private void showLocalAddressPicker(String addr){
        // The picker gets the current text as its "address" argument on every call and writes the
        // chosen address back into localAddrText, whose text buildOrderInfo later splits on
        // commas. The fragment tag depends on the mode.
        if(localAddrPicker == null){
            localAddrPicker = new SelectAddressFragment();
            localAddrPicker.setOnAddressSelectedListener(new SelectAddressFragment.OnAddressSelectedListener() {
                @Override
                public void onAddressSelected(String address) {
                    localAddrText.setText(address);
                }
            });
        }
        Bundle bundle = new Bundle();
        bundle.putString("address", addr);
        localAddrPicker.setArguments(bundle);
        localAddrPicker.show(getFragmentManager(), sendMode?"收货地址":"发货地址");
    }

    /**
     * @desc 选择对方地址
     * @param addr 当前地址
     */
    private void showRemoteAddressPicker(String addr){
        // Same pattern as the local picker, but writes into remoteAddrText.
        if(remoteAddrPicker == null){
            remoteAddrPicker = new SelectAddressFragment();
            remoteAddrPicker.setOnAddressSelectedListener(new SelectAddressFragment.OnAddressSelectedListener() {
                @Override
                public void onAddressSelected(String address) {
                    remoteAddrText.setText(address);
                }
            });
        }
        Bundle bundle = new Bundle();
        bundle.putString("address", addr);
        remoteAddrPicker.setArguments(bundle);
        remoteAddrPicker.show(getFragmentManager(), sendMode?"发货地址":"收货地址");
    }

    /**
     * @desc 清除表单
     */
    private void clearForm() {
        // Clears only the local person's identity, phone and avatar. The avatar tag becomes "" and
        // the identity inputs stay locked until the next ID scan unlocks them.
        localNameEdit.setText("");
        genderEdit.setText("");
        nationEdit.setText("");
        avatarView.setImageResource(0);
        avatarView.setTag("");
        birthdayEdit.setText("");
        birthplaceEdit.setText("");
        pidEdit.setText("");
        localTelEdit.setText("");
        setInputEnabled(false);
    }

    /**
     * @desc 承运公司选择对话框
     */
    private void showAgentDialog(){
        // An empty list means no carriers are configured, so only a toast is shown.
        if (agentNames.size() == 0) {
            MessageUtils.showToast(getActivity(), "请到管理页面配置业务范围");
        } else {
            agentDialog = new Dialog(getActivity(), R.style.MyDialog);
            agentDialog.setContentView(R.layout.pop_dialog_list);
            TextView titleText = agentDialog.findViewById(R.id.mDialogTitleTv);
            titleText.setText("选择承运公司");
            ListView contentLv = agentDialog.findViewById(R.id.mContentLv);
            // Tapping a row writes its name into the carrier field and closes the dialog. The
            // dialog is not cancelable, so the cancel button is the only other way out.
            BaseListAdapter<String> agentNameAdapter = new BaseListAdapter<String>(getActivity(), agentNames, R.layout.item_dialog_listview) {
                @Override
                public void convert(ViewHolder holder, final String agentName) {
                    holder.setText(R.id.mItemTv, agentName);
                    holder.setOnClickListener(R.id.mListItemLayout, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            carrieCompanyEdit.setText(agentName);
                            agentDialog.dismiss();
                        }
                    });
                }
            };
            contentLv.setAdapter(agentNameAdapter);
            agentDialog.setCancelable(false);
            agentDialog.show();
            // The window attributes are changed after show() so that the fixed height applies to
            // the displayed window.
            WindowManager.LayoutParams params = agentDialog.getWindow().getAttributes();
            params.height = dialogHeight;
            agentDialog.getWindow().setAttributes(params);
            Button cancelButton = agentDialog.findViewById(R.id.mCancelBtn);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    agentDialog.dismiss();
                }
            });
        }
    }

    /**
     * @desc 拍摄身份证照
     */
    private void startIdCardCapture(){
        // "ShouldFront" is passed to the capture screen; the result comes back as request 3.
        Intent intent = new Intent(getActivity(), CaptureActivity.class);
        intent.putExtra("ShouldFront", true);
        startActivityForResult(intent, 3);
    }

    /**
     * @desc 表单验证并提交订单
     */
    private void submitOrder() {
        // For a regular customer, onActivityResult already loaded the real values into these
        // fields while the edits hold a masked or blank copy. The edits are therefore copied only
        // for scanned or typed data. After a valid form, the submit button is disabled, and only
        // resetInputs enables it again; every upload and save path reaches resetInputs.
        if (!fromVip) {
            // 获取身份证信息
            birthdayText = birthdayEdit.getText();
            birthplaceText = birthplaceEdit.getText();
            pidText = pidEdit.getText();
        }
        if(validateForm()){
            // 设置按钮不可点
            submitButton.setClickable(false);
            // 开始登记下单
            OrderInfo orderInfo = buildOrderInfo();
            Message message = new Message();
            Bundle orderInfoData = new Bundle();
            // isMulti is read from the preference at submit time, not from the checkbox, and
            // travels with the order through both handler steps.
            orderInfoData.putBoolean("isMulti", sendMode?prefs.getBoolean("batch_submit_send"):prefs.getBoolean("batch_submit_receive"));
            orderInfoData.putSerializable("post_order", orderInfo);
            message.setData(orderInfoData);
            message.what = 1;
            submitHandler.sendMessage(message);
        }
    }

    /**
     * @desc 存储订单并更新组件
     * @param order 订单信息
     * @param msg 同步结果
     * @param isMulti 是否连续下单
     */
    private void onOrderSaved(OrderInfo order, String msg, boolean isMulti) {
        // Today's pending count for this account rises only if the database accepted the order,
        // and the broadcast tells listeners to refresh. The toast and the reset happen either way.
        if(OrderRegisterDb.getInstance(context).saveOrder(order)){
            String dateString = AppUtils.getCurrentDate();
            String userId = prefs.getString("key_account");
            ItemStat record = OrderRegisterDb.getInstance(context).getOrCreateItemStat(dateString, userId);
            record.setToSubmit(record.getToSubmit()+1);
            OrderRegisterDb.getInstance(context).saveItemStat(record);
            Intent refreshIntent = new Intent();
            refreshIntent.setAction("service.update.data");
            refreshIntent.putExtra("flag", "upload_success");
            context.sendBroadcast(refreshIntent);
        }
        if (!TextUtils.isEmpty(msg)) {
            MessageUtils.showToast(context, msg);
        }
        // Also reached from postOrder's fallback paths, where the request's onStart has already
        // reset the inputs once.
        resetInputs(isMulti);
    }

    /**
     * @desc 调用扫码头
     */
    private void startBarcodeScan(){
        Intent openCameraIntent = new Intent();
        openCameraIntent.setClass(context, com.zbar.lib.CaptureActivity.class);
        // The scanned code returns as request 2 and fills the waybill number.
        startActivityForResult(openCameraIntent, 2);
    }

    /**
     * @desc 表单验证
     * @return 是否通过验证
     */
    private boolean validateForm() {
        // Checks run in a fixed order and stop at the first failure: carrier, waybill number, the
        // ID number and card fields, ethnicity, avatar, photos, phones, names, addresses and
        // quantity. Each failure shows one toast and usually focuses the offending field. The
        // identity checks use pidText, birthdayText and birthplaceText rather than the edits,
        // because for a regular customer the edits hold a masked or empty copy.
        boolean result = true;
        if (MyApplication.getInstance().site.getSiteType() == 3
                && TextUtils.isEmpty(carrieCompanyEdit.getText())) {
            MessageUtils.showToast(context, "请选择承运公司！");
            result = false;
        }else if (TextUtils.isEmpty(oidEdit.getText())) {
            MessageUtils.showToast(context, "运单号不能为空！");
            oidEdit.setText(oidEdit.getText().trim());
            oidEdit.requestFocus();
            result = false;
        } else {
            try {
                // A non-empty message from the validator is shown as it is and ends validation.
                String idCardMsg = IdCardValidator.validate(pidText);
                if (!TextUtils.isEmpty(idCardMsg)) {
                    MessageUtils.showToast(context, idCardMsg);
                    return false;
                }
                // 姓名
                if (TextUtils.isEmpty(localNameEdit.getText())) {
                    MessageUtils.showToast(context, "身份证信息不完整！");
                    localNameEdit.setText(localNameEdit.getText().trim());
                    localNameEdit.requestFocus();
                    return false;
                }
                // 民族
                if (TextUtils.isEmpty(nationEdit.getText())) {
                    MessageUtils.showToast(context, "身份证信息不完整！");
                    nationEdit.setText(nationEdit.getText().trim());
                    nationEdit.requestFocus();
                    return false;
                }
                // 性别
                if (TextUtils.isEmpty(genderEdit.getText())) {
                    MessageUtils.showToast(context, "身份证信息不完整！");
                    genderEdit.setText(genderEdit.getText().trim());
                    genderEdit.requestFocus();
                    return false;
                }
                // 性别是否正确
                if (!"男".equals(genderEdit.getText()) && !"女".equals(genderEdit.getText())) {
                    // Past the empty check, only the exact texts "男" and "女" pass. Anything else
                    // is cleared so the value has to come from the picker.
                    MessageUtils.showToast(context, "身份证性别错误！");
                    genderEdit.setText("");
                    genderEdit.requestFocus();
                    return false;
                }
                // 出生日期
                if (TextUtils.isEmpty(birthdayText)) {
                    MessageUtils.showToast(context, "身份证信息不完整！");
                    birthdayEdit.requestFocus();
                    return false;
                }
                // Compares the birth date against the ID number.
                if (!StringUtils.isBirthdayMatch(birthdayText, pidText)) {
                    MessageUtils.showToast(context, "身份证出生日期和身份证号不匹配！");
                    birthdayEdit.requestFocus();
                    return false;
                }
                // 籍贯
                if (TextUtils.isEmpty(birthplaceText)) {
                    MessageUtils.showToast(context, "身份证信息不完整！");
                    birthplaceEdit.setText(birthplaceText);
                    birthplaceEdit.requestFocus();
                    return false;
                }

            } catch (ParseException e) {
                // A ParseException from any check in the block above is reported as a badly
                // formatted ID number.
                MessageUtils.showToast(context, "身份证号码格式有误！");
                return false;
            }
            // 民族
            if (!CommonUtils.isEthnicity(nationEdit.getText().toString().trim())) {
                // The trimmed ethnicity must be a name that CommonUtils recognises.
                MessageUtils.showTwoLineToast(context, "“民族”信息有误，", "请核对身份证文字信息，手动修改！");
                nationEdit.requestFocus();
                result = false;
            } else if (
                // 头像
                    (fromVip && vipCustomer.getHeadPicUrl() == null)
                            || (!fromVip && avatarView.getTag() == null)
            ) {
                // For a regular customer, the head picture URL on vipCustomer must be set;
                // otherwise the avatar tag must be non-null.
                MessageUtils.showToast(context, "头像不能为空!");
                result = false;
            } else if (
                // 物品照片
                    goodsPhotoView.getTag() == null ||
                            TextUtils.isEmpty(goodsPhotoView.getTag().toString())
            ) {
                // Photo tags hold compressed file paths, and resetInputs sets them to "" after
                // each order, so both null and "" count as missing.
                MessageUtils.showToast(context, "请拍摄货物图片！");
                goodsPhotoView.requestFocus();
                result = false;
            } else if (
                // 运单照片
                    orderPhotoView.getTag() == null || TextUtils.isEmpty(orderPhotoView.getTag().toString())
            ) {
                MessageUtils.showToast(context, "请拍摄运单图片！");
                orderPhotoView.requestFocus();
                result = false;
            } else if (TextUtils.isEmpty(localTelEdit.getText())) {
                // 电话
                String message = sendMode?"收件人电话不能为空！":"发件人电话不能为空！";
                MessageUtils.showToast(context, message);
                localTelEdit.setText(localTelEdit.getText().trim());
                localTelEdit.requestFocus();
                result = false;
            } else if (TextUtils.isEmpty(remoteNameEdit.getText())) {
                // 对方姓名
                String message = sendMode?"发件人不能为空！":"收件人不能为空！";
                MessageUtils.showToast(context, message);
                remoteNameEdit.setText(remoteNameEdit.getText().trim());
                remoteNameEdit.requestFocus();
                result = false;
            } else if (TextUtils.isEmpty(remoteTelEdit.getText())) {
                // 对方电话
                String message = sendMode?"发件人电话不能为空！":"收件人电话不能为空！";
                MessageUtils.showToast(context, message);
                remoteTelEdit.setText(remoteTelEdit.getText().trim());
                remoteTelEdit.requestFocus();
                result = false;
            } else {
                // A detail line is accepted only together with a province, city and district
                // choice. The "请选择" placeholder written by resetInputs counts as no choice, and an
                // empty detail line needs no choice.
                if(!TextUtils.isEmpty(localDetailEdit.getText().toString().trim())){
                    String localProviceAndCity = localAddrText.getText().toString().trim();
                    if(TextUtils.isEmpty(localProviceAndCity) || "请选择".equals(localProviceAndCity)){
                        MessageUtils.showToast(context, "请选择"+(sendMode?"收货":"发货")+"省市区");
                        return false;
                    }
                }
                if(!TextUtils.isEmpty(remoteDetailEdit.getText().toString().trim())){
                    String remoteProviceAndCity = remoteAddrText.getText().toString().trim();
                    if(TextUtils.isEmpty(remoteProviceAndCity) || "请选择".equals(remoteProviceAndCity)){
                        MessageUtils.showToast(context, "请选择"+(sendMode?"发货":"收货")+"省市区");
                        return false;
                    }
                }
                // Quantity is checked only while its field is shown, matching buildOrderInfo.
                // Example: "0" and "12" pass but "012" fails, and any non-empty quantity also
                // requires a product name.
                if (productNumberEdit.getVisibility() == View.VISIBLE) {
                    String productNumberStr = productNumberEdit.getText();
                    if (!TextUtils.isEmpty(productNumberStr)) {
                        // 以0开头并且长度大于1的数字都判定为格式异常
                        if (productNumberStr.length() > 1 && productNumberStr.startsWith("0")) {
                            MessageUtils.showToast(context, "数量格式有误！");
                            productNumberEdit.requestFocus();
                            result = false;
                        } else {
                            if (TextUtils.isEmpty(productNameEdit.getText())) {
                                MessageUtils.showToast(context, "输入了数量必须输入品名！");
                                productNameEdit.requestFocus();
                                result = false;
                            }
                        }
                    }
                }
            }
        }
        // result can only be false through one of the else-if branches above; the identity and
        // address checks return directly.
        return result;
    }

    /**
     * @desc 拍照
     * @param requestCode 请求码
     */
    private void takePhoto(int requestCode) {
        // The camera writes the full image through EXTRA_OUTPUT into a new file from
        // ImageUtils.getImageFile. Its path is kept in cameraImagePath, and onActivityResult reads
        // the image from that path. Request 1 is the goods photo and 5 the waybill photo. Any
        // failure while preparing the file or starting the camera ends in a toast.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            File photoFile = ImageUtils.getImageFile("");
            cameraImagePath = photoFile.getAbsolutePath();
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            startActivityForResult(cameraIntent, requestCode);
        } catch (Exception e) {
            MessageUtils.showToast(context, "打开相机错误");
        }
    }

    // ================ 获取地理位置 ================
    private LocationHelper locationHelper;
    /**
     * Full text of the last usable fix: province through street number plus the first nearby place
     * name, if any. It is sent as consignerAddr and stays null if no fix arrived before
     * submitting.
     */
    private String consignerAddress;
    /**
     * Coordinates of the same fix as decimal strings. They are stored on the order only while the
     * local address section is shown.
     */
    private String localLongitude;
    private String localLatitude;
    /**
     * Accepts the first fix that is not a server error and has a city. It fills the local address
     * as "province,city,district", the comma format that buildOrderInfo splits, puts street and
     * number into the detail field, then stops the helper, so the fields are filled once per
     * start.
     */
    private BDLocationListener locationListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // 167 为定位失败的类型码
            if (null != location && BDLocation.TypeServerError != location.getLocType()) {
                if (null == location.getCity()) {
                    return;
                }
                // The parts are joined with no separator, and a missing or empty place list adds
                // nothing at the end.
                consignerAddress = location.getProvince() +
                        location.getCity() +
                        location.getDistrict() +
                        location.getStreet() +
                        location.getStreetNumber() +
                        ((location.getPoiList() != null && !location.getPoiList().isEmpty()) ? location.getPoiList().get(0).getName() : "");
                localLongitude = location.getLongitude()+"";
                localLatitude = location.getLatitude()+"";
                localAddrText.setText(location.getProvince()+","+location.getCity()+","+location.getDistrict());
                localDetailEdit.setText(location.getStreet()+location.getStreetNumber());
                locationHelper.stop();
            }
        }
    };

    /**
     * The helper is application-wide, so the listener is removed and updates are stopped to keep
     * it from calling into this destroyed fragment's views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        locationHelper.removeListener(locationListener);
        locationHelper.stop();
        MessageUtils.logDebug("==============onDestroy===========");
    }


    /**
     * Keeps the pending photo path in case the activity is recreated while the camera or gallery
     * is in front; onViewStateRestored puts it back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(cameraImagePath != null){
            outState.putString("cameraImageUri", cameraImagePath);
            MessageUtils.logDebug("mCurrentPhotoPath:" + cameraImagePath);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        MessageUtils.logDebug( "==============onViewStateRestored===========");
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState != null && savedInstanceState.containsKey("cameraImageUri")){
            cameraImagePath = savedInstanceState.getString("cameraImageUri");
        }
    }

    /**
     * Only RESULT_OK is handled, so a cancelled camera or picker leaves the form unchanged.
     * Request codes are 1 goods photo, 2 barcode, 3 ID card, 5 waybill photo, 6 regular customer,
     * and 7 and 8 gallery picks for goods and waybill.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap bm;
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // The captured file is compressed with the goods settings (10, 160, 240) and
                    // decoded at the view's size. The path stored in the tag is what validateForm
                    // checks and buildOrderInfo uploads.
                    String goodsImagePath = ImageUtils.compressImage(cameraImagePath, false, 10,160, 240);
                    bm = ImageUtils.unswapBytesToBitmap(new File(goodsImagePath), 5000, goodsPhotoView.getWidth(), goodsPhotoView.getHeight());
                    goodsPhotoView.setTag(goodsImagePath);
                    goodsPhotoView.setImageBitmap(bm);
                    break;
                case 2:
                    Bundle bundle = data.getExtras();
                    String barcodeResultString = bundle.getString("result");
                    oidEdit.setText(barcodeResultString);
                    break;
                case 3:
                    Bundle bnd = data.getExtras();
                    if (bnd != null) {
                        // A scan replaces any regular-customer data, so the identity is read from
                        // the edits again on the next submit.
                        fromVip = false;
                        EXIDCardResult result = (EXIDCardResult) bnd.getParcelable("exocr.idcard.scanResult");
                        if (result != null) {
                            MessageUtils.logDebug(result.c());
                            if(result.n == 1){
                                localNameEdit.setText(result.p);   // 姓名
                                genderEdit.setText(result.q);  //性别
                                nationEdit.setText(result.s);   // 民族
                                pidText = result.o;
                                pidEdit.setText(pidText);
                                birthdayText = result.t;
                                birthdayEdit.setText(birthdayText);
                                birthplaceText = result.r;
                                birthplaceEdit.setText(birthplaceText);
                                // The avatar bitmap is displayed and also saved to a file. That
                                // file's path becomes the avatar tag, which validateForm requires
                                // and postOrder uploads as headPic. Scanned data unlocks the
                                // identity inputs for manual correction.
                                Bitmap avatarBitmap = CaptureActivity.d;
                                avatarView.setImageBitmap(avatarBitmap);
                                String localFilePath = ImageUtils.saveBitmap(avatarBitmap, 60,100, 120);
                                avatarView.setTag(localFilePath);
                                setInputEnabled(true);
                                // When a different person is scanned and the phone field still
                                // holds the phone of the previous order, that phone is cleared so
                                // it is not reused for the new person. A phone typed since then is
                                // kept.
                                if (!result.o.equals(lastPid) && lastTel.equals(localTelEdit.getText())) {
                                    localTelEdit.setText("");
                                }
                            }else{
                                MessageUtils.logDebug("capture type = 2");
                            }
                        }

                    }
                    break;
                case 5: // 运单
                    // The waybill photo uses its own compression settings (30, 320, 480).
                    String orderImagePath = ImageUtils.compressImage(cameraImagePath, false, 30,320, 480);
                    bm = ImageUtils.unswapBytesToBitmap(new File(orderImagePath), 5000, orderPhotoView.getWidth(), orderPhotoView.getHeight());
                    orderPhotoView.setTag(orderImagePath);
                    orderPhotoView.setImageBitmap(bm);
                    break;
                case 6:
                    // The form is cleared before the customer is loaded, so nothing from a scanned
                    // person remains.
                    clearForm();
                    vipCustomer = (VipCustomer) data.getSerializableExtra("vip");
                    if (vipCustomer != null) {
                        fromVip = true;
                        localNameEdit.setText(vipCustomer.getName());
                        // A gender code of 1 becomes "男"; every other value becomes "女".
                        genderEdit.setText(vipCustomer.getGender() == 1 ? "男" : "女");
                        nationEdit.setText(vipCustomer.getNation());
                        // Birthday and birthplace are held only in the fields, and their edits are
                        // emptied; validateForm and buildOrderInfo read the fields.
                        birthdayText = vipCustomer.getBirthday();
                        birthdayEdit.setText("");
                        birthplaceText = vipCustomer.getNativePlace();
                        birthplaceEdit.setText("");
                        // The displayed number hides the characters at index 10 to 13. For
                        // example, an 18-character value "ABCDEFGHIJKLMNOPQR" shows as
                        // "ABCDEFGHIJ****OPQR", while null or anything shorter than 14 characters
                        // is shown unchanged. pidText keeps the full value.
                        pidText = vipCustomer.getIdNum();
                        // 隐藏身份证号第11至14位
                        pidEdit.setText(pidText == null || pidText.length() < 14 ? pidText : pidText.substring(0, 10) + "****" + pidText.substring(14));
                        localTelEdit.setText(vipCustomer.getTel());
                        // The avatar is loaded from the server path on the customer record and
                        // cached in memory and on disk. The avatar tag stays "" from clearForm,
                        // which is why validateForm checks the customer URL in this mode.
                        String url = "http://images.example/" + vipCustomer.getHeadPicUrl();
                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
                        ImageLoader.getInstance().displayImage(url, avatarView, options);
                    } else {
                        MessageUtils.logDebug("常用客户选择失败！");
                    }
                    // Customer data is locked against editing, even when no customer came back.
                    setInputEnabled(false);
                    break;
                case 7: // 选取物品图片
                    // The picked image's file path is read from the MediaStore data column of the
                    // returned URI. It replaces cameraImagePath and is compressed with the goods
                    // settings, passing true where the camera path passes false.
                    if(data != null){
                        Uri uri = data.getData();
                        String[] imgs = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getContext().getContentResolver().query(uri, imgs, null, null, null);
                        cursor.moveToFirst();
                        int idx = cursor.getColumnIndex(imgs[0]);
                        cameraImagePath = cursor.getString(idx); //获取照片路径
                        cursor.close();

                        String pickedGoodsPath = ImageUtils.compressImage(cameraImagePath, true, 10, 160, 240);
                        bm = ImageUtils.unswapBytesToBitmap(new File(pickedGoodsPath), 5000, goodsPhotoView.getWidth(), goodsPhotoView.getHeight());
                        goodsPhotoView.setTag(pickedGoodsPath);
                        goodsPhotoView.setImageBitmap(bm);
                    }
                    break;
                // Same steps as request 7, with the waybill settings.
                case 8: // 选取运单图片
                    if(data != null){
                        Uri uri = data.getData();
                        String[] imgs = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getContext().getContentResolver().query(uri, imgs, null, null, null);
                        cursor.moveToFirst();
                        int idx = cursor.getColumnIndex(imgs[0]);
                        cameraImagePath = cursor.getString(idx); //获取照片路径
                        cursor.close();

                        String pickedOrderPath = ImageUtils.compressImage(cameraImagePath, true, 30, 320, 480);
                        bm = ImageUtils.unswapBytesToBitmap(new File(pickedOrderPath), 5000, orderPhotoView.getWidth(), orderPhotoView.getHeight());
                        orderPhotoView.setTag(pickedOrderPath);
                        orderPhotoView.setImageBitmap(bm);
                    }
                    break;
            }
        }
    }

    /**
     * The name, nation, birthplace and ID edits are enabled or disabled. Gender and birthday are
     * toggled through clickability instead, because clicking them opens pickers.
     */
    private void setInputEnabled(boolean state) {
        localNameEdit.setEnabled(state);
        genderEdit.setClickable(state);
        nationEdit.setEnabled(state);
        birthdayEdit.setClickable(state);
        birthplaceEdit.setEnabled(state);
        pidEdit.setEnabled(state);
    }

    /**
     * @desc 提交订单
     */
    private void postOrder(final OrderInfo order, final boolean isMulti) {
        // Builds the upload body. The order fields go into msgBody inside a JSON envelope with the
        // session id and "0" compression and encryption flags; this envelope is sent as the
        // jsonMsg part with whichever photo files still exist. Any exception while building stores
        // the order locally and skips the request.
        RequestParams params = new RequestParams();
        JSONObject params_jo = new JSONObject();
        try {
            params_jo.accumulate("billId", order.getOid());
            params_jo.accumulate("consignerName", order.getSender());
            params_jo.accumulate("consignerTel", order.getTel());
            params_jo.accumulate("consigneeName", order.getReceiver());
            params_jo.accumulate("consigneeTel", order.getReceiverTel());
            // The ID number is stored encrypted in OrderInfo and decrypted only for this upload
            // body.
            params_jo.accumulate("idNum", Crypto.decrypt(order.getPid()));
            params_jo.accumulate("nation", order.getNation());
            params_jo.accumulate("destAddrId", order.getAddrId());
            params_jo.accumulate("dest", order.getDest());
            params_jo.accumulate("goodsName", order.getGoods());
            params_jo.accumulate("goodsQuantity", order.getAmount());
            params_jo.accumulate("svType", order.getSvType());
            params_jo.accumulate("nameForAgent", order.getCarrieCompany());
            // "男" maps to "1", "女" to "2", and anything else to "".
            params_jo.accumulate("gender", "男".equals(order.getSex()) ? "1" : "女".equals(order.getSex()) ? "2" : "");
            params_jo.accumulate("birthday", order.getBirthday());
            params_jo.accumulate("nativePlace", order.getBirthplace());
            // For a regular customer the avatar URL is sent, and the headPic file part is skipped
            // below. Scanned data uploads the local avatar file instead.
            if (fromVip) {
                params_jo.accumulate("headPicUrl", vipCustomer.getHeadPicUrl());
            }

            // 上传发货地址
            params_jo.accumulate("consignerAddr", order.getConsignerAddr());
            params_jo.accumulate("frontEndType", 1);

            // 收发货地址
            params_jo.accumulate("dwSheng", order.getLocalProvince());
            params_jo.accumulate("dwShi", order.getLocalCity());
            params_jo.accumulate("dwQuxian", order.getLocalDistrict());
            params_jo.accumulate("dwDetail", order.getLocalDetailAddr());
            params_jo.accumulate("dwLongitude", order.getLocalLongitude());
            params_jo.accumulate("dwLatitude", order.getLocalLatitude());
            params_jo.accumulate("peerSheng", order.getRemoteProvince());
            params_jo.accumulate("peerShi", order.getRemoteCity());
            params_jo.accumulate("peerQuxian", order.getRemoteDistrict());
            params_jo.accumulate("peerDetail", order.getRemoteDetailAddr());

            JSONObject jo = new JSONObject();
            jo.accumulate("sessionId", prefs.getString("key_target_id"));
            jo.accumulate("msgBody", params_jo);
            jo.accumulate("isCompress", "0");
            jo.accumulate("isEncryption", "0");
            MessageUtils.logDebug("post order, billId> " + order.getOid());

            MultipartEntity formEntity = new MultipartEntity();
            formEntity.addPart("jsonMsg", new StringBody(jo.toString(), Charset.forName("UTF-8")));

            // Each photo part is added only when its path is set and the file exists, so the order
            // still uploads if a file is gone.
            if (!TextUtils.isEmpty(order.getUrl())) {
                File file = new File(order.getUrl());
                if (file.exists()) {
                    formEntity.addPart("file", new FileBody(file));
                }
            }

            if (!TextUtils.isEmpty(order.getOrderImgUrl())) {
                File wayBillPhotoFile = new File(order.getOrderImgUrl());
                if (wayBillPhotoFile.exists()) {
                    formEntity.addPart("billPic", new FileBody(wayBillPhotoFile));
                }
            }

            if (!TextUtils.isEmpty(order.getAvatarImgUrl())) {
                File headPicFile = new File(order.getAvatarImgUrl());
                if (headPicFile.exists() && !fromVip) {
                    formEntity.addPart("headPic", new FileBody(headPicFile));
                }
            }

            params.setBodyEntity(formEntity);
        } catch (Exception e) {
            MessageUtils.logError("set params err, " + e.getMessage());
            onOrderSaved(order, "", isMulti);
            return;
        }
        // Sent with an 8000 ms timeout. The callbacks work from the captured order and isMulti,
        // not from the form.
        new HttpUtils(8000).send(HttpRequest.HttpMethod.POST, "http://upload.example:8080/supervision/supervisionApp/bill", params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                // The form is reset as soon as the request starts, so the next order can be
                // entered while this upload runs.
                resetInputs(isMulti);
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                MessageUtils.logDebug(responseInfo.result);
                JSONObject resultJson = AppUtils.parseJson(responseInfo.result);
                if (resultJson != null) {
                    // The response's result field decides the outcome. A value of 1 counts an
                    // upload and deletes the uploaded files, and 2 ends the session. Anything
                    // else, including a body that is not JSON, stores the order locally.
                    int result = resultJson.optInt("result");
                    switch (result) {
                        case 1: // 上传成功
                            // The submitted count for today and this account is separate from the
                            // pending count that onOrderSaved raises.
                            ItemStat itemStat = OrderRegisterDb.getInstance(context).getOrCreateItemStat(AppUtils.getCurrentDate(), prefs.getString("key_account"));
                            itemStat.setSubmit(itemStat.getSubmit() + 1);
                            OrderRegisterDb.getInstance(context).saveItemStat(itemStat);
                            Intent intent = new Intent();
                            intent.setAction("service.update.data");
                            intent.putExtra("flag", "upload_success");
                            context.sendBroadcast(intent);

                            if (StringUtils.isNotBlank(order.getUrl())) {
                                ImageUtils.deleteFile(order.getUrl());
                            }
                            if (StringUtils.isNotBlank(order.getOrderImgUrl())) {
                                ImageUtils.deleteFile(order.getOrderImgUrl());
                            }
                            // In continuous mode the avatar file is kept, because the avatar tag
                            // still points at it for the next order of the same person.
                            if (!isMulti && StringUtils.isNotBlank(order.getAvatarImgUrl())) {
                                ImageUtils.deleteFile(order.getAvatarImgUrl());
                            }
                            break;
                        case 2: // 未经授权
                            // The order is kept locally with the logout message, the
                            // "always_online" preference is removed, and the login screen opens
                            // while this activity finishes.
                            onOrderSaved(order, getString(R.string.error_msg_logout), isMulti);
                            prefs.remove("always_online");
                            startActivity(new Intent(context, LoginActivity.class));
                            getActivity().finish();
                            break;
                        default:
                            saveOrderLocally(order, isMulti);
                            break;
                    }
                } else {
                    saveOrderLocally(order, isMulti);
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // Network failures also fall back to the local database.
                saveOrderLocally(order, isMulti);
                MessageUtils.logDebug(s);
            }
        });
    }

    /**
     * Local storage with no toast message.
     */
    private void saveOrderLocally(OrderInfo order, boolean isMulti) {
        onOrderSaved(order, "", isMulti);
    }

    /**
     * @desc 构造订单
     * @return 订单信息
     */
    private OrderInfo buildOrderInfo() {
        // 构建物流运单
        OrderInfo order = new OrderInfo();
        // Maps the form onto an OrderInfo. In receive mode the local person, whose ID was
        // captured, is the sender and the remote person the receiver; send mode swaps them. Hidden
        // product and address sections are left out, photo paths come from the view tags, and the
        // ID number is stored encrypted.
        if (this.fromVip) {
            order.setHeadPicUrl(vipCustomer.getHeadPicUrl());
        }
        // 用户ID
        order.setUid(prefs.getString("key_account"));
        // 运单号
        order.setOid(oidEdit.getText());
        // 姓名
        order.setSender(sendMode?remoteNameEdit.getText():localNameEdit.getText());
        // 电话
        order.setTel(sendMode?remoteTelEdit.getText():localTelEdit.getText());
        // 品名
        if (productNameEdit.getVisibility() == View.VISIBLE) {
            order.setGoods(productNameEdit.getText());
        }
        // 数量
        if (productNumberEdit.getVisibility() == View.VISIBLE) {
            // A blank quantity is stored as -1; any other text goes through AppUtils.parseIntSafe.
            order.setAmount(TextUtils.isEmpty(productNumberEdit.getText()) ? -1 : AppUtils.parseIntSafe(productNumberEdit.getText()));
        }

        // 本地地址（收件时为发货地址，寄件时为收货地址）
        if (localAddrLayout.getVisibility() == View.VISIBLE) {
            String localProviceAndCity = localAddrText.getText().toString().trim();
            if(!TextUtils.isEmpty(localProviceAndCity) && !"请选择".equals(localProviceAndCity)){
                // Splits on commas, so "P,C,D" fills province P, city C and district D. The detail
                // line is stored only when all three parts exist, so "P,C" leaves district and
                // detail unset. Empty text or the "请选择" placeholder stores nothing.
                String[] data = localProviceAndCity.split(",");
                order.setLocalProvince(data[0]);
                if(data.length >= 2){
                    order.setLocalCity(data[1]);
                }
                if(data.length >= 3){
                    order.setLocalDistrict(data[2]);
                    order.setLocalDetailAddr(localDetailEdit.getText().toString().trim());
                }
            }
            // Coordinates come from the last location fix and are set whenever the section is
            // shown; they are null if no fix arrived.
            order.setLocalLongitude(localLongitude);
            order.setLocalLatitude(localLatitude);
        }
        // 对方地址（收件时为收货地址，寄件时为发货地址）
        if (remoteAddrLayout.getVisibility() == View.VISIBLE) {
            String remoteProviceAndCity = remoteAddrText.getText().toString().trim();
            if(!TextUtils.isEmpty(remoteProviceAndCity) && !"请选择".equals(remoteProviceAndCity)){
                String[] data = remoteProviceAndCity.split(",");
                order.setRemoteProvince(data[0]);
                if(data.length >= 2){
                    order.setRemoteCity(data[1]);
                }
                if(data.length >= 3) {
                    order.setRemoteDistrict(data[2]);
                    order.setRemoteDetailAddr(remoteDetailEdit.getText().toString().trim());
                }
            }
        }

        // 身份证号码(加密)
        order.setPid(Crypto.encrypt(pidText));
        // 下单时间
        order.setTime(AppUtils.getCurrentDateTime());

        // 货物照片存储路径
        if (goodsPhotoView.getTag() != null && !TextUtils.isEmpty(goodsPhotoView.getTag().toString())) {
            // Only a non-empty tag gives a path, and resetInputs sets the tags to "" after each
            // order.
            order.setUrl(goodsPhotoView.getTag().toString());
        }
        // 收件人
        order.setReceiver(sendMode?localNameEdit.getText():remoteNameEdit.getText());
        // 收件人电话
        order.setReceiverTel(sendMode?localTelEdit.getText():remoteTelEdit.getText());
        // 服务类型 1:寄 0:收
        order.setSvType(sendMode?1:0);

        // 民族
        order.setNation(nationEdit.getText());
        // 性别
        order.setSex(genderEdit.getText());
        // 运单照片存储路径
        if (orderPhotoView.getTag() != null && !TextUtils.isEmpty(orderPhotoView.getTag().toString())) {
            order.setOrderImgUrl(orderPhotoView.getTag().toString());
        }
        // 出生日期
        order.setBirthday(birthdayText);
        // 籍贯
        order.setBirthplace(birthplaceText);
        // 头像照片存储路径
        if (avatarView.getTag() != null && !TextUtils.isEmpty(avatarView.getTag().toString())) {
            order.setAvatarImgUrl(avatarView.getTag().toString());
        }
        // 上次的身份证号和电话
        lastPid = pidText;
        // Remembered so the next ID scan can tell whether a different person was scanned.
        lastTel = order.getTel();
        // The carrier is recorded only for site type 3, the same test that shows the field.
        if (MyApplication.getInstance().site.getSiteType() == 3) {
            order.setCarrieCompany(carrieCompanyEdit.getText());
        }
        // 上传发货地址
        order.setConsignerAddr(consignerAddress);
        return order;
    }

    /**
     * Clears the fields that belong to one order: waybill number, both photos and their tags,
     * product, remote address and remote person. When isContinue is false, it also clears the
     * local identity and local address; otherwise the same local person stays for the next order.
     * Finally it re-enables the submit button that submitOrder disabled.
     */
    private void resetInputs(boolean isContinue) {
        oidEdit.setText("");    // 运单号
        goodsPhotoView.setImageResource(R.drawable.ic_take_goods_normal);
        orderPhotoView.setImageResource(R.drawable.ic_take_order_normal);
        goodsPhotoView.setTag("");
        orderPhotoView.setTag("");
        productNameEdit.setText(null);
        productNumberEdit.setText(null);
        // "请选择" is the placeholder that validateForm and buildOrderInfo treat as no selection.
        remoteAddrText.setText("请选择");
        remoteDetailEdit.setText(null);
        remoteNameEdit.setText("");
        remoteTelEdit.setText(""); // 电话
        oidEdit.requestFocus();
        if (!isContinue) {
            clearForm();
            localAddrText.setText("请选择");
            localDetailEdit.setText(null);
        }
        submitButton.setClickable(true);
    }

    /**
     * @desc 勾选连续下单后首次提示弹框，点击我知道了再也不弹出
     */
    private void showConfirmDialog() {
        // One-time notice for continuous entry. Confirming stores this mode's flag, so the
        // checkbox handler skips the notice afterwards. Send mode replaces the message text.
        final Dialog noticeDialog = new Dialog(context, R.style.MyDialog);
        noticeDialog.setContentView(R.layout.dialog_confirm_submit);
        if(sendMode){
            TextView msgTxv = noticeDialog.findViewById(R.id.dialog_confirm_tv_msg);
            msgTxv.setText("保留当前收件人信息继续采集下单!");
        }
        noticeDialog.findViewById(R.id.btn_i_know).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticeDialog.dismiss();
                prefs.putBoolean(sendMode?"confirm_dialog_flag_send":"confirm_dialog_flag_receive", true);
            }
        });
        noticeDialog.setCancelable(false);
        noticeDialog.show();
    }

    // 身份证信息（出生日期、籍贯、号码）
    private String birthdayText;
    /**
     * Identity values used by validation and by the order. They are filled from an ID scan or a
     * regular customer, or copied from the edits in submitOrder when fromVip is false.
     */
    private String birthplaceText;
    private String pidText;
}
