/*
 * Tracks whether any activity of the app is visible and decides, through isLockRequired, whether a
 * lock should be shown. Activity callbacks count started activities and record the time the count
 * falls to zero. A resume clears that time and the screen-off flag. setState keeps a screen-off
 * receiver registered only while the state is 2. init must run before getInstance, which returns
 * null until then.
 */
package cn.calmezo.order_register.core;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private static AppLifecycleTracker instance;

    private Application application;

    private int state = -1;
    /**
     * Number of activities between onStart and onStop; reaching zero means none is visible.
     */
    private int startedCount;
    private boolean resumed;
    /**
     * Wall-clock millis when the last visible activity stopped; 0 while any activity has resumed
     * since.
     */
    private long backgroundSince;
    private boolean screenOffPending;

    private ScreenOffReceiver screenOffReceiver;

    private AppLifecycleTracker(Application application) {
        this.application = application;
        this.application.registerActivityLifecycleCallbacks(this);
    }

    public static void init(Application application) {
        instance = new AppLifecycleTracker(application);
    }


    public static AppLifecycleTracker getInstance() {
        return instance;
    }

    public void setState(int state) {
        this.state = state;
        // Only state 2 listens for the screen turning off
        if (state == 2) {
            // The null check keeps repeated setState(2) calls from registering a second receiver.
            if (screenOffReceiver == null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                screenOffReceiver = new ScreenOffReceiver();
                application.registerReceiver(screenOffReceiver, filter);
            }
        } else {
            if (screenOffReceiver != null) {
                application.unregisterReceiver(screenOffReceiver);
                screenOffReceiver = null;
            }
        }
    }

    public int getState() {
        return state;
    }

    private void setScreenOffPending(boolean screenOffPending) {
        this.screenOffPending = screenOffPending;
    }

    public boolean isLockRequired() {
        // Example: state 2, with the last activity stopped at t. A check at t+301000 ms gives
        // true, since 301000 > 300000; at t+300000 it is still false. A screen-off since the last
        // resume makes it true at once.
        return state == 2 && (screenOffPending || backgroundSince != 0 && System.currentTimeMillis() - backgroundSince > 5 * 60 * 1000);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed = true;
        backgroundSince = 0;
        screenOffPending = false;
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
        if (startedCount == 0) {
            resumed = false;
            // Only the last stop records the time, so moving between activities inside the app
            // never starts the timer.
            backgroundSince = System.currentTimeMillis();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    private class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                AppLifecycleTracker.getInstance().setScreenOffPending(true);
            }
        }
    }
}
