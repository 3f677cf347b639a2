/*
 * Exercises the settings screen and the screens reached from it. A site-code login lands straight
 * on settings, while a phone login goes through Home first. The tests cover the header labels and
 * support call, and the mobile-upload toggle and whether UploadService is started. They also cover
 * the share popup, the update check with its download and failure paths, and the pickup settings
 * that change Home's tabs and form. The download tests set the external storage state through
 * ShadowEnvironment, and one stops the stub server mid-flow to make the download fail.
 */
package cn.calmezo.order_register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import cn.calmezo.order_register.service.UploadService;
import cn.calmezo.order_register.ui.Fragment.PickupFragment;
import cn.calmezo.order_register.ui.activity.HomeActivity;
import cn.calmezo.order_register.ui.activity.PickupSettingActivity;
import cn.calmezo.order_register.ui.activity.SettingActivity;
import cn.calmezo.order_register.util.PreferenceUtils;

public class SettingsTest extends SettingsScreens {

    /**
     * The update check answers asynchronously and an earlier dialog may still be the latest, so it
     * waits until the latest dialog is both showing and contains the wanted view.
     */
    private Dialog shownDialogWith(int viewId) throws Exception {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void siteLoginShowsSiteAndLeaderAndCallsSupport() throws Exception {
        // A site-code login opens SettingActivity directly; the test asserts this before reading
        // the site name, code and leader labels.
        Activity settings = login("100001", "654321");
        assertTrue(settings instanceof SettingActivity);
        assertEquals("示例网点", ((TextView) settings.findViewById(R.id.setting_tv_site_name)).getText().toString());
        assertEquals("网点代码: 100001", ((TextView) settings.findViewById(R.id.setting_tv_site_code)).getText().toString());
        assertEquals("张三, 13800000001", ((TextView) settings.findViewById(R.id.setting_tv_user_label)).getText().toString());

        click(settings, R.id.mSupportTel);
        Intent call = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:13700000000", call.getDataString());
        // a site without a support number shows the default one
        app().site.setFaeTel(null);
        // With the site's support number cleared, a freshly launched settings screen shows the
        // default number instead of an empty label.
        TextView support = launch(SettingActivity.class).findViewById(R.id.mSupportTel);
        assertEquals("400-000-0000", support.getText().toString());
    }

    @Test
    public void mobileUploadToggleIsKeptAndDecidesUploadService() throws Exception {
        Activity home = login("13800000001", "123456");
        Activity settings = settingsFromHome(home);
        ToggleButton toggle = settings.findViewById(R.id.mWidgetRowToggleBtn);
        assertTrue(toggle.isChecked());

        toggle.performClick();
        // Turning the toggle off asks for confirmation, and only the confirm button stores false
        // under key_upload_net_type.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_logout_btn_confirm).performClick();
        assertFalse(PreferenceUtils.getInstance(app()).getBoolean("key_upload_net_type", true));
        // A newly opened settings screen reads the stored false, so the choice outlives the screen
        // that made it.
        assertFalse(((ToggleButton) settingsFromHome(home).findViewById(R.id.mWidgetRowToggleBtn)).isChecked());
        // Cleared so the check below sees only services started by the network change.
        shadowOf(app()).clearStartedServices();
        networkChanged();
        assertTrue(app().mobileConnected && !app().wifiConnected);
        // Only mobile data is up and upload over mobile is off, so canUpload is false and the
        // network change starts no service.
        assertFalse(app().canUpload());
        assertNull(shadowOf(app()).getNextStartedService());

        toggle.performClick(); // back on: the app re-checks the network itself
        idle();
        // Turning the toggle back on starts UploadService without any network broadcast from the
        // test.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(UploadService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void sharePopupOpensFromTheMenuAndCancels() throws Exception {
        Activity settings = login("100001", "654321");
        Toolbar toolbar = settings.findViewById(R.id.toolbar);
        ((SettingActivity) settings).onMenuItemClick(toolbar.getMenu().findItem(R.id.action_share));
        // Robolectric records the most recent popup shown by the app, which is the share popup
        // opened from the menu item.
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());

        popup.getContentView().findViewById(R.id.pop_share_tv_cancel).performClick();
        idle();
        assertFalse(popup.isShowing());
    }

    @Test
    public void updateCheckShowsServersVersionAndCancelLeavesAppAsItWas() throws Exception {
        Activity settings = login("100001", "654321");
        row(settings, "检查更新");
        Dialog dialog = shownDialogWith(R.id.tv_update_tip);
        String tip = ((TextView) dialog.findViewById(R.id.tv_update_tip)).getText().toString();
        // The tip is passed as the assertion message, so a failure prints the text actually shown.
        assertTrue(tip, tip.contains("1.1") && tip.contains("修复已知问题，优化上传速度"));

        dialog.findViewById(R.id.mCancelBtn).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(settings.isFinishing());
        assertNull(shadowOf(settings).getNextStartedActivity());
        // Cancel starts nothing, leaves the screen open and writes no package to external storage.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "download/order_register-1.1.apk").exists());
    }

    @Test
    public void updateDownloadIsRefusedBySignatureCheck() throws Exception {
        // With storage mounted the download can begin; without it the app refuses, as the next
        // test checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity settings = login("100001", "654321");
        row(settings, "检查更新");
        shownDialogWith(R.id.mOkBtn).findViewById(R.id.mOkBtn).performClick();
        idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The latest dialog has no OK button, which tells the progress dialog apart from the
        // update prompt.
        assertNull(progress.findViewById(R.id.mOkBtn));
        waitUntil(() -> !progress.isShowing()); // downloaded
        idle();

        // the signature check deleted the package and nothing was handed to the installer
        assertFalse(new File(Environment.getExternalStorageDirectory(), "download/order_register-1.1.apk").exists());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void updateDownloadThatCannotStartOrFailsClosesTheProgressAndSaysSo() throws Exception {
        Activity settings = login("100001", "654321");
        row(settings, "检查更新"); // no storage card
        shownDialogWith(R.id.mOkBtn).findViewById(R.id.mOkBtn).performClick();
        idle();
        // With no storage card the download never starts: the prompt closes and a toast gives the
        // reason.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("存储卡不可用，无法下载新版本", toast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        row(settings, "检查更新");
        Dialog dialog = shownDialogWith(R.id.mOkBtn);
        server.stop(); // the network drops
        dialog.findViewById(R.id.mOkBtn).performClick();
        idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog also closes on failure, and only then is the failure toast read.
        waitUntil(() -> !progress.isShowing());
        assertEquals("新版本下载失败，请稍后再试!", toast());
    }

    @Test
    public void sendSettingHidesHomesSendTab() throws Exception {
        Activity home = login("13800000001", "123456");
        // Home starts with three tabs; after the send tab is hidden there are two, with statistics
        // at index 1.
        assertEquals(3, ((TabLayout) home.findViewById(R.id.home_tab)).getTabCount());
        Activity setting = row(settingsFromHome(home), "派件采集-设置");
        assertTrue(setting instanceof PickupSettingActivity);

        click(setting, R.id.pickup_setting_rb_hide);
        click(setting, R.id.pickup_setting_btn_submit);
        assertEquals("设置成功", toast());
        assertTrue(setting.isFinishing());
        // Home was stopped under the settings screens, and the tab count is read only after
        // returnTo has restarted and resumed it.
        returnTo(home);
        TabLayout tabs = home.findViewById(R.id.home_tab);
        assertEquals(2, tabs.getTabCount());
        assertEquals("统计", tabs.getTabAt(1).getText().toString());
    }

    @Test
    public void receiveSettingHidesPickupFormFields() throws Exception {
        Activity home = login("13800000001", "123456");
        Activity setting = row(settingsFromHome(home), "收件采集-设置");
        assertEquals(View.GONE, setting.findViewById(R.id.pickup_setting_ll_top).getVisibility());

        // Each click unchecks a field that starts checked; the form below shows those two fields
        // hidden while their neighbours stay visible.
        click(setting, R.id.pickup_setting_cb_product_number);
        click(setting, R.id.pickup_setting_cb_shipping_address);
        click(setting, R.id.pickup_setting_btn_submit);
        assertTrue(setting.isFinishing());
        returnTo(home);
        View form = null;
        // Home may hold more than one PickupFragment, and the one without arguments is the form
        // checked here; if none matches, form stays null and the next assertion throws.
        for (Fragment f : ((HomeActivity) home).getSupportFragmentManager().getFragments()) {
            if (f instanceof PickupFragment && f.getArguments() == null) {
                form = f.getView();
            }
        }
        assertEquals(View.VISIBLE, form.findViewById(R.id.pickup_edt_product_name).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.pickup_edt_product_number).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.pickup_ll_local_addr).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.pickup_ll_remote_addr).getVisibility());
    }

    @Test
    public void quantityWithoutProductNameIsRefused() throws Exception {
        Activity setting = row(settingsFromHome(login("13800000001", "123456")), "收件采集-设置");
        click(setting, R.id.pickup_setting_cb_product_name);
        // Unchecking product name leaves quantity checked, which is the combination that submit
        // refuses.
        assertTrue(((CheckBox) setting.findViewById(R.id.pickup_setting_cb_product_number)).isChecked());
        click(setting, R.id.pickup_setting_btn_submit);
        assertEquals("勾选了数量必须勾选品名", toast());
        assertFalse(setting.isFinishing());
        // The refused submit changes nothing: the product-name key, prefixed with the account
        // phone, still reads true and the screen stays open.
        assertTrue(PreferenceUtils.getInstance(app()).getBoolean("13800000001key_pickup_setting_product_name", true));
    }
}
