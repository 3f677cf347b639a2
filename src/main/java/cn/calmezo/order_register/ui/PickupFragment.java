/*
 * Collects one parcel pickup and submits it. The pickup holds the carrier company, the waybill
 * number, the sender's identity (from an ID card scan or a chosen VIP customer), photos of the
 * goods, the waybill and the sender, and the receiver. A submit tap passes a privilege check,
 * validateForm and buildOrderInfo, then goes through PickupHandler. The handler shows a wait
 * dialog and after 1500 ms either posts the order with postOrder or keeps it in the local database
 * through handleSubmitResult. Image views carry their file paths in their tags. The sender's pid,
 * birthday and birthplace also live in fields, because the edits may show them masked or blank.
 * Form state is written to the saved-instance bundle and to preferences, and read back from the
 * bundle when the view is restored.
 */
package cn.calmezo.order_register.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ListView;
import android.widget.TextView;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.adapter.BaseListAdapter;
import cn.calmezo.order_register.adapter.ViewHolder;
import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.entities.AgentCfg;
import cn.calmezo.order_register.entities.ItemStat;
import cn.calmezo.order_register.entities.OrderInfo;
import cn.calmezo.order_register.entities.VipCustomer;
import cn.calmezo.order_register.db.OrderRegisterDb;
import cn.calmezo.order_register.network.LoginApi;
import cn.calmezo.order_register.network.LoginApi.PrivilegeCallback;
import cn.calmezo.order_register.util.AppUtils;
import cn.calmezo.order_register.util.StringUtils;
import cn.calmezo.order_register.util.ImageUtils;
import cn.calmezo.order_register.util.Crypto;
import cn.calmezo.order_register.util.IdCardValidator;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.util.LocationHelper;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.widget.LoadingDialog;
import cn.calmezo.order_register.widget.MyEditText;
import cn.calmezo.order_register.widget.wheel.adapters.WheelViewAdapter;
import cn.calmezo.order_register.widget.wheel.OnWheelChangedListener;
import cn.calmezo.order_register.widget.wheel.WheelView;
import cn.calmezo.order_register.widget.wheel.adapters.NumericWheelAdapter;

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
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import exocr.exocrengine.EXIDCardResult;
import exocr.idcard.CaptureActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * Handles its own clicks and the privilege result. Every listener and adapter below is a static
 * nested class that holds this fragment and reaches into its package-private fields, such as
 * sexEdit, companyEdit, genderDialog, companyDialog, context and minBirthYear, so those must stay
 * visible to them.
 */
public class PickupFragment extends Fragment implements View.OnClickListener, PrivilegeCallback {
    /**
     * Request codes passed to startActivityForResult; onActivityResult dispatches on them, so each
     * value must stay distinct from the others.
     */
    private static final int REQ_CODE_CAMERA_ORDER_IMAGE = 5;
    private static final int REQ_CODE_TAKE_PHOTO = 1;
    private static final int REQ_CODE_SCAN_OID = 2;
    private static final int REQ_CODE_ID_CARD_SCAN = 3;
    private static final int REQ_PICK_CITY = 4;
    private static final int REQ_VIP = 6;

    /**
     * Created with the fragment and added to the shared location helper in onCreateView; this same
     * instance is what onDestroy hands to removeListener.
     */
    private BDLocationListener locationListener = new PickupLocationListener(this);
    private ImageView goodsImageView;
    private MyEditText receiverEdit;
    private MyEditText receiverTelEdit;
    private MyEditText nationEdit;
    MyEditText sexEdit;
    /**
     * Its tag holds the saved avatar file path, or an empty string when there is none;
     * buildOrderInfo sets an avatar path on the order only for a non-empty tag.
     */
    ImageView avatarImageView;
    private MyEditText birthdayEdit;
    private MyEditText birthplaceEdit;
    private MyEditText pidEdit;
    private ImageView orderImageView;
    /**
     * Lowest year on the birthday wheel; wheel index 0 is this year, so index = year - 1900, e.g.
     * 1985 sits at index 85.
     */
    int minBirthYear = 1900;
    int spareIntA, spareIntB;
    Dialog genderDialog;
    /**
     * Items of the gender dialog; validateForm accepts only these two exact strings, and postOrder
     * maps them to "1" and "2".
     */
    private String[] genderOptions = new String[]{"男", "女"};
    WheelViewAdapter spareWidget;
    /**
     * Its checked state is kept in the batch_submit preference, which submitOrder reads to decide
     * whether the sender's identity survives resetForm.
     */
    private CheckBox batchSubmitCheck;
    MyEditText companyEdit;
    private MyEditText oidEdit;
    private MyEditText senderEdit;
    private MyEditText telEdit;
    private MyEditText goodsEdit;
    private MyEditText amountEdit;
    /**
     * Pid and phone of the last built order, set in buildOrderInfo; the next ID scan compares
     * against them to decide whether to clear the phone field. They start as empty strings so
     * equals can be called on them before any order exists.
     */
    private String lastPid = "";
    private String lastTel = "";
    /**
     * Absolute path of the file the camera writes to. It is set before the camera starts, read in
     * onActivityResult, and carried across recreation under the key cameraImageUri.
     */
    private String photoPath;
    private Button submitButton;
    Context context;
    LocationHelper locationHelper;
    /**
     * Sequences a submit: a what = 1 message shows the wait dialog, and the delayed what = 2 sends
     * or stores the order.
     */
    PickupHandler handler;
    /**
     * The sender's real id number, birthday and birthplace. After a VIP pick, the edits show a
     * masked id and blank dates, so validation, building and saving read these fields. After a
     * scan, they are first reread from the edits.
     */
    private String pid, birthplace, birthday;
    private LoginApi orderSubmitter;
    /**
     * Names of the configured agents, built in onResume only for site type 3. showCompanyDialog
     * reads this list, and it can only be opened when that same branch has set the company click
     * listener.
     */
    private List agentNames;
    Dialog companyDialog;
    /**
     * Fixed height for the company dialog: 80% of the screen height.
     */
    private int dialogMaxHeight;
    /**
     * Sender address from the first usable location fix; it stays null until one arrives, and
     * buildOrderInfo copies whatever it holds.
     */
    String consignerAddr;
    /**
     * True when the identity came from an ID card scan, so the edits are enabled and hold the real
     * values; false after a VIP pick or before any scan. It decides whether pid, birthday and
     * birthplace are read from the edits or from the fields.
     */
    boolean isIdInfoFromScan;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Context used across the fragment for toasts, preferences, the database and the nested
        // listeners.
        context = getActivity();
        View contentView = inflater.inflate(R.layout.fragment_pickup, container, false);

        companyEdit = (MyEditText) contentView.findViewById(R.id.met_carrie_company);
        oidEdit = (MyEditText) contentView.findViewById(R.id.mOidMet);
        senderEdit = (MyEditText) contentView.findViewById(R.id.pickup_met_local_name);
        telEdit = (MyEditText) contentView.findViewById(R.id.pickup_met_local_tel);
        pidEdit = (MyEditText) contentView.findViewById(R.id.mPidMet);
        goodsImageView = (ImageView) contentView.findViewById(R.id.mCameraGoodsIv);
        receiverEdit = (MyEditText) contentView.findViewById(R.id.pickup_met_remote_name);
        receiverTelEdit = (MyEditText) contentView.findViewById(R.id.pickup_met_remote_tel);
        goodsEdit = (MyEditText) contentView.findViewById(R.id.pickup_edt_product_name);
        amountEdit = (MyEditText) contentView.findViewById(R.id.pickup_edt_product_number);
        nationEdit = (MyEditText) contentView.findViewById(R.id.mNationMet);
        sexEdit = (MyEditText) contentView.findViewById(R.id.mSexMet);
        avatarImageView = (ImageView) contentView.findViewById(R.id.mAvatarIv);
        birthdayEdit = (MyEditText) contentView.findViewById(R.id.mBirthdayMet);
        birthplaceEdit = (MyEditText) contentView.findViewById(R.id.mBirthplaceMet);
        orderImageView = (ImageView) contentView.findViewById(R.id.mCameraOrderIv);

        // Waybill taps open the barcode scanner, the two photo views open the camera, and birthday
        // and sex open pickers instead of taking typed text.
        oidEdit.setOnClickListener(this);
        contentView.findViewById(R.id.mCameraPidIv).setOnClickListener(this);
        goodsImageView.setOnClickListener(this);
        orderImageView.setOnClickListener(this);
        birthdayEdit.setOnClickListener(this);
        sexEdit.setOnClickListener(this);

        submitButton = (Button) contentView.findViewById(R.id.mSubmitBtn);
        submitButton.setOnClickListener(this);

        // The waybill edit gets a raw input type. Sex and birthday start unclickable, and they
        // open their pickers only after an ID scan enables the identity fields.
        oidEdit.setRawInputType();
        sexEdit.setClickable(false);
        birthdayEdit.setClickable(false);

        // Created before any submit can happen, since submitOrder posts to it directly.
        handler = new PickupHandler(this);
        batchSubmitCheck = (CheckBox) contentView.findViewById(R.id.pickup_cb_continue);
        // Restores batch mode from the preference, so the box matches the value submitOrder will
        // read.
        batchSubmitCheck.setChecked(
                PreferenceUtils.getInstance(context).getBoolean("batch_submit"));
        batchSubmitCheck.setOnClickListener(this);

        // Example: a display 1920 pixels high gives a dialog height of 1536.
        dialogMaxHeight = (int) (getActivity().getWindowManager().getDefaultDisplay().getHeight() * 0.8);
        // Used only for the privilege check when is_privilege is not already set.
        orderSubmitter = LoginApi.create(getActivity());

        // The location helper belongs to the application and is shared. This fragment adds its
        // listener and starts the helper here, and onDestroy removes the listener and stops it.
        locationHelper = ((MyApplication)getActivity().getApplication()).locationHelper;
        locationHelper.addListener(locationListener);
        // A from extra of 0, or none at all, resets the helper to its default option. A value of 1
        // re-applies its current option. Any other value leaves the option untouched before start.
        int from = getActivity().getIntent().getIntExtra("from", 0);
        if (from == 0) {
            locationHelper.setOption(locationHelper.getDefaultOption());
        } else if (from == 1) {
            locationHelper.setOption(locationHelper.getOption());
        }
        locationHelper.start();
        TextView pickupVipTxv = (TextView) contentView.findViewById(R.id.mPickVipTxv);
        pickupVipTxv.setOnClickListener(this);
        ImageView clearView = (ImageView) contentView.findViewById(R.id.pickup_iv_clear);
        clearView.setOnClickListener(this);
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Site type 3 lets the user pick a carrier from the configured agents. Any other site has
        // its own name fixed as the company, with the field disabled so it cannot be changed.
        if (MyApplication.getInstance().site.getSiteType() == 3) {
            List cfgs = MyApplication.getInstance().agentCfgs;
            // Rebuilt on every resume, so the list follows the current agent configuration. An
            // absent or empty configuration leaves it empty, which showCompanyDialog answers with
            // a toast.
            agentNames = new ArrayList();
            if (cfgs != null && cfgs.size() != 0) {
                for(Object i : cfgs) {
                    AgentCfg agentCfg = (AgentCfg)i;
                    agentNames.add(agentCfg.getName());
                }
            }
            companyEdit.setOnClickListener(this);
        }else {
            companyEdit.setText(MyApplication.getInstance().site.getName());
            companyEdit.setEnabled(false);
        }
    }

    @Override
    public void onPrivilegeChecked() {
        MessageUtils.logDebug("onGetPrivilegeResult");
        // Called back by LoginApi after checkPrivilege. The outcome is read from the is_privilege
        // preference, so the order is submitted only when the check stored true; otherwise a
        // no-privilege toast appears and the form stays as it is.
        if (PreferenceUtils.getInstance(context).getBoolean("is_privilege", false)) {
            submitOrder();
        } else {
            MessageUtils.showToast(getActivity(), getActivity().getResources()
                    .getString(R.string.tip_no_privilege));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.mCameraPidIv:
                startIdCardScan();
                break;

            case R.id.mSubmitBtn:
                // A stored privilege submits at once. Otherwise this fragment registers as the
                // callback and starts the check, and onPrivilegeChecked finishes the submit.
                if (PreferenceUtils.getInstance(context).getBoolean("is_privilege", false)) {
                    submitOrder();
                } else {
                    orderSubmitter.setPrivilegeCallback(this);
                    orderSubmitter.checkPrivilege();
                }
                break;
            case R.id.mOidMet:
                startOidScan();
                break;

            case R.id.mAddrIdMet:
                startActivityForResult(new Intent(getActivity(),
                        PickCityActivity.class), REQ_PICK_CITY);
                break;

            case R.id.mCameraGoodsIv:
                // Both photo taps share takePhoto; only the request code differs, and it tells
                // onActivityResult which view and compression settings to use.
                takePhoto(REQ_CODE_TAKE_PHOTO);
                break;

            case R.id.mCameraOrderIv:
                takePhoto(REQ_CODE_CAMERA_ORDER_IMAGE);
                break;

            case R.id.mBirthdayMet:
                // The picker writes its result straight into birthdayEdit as yyyy-MM-dd.
                showBirthdayPicker(birthdayEdit);
                break;

            case R.id.mPickVipTxv:
                Intent intent = new Intent(context, VipMngActivity.class);
                // The pickup flag is passed to VipMngActivity. The chosen customer returns in the
                // vip extra and is handled under REQ_VIP.
                intent.putExtra("pickup", true);
                startActivityForResult(intent, REQ_VIP);
                break;

            case R.id.pickup_iv_clear:
                // Clearing asks first; only the positive button empties the identity fields, and
                // the negative one just closes the dialog.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                builder.setMessage("确认清除发件人身份信息？");
                builder.setPositiveButton("确认", new ClearConfirmListener(this));
                builder.setNegativeButton("取消", new ClearCancelListener(this));
                builder.create().show();
                break;

            case R.id.met_carrie_company:
                showCompanyDialog();
                break;

            case R.id.mSexMet:
                showGenderDialog();
                break;

            case R.id.pickup_cb_continue:
                // By the time onClick runs the box has already toggled, so isChecked is the new
                // state. Turning batch mode on shows the notice unless confirm_dialog_flag is set;
                // turning it off removes the batch_submit key.
                if (batchSubmitCheck.isChecked()) {
                    PreferenceUtils.getInstance(context).putBoolean("batch_submit", true);
                    if (!PreferenceUtils.getInstance(context)
                            .getBoolean("confirm_dialog_flag")) {
                        showConfirmDialog();
                    }
                } else {
                    PreferenceUtils.getInstance(context).remove("batch_submit");
                }
                break;
        }
    }

    /**
     * Empties every sender field, the phone included. It drops the avatar with resource 0 and an
     * empty tag, so buildOrderInfo adds no avatar path. The fields are then disabled until a new
     * scan enables them. Package-private because ClearConfirmListener calls it.
     */
    final void clearIdentityFields() {
        senderEdit.setText("");
        sexEdit.setText("");
        nationEdit.setText("");
        avatarImageView.setImageResource(0);
        avatarImageView.setTag("");
        birthdayEdit.setText("");
        birthplaceEdit.setText("");
        pidEdit.setText("");
        telEdit.setText("");
        setIdentityFieldsEnabled(false);
    }

    private void showCompanyDialog() {
        // An empty agent list means nothing to choose, so a toast asks for the business scope to
        // be configured, and no dialog opens.
        if (agentNames.size() == 0) {
            MessageUtils.showToast(getActivity(), "请到管理页面配置业务范围");
        }else {
            companyDialog = new Dialog(getActivity(), R.style.MyDialog);
            companyDialog.setContentView(R.layout.pop_dialog_list);
            TextView titleTv = (TextView) companyDialog.findViewById(R.id.mDialogTitleTv);
            titleTv.setText("选择承运公司");
            ListView listView = (ListView) companyDialog.findViewById(R.id.mContentLv);
            // Each row tap fills companyEdit and dismisses companyDialog, so the field must be set
            // before the list can be tapped.
            DialogListAdapter dialogListAdapter = new DialogListAdapter(this, getActivity(), agentNames, R.layout.item_dialog_listview);
            listView.setAdapter(dialogListAdapter);
            companyDialog.show();

            // The dialog's window attributes are changed after show() to cap the height at
            // dialogMaxHeight, so a long agent list scrolls inside 80% of the screen.
            WindowManager.LayoutParams lp = companyDialog.getWindow().getAttributes();
            lp.height = dialogMaxHeight;
            companyDialog.getWindow().setAttributes(lp);

            Button cancelBtn = (Button) companyDialog.findViewById(R.id.mCancelBtn);
            cancelBtn.setOnClickListener(new CancelClickListener(this));
        }
    }

    private void startIdCardScan() {
        Intent intent = new Intent(getActivity(), CaptureActivity.class);
        // The ShouldFront extra is set to true for the card scan. The result returns under
        // REQ_CODE_ID_CARD_SCAN as a parcelable.
        intent.putExtra("ShouldFront", true);
        startActivityForResult(intent, REQ_CODE_ID_CARD_SCAN);
    }

    private void submitOrder() {
        // After a scan, the identity edits are enabled and may have been corrected by hand, so
        // they are taken as the values. After a VIP pick, the edits are masked or blank, and the
        // fields already hold the real values.
        if (isIdInfoFromScan) {
            birthday = birthdayEdit.getText().toString().trim();
            birthplace = birthplaceEdit.getText().toString().trim();
            pid = pidEdit.getText().toString().trim();
        }
        if (!validateForm()) {
            return;
        }

        OrderInfo postOrder;
        // Blocks repeat taps while the order is in flight. resetForm makes the button clickable
        // again, reached through PostOrderCallback.onStart or handleSubmitResult.
        submitButton.setClickable(false);
        postOrder = buildOrderInfo();
        Message message = new Message();
        Bundle bundle = new Bundle();
        // The batch flag is captured now and travels with the order. It decides keepIdentityInfo
        // even if the box is toggled during the wait.
        bundle.putBoolean("isMulti", PreferenceUtils.getInstance(context)
                .getBoolean("batch_submit"));
        bundle.putSerializable("post_order", postOrder);
        message.setData(bundle);
        message.what = 1;
        // The order goes through the handler rather than being posted directly, so the wait dialog
        // shows before any network or database work.
        handler.sendMessage(message);
    }

    private void handleSubmitResult(OrderInfo po, String tip,
                                    boolean keepIdentityInfo) {
        // Keeps the order on the phone. Only when saveOrder succeeds is today's toSubmit count for
        // the account raised and the update broadcast sent. Used for every order the server did
        // not take, and for orders never sent.
        if (OrderRegisterDb.getInstance(context).saveOrder(po)) {
            String currdate = AppUtils.getCurrentDate();
            String uid = PreferenceUtils.getInstance(context)
                    .getString("key_account");
            ItemStat itemStat = OrderRegisterDb.getInstance(context).getOrCreateItemStat(currdate, uid);
            // The count goes up by exactly one per stored order, e.g. a stat holding 4 is saved
            // back holding 5.
            int toSubmit = itemStat.getToSubmit() + 1;
            itemStat.setToSubmit(toSubmit);
            OrderRegisterDb.getInstance(context).saveItemStat(itemStat);

            Intent intent = new Intent();
            intent.setAction("service.update.data");
            intent.putExtra("flag", "upload_success");
            // The service.update.data broadcast with flag upload_success is sent for a stored
            // order as well as for an uploaded one.
            context.sendBroadcast(intent);
        }

        // init view
        if (!TextUtils.isEmpty(tip)) {
            // An empty tip means a silent store; the session-expired path passes the logout
            // message to show here.
            MessageUtils.showToast(context, tip);
        }
        // The form is reset whether or not the save succeeded, keeping the identity only in batch
        // mode.
        resetForm(keepIdentityInfo);
    }

    private void startOidScan() {
        Intent openCameraIntent = new Intent();
        // Launches the zbar capture screen; the scanned text returns in the result extra under
        // REQ_CODE_SCAN_OID.
        openCameraIntent.setClass(context, com.zbar.lib.CaptureActivity.class);
        startActivityForResult(openCameraIntent, REQ_CODE_SCAN_OID);
    }

    private boolean validateForm() {
        // Checks run in a fixed order and stop at the first failure, which shows its toast and
        // usually moves focus to that field. The method returns true only when every check passes.
        boolean isValid = false;
        if (TextUtils.isEmpty(companyEdit.getText())) {
            MessageUtils.showToast(context, "请选择承运公司！");
        } else if (TextUtils.isEmpty(oidEdit.getText())) {
            MessageUtils.showToast(context, "运单号不能为空！");
            oidEdit.setText(oidEdit.getText().trim());
            oidEdit.requestFocus();
        } else {
            String err = null;
            try {
                // A non-empty message from IdCardValidator is shown as the error; an empty one
                // lets the checks go on. A ParseException from it lands in the catch below.
                err = IdCardValidator.validate(pid);
                if (!TextUtils.isEmpty(err)) {
                    MessageUtils.showToast(context, err);
                } else if (TextUtils.isEmpty(senderEdit.getText())) {
                    MessageUtils.showToast(context, "身份证信息不完整！");
                    senderEdit.setText(senderEdit.getText()
                            .trim());
                    senderEdit.requestFocus();
                } else if (TextUtils.isEmpty(nationEdit.getText())) {
                    MessageUtils.showToast(context, "身份证信息不完整！");
                    nationEdit.setText(nationEdit.getText().trim());
                    nationEdit.requestFocus();
                } else if (TextUtils.isEmpty(sexEdit.getText())) {
                    MessageUtils.showToast(context, "身份证信息不完整！");
                    sexEdit.setText(sexEdit.getText().trim());
                    sexEdit.requestFocus();
                } else if (!"男".equals(sexEdit.getText()) && !"女".equals(sexEdit.getText())) {
                    MessageUtils.showToast(context, "身份证性别错误！");
                    sexEdit.setText("");
                    sexEdit.requestFocus();
                } else if (TextUtils.isEmpty(birthday)) {
                    MessageUtils.showToast(context, "身份证信息不完整！");
                    birthdayEdit.requestFocus();
                } else if (!StringUtils.isBirthdayMatch(birthday, pid)) {
                    // The birthday must agree with the date inside pid, as
                    // StringUtils.isBirthdayMatch decides.
                    MessageUtils.showToast(context, "身份证出生日期和身份证号不匹配！");
                    birthdayEdit.requestFocus();
                } else if (TextUtils.isEmpty(birthplace)) {
                    MessageUtils.showToast(context, "身份证信息不完整！");
                    birthplaceEdit.setText(birthplace);
                    birthplaceEdit.requestFocus();
                } else if (goodsImageView.getTag() == null
                        || TextUtils.isEmpty(goodsImageView.getTag().toString())) {
                    // Both photos are required. An empty tag, as left by resetForm, means no photo
                    // has been taken for this order yet.
                    MessageUtils.showToast(context, "请拍摄货物图片！");
                    goodsImageView.requestFocus();
                } else if (orderImageView.getTag() == null
                        || TextUtils.isEmpty(orderImageView.getTag().toString())) {
                    MessageUtils.showToast(context, "请拍摄运单图片！");
                    orderImageView.requestFocus();
                } else if (TextUtils.isEmpty(telEdit.getText())) {
                    MessageUtils.showToast(context, "发件人电话不能为空！");
                    telEdit.setText(telEdit.getText().trim());
                    telEdit.requestFocus();
                } else if (TextUtils.isEmpty(receiverEdit.getText())) {
                    MessageUtils.showToast(context, "收件人不能为空！");
                    receiverEdit.setText(receiverEdit.getText()
                            .trim());
                    receiverEdit.requestFocus();
                } else if (TextUtils.isEmpty(receiverTelEdit.getText())) {
                    MessageUtils.showToast(context, "收件人电话不能为空！");
                    receiverTelEdit.setText(receiverTelEdit.getText()
                            .trim());
                    receiverTelEdit.requestFocus();
                } else if (amountEdit.getText().length() > 1
                        && amountEdit.getText().startsWith("0")) {
                    // More than one character with a leading zero fails, so 05 fails while 0 and 5
                    // pass. An empty amount passes and becomes -1 in buildOrderInfo.
                    MessageUtils.showToast(context, "数量格式有误!");
                    amountEdit.requestFocus();
                } else {
                    isValid = true;
                }
            } catch (ParseException e) {
                // A number the validator cannot parse ends here with its own format message,
                // leaving isValid false.
                MessageUtils.showToast(context, "身份证号码格式有误！");
            }
        }

        return isValid;
    }

    private void takePhoto(int requestCode) {
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // Each shot gets a new file. Its path is stored before startActivityForResult, because
            // with EXTRA_OUTPUT set the photo is written to that file and onActivityResult reads
            // it back through photoPath.
            File photoFile = ImageUtils.getImageFile("");
            photoPath = photoFile.getAbsolutePath();
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            startActivityForResult(takePhotoIntent, requestCode);

        } catch (Exception e) {
            // Any failure to create the file or launch the camera ends here with a toast;
            // photoPath may already point at the new file.
            MessageUtils.showToast(context, "打开相机错误");
        }
    }

    /**
     * Writes each non-empty field under its own key. restoreFormFromBundle sets a view only when
     * its key is present, so empty fields are left as they are on restore. Photo views are stored
     * as their tag paths and decoded again on restore.
     */
    private void saveFormToBundle(Bundle outState) {
        if (isIdInfoFromScan) {
            birthday = birthdayEdit.getText().toString().trim();
            birthplace = birthplaceEdit.getText().toString().trim();
            pid = pidEdit.getText().toString().trim();
        }
        // Stored alongside the values because restore needs it to decide whether pid, birthday and
        // birthplace are shown in full, masked or blank.
        outState.putBoolean("isIdInfoFromScan", isIdInfoFromScan);
        if (goodsImageView.getTag() != null
                && !TextUtils.isEmpty(goodsImageView.getTag().toString())) {
            outState.putString("mCameraGoodsIv", goodsImageView.getTag()
                    .toString());
        }
        if (orderImageView.getTag() != null
                && !TextUtils.isEmpty(orderImageView.getTag().toString())) {
            outState.putString("mCameraOrderIv", orderImageView.getTag()
                    .toString());
        }
        if (!TextUtils.isEmpty(companyEdit.getText())) {
            outState.putString("met_carrie_company", companyEdit.getText()
                    .trim());
        }
        if (!TextUtils.isEmpty(oidEdit.getText())) {
            outState.putString("mOidMet", oidEdit.getText().trim());
        }
        if (!TextUtils.isEmpty(senderEdit.getText())) {
            outState.putString("mSenderMet", senderEdit.getText()
                    .trim());
        }
        if (!TextUtils.isEmpty(sexEdit.getText())) {
            outState.putString("mSexMet", sexEdit.getText().trim());
        }
        if (!TextUtils.isEmpty(nationEdit.getText())) {
            outState.putString("mNationMet", nationEdit.getText()
                    .trim());
        }
        // The fields rather than the edits are stored, so masked or blank VIP values keep their
        // real content through recreation.
        if (!TextUtils.isEmpty(birthday)) {
            outState.putString("mBirthdayMet", birthday);
        }
        if (!TextUtils.isEmpty(birthplace)) {
            outState.putString("mBirthplaceMet", birthplace);
        }
        if (!TextUtils.isEmpty(pid)) {
            outState.putString("mPidMet", pid);
        }
        if (avatarImageView.getTag() != null
                && !TextUtils.isEmpty(avatarImageView.getTag().toString())) {
            outState.putString("mAvatarIv", avatarImageView.getTag()
                    .toString());
        }
        if (!TextUtils.isEmpty(telEdit.getText())) {
            outState.putString("mTelMet", telEdit.getText().trim());
        }
        if (!TextUtils.isEmpty(receiverEdit.getText())) {
            outState.putString("mReceiverMet", receiverEdit.getText()
                    .trim());
        }
        if (!TextUtils.isEmpty(receiverTelEdit.getText())) {
            outState.putString("mReceiverTelMet", receiverTelEdit
                    .getText().trim());
        }
        if (!TextUtils.isEmpty(goodsEdit.getText())) {
            outState.putString("mGoodsMet", goodsEdit.getText().trim());
        }
        if (!TextUtils.isEmpty(amountEdit.getText())) {
            outState.putString("mAmountMet", amountEdit.getText().trim());
        }
    }

    /**
     * Uses the same keys and the same non-empty rule as saveFormToBundle, but writes to
     * preferences, and is called from onDestroy so the values outlive the fragment.
     */
    private void saveFormToPreferences() {
        if (isIdInfoFromScan) {
            birthday = birthdayEdit.getText().toString().trim();
            birthplace = birthplaceEdit.getText().toString().trim();
            pid = pidEdit.getText().toString().trim();
        }
        // The scan flag is written first, under the same key the bundle uses.
        PreferenceUtils.getInstance(getActivity()).putBoolean("isIdInfoFromScan", isIdInfoFromScan);
        if (goodsImageView.getTag() != null
                && !TextUtils.isEmpty(goodsImageView.getTag().toString())) {
            PreferenceUtils.getInstance(getActivity()).putString("mCameraGoodsIv", goodsImageView.getTag()
                    .toString());
        }
        if (orderImageView.getTag() != null
                && !TextUtils.isEmpty(orderImageView.getTag().toString())) {
            PreferenceUtils.getInstance(getActivity()).putString("mCameraOrderIv", orderImageView.getTag()
                    .toString());
        }
        if (!TextUtils.isEmpty(companyEdit.getText())) {
            PreferenceUtils.getInstance(getActivity()).putString("met_carrie_company", companyEdit.getText()
                    .trim());
        }
        if (!TextUtils.isEmpty(oidEdit.getText())) {
            PreferenceUtils.getInstance(getActivity()).putString("mOidMet", oidEdit.getText().trim());
        }
        if (!TextUtils.isEmpty(senderEdit.getText())) {
            PreferenceUtils.getInstance(getActivity()).putString("mSenderMet", senderEdit.getText()
                    .trim());
        }
        if (!TextUtils.isEmpty(sexEdit.getText())) {
            PreferenceUtils.getInstance(getActivity()).putString("mSexMet", sexEdit.getText().trim());
        }
        if (!TextUtils.isEmpty(nationEdit.getText())) {
            PreferenceUtils.getInstance(getActivity()).putString("mNationMet", nationEdit.getText()
                    .trim());
        }
        if (!TextUtils.isEmpty(birthday)) {
            PreferenceUtils.getInstance(getActivity()).putString("mBirthdayMet", birthday);
        }
        if (!TextUtils.isEmpty(birthplace)) {
            PreferenceUtils.getInstance(getActivity()).putString("mBirthplaceMet", birthplace);
        }
        if (!TextUtils.isEmpty(pid)) {
            PreferenceUtils.getInstance(getActivity()).putString("mPidMet", pid);
        }
        if (avatarImageView.getTag() != null
                && !TextUtils.isEmpty(avatarImageView.getTag().toString())) {
            PreferenceUtils.getInstance(getActivity()).putString("mAvatarIv", avatarImageView.getTag()
                    .toString());
        }
        if (!TextUtils.isEmpty(telEdit.getText())) {
            PreferenceUtils.getInstance(getActivity()).putString("mTelMet", telEdit.getText().trim());
        }
        if (!TextUtils.isEmpty(receiverEdit.getText())) {
            PreferenceUtils.getInstance(getActivity()).putString("mReceiverMet", receiverEdit.getText()
                    .trim());
        }
        if (!TextUtils.isEmpty(receiverTelEdit.getText())) {
            PreferenceUtils.getInstance(getActivity()).putString("mReceiverTelMet", receiverTelEdit
                    .getText().trim());
        }
        if (!TextUtils.isEmpty(goodsEdit.getText())) {
            PreferenceUtils.getInstance(getActivity()).putString("mGoodsMet", goodsEdit.getText().trim());
        }
        if (!TextUtils.isEmpty(amountEdit.getText())) {
            PreferenceUtils.getInstance(getActivity()).putString("mAmountMet", amountEdit.getText().trim());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The form is written before the listener is removed and the shared helper stopped.
        // Without the removal, the application-owned helper would keep a reference to this
        // fragment through the listener.
        saveFormToPreferences();
        locationHelper.removeListener(locationListener);
        locationHelper.stop();
        MessageUtils.logDebug("==============onDestroy===========");
    }

    private void restoreFormFromBundle(Bundle savedInstanceState) {
        // Called from onViewStateRestored with the bundle written by saveFormToBundle. Each key
        // present overwrites its view or field.
        MessageUtils.logDebug("==============restoreFormDate===========");
        if (savedInstanceState.containsKey("isIdInfoFromScan")) {
            // Read before the identity keys below, because it decides how birthday, birthplace and
            // pid are displayed.
            isIdInfoFromScan = savedInstanceState.getBoolean("isIdInfoFromScan");
        }

        if (savedInstanceState.containsKey("mCameraGoodsIv")) {
            String goodsImagePath = savedInstanceState.getString("mCameraGoodsIv");
            // The saved path is decoded to the view's current size with 5000 passed to
            // unswapBytesToBitmap. The tag is set back, so validation and buildOrderInfo see the
            // photo again.
            goodsImageView.setImageBitmap(ImageUtils.unswapBytesToBitmap(new File(
                    goodsImagePath), 5000, goodsImageView.getWidth(), goodsImageView.getHeight()));
            goodsImageView.setTag(goodsImagePath);
            MessageUtils.logDebug("mCameraGoodsIv:" + goodsImagePath);
        }

        if (savedInstanceState.containsKey("mCameraOrderIv")) {
            String orderImagePath = savedInstanceState.getString("mCameraOrderIv");
            orderImageView.setImageBitmap(ImageUtils.unswapBytesToBitmap(new File(
                    orderImagePath), 5000, orderImageView.getWidth(), orderImageView.getHeight()));
            orderImageView.setTag(orderImagePath);
        }

        if (savedInstanceState.containsKey("met_carrie_company")) {
            String carrieCompany = savedInstanceState.getString("met_carrie_company");
            companyEdit.setText(carrieCompany);
            MessageUtils.logDebug("restore met_carrie_company:" + carrieCompany);
        }

        if (savedInstanceState.containsKey("mOidMet")) {
            String orderId = savedInstanceState.getString("mOidMet");
            oidEdit.setText(orderId);
            MessageUtils.logDebug("restore mOidMet:" + orderId);
        }

        if (savedInstanceState.containsKey("mSenderMet")) {
            String sender = savedInstanceState.getString("mSenderMet");
            senderEdit.setText(sender);
        }

        if (savedInstanceState.containsKey("mSexMet")) {
            String sex = savedInstanceState.getString("mSexMet");
            sexEdit.setText(sex);
        }

        if (savedInstanceState.containsKey("mNationMet")) {
            String nation = savedInstanceState.getString("mNationMet");
            nationEdit.setText(nation);
        }

        if (savedInstanceState.containsKey("mBirthdayMet")) {
            String birthday = savedInstanceState.getString("mBirthdayMet");
            this.birthday = birthday;
            // After a scan the edit shows the real value; after a VIP pick it stays blank while
            // the field keeps the value for submitting.
            birthdayEdit.setText(isIdInfoFromScan ? birthday : "");
        }

        if (savedInstanceState.containsKey("mBirthplaceMet")) {
            String birthplace = savedInstanceState.getString("mBirthplaceMet");
            this.birthplace = birthplace;
            birthplaceEdit.setText(isIdInfoFromScan ? birthplace : "");
        }

        if (savedInstanceState.containsKey("mPidMet")) {
            String pid = savedInstanceState.getString("mPidMet");
            this.pid = pid;
            // Unless the id came from a scan, ids of 14 or more characters show the first 10, four
            // stars, and everything from index 14 on. For example, ABCDEFGHIJKLMNOPQR shows as
            // ABCDEFGHIJ****OPQR. Shorter or null ids are shown as they are.
            pidEdit.setText(isIdInfoFromScan || pid == null || pid.length() < 14 ? pid : pid.substring(0, 10) + "****"
                    + pid.substring(14));
        }

        if (savedInstanceState.containsKey("mAvatarIv")) {
            String avatarImagePath = savedInstanceState.getString("mAvatarIv");
            avatarImageView.setImageBitmap(ImageUtils.unswapBytesToBitmap(new File(
                    avatarImagePath), 5000, avatarImageView.getWidth(), avatarImageView.getHeight()));
            avatarImageView.setTag(avatarImagePath);
        }

        if (savedInstanceState.containsKey("mTelMet")) {
            String senderTel = savedInstanceState.getString("mTelMet");
            telEdit.setText(senderTel);
        }

        if (savedInstanceState.containsKey("mReceiverMet")) {
            String receiver = savedInstanceState.getString("mReceiverMet");
            receiverEdit.setText(receiver);
        }

        if (savedInstanceState.containsKey("mReceiverTelMet")) {
            String receiverTel = savedInstanceState.getString("mReceiverTelMet");
            receiverTelEdit.setText(receiverTel);
        }

        if (savedInstanceState.containsKey("mGoodsMet")) {
            String goodsName = savedInstanceState.getString("mGoodsMet");
            goodsEdit.setText(goodsName);
        }

        if (savedInstanceState.containsKey("mAmountMet")) {
            String amount = savedInstanceState.getString("mAmountMet");
            amountEdit.setText(amount);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // photoPath is stored apart from the form because the activity can be recreated while the
        // camera is in front, and onActivityResult needs the path afterwards.
        if (photoPath != null) {
            outState.putString("cameraImageUri", photoPath);
            MessageUtils.logDebug("mCurrentPhotoPath:" + photoPath);
        }
        saveFormToBundle(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        MessageUtils.logDebug("==============onViewStateRestored===========");
        super.onViewStateRestored(savedInstanceState);
        // A null bundle means a fresh view with nothing to restore.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("cameraImageUri")) {
                photoPath = savedInstanceState.getString("cameraImageUri");
            }
            restoreFormFromBundle(savedInstanceState);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled or failed results are ignored, leaving photos, scans and the VIP selection
        // exactly as they were.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQ_CODE_CAMERA_ORDER_IMAGE:
                    // The raw shot is compressed, and the compressed file's path goes into the
                    // tag. The waybill photo is passed 30, 320, 480, and the goods photo 10, 160,
                    // 240.
                    String orderPath = ImageUtils.compressImage(photoPath, false, 30, 320, 480);
                    Bitmap orderBitmap = ImageUtils.unswapBytesToBitmap(new File(
                            orderPath), 5000, orderImageView.getWidth(), orderImageView.getHeight());
                    orderImageView.setImageBitmap(orderBitmap);
                    // The tag is what validation, saving and buildOrderInfo read, so it must be
                    // set together with the bitmap.
                    orderImageView.setTag(orderPath);
                    break;
                case REQ_CODE_TAKE_PHOTO:
                    String goodsPath = ImageUtils.compressImage(photoPath, false, 10, 160, 240);
                    goodsImageView.setImageBitmap(ImageUtils.unswapBytesToBitmap(new File(
                            goodsPath), 5000, goodsImageView.getWidth(), goodsImageView.getHeight()));
                    goodsImageView.setTag(goodsPath);
                    break;
                case REQ_CODE_SCAN_OID:
                    Bundle bundleOid = data.getExtras();
                    String scanResultOid = bundleOid.getString("result");
                    // The scanned text replaces whatever waybill number was there.
                    oidEdit.setText(scanResultOid);
                    break;
                case REQ_CODE_ID_CARD_SCAN:
                    Bundle bundleIdScan = data.getExtras();
                    // Missing extras or a missing parcelable result mean nothing to fill, so the
                    // method returns and leaves the form as it was.
                    if (bundleIdScan == null) {
                        return;
                    }
                    EXIDCardResult idCardResult = bundleIdScan.getParcelable("exocr.idcard.scanResult");
                    if (idCardResult == null) {
                        return;
                    }
                    MessageUtils.logDebug(idCardResult.c());
                    // Only when n is 1 are the result's fields copied into the form; any other
                    // value is only logged.
                    if (idCardResult.n == 1) {
                        // Marks the identity as scanned: the edits, now enabled, hold the real
                        // values that submit and save will reread.
                        isIdInfoFromScan = true;
                        String senderName = idCardResult.p;
                        senderEdit.setText(senderName);
                        String sex = idCardResult.q;
                        sexEdit.setText(sex);
                        String nation = idCardResult.s;
                        nationEdit.setText(nation);
                        pid = idCardResult.o;
                        pidEdit.setText(pid);
                        birthday = idCardResult.t;
                        birthdayEdit.setText(birthday);
                        birthplace = idCardResult.r;
                        birthplaceEdit.setText(birthplace);
                        // The avatar bitmap is taken from CaptureActivity.d and saved to a file
                        // with 60, 100, 120. That file's path goes into the tag, so it is attached
                        // as headPic.
                        Bitmap avatarBitmap = CaptureActivity.d;
                        avatarImageView.setImageBitmap(avatarBitmap);

                        String avatarPath = ImageUtils.saveBitmap(avatarBitmap, 60, 100, 120);
                        avatarImageView.setTag(avatarPath);
                        setIdentityFieldsEnabled(true);

                        // if pid changed, clean senderTel
                        if (!idCardResult.o.equals(lastPid)
                                && lastTel.equals(telEdit.getText())) {
                            // Example: the last order had pid A and phone T. Scanning pid B while
                            // the field still shows T clears it, but a phone typed after that
                            // order no longer equals lastTel and stays.
                            telEdit.setText("");
                        }
                    } else {
                        MessageUtils.logDebug("capture type = 2");
                    }
                    break;
                case REQ_VIP: {
                    // Runs first, so no scanned value or avatar tag survives the pick, even when
                    // no customer comes back.
                    clearIdentityFields();
                    VipCustomer vipCustomer = (VipCustomer) data.getSerializableExtra("vip");
                    if (vipCustomer != null) {
                        // VIP data is not from a scan. The real pid, birthday and birthplace stay
                        // in the fields, while the edits show a masked id and blank dates.
                        isIdInfoFromScan = false;
                        senderEdit.setText(vipCustomer.getName());
                        // A gender of 1 shows 男; every other value shows 女.
                        sexEdit.setText(vipCustomer.getGender() == 1 ? "男" : "女");
                        nationEdit.setText(vipCustomer.getNation());
                        birthday = vipCustomer.getBirthday();
                        birthdayEdit.setText("");
                        birthplace = vipCustomer.getNativePlace();
                        birthplaceEdit.setText("");
                        pid = vipCustomer.getIdNum();
                        pidEdit.setText(pid == null || pid.length() < 14 ? pid : pid.substring(0, 10) + "****" + pid.substring(14));
                        telEdit.setText(vipCustomer.getTel());
                        String url = "http://image.example/" + vipCustomer.getHeadPicUrl();
                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .cacheInMemory(true).cacheOnDisk(true).build();
                        // The head picture loads asynchronously and only sets the bitmap. The
                        // avatar tag stays empty, so an order for a VIP sender carries no avatar
                        // path and postOrder adds no headPic part.
                        ImageLoader.getInstance().loadImage(url, options, new AvatarLoadListener(this));
                    } else {
                        MessageUtils.logDebug("常用客户选择失败！");
                    }
                    // The identity fields stay disabled after a pick, whether or not a customer
                    // came back.
                    setIdentityFieldsEnabled(false);
                    break;
                }
            }
        }
    }

    /**
     * Sex and birthday toggle clickable because they open pickers; the others toggle enabled
     * because they are typed into.
     */
    private void setIdentityFieldsEnabled(boolean enabled) {
        senderEdit.setEnabled(enabled);
        sexEdit.setClickable(enabled);
        nationEdit.setEnabled(enabled);
        birthdayEdit.setClickable(enabled);
        birthplaceEdit.setEnabled(enabled);
        pidEdit.setEnabled(enabled);
    }

    /**
     * Builds a multipart request and sends it asynchronously, with the outcome handled by
     * PostOrderCallback. An error while building the body stores the order on the phone at once
     * through handleSubmitResult and sends nothing.
     */
    private void postOrder(OrderInfo po, final boolean keepIdentityInfo) {

        MessageUtils.logDebug("post order >> " + po.toString());
        RequestParams params = new RequestParams();
        JSONObject json = new JSONObject();
        try {
            json.accumulate("billId", po.getOid());
            json.accumulate("consignerName", po.getSender());
            json.accumulate("consignerTel", po.getTel());
            json.accumulate("consigneeName", po.getReceiver());
            json.accumulate("consigneeTel", po.getReceiverTel());
            // The order keeps pid encrypted from buildOrderInfo, so it is decrypted only for the
            // request body.
            json.accumulate("idNum", Crypto.decrypt(po.getPid()));
            json.accumulate("nation", po.getNation());
            json.accumulate("destAddrId", po.getAddrId());
            json.accumulate("dest", po.getDest());
            json.accumulate("goodsName", po.getGoods());
            json.accumulate("goodsQuantity", po.getAmount());
            json.accumulate("svType", po.getSvType());
            json.accumulate("nameForAgent", po.getCarrieCompany());
            // 男 maps to "1", 女 to "2", and anything else to an empty string.
            json.accumulate("gender", "男".equals(po.getSex()) ? "1" : "女".equals(po.getSex()) ? "2" : "");
            json.accumulate("birthday", po.getBirthday());
            json.accumulate("nativePlace", po.getBirthplace());
            json.accumulate("consignerAddr", po.getConsignerAddr());
            json.accumulate("frontEndType", 1);

            // The order JSON is wrapped with the session id from key_target_id, and the isCompress
            // and isEncryption flags are set to "0".
            JSONObject data = new JSONObject();
            data.accumulate("sessionId", PreferenceUtils.getInstance(context)
                    .getString("key_target_id"));
            data.accumulate("msgBody", json);
            data.accumulate("isCompress", "0");
            data.accumulate("isEncryption", "0");
            MessageUtils.logDebug("post order params> " + data.toString());

            MultipartEntity entity = new MultipartEntity();
            // The whole wrapper goes in as a single jsonMsg text part in UTF-8.
            entity.addPart("jsonMsg", new StringBody(data.toString(),
                    Charset.forName("UTF-8")));

            // Each photo part is added only when its path is set and the file still exists. A
            // missing file sends the order without that part rather than failing the request.
            if (!TextUtils.isEmpty(po.getUrl()) && new File(po.getUrl()).exists()) {
                entity.addPart("file", new FileBody(new File(po.getUrl())));
            }

            if (!TextUtils.isEmpty(po.getOrderImgUrl()) && new File(po.getOrderImgUrl()).exists()) {
                entity.addPart("billPic", new FileBody(new File(
                        po.getOrderImgUrl())));
            }

            if (!TextUtils.isEmpty(po.getAvatarImgUrl()) && new File(po.getAvatarImgUrl()).exists()) {
                entity.addPart("headPic", new FileBody(new File(
                        po.getAvatarImgUrl())));
            }
            // The entity is attached only once every part has been added inside the try, so a
            // failure never leaves a half-built request.
            params.setBodyEntity(entity);
        } catch (Exception e) {
            MessageUtils.logError("set params err, " + e.getMessage());
            handleSubmitResult(po, "", keepIdentityInfo);
            return;
        }

        // HttpUtils is built with 8000 as its timeout. The callback keeps the order and the batch
        // flag, so each outcome can count, store or clean up that exact order.
        HttpUtils httpUtils = new HttpUtils(8000);
        httpUtils.send(
                HttpRequest.HttpMethod.POST,
                "http://203.0.113.10:8080/supervision/supervisionApp/bill",
                params,
                new PostOrderCallback(this, keepIdentityInfo, po));
    }

    private void submitOrderSilently(OrderInfo po, boolean keepIdentityInfo) {
        // Used when the application reports that uploading is not possible: the order is only
        // stored on the phone, with no toast.
        handleSubmitResult(po, "", keepIdentityInfo);
    }

    private OrderInfo buildOrderInfo() {
        // Copies the form into a new OrderInfo. Pid, birthday and birthplace come from the fields,
        // photo paths come from non-empty image tags, and the time is the moment of building.
        OrderInfo po = new OrderInfo();
        po.setUid(PreferenceUtils.getInstance(context).getString(
                "key_account"));
        po.setOid(oidEdit.getText());
        po.setTel(telEdit.getText());
        po.setSender(senderEdit.getText());
        // An empty amount gives -1; otherwise the value is whatever AppUtils.parseIntSafe returns,
        // e.g. 3 for the text 3.
        po.setAmount(TextUtils.isEmpty(amountEdit.getText()) ? -1
                : AppUtils.parseIntSafe(amountEdit.getText()));
        po.setGoods(goodsEdit.getText());
        // Only the encrypted id is kept in the order that is saved or posted.
        po.setPid(Crypto.encrypt(pid));
        po.setTime(AppUtils.getCurrentDateTime());
        if (goodsImageView.getTag() != null
                && !TextUtils.isEmpty(goodsImageView.getTag().toString())) {
            po.setUrl(goodsImageView.getTag().toString());
        }
        po.setReceiver(receiverEdit.getText());
        po.setReceiverTel(receiverTelEdit.getText());
        // The service type is always 0 for orders built here.
        po.setSvType(0);
        po.setNation(nationEdit.getText());
        po.setSex(sexEdit.getText());
        if (orderImageView.getTag() != null
                && !TextUtils.isEmpty(orderImageView.getTag().toString())) {
            po.setOrderImgUrl(orderImageView.getTag().toString());
        }
        po.setBirthday(birthday);
        po.setBirthplace(birthplace);
        if (avatarImageView.getTag() != null
                && !TextUtils.isEmpty(avatarImageView.getTag().toString())) {
            po.setAvatarImgUrl(avatarImageView.getTag().toString());
        }

        // Recorded for the next ID scan's phone check in onActivityResult.
        lastPid = pid;
        lastTel = po.getTel();
        // The carrier company is set only for site type 3; other sites leave it unset on the
        // order.
        if (MyApplication.getInstance().site.getSiteType() == 3)
            po.setCarrieCompany(companyEdit.getText());
        // May still be null when no location fix has arrived.
        po.setConsignerAddr(consignerAddr);
        return po;
    }

    private void resetForm(boolean keepIdentityInfo) {
        // Clears the per-order fields and restores the placeholder photos with empty tags, so
        // validation asks for new photos. PostOrderCallback.onStart and handleSubmitResult both
        // call it, so it can run twice for one order, clearing the same fields again.
        oidEdit.setText("");
        goodsImageView.setImageResource(R.drawable.ic_take_goods_normal);
        orderImageView.setImageResource(R.drawable.ic_take_order_normal);
        goodsImageView.setTag("");
        orderImageView.setTag("");
        goodsEdit.setText("");
        amountEdit.setText("");
        receiverEdit.setText("");
        receiverTelEdit.setText("");
        oidEdit.requestFocus();

        // clear sender identity fields unless they are to be kept
        if (!keepIdentityInfo) {
            // Batch mode keeps the sender, with their avatar tag and phone, for the next order;
            // otherwise the identity is cleared and the fields disabled.
            clearIdentityFields();
        }
        // Re-enables the submit button that submitOrder blocked.
        submitButton.setClickable(true);
    }

    @SuppressLint("SimpleDateFormat")
    private void showBirthdayPicker(final MyEditText editText) {
        // One Calendar is shared by the two wheel listeners and the OK button, so each one's
        // changes are seen by the others.
        final Dialog dialog = new Dialog(getActivity(), R.style.MyDialog);
        final Calendar calendar = Calendar.getInstance();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.pop_dialog_date,
                (ViewGroup) getActivity().findViewById(R.id.dialog));
        dialog.setContentView(layout);

        final WheelView yearWheel = (WheelView) layout.findViewById(R.id.mYearWheel);
        final WheelView monthWheel = (WheelView) layout.findViewById(R.id.mMonthWheel);
        final WheelView dayWheel = (WheelView) layout.findViewById(R.id.mDayWheel);

        // Years run from minBirthYear to the current year; months 1 to 12 and days are shown with
        // two digits.
        yearWheel.setViewAdapter(new NumericWheelAdapter(getActivity(),
                minBirthYear, calendar.get(Calendar.YEAR)));
        monthWheel.setViewAdapter(new NumericWheelAdapter(getActivity(), 1,
                12, "%02d"));
        // The day wheel starts with the current month's length; the year and month listeners
        // rebuild it when either wheel turns.
        dayWheel.setViewAdapter(new NumericWheelAdapter(getActivity(), 1,
                calendar.getActualMaximum(Calendar.DAY_OF_MONTH), "%02d"));
        yearWheel
                .addChangedListener(new YearChangeListener(this, calendar, dayWheel));

        monthWheel.addChangedListener(new MonthChangeListener(this, calendar, dayWheel));
        String curBirthday = editText.getText();
        if (!TextUtils.isEmpty(curBirthday)) {
            // The current text is taken as yyyy-MM-dd. For example, 1985-03-07 gives year 1985,
            // month 3 and day 7, then calendar month 2, and wheel indexes 85, 2 and 6.
            int year = AppUtils.parseIntSafe(curBirthday.substring(0,
                    4));
            int month = AppUtils.parseIntSafe(curBirthday.substring(
                    5, 7));
            int day = AppUtils.parseIntSafe(curBirthday.substring(
                    8, 10));
            // clear() drops the present date and time, so only the parsed date is set.
            calendar.clear();
            calendar.set(year, month - 1, day);
            yearWheel.setCurrentItem(calendar.get(Calendar.YEAR)
                    - minBirthYear);
            monthWheel.setCurrentItem(calendar.get(Calendar.MONTH));
            dayWheel.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
        } else {
            // With no current value, the wheels start on today.
            yearWheel.setCurrentItem(calendar.get(Calendar.YEAR)
                    - minBirthYear);
            monthWheel.setCurrentItem(calendar.get(Calendar.MONTH));
            dayWheel.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
        }
        Button okButton = (Button) layout.findViewById(R.id.mOkBtn);
        Button cancelButton = (Button) layout.findViewById(R.id.mCancelBtn);
        // OK reads the three wheels through the shared calendar and writes into editText before
        // closing the dialog.
        okButton.setOnClickListener(new DateOkClickListener(this, yearWheel,
                monthWheel, dayWheel, calendar, editText, dialog));
        cancelButton.setOnClickListener(new DateCancelClickListener(this, dialog));
        dialog.show();
    }

    private void showGenderDialog() {
        genderDialog = new Dialog(context, R.style.MyDialog);
        genderDialog.setContentView(R.layout.pop_dialog_list);
        TextView titleTv = (TextView) genderDialog.findViewById(R.id.mDialogTitleTv);
        titleTv.setText("选择性别");
        ListView listView = (ListView) genderDialog.findViewById(R.id.mContentLv);
        // Each row tap writes its string into sexEdit and dismisses genderDialog, so the two
        // options reach validation in the exact form it accepts.
        GenderListAdapter genderListAdapter = new GenderListAdapter(this, context, Arrays.asList(genderOptions), R.layout.item_dialog_listview);
        listView.setAdapter(genderListAdapter);
        genderDialog.show();

        Button cancelBtn = (Button) genderDialog.findViewById(R.id.mCancelBtn);
        cancelBtn.setOnClickListener(new GenderCancelClickListener(this));
    }

    private void showConfirmDialog() {
        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_confirm_submit);
        View knowBtn = dialog.findViewById(R.id.btn_i_know);
        knowBtn.setOnClickListener(new KnowClickListener(this, dialog));
        // Back presses and outside taps do not close it; only its button does.
        dialog.setCancelable(false);
        dialog.show();
    }

    /** Location answers: the sender's address, taken once. */
    static class PickupLocationListener implements BDLocationListener {
        /**
         * Strong reference to the fragment; onDestroy removes this listener from the shared
         * helper.
         */
        private final PickupFragment fragment;

        PickupLocationListener(PickupFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Fixes that are null, a server error, or have no city are ignored, and the helper
            // keeps running until a usable one arrives.
            if (location != null && location.getLocType() != BDLocation.TypeServerError && location.getCity() != null) {
                // The province, city, district, street and street number are joined without
                // separators, plus the first nearby POI name when the list has one.
                fragment.consignerAddr = location.getProvince() + location.getCity()
                        + location.getDistrict() + location.getStreet() + location.getStreetNumber()
                        + ((location.getPoiList() != null && !location.getPoiList().isEmpty())
                        ? location.getPoiList().get(0).getName() : "");
                // Stopping here means later fixes do not replace the address used for the
                // following orders.
                fragment.locationHelper.stop();
            }
        }
    }

    /** Shows the wait dialog, then after a short pause posts the order or keeps it on the phone. */
    static class PickupHandler extends Handler {
        /**
         * A weak reference, so queued and delayed messages do not keep a destroyed fragment alive;
         * a cleared reference turns the message into a no-op.
         */
        private final WeakReference<PickupFragment> fragmentRef;
        /**
         * Created by message 1 and dismissed by message 2, so each 2 must follow the 1 that made
         * it.
         */
        private LoadingDialog loadingDialog;

        PickupHandler(PickupFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            PickupFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    loadingDialog = new LoadingDialog(fragment.getActivity());
                    // Back can close the dialog but an outside tap cannot; either way the delayed
                    // message still sends or stores the order.
                    loadingDialog.setCancelable(true);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.show();
                    Message message = new Message();
                    // The delayed message carries the same bundle, so the order and batch flag
                    // reach step 2 unchanged.
                    message.setData(msg.getData());
                    message.what = 2;
                    // A fixed pause of 1500 ms with the dialog showing, before the order moves on.
                    sendMessageDelayed(message, 1500);
                    break;
                case 2:
                    loadingDialog.dismiss();
                    OrderInfo order = (OrderInfo) msg.getData().getSerializable("post_order");
                    boolean isMulti = msg.getData().getBoolean("isMulti");
                    // The application decides between a network post and a local store; both paths
                    // end in a form reset.
                    if (MyApplication.getInstance().canUpload()) {
                        fragment.postOrder(order, isMulti);
                    } else {
                        fragment.submitOrderSilently(order, isMulti);
                    }
                    break;
            }
        }
    }

    /** The server's answer to one order: counted when taken, else kept on the phone. */
    static class PostOrderCallback extends RequestCallBack<String> {
        /**
         * Order, batch flag and fragment are fixed per request, so several uploads in flight never
         * mix their outcomes.
         */
        private final PickupFragment fragment;
        private final boolean keepIdentityInfo;
        private final OrderInfo po;

        PostOrderCallback(PickupFragment fragment, boolean keepIdentityInfo, OrderInfo po) {
            this.fragment = fragment;
            this.keepIdentityInfo = keepIdentityInfo;
            this.po = po;
        }

        @Override
        public void onStart() {
            // The form resets as soon as the request starts, so the next order can be entered
            // while this one uploads; the order itself is held in po.
            fragment.resetForm(keepIdentityInfo);
        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            MessageUtils.logDebug(responseInfo.result);
            JSONObject result = AppUtils.parseJson(responseInfo.result);
            // A body that does not parse counts as code 0 and goes to the local store below.
            int code = result == null ? 0 : result.optInt("result");
            if (code == 1) {
                ItemStat itemStat = OrderRegisterDb.getInstance(fragment.context).getOrCreateItemStat(
                        AppUtils.getCurrentDate(), PreferenceUtils.getInstance(fragment.context).getString("key_account"));
                // Code 1 means the server took the order: today's submit count goes up by one,
                // e.g. 7 becomes 8, and the update broadcast follows.
                itemStat.setSubmit(itemStat.getSubmit() + 1);
                OrderRegisterDb.getInstance(fragment.context).saveItemStat(itemStat);
                Intent intent = new Intent();
                intent.setAction("service.update.data");
                intent.putExtra("flag", "upload_success");
                fragment.context.sendBroadcast(intent);
                // The uploaded goods and waybill photos are deleted, since only this order used
                // them.
                if (StringUtils.isNotBlank(po.getUrl())) {
                    ImageUtils.deleteFile(po.getUrl());
                }
                if (StringUtils.isNotBlank(po.getOrderImgUrl())) {
                    ImageUtils.deleteFile(po.getOrderImgUrl());
                }
                // The avatar file is deleted only when the identity is not kept; in batch mode the
                // next order still reads it from the avatar tag.
                if (!keepIdentityInfo && StringUtils.isNotBlank(po.getAvatarImgUrl())) {
                    ImageUtils.deleteFile(po.getAvatarImgUrl());
                }
            } else if (code == 2) {
                // session expired: kept on the phone, log in again
                fragment.handleSubmitResult(po, fragment.getString(R.string.error_msg_logout), keepIdentityInfo);
                // Code 2 also stores the order with the logout message, removes always_online,
                // opens the login screen and finishes this activity, so the form cannot be used
                // with the old session.
                PreferenceUtils.getInstance(fragment.context).remove("always_online");
                fragment.startActivity(new Intent(fragment.context, LoginActivity.class));
                fragment.getActivity().finish();
            } else {
                // Any other code stores the order on the phone with no message.
                fragment.handleSubmitResult(po, "", keepIdentityInfo);
            }
        }

        @Override
        public void onFailure(HttpException e, String msg) {
            MessageUtils.logDebug(msg);
            // A network failure stores the order just like a rejected one.
            fragment.handleSubmitResult(po, "", keepIdentityInfo);
        }
    }

    /** Shows the VIP customer's avatar once loaded. */
    static class AvatarLoadListener extends SimpleImageLoadingListener {
        private final PickupFragment fragment;

        AvatarLoadListener(PickupFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Only the bitmap is set; the avatar tag stays empty, so no headPic file is sent for
            // this sender.
            fragment.avatarImageView.setImageBitmap(loadedImage);
        }
    }

    /** Clear dialog, confirm: empties the sender's identity. */
    static class ClearConfirmListener implements DialogInterface.OnClickListener {
        private final PickupFragment fragment;

        ClearConfirmListener(PickupFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The dialog is closed first, then clearIdentityFields empties and disables the sender
            // fields.
            dialog.dismiss();
            fragment.clearIdentityFields();
        }
    }

    /** Clear dialog, cancel: closes it. */
    static class ClearCancelListener implements DialogInterface.OnClickListener {
        private final PickupFragment fragment;

        ClearCancelListener(PickupFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /** The carrier companies: a tap fills the company field. */
    static class DialogListAdapter extends BaseListAdapter<String> {
        private final PickupFragment fragment;

        DialogListAdapter(PickupFragment fragment, Context context, List<String> names, int layoutId) {
            super(context, names, layoutId);
            this.fragment = fragment;
        }

        @Override
        public void convert(ViewHolder holder, final String name) {
            holder.setText(R.id.mItemTv, name);
            holder.setOnClickListener(R.id.mListItemLayout, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fills the company and closes the dialog through the fragment's companyDialog
                    // field, which showCompanyDialog sets before the list can be tapped.
                    fragment.companyEdit.setText(name);
                    fragment.companyDialog.dismiss();
                }
            });
        }
    }

    /** Carrier company dialog, cancel: closes it. */
    static class CancelClickListener implements View.OnClickListener {
        private final PickupFragment fragment;

        CancelClickListener(PickupFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            // Only closes the dialog; the company field keeps its previous value.
            fragment.companyDialog.dismiss();
        }
    }

    /** The genders: a tap fills the sex field. */
    static class GenderListAdapter extends BaseListAdapter<String> {
        private final PickupFragment fragment;

        GenderListAdapter(PickupFragment fragment, Context context, List<String> genders, int layoutId) {
            super(context, genders, layoutId);
            this.fragment = fragment;
        }

        @Override
        public void convert(ViewHolder holder, final String gender) {
            holder.setText(R.id.mItemTv, gender);
            holder.setOnClickListener(R.id.mListItemLayout, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Writes the chosen string into sexEdit, so validation later sees exactly 男 or
                    // 女.
                    fragment.sexEdit.setText(gender);
                    fragment.genderDialog.dismiss();
                }
            });
        }
    }

    /** Gender dialog, cancel: closes it. */
    static class GenderCancelClickListener implements View.OnClickListener {
        private final PickupFragment fragment;

        GenderCancelClickListener(PickupFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            // Only closes the dialog; the sex field keeps its previous value.
            fragment.genderDialog.dismiss();
        }
    }

    /** Year wheel turned: the day wheel gets that month's days; the chosen day stays, clamped to them. */
    static class YearChangeListener implements OnWheelChangedListener {
        private final PickupFragment fragment;
        private final Calendar calendar;
        private final WheelView dayWheel;

        YearChangeListener(PickupFragment fragment, Calendar calendar, WheelView dayWheel) {
            this.fragment = fragment;
            this.calendar = calendar;
            this.dayWheel = dayWheel;
        }

        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            // The day is pinned to 1 before the year changes, so the lenient Calendar does not
            // roll into the next month. For example, 29 February 2020 moved to 2021 gives day 29,
            // 28 days, and day 28.
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            // newValue is the wheel index, so the year is index + 1900.
            calendar.set(Calendar.YEAR, newValue + fragment.minBirthYear);
            int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, days));
            // The day wheel is rebuilt with that month's length, e.g. 28 entries for February
            // 2021.
            dayWheel.setViewAdapter(new NumericWheelAdapter(fragment.context, 1, days, "%02d"));
        }
    }

    /** Month wheel turned: the day wheel gets that month's days; the chosen day stays, clamped to them. */
    static class MonthChangeListener implements OnWheelChangedListener {
        private final PickupFragment fragment;
        private final Calendar calendar;
        private final WheelView dayWheel;

        MonthChangeListener(PickupFragment fragment, Calendar calendar, WheelView dayWheel) {
            this.fragment = fragment;
            this.calendar = calendar;
            this.dayWheel = dayWheel;
        }

        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            // Example: 31 January with the month turned to April gives day 31, pinned to 1, month
            // index 3, 30 days, and the day clamped to 30.
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            // newValue is the 0-based wheel index, which matches Calendar.MONTH directly.
            calendar.set(Calendar.MONTH, newValue);
            int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, days));
            dayWheel.setViewAdapter(new NumericWheelAdapter(fragment.context, 1, days, "%02d"));
        }
    }

    /** Date dialog, OK: writes the chosen date as yyyy-MM-dd. */
    static class DateOkClickListener implements View.OnClickListener {
        private final PickupFragment fragment;
        private final WheelView yearWheel;
        private final WheelView monthWheel;
        private final WheelView dayWheel;
        private final Calendar calendar;
        private final MyEditText editText;
        private final Dialog dialog;

        DateOkClickListener(PickupFragment fragment, WheelView yearWheel, WheelView monthWheel,
                            WheelView dayWheel, Calendar calendar, MyEditText editText, Dialog dialog) {
            this.fragment = fragment;
            this.yearWheel = yearWheel;
            this.monthWheel = monthWheel;
            this.dayWheel = dayWheel;
            this.calendar = calendar;
            this.editText = editText;
            this.dialog = dialog;
        }

        @SuppressLint("SimpleDateFormat")
        @Override
        public void onClick(View v) {
            // Wheel indexes turn back into a date: year index + 1900, month index as the 0-based
            // Calendar month, and day index + 1. For example, 85, 2 and 6 give 1985-03-07.
            calendar.set(yearWheel.getCurrentItem() + fragment.minBirthYear,
                    monthWheel.getCurrentItem(), dayWheel.getCurrentItem() + 1);
            // The text is always zero-padded yyyy-MM-dd, the form showBirthdayPicker parses with
            // fixed substrings.
            editText.setText(new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()));
            dialog.dismiss();
        }
    }

    /** Date dialog, cancel: closes it. */
    static class DateCancelClickListener implements View.OnClickListener {
        private final PickupFragment fragment;
        private final Dialog dialog;

        DateCancelClickListener(PickupFragment fragment, Dialog dialog) {
            this.fragment = fragment;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            // Only closes the dialog; the edit keeps its previous date and the shared calendar is
            // dropped with it.
            dialog.dismiss();
        }
    }

    /** Batch-mode notice, "I know": closes it and never shows it again. */
    static class KnowClickListener implements View.OnClickListener {
        private final PickupFragment fragment;
        private final Dialog dialog;

        KnowClickListener(PickupFragment fragment, Dialog dialog) {
            this.fragment = fragment;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
            // The batch checkbox handler reads this flag and skips the notice once it is set.
            PreferenceUtils.getInstance(fragment.context).putBoolean("confirm_dialog_flag", true);
        }
    }
}
