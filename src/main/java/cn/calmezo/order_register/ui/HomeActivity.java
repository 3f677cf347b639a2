package cn.calmezo.order_register.ui;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.core.BaseActivity;
import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.core.MyService;
import cn.calmezo.order_register.entities.UserInfo;
import cn.calmezo.order_register.manager.LoginCallback;
import cn.calmezo.order_register.manager.LoginManager;
import cn.calmezo.order_register.util.CryptoUtils;
import cn.calmezo.order_register.util.PrefsHelper;
import cn.calmezo.order_register.util.UpdateChecker;

public class HomeActivity extends BaseActivity implements LoginCallback {

	ViewPager viewPager;
	TabLayout tabLayout;
	HomePagerAdapter pagerAdapter;
	
	@Override
	protected void configureToolbar() {
		initContentView(R.layout.activity_main, R.string.app_title, R.menu.menu_home, 3);
	}
	
	@Override
	protected void bindViews() {
		pagerAdapter = new HomePagerAdapter(this, f());
        viewPager = (ViewPager) findViewById(R.id.mViewPager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(2);
        viewPager.a(new HomePageChangeListener(this));
        tabLayout = (TabLayout)findViewById(R.id.mTabs);
        tabLayout.setupWithViewPager(viewPager);
	}
	
	private LoginManager loginManager;
	@Override
	protected void initData() {
        if(autoLogin){
        	loginManager = LoginManager.getInstance((Context) this);
    		loginManager.setCallback((LoginCallback)this);
    		String pwd = PrefsHelper.getInstance(this).getString("key_password", "");
    		if(pwd.length()>=9){
    			pwd = CryptoUtils.decrypt(pwd);
    		}
    		UserInfo userInfo = new UserInfo(PrefsHelper.getInstance(this).getString("key_account", ""),pwd);
    		loginManager.login(userInfo);//自动登录
        }
        //检查更新
        new UpdateChecker(this, false).check();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		switch (intent.getIntExtra("key_home_action", 0)) {
		case 1:
			goToLogin();
			break;
		case 2:
			goToLogin();
			break;
		}
	}
	
	@Override
	protected void goToLogin() {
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
	public void onLogoutSuccess() {
		autoLogin = false;
		if(MyApplication.getInstance().currentUser.getStatus() == 3){
			PrefsHelper.getInstance(this).remove("key_password");
			PrefsHelper.getInstance(this).remove("always_online");
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		}
	}
	
	@Override
	public void onKickedOffline(String errorMsg) {
		PrefsHelper.getInstance(this).remove("key_password");
		PrefsHelper.getInstance(this).remove("always_online");
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}
	
	@Override
	public void onBackPressed() {
		/** 不销毁该activity，回到桌面 */
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}
	
	@Override
	protected void onStart() {
		startSyncService();
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	private void stopSyncService(){
		Intent it = new Intent(HomeActivity.this, MyService.class);
		stopService(it);
	}
	
	private void startSyncService(){
		Intent it = new Intent(HomeActivity.this, MyService.class);
		startService(it);
	}

	@Override
	protected void onDestroy() {
		stopSyncService();
		super.onDestroy();
	}
	
}
