/*
 * Lists the VIP customers of the current site in a refreshable list, showing locally stored rows
 * first and then the server's list, and lets the user add, edit, delete or, in pick mode, choose
 * one. initList fills items from the database and requests a refresh; loadCustomers then rewrites
 * items and the local table from the server. Any server reply with result 2 starts a login and
 * repeats the same request afterwards. Add and edit screens report back through onActivityResult
 * under request codes 1 and 2. The search box filters characters as they are typed and replaces
 * items with a database search on each change.
 */
package cn.calmezo.order_register.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.core.BaseListActivity;
import cn.calmezo.order_register.core.DividerItemDecoration;
import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.db.OrderRegisterDb;
import cn.calmezo.order_register.entities.Site;
import cn.calmezo.order_register.entities.VipCustomer;
import cn.calmezo.order_register.network.LoginApi;
import cn.calmezo.order_register.util.AppUtils;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.widget.WaitDialog;
import cn.calmezo.order_register.widget.pull.BaseViewHolder;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Vip management.
 *
 */
public class VipMngActivity extends
		BaseListActivity<VipCustomer> {

	private EditText searchEdit;
	/**
	 * Built anew by every showPopupMenu call; togglePopup reads its showing state to decide
	 * whether a tap opens or closes it.
	 */
	private PopupWindow popupWindow;
	private LinearLayout noDataLabel;
	/**
	 * When true, tapping a row returns that customer to the caller instead of opening the options
	 * popup.
	 */
	private boolean pickMode;

	@Override
	protected void setLayout() {
		// The "pickup" extra defaults to false, so a plain launch opens in management mode.
		pickMode = getIntent().getBooleanExtra("pickup",false);
		setContentViewWithToolbar(R.layout.activity_vip_mng, R.string.lb_manage_vip_title,
				R.menu.menu_site_mng, 0);
	}

	@Override
	protected void initViews() {
		super.initViews();
		noDataLabel = (LinearLayout) findView(R.id.mNoDataLabel);
		searchEdit = (EditText) findView(R.id.mSearchEt);
		searchEdit.addTextChangedListener(new SearchTextWatcher());
	}

	@Override
	protected void initList() {
		super.initList();
		recycler.addItemDecoration(new DividerItemDecoration(this, R.drawable.list_higher_divider));
		Site site = MyApplication.getInstance().site;
		// Cached rows are shown at once so the list is filled while the network request runs; with
		// no cache the no-data label keeps its layout state.
		items = OrderRegisterDb.getInstance(context).getVipCustomersBySite(site.getId());
		if (items != null && !items.isEmpty()) {
			adapter.notifyDataSetChanged();
			noDataLabel.setVisibility(View.GONE);
		}
		// Called after the cached rows are in place, so a refresh starts with the local list
		// already showing.
		recycler.setRefreshing();
	}

	@Override
	public void onLoad(int type) {
		loadCustomers(type);
	}

	@Override
	protected BaseViewHolder createViewHolder(ViewGroup parent, int viewType) {
		return new VipViewHolder(
				LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vip_customer, parent, false));
	}

	/**
	 * Type 1 clears items before adding the server rows, while any other type appends to them.
	 * With 3 cached rows and 5 from the server, type 1 leaves 5 rows and another type leaves 8.
	 */
	private void loadCustomers(final int type) {
		// items is null when the database lookup returned none.
		if (items == null) {
			items = new ArrayList<>();
		}
		// The session id comes from the "key_target_id" preference, or an empty string when it is
		// unset.
		String url = "http://service.example:8080/supervision/supervisionApp/agreementCustomers/load?sessionId="
				+ PreferenceUtils.getInstance(this).getString("key_target_id", "");
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(1000);// 这里设置缓存时间，单位是毫秒
		MessageUtils.logDebug("get vip customers");
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Loading is finished before the reply is parsed, so the refresh indicator stops
				// whatever the result.
				recycler.finishLoading();
				MessageUtils.logDebug(responseInfo.result);
				JSONObject jsonObject = AppUtils.parseJson(responseInfo.result);
				if (jsonObject != null) {
					int result = jsonObject.optInt("result");
					// Result 2 starts a login; after either login path the same load repeats with
					// the same type, and a login error logs out to the home screen.
					if (result == 2) {
						LoginApi.LoginCallback loginCallback = new LoginApi.LoginCallback() {
							@Override
							public void onAccountLogin() {
								loadCustomers(type);
							}

							@Override
							public void onSiteLogin() {
								loadCustomers(type);
							}

							@Override
							public void onError(String errorMsg) {
								AppUtils.logoutToHome(context);
							}
						};
						AppUtils.setupLogin(context, loginCallback);
					} else if (result == 1) {
						JSONArray array = jsonObject.optJSONArray("msgBody");
						if (type == 1) {
							items.clear();
						}
						if (array != null && array.length() > 0) {
							Gson gson = new Gson();
							for (int i = 0; i < array.length(); i++) {
								JSONObject object = array.optJSONObject(i);
								VipCustomer customer = gson.fromJson(object.toString(), VipCustomer.class);
								items.add(customer);
							}
						}
						// The local table is rewritten only when the list is non-empty, so an
						// empty reply shows the no-data label and leaves the cache untouched.
						if (!items.isEmpty()) {
							OrderRegisterDb.getInstance(context).replaceVipCustomers(items);
							noDataLabel.setVisibility(View.GONE);
							adapter.notifyDataSetChanged();
						} else {
							noDataLabel.setVisibility(View.VISIBLE);
							adapter.notifyDataSetChanged();
						}
					} else {
						// Other result codes are only logged, leaving the list as it was.
						MessageUtils.logDebug(jsonObject.optString("message"));
					}
				} else {
					MessageUtils.logDebug(context.getString(R.string.error_msg_server_invalid));
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// A network failure only logs and stops loading; items are unchanged.
				MessageUtils.logDebug(context.getString(R.string.error_msg_server_invalid));
				recycler.finishLoading();
			}
		});
	}

	/**
	 * The wait dialog stays up until a reply arrives. The row is removed locally only after the
	 * server answers with result 1, and result 2 logs in again and repeats the delete for the same
	 * customer.
	 */
	private void deleteCustomer(final VipCustomer customer) {
		WaitDialog.showDialog(context, "正在提交删除");
		String url = "http://service.example:8080/supervision/supervisionApp/agreementCustomers/delete?sessionId="
				+ PreferenceUtils.getInstance(this).getString("key_target_id", "")
				+ "&id=" + customer.getId();
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(1000);// 这里设置缓存时间，单位是毫秒
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				WaitDialog.dismissIfShowing();
				MessageUtils.logDebug(responseInfo.result);
				JSONObject jsonObject = AppUtils.parseJson(responseInfo.result);
				if (jsonObject != null) {
					int result = jsonObject.optInt("result");
					if (result == 2) {
						LoginApi.LoginCallback loginCallback = new LoginApi.LoginCallback() {
							@Override
							public void onAccountLogin() {
								deleteCustomer(customer);
							}

							@Override
							public void onSiteLogin() {
								deleteCustomer(customer);
							}

							@Override
							public void onError(String errorMsg) {
								AppUtils.logoutToHome(context);
							}
						};
						AppUtils.setupLogin(context, loginCallback);
					} else if (result == 1) {
						OrderRegisterDb.getInstance(context).deleteVipCustomerById(customer.getId());
						// The customer here is the instance read from items for the tapped row.
						items.remove(customer);
						// Deleting the last row brings the no-data label back.
						noDataLabel.setVisibility(items.isEmpty()?View.VISIBLE:View.GONE);
						adapter.notifyDataSetChanged();
					} else {
						// Any other result shows the server's message to the user.
						MessageUtils.showToast(context, jsonObject.optString("message"));
					}
				} else {
					MessageUtils.showToast(context, context.getString(R.string.error_msg_server_invalid));
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				WaitDialog.dismissIfShowing();
				MessageUtils.showToast(context, context.getString(R.string.error_msg_server_invalid));
			}
		});
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		// Only the add action is handled, yet true is returned for every item.
		case R.id.action_add:
			Intent intent = new Intent(this, AddVipActivity.class)
					.setAction("vip_add");
			// Request code 1 makes onActivityResult refresh the whole list from the server.
			startActivityForResult(intent, 1);
			break;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored for both request codes.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				recycler.setRefreshing();
				break;
			// Request code 2 carries the edited customer and the row position that showPopupMenu
			// passed in; the row is saved locally and replaced in place without a server reload.
			case 2:
				if (data != null) {
					VipCustomer customer = (VipCustomer) data
							.getSerializableExtra("editVip");
					int pos = data.getIntExtra("position", -1);
					if (customer != null) {
						OrderRegisterDb.getInstance(context).saveVipCustomer(customer);
						items.set(pos, customer);
						adapter.notifyDataSetChanged();
					}
				}
				break;
			}
		}
	}

	/**
	 * beforeTextChanged records the cursor and old text, onTextChanged strips disallowed
	 * characters and undoes insertions that contain emoji, and afterTextChanged runs the database
	 * search.
	 */
	class SearchTextWatcher implements TextWatcher {
		/**
		 * Selection end before the change, used as the start of the inserted text.
		 */
		private int cursorPos;
		private String previousText;
		private boolean ignoreChange;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			// Reads the whole field rather than s, so the check covers every character in the box.
			String originStr = searchEdit.getText().toString();
			String str = stripInvalidChars(originStr);
			if (!TextUtils.equals(originStr, str)) {
				searchEdit.setText(str);
				searchEdit.setSelection(str.length());
			}

			try {
				if (!ignoreChange) {
					// Only insertions of two or more characters are examined; pasting "ab" with
					// cursorPos 3 checks s from 3 to 5.
					if (count >= 2) {// 表情符号的字符长度最小为2
						CharSequence input = s.subSequence(cursorPos, cursorPos
								+ count);
						if (containsEmoji(input.toString())) {
							// Set before setText because restoring the text fires this watcher
							// again; that next onTextChanged only clears the flag.
							ignoreChange = true;
							searchEdit.setText(previousText);
							Editable editable = searchEdit.getText();
							if (editable != null) {
								Selection.setSelection(editable,
										editable.length());
							}
						}
					}
				} else {
					ignoreChange = false;
				}
			} catch (Exception e) {
				MessageUtils.logError("check emoji met exception.");
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
			// Skipped while restoring, so previousText stays the text from before the emoji.
			if (!ignoreChange) {
				cursorPos = searchEdit.getSelectionEnd();
				previousText = s.toString();
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			// One or two digits skip the search: "13" runs no query, "138" does. An empty box
			// passes this check and is searched with the pattern "%%".
			String str = s.toString();
			Pattern p = Pattern.compile("[0-9]*");
			Matcher m = p.matcher(str);
			if (m.matches() && str.length() > 0 && str.length() < 3) {
				return;
			}
			Site site = MyApplication.getInstance().site;
			// items is replaced by the search result; on null the previous list stays and the
			// adapter is not notified.
			items = OrderRegisterDb.getInstance(context).searchVipCustomers("%"+str+"%", site.getId());
			if (items != null) {
				if (!items.isEmpty()) {
					adapter.notifyDataSetChanged();
				} else {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	class VipViewHolder extends BaseViewHolder {
		TextView nameView;
		TextView telView;
		TextView idNumView;
		TextView remarksView;

		public VipViewHolder(View v) {
			super(v);
			nameView = (TextView) v.findViewById(R.id.mNameValueTxv);
			telView = (TextView) v.findViewById(R.id.mTelTxv);
			idNumView = (TextView) v.findViewById(R.id.mIdNumTxv);
			remarksView = (TextView) v.findViewById(R.id.item_tv_remarks);
		}

		@Override
		public void bindData(int position) {
			final VipCustomer customer = items.get(position);

			nameView.setText(customer.getName());
			telView.setText(customer.getTel());
			String idNum = customer.getIdNum();
			// Numbers shorter than 14 characters show unchanged; longer ones have characters 10 to
			// 13 replaced, so "ABCDEFGHIJKLMNOPQR" shows as "ABCDEFGHIJ****OPQR".
			idNumView.setText(idNum == null || idNum.length() < 14 ? idNum : idNum.substring(0, 10) + "****"
					+ idNum.substring(14));
			remarksView.setText(customer.getRemarks());
			// The stored head picture path is appended to the image host; the image is cached in
			// memory and on disk in RGB_565, two bytes per pixel.
			String imgUrl = "http://images.example/" + customer.getHeadPicUrl();
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
					.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
			ImageLoader.getInstance().loadImage(imgUrl, options, null);
		}

		@Override
		public void onItemClick(View v, int position) {
			final VipCustomer customer = items.get(position);
			// In pick mode the customer goes back under the "vip" extra with RESULT_OK and the
			// screen closes.
			if (pickMode) {
				Intent intent = new Intent();
				intent.putExtra("vip", customer);
				setResult(RESULT_OK,intent);
				activity.finish();
			} else {
				togglePopup(customer, position);
			}

		}
	}

	/**
	 * A tap while the popup shows only dismisses it; otherwise a fresh popup is built for the
	 * tapped row.
	 */
	private void togglePopup(final VipCustomer customer, final int position) {
		if (popupWindow == null || !popupWindow.isShowing()) {
			showPopupMenu(customer, position);
		} else {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
		}
	}

	/**
	 * Reuses the user option layout: its reset-password entry becomes edit and its fire entry
	 * becomes delete. Both entries close the popup first and act only when the network is
	 * available.
	 */
	private void showPopupMenu(final VipCustomer customer, final int position) {
		View contentView = getLayoutInflater().inflate(
				R.layout.pop_dialog_user_option, null);
		TextView cancel = (TextView) contentView.findViewById(R.id.pw_tv_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

		TextView tvEdit = (TextView) contentView.findViewById(R.id.pw_tv_resetPwd);
		tvEdit.setText("修改");
		tvEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				if (!MyApplication.getInstance().isNetworkAvailable()) {
					MessageUtils.showToast(context,
							getString(R.string.error_msg_no_net));
				} else {
					Intent intent = new Intent(context, AddVipActivity.class);
					intent.putExtra("editVip",customer);
					intent.putExtra("position",position);
					intent.setAction("vip_edit");
					startActivityForResult(intent, 2);
				}
			}
		});
		TextView tvDelete = (TextView) contentView.findViewById(R.id.pw_tv_fire);
		tvDelete.setText("删除");
		tvDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				if (!MyApplication.getInstance().isNetworkAvailable()) {
					MessageUtils.showToast(context,
							getString(R.string.error_msg_no_net));
				} else {
					confirmDelete(customer);
				}
			}
		});

		// Without a site login the delete entry and its divider are hidden and edit takes the
		// single-entry background.
		if (!PreferenceUtils.getInstance(this).getBoolean("key_site_login")) {
			tvEdit.setBackgroundResource(R.drawable.selector_tv_pop);
			tvDelete.setVisibility(View.GONE);
			contentView.findViewById(R.id.pw_v_line).setVisibility(View.GONE);
		}

		// init pop window
		popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
		popupWindow.setFocusable(true);
		popupWindow.setAnimationStyle(R.style.pop_win_anim_style);

		// show
		AppUtils.fadeWindowAlpha(this, 1f, 0.5f);
		popupWindow
				.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						AppUtils.fadeWindowAlpha(activity, 0.5f, 1f);
					}
				});
		popupWindow.showAtLocation((View) findViewById(R.id.vip_mng_rl_content),
				Gravity.BOTTOM, 0, 0);
	}

	/**
	 * The dialog cannot be cancelled, so only its two buttons close it; confirm starts the delete
	 * request before dismissing.
	 */
	private void confirmDelete(final VipCustomer customer) {
		final Dialog dialog = new Dialog(this, R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_logout);
		TextView tvMsg = (TextView) dialog
				.findViewById(R.id.dialog_tv_message);
		tvMsg.setText("确认删除常用客户[" + customer.getName() + "]?");
		dialog.findViewById(R.id.dialog_logout_btn_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.findViewById(R.id.dialog_logout_btn_confirm)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						deleteCustomer(customer);
						dialog.dismiss();
					}
				});
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Keeps ASCII letters, digits, CJK characters from U+4E00 to U+9FA5, slash and hyphen; "a b_1"
	 * becomes "ab1".
	 */
	public String stripInvalidChars(String str) {
		// 清除掉所有特殊字符
		String regEx = "[^a-zA-Z0-9\\u4E00-\\u9FA5/-]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.replaceAll("");
	}

	/**
	 * Returns true at the first character outside the allowed XML set and false for an empty
	 * string. Surrogate halves, 0xD800 to 0xDFFF, fall outside it, so characters above U+FFFF such
	 * as most emoji are caught, as are control characters like 0x1.
	 */
	public boolean containsEmoji(String source) {
		int len = source.length();
		for (int i = 0; i < len; i++) {
			char codePoint = source.charAt(i);
			if (!isValidXmlChar(codePoint)) {
				return true;
			}
		}
		return false;
	}

	private boolean isValidXmlChar(char codePoint) {
		/*
		 * Value 编码 说明 0x0 | 0x9 | 0xA | 0xD | 0x20-0xD7FF | 0xE000-0xFFFD | 0x10000-0x10FFFF
		 */
		return codePoint == 0x0 || codePoint == 0x9 || codePoint == 0xA || codePoint == 0xD
				|| codePoint >= 0x20 && codePoint <= 0xD7FF
				|| codePoint >= 0xE000 && codePoint <= 0xFFFD
				|| codePoint >= 0x10000 && codePoint <= 0x10FFFF;
	}
}
