/*
 * Main screen after login, showing pickup, an optional send page and statistics as tabs, and
 * starting and stopping the background upload service. Each page is a single-entry map from tab
 * title to fragment in pageGroups; the adapter takes both the title and the fragment from it.
 * onStart inserts or removes the send group at index 1 to follow a per-account preference. When
 * needLogin is set, initList logs in again with the stored credentials. A failed login or a user
 * status of 3 clears the saved password and returns to LoginActivity.
 */
package cn.calmezo.order_register.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.core.BaseActivity;
import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.entities.UserInfo;
import cn.calmezo.order_register.network.LoginApi;
import cn.calmezo.order_register.service.UploadService;
import cn.calmezo.order_register.ui.Fragment.PickupFragment;
import cn.calmezo.order_register.ui.Fragment.StatisticsFragment;
import cn.calmezo.order_register.util.Crypto;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.util.UpdateManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HomeActivity extends BaseActivity implements LoginApi.LoginCallback {

    ViewPager viewPager;
    TabLayout tabLayout;
    HomePagerAdapter pagerAdapter;
    /**
     * Each map must hold exactly one key, the tab title: getPageTitle takes its first key and
     * getItem looks the fragment up by it. List order is tab order.
     */
    List<Map<String,Fragment>> pageGroups;
    private LoginApi presenter;
    /**
     * Kept outside pageGroups so onStart can insert or remove this same group whenever the
     * preference changes.
     */
    private Map<String,Fragment> sendFragments;
    private String account;
    private boolean showSend;

    @Override
    protected void setLayout() {
        setContentViewWithToolbar(R.layout.activity_main, R.string.app_title, R.menu.menu_home, 3);
    }

    @Override
    protected void initViews() {
        account = PreferenceUtils.getInstance(this).getString("key_account");
        // The preference key is the account name followed by the suffix, so each account has its
        // own setting, defaulting to shown.
        showSend = PreferenceUtils.getInstance(this).getBoolean(account+ "key_send_setting_show_send",
                true);
        pageGroups = new ArrayList<>();

        Map<String, Fragment> group = new HashMap<>();
        group.put("收件采集", new PickupFragment());
        pageGroups.add(group);

        sendFragments = new HashMap<>();
        Bundle args = new Bundle();
        args.putBoolean("send", true);
        PickupFragment fragment = new PickupFragment();
        // The send page uses the same fragment class as pickup, marked by the "send" argument.
        fragment.setArguments(args);
        sendFragments.put("派件采集", fragment);
        if (showSend)
            pageGroups.add(sendFragments);

        group = new HashMap<>();
        group.put("统计", new StatisticsFragment());
        pageGroups.add(group);

        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.mViewPager);
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to two pages on each side alive, so with three tabs all of them stay created.
        viewPager.setOffscreenPageLimit(2);//缓存
        viewPager.addOnPageChangeListener(new PageChangeListener());

        tabLayout = (TabLayout) findViewById(R.id.home_tab);
        tabLayout.setupWithViewPager(viewPager); //将Tablayout跟ViewPager关联起来。
    }

    @Override
    protected void initList() {
        if (needLogin) {
            presenter = LoginApi.create(this);
            presenter.setCallback(this);
            String password = PreferenceUtils.getInstance(this).getString("key_password", "");
            // Stored passwords of 9 or more characters are decrypted; shorter ones are sent as
            // stored.
            if (password.length() >= 9){
                password = Crypto.decrypt(password);
            }
            UserInfo userInfo = new UserInfo(PreferenceUtils.getInstance(this).getString("key_account",
                    ""), password);
            // A site login logs in again as a site, as AppUtils.setupLogin does.
            if (PreferenceUtils.getInstance(this).getBoolean("key_site_login")) {
                presenter.siteLogin(userInfo);
            } else {
                presenter.accountLogin(userInfo);
            }
        }
        // The update check runs whenever initList runs, whether or not a login is needed.
        UpdateManager manager = new UpdateManager(this, false);
        // 检查软件更新
        manager.checkUpdate();
    }

    @Override
    protected void onStart() {
        // 启动后台服务
        startSyncService();
        super.onStart();
        // Read again on every start, since the setting can change while another screen is in
        // front.
        showSend = PreferenceUtils.getInstance(this).getBoolean(account+ "key_send_setting_show_send",
                true);
        if (showSend){
            // Two groups means the send page is absent. Inserting at 1 puts it between pickup and
            // statistics, and the count checks stop a second insert or remove.
            if (pagerAdapter.getCount() == 2){
                pagerAdapter.insertGroup(1, sendFragments);
            }
        } else {
            if (pagerAdapter.getCount() == 3) {
                pagerAdapter.removeGroup(sendFragments);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Actions 1 and 2 both lead to the login screen through openHome; other values are
        // ignored.
        int action = intent.getIntExtra("key_home_action", 0);
        switch (action) {
            case 1:
            case 2:
                openHome();
                break;
        }
    }

    @Override
    protected void openHome() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_setting:
                startActivity(new Intent(this, SettingActivity.class));
                break;
        }
        return true;
    }


    @Override
    public void onAccountLogin() {
        needLogin = false;
        // A user status of 3 is handled like a failed login: saved password and always_online are
        // cleared before going to login.
        if (MyApplication.getInstance().userInfo.getStatus() == 3) {
            PreferenceUtils.getInstance(this).remove("key_password");
            PreferenceUtils.getInstance(this).remove("always_online");
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    @Override
    public void onSiteLogin() {

    }

    @Override
    public void onError(String message) {
        PreferenceUtils.getInstance(this).remove("key_password");
        PreferenceUtils.getInstance(this).remove("always_online");
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }


    /**
     * 广播数据更新
     */
    private void broadcastDataUpdate() {
        Intent intent = new Intent();// 创建Intent对象
        intent.setAction("service.update.data");//这个方法设置Intent的动作
        intent.putExtra("flag", "selected");//把我们的数据传递给Intent对象
        sendBroadcast(intent);//我们通过上下文的sendBroadcast(intent)方法来发送broadCast这个意图。
    }

    @Override
    public void onBackPressed() {
        // Back sends the app to the launcher instead of finishing, so this activity and the upload
        // service stay alive.
        Intent i = new Intent(Intent.ACTION_MAIN);

        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void stopSyncService() {
        stopService(new Intent(this, UploadService.class));
    }

    private void startSyncService() {
        startService(new Intent(this, UploadService.class));
    }

    @Override
    protected void onDestroy() {
        // The upload service is stopped only when the activity is destroyed, not when it stops.
        stopSyncService();
        super.onDestroy();
    }

    private class HomePagerAdapter extends FragmentStatePagerAdapter{

        private HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Map<String, Fragment> map = pageGroups.get(position);
            String title = getPageTitle(position).toString();
            // A group whose key differs from its title would give a null fragment here.
            return map.get(title);
        }

        @Override
        public int getCount() {
            return pageGroups.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Map<String, Fragment> map = pageGroups.get(position);
            Set<String> keys = map.keySet();
            Iterator<String> iterator = keys.iterator();
            return iterator.next();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged rebuild every page, so inserting or
            // removing the send group shifts the other pages correctly.
            return POSITION_NONE;
        }

        private void insertGroup(int position, Map<String, Fragment> group){
            pageGroups.add(position, group);
            notifyDataSetChanged();
        }
        private void removeGroup(Map<String, Fragment> group){
            // List.remove(Object) uses map equality, so a group with the same entry is removed
            // too.
            pageGroups.remove(group);
            notifyDataSetChanged();
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener{

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Statistics sits at index 2 when the send page is shown and at 1 otherwise; only
            // selecting it broadcasts the update.
            if (showSend){
                if (position == 2){
                    broadcastDataUpdate();
                }
            } else {
                if (position == 1){
                    broadcastDataUpdate();
                }
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}
