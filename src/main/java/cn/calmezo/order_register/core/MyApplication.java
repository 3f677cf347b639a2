/*
 * Process-wide holder of session data, reachable through getInstance: the logged-in user and its
 * site, agent configs, update info, network flags and a location helper. onCreate sets up the
 * lifecycle tracker, the image loader and auto-layout scaling. It then registers a receiver that
 * refreshes the Wi-Fi and mobile flags on connectivity changes and starts the upload service
 * whenever canUpload allows.
 */
package cn.calmezo.order_register.core;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.calmezo.order_register.db.OrderRegisterDb;
import cn.calmezo.order_register.entities.AgentCfg;
import cn.calmezo.order_register.entities.Site;
import cn.calmezo.order_register.entities.UpdateInfo;
import cn.calmezo.order_register.entities.UserInfo;
import cn.calmezo.order_register.service.UploadService;
import cn.calmezo.order_register.util.LocationHelper;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.util.PreferenceUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class MyApplication extends Application {
    /**
     * Set by NetworkReceiver on each broadcast and false until the first one arrives.
     */
    public boolean wifiConnected;
    public boolean mobileConnected;
    public UserInfo userInfo = null;
    public Site site = null;

    private NetworkReceiver networkReceiver;

    public LocationHelper locationHelper;
    public List<AgentCfg> agentCfgs;
    //============================升级信息===================================
    public UpdateInfo updateInfo;

    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    public void setUpdateInfo(UpdateInfo updateInfo) {
        this.updateInfo = updateInfo;
    }

    //================================单例实现=======================================
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that code run by the later steps can already reach the application through
        // getInstance.
        instance = this;
        // Must run here, before any activity starts. BaseActivity reads the tracker's state in
        // onCreate, and the tracker only counts activities started after it registers.
        AppLifecycleTracker.init(this);
        initImageLoader(this);
        com.zhy.autolayout.config.AutoLayoutConifg.getInstance().useDeviceSize();
        networkReceiver = new NetworkReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The custom action lets a broadcast with that name force the same network recheck and
        // upload attempt.
        filter.addAction("cn.calmezo.CONNECTIVITY_CHANGE");
        registerReceiver(networkReceiver, filter);

        // Restores the user saved under the stored account. The site is loaded only when such a
        // user is found, so both stay null otherwise.
        userInfo = OrderRegisterDb.getInstance(this).getUserByAccount(
                PreferenceUtils.getInstance(this).getString("key_account")
        );
        if (userInfo != null) {
            site = OrderRegisterDb.getInstance(this).getSiteById(userInfo.getSiteId());
        }
        MobclickAgent.setDebugMode(true);
        locationHelper = new LocationHelper(getApplicationContext());
    }

    private void initImageLoader(MyApplication context) {
        Context mContext = getApplicationContext();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mContext)
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .diskCacheFileCount(10000)
                .imageDownloader(new BaseImageDownloader(mContext, 5 * 1000, 30 * 1000))
                .build();

        ImageLoader.getInstance().init(config);
    }

    public boolean canUpload() {
        boolean mobileConfig = PreferenceUtils.getInstance(this).getBoolean("key_upload_net_type", true);
        // Wi-Fi always allows upload; mobile data allows it only when the upload network
        // preference, default true, is set. For example, mobile alone with the preference false
        // gives false.
        return wifiConnected || (mobileConnected && mobileConfig);
    }

    public boolean isNetworkAvailable() {
        return wifiConnected || mobileConnected;
    }


    class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            MessageUtils.logDebug("NetsReceiver action: " + intent.getAction());
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Devices without a mobile or Wi-Fi radio report no info for that type
            wifiConnected = wifi != null && wifi.isConnected();
            mobileConnected = networkInfo != null && networkInfo.isConnected();
            if (canUpload()) {
                MessageUtils.logDebug("start UploadService from NetsReceiver...");
                context.startService(new Intent(context, UploadService.class));
            }
        }
    }

}
