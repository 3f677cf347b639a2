/*
 * Main screen: three tabs built from PickupFragment, DeliverFragment and StatFragment in a
 * ViewPager. It also runs an optional automatic login, an update check, and an upload service tied
 * to the activity's lifetime. When needLogin is set, the saved account and password are sent
 * through LoginApi. A login error, or a user with status 3, clears the saved password and the
 * always-online flag and returns to LoginActivity. Back goes to the launcher instead of finishing,
 * and selecting the last tab broadcasts a refresh request.
 */
package cn.calmezo.order_register.ui;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.core.BaseActivity;
import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.service.UploadService;
import cn.calmezo.order_register.entities.UserInfo;
import cn.calmezo.order_register.network.LoginApi;
import cn.calmezo.order_register.util.Crypto;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.util.UpdateManager;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends BaseActivity implements LoginApi.LoginCallback {

	ViewPager viewPager;
	TabLayout tabLayout;
	HomePagerAdapter pagerAdapter;
	
	@Override
	protected void setLayout() {
		setContentViewWithToolbar(R.layout.activity_main, R.string.app_title, R.menu.menu_home, 3);
	}
	
	@Override
	protected void initViews() {
		pagerAdapter = new HomePagerAdapter(this, getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.mViewPager);
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to two pages on each side alive, so with three tabs every fragment stays
        // created.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new HomePageChangeListener(this));
        tabLayout = (TabLayout)findViewById(R.id.home_tab);
        tabLayout.setupWithViewPager(viewPager);
	}
	
	private LoginApi loginManager;
	@Override
	protected void initList() {
        if(needLogin){
        	loginManager = LoginApi.create(this);
    		loginManager.setCallback(this);
    		String pwd = PreferenceUtils.getInstance(this).getString("key_password", "");
    		// Stored passwords of 9 or more characters are decrypted first; shorter ones are used
    		// as stored.
    		if(pwd.length()>=9){
    			pwd = Crypto.decrypt(pwd);
    		}
    		UserInfo userInfo = new UserInfo(PreferenceUtils.getInstance(this).getString("key_account", ""),pwd);
    		loginManager.accountLogin(userInfo);//自动登录
        }
        //检查更新
        new UpdateManager(this, false).checkUpdate();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Both action values end in openHome, which opens LoginActivity and finishes this screen.
		// Any other value is ignored.
		switch (intent.getIntExtra("key_home_action", 0)) {
		case 1:
			openHome();
			break;
		case 2:
			openHome();
			break;
		}
	}
	
	@Override
	protected void openHome() {
		startActivity(new Intent(this, LoginActivity.class));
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
		// Success clears needLogin. Only a user with status 3 is sent back to login, with the
		// saved password dropped.
		needLogin = false;
		if(MyApplication.getInstance().userInfo.getStatus() == 3){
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
	public void onError(String errorMsg) {
		PreferenceUtils.getInstance(this).remove("key_password");
		PreferenceUtils.getInstance(this).remove("always_online");
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}
	
	@Override
	public void onBackPressed() {
		/** 不销毁该activity，回到桌面 */
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// NEW_TASK lets the launcher start from here. This activity stays alive, and so does its
		// upload service.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}
	
	@Override
	protected void onStart() {
		// Called on every start. Repeated startService calls reach the running service rather than
		// creating a second one.
		startSyncService();
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	private void stopSyncService(){
		Intent it = new Intent(HomeActivity.this, UploadService.class);
		stopService(it);
	}
	
	private void startSyncService(){
		Intent it = new Intent(HomeActivity.this, UploadService.class);
		startService(it);
	}

	@Override
	protected void onDestroy() {
		// The upload service stops only when this activity is destroyed, not on stop, so it keeps
		// running while the app is in the background.
		stopSyncService();
		super.onDestroy();
	}
	
	static class HomePagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Parallel lists: index i of each describes the same tab, and the last entry is the
		 * statistics tab that HomePageChangeListener checks for.
		 */
		private final List<String> titles = new ArrayList<String>();
		private final List<Fragment> fragments = new ArrayList<Fragment>();

		HomePagerAdapter(HomeActivity activity, FragmentManager fm) {
			super(fm);
			titles.add("收件采集");
			// Each fragment is created once here, and getItem returns that same instance every
			// time.
			fragments.add(new PickupFragment());
			titles.add("派件采集");
			fragments.add(new DeliverFragment());
			titles.add("统计");
			fragments.add(new StatFragment());
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}
	}
	
	static class HomePageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		private final HomeActivity activity;

		HomePageChangeListener(HomeActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onPageSelected(int position) {
			// the statistics tab is the last one: tell it to refresh
			if (position == activity.pagerAdapter.getCount() - 1) {
				Intent intent = new Intent();
				// The action string and the "selected" flag must match what the receiving side
				// listens for.
				intent.setAction("service.update.data");
				intent.putExtra("flag", "selected");
				activity.sendBroadcast(intent);
			}
		}
	}
	
}
