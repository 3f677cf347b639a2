/*
 * Base for the app's screens: it tints the status bar and reads the tracker state. It then either
 * builds the screen through the subclass hooks setLayout, initViews and initList, in that order,
 * or opens the home screen with an action extra. Every setContentView call goes through
 * setContentViewWithToolbar, which wires the toolbar title, back navigation and menu. While
 * inflating, it swaps three framework layouts for their auto-scaling versions, and it reports
 * resume and pause to the analytics agent.
 */
package cn.calmezo.order_register.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.ui.activity.HomeActivity;
import cn.calmezo.order_register.util.MessageUtils;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;
import com.zhy.autolayout.AutoFrameLayout;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.AutoRelativeLayout;

public abstract class BaseActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {
    public Context context;
    public Activity activity;
    protected Toolbar toolbar;
    protected TextView toolbarTitle;

    /**
     * Read from the launching intent's "needLogin" extra; false when absent.
     */
    protected boolean needLogin = false;//需要登录

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A translucent status bar with a tint needs API 19; older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= 19) {
            setTranslucentStatus(true);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.app_primary_color);
        }
        context = this;
        activity = this;
        needLogin = getIntent().getBooleanExtra("needLogin", false);

        // States -1 and 0 send the user home with action 1, and state 3 with action 3. States 1
        // and 2 build this screen. Any other value does neither.
        int appState = AppLifecycleTracker.getInstance().getState();
        switch (appState) {
            case -1:
            case 0:
                // The subclass hooks are not called on this path, so the views they would set stay
                // null.
                openHome();
                break;
            case 1:
            case 2:
                setLayout();
                initViews();
                initList();
                break;
            case 3:
                openHomeAndRelogin();
                break;
        }
    }


    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            // Sets or clears only the translucent-status bit and leaves the other window flags as
            // they were.
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }


    protected void openHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("key_home_action", 1);
        startActivity(intent);
    }

    protected void openHomeAndRelogin() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("key_home_action", 3);
        startActivity(intent);
    }


    @Override
    public void setContentView(int layoutResID) {
        // A plain setContentView also gets a toolbar with a back icon and no title or menu, so its
        // layout must contain R.id.toolbar.
        setContentViewWithToolbar(layoutResID, -1, -1, 0);
    }


    public void setContentViewWithToolbar(int layoutResID, int title) {
        setContentViewWithToolbar(layoutResID, title, -1, 0);
    }

    /**
     * 设置导航栏样式
     *
     * @param navLevel    Toolbar风格: 重点页面,中间页面,不显示
     */
    public void setContentViewWithToolbar(int layoutResID, int title, int navLevel) {
        setContentViewWithToolbar(layoutResID, title, -1, navLevel);
    }

    /**
     * 设置导航栏样式
     *
     * @param menuId      Menu view id
     * @param navLevel    Toolbar风格: 重点页面,中间页面,不显示
     */
    public void setContentViewWithToolbar(int layoutResID, int title, int menuId, int navLevel) {
        super.setContentView(layoutResID);
        setupToolbar(title, menuId, navLevel);
    }

    protected void setupToolbar(int title, int menuId, int navLevel) {
        // navLevel 2 leaves the toolbar fields untouched and 0 adds the back icon. Any other value
        // keeps the click handler without setting an icon.
        if (navLevel == 2) {
            return;
        }
        toolbar = findView(R.id.toolbar);
        // Blanks the built-in title so that only the toolbar_title text view shows one.
        toolbar.setTitle("");
        toolbarTitle = findView(R.id.toolbar_title);
        if (navLevel == 0) {
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
        setToolbarTitle(title);
        setToolbarMenu(menuId);

    }

    protected void setToolbarMenu(int menuId) {
        if (toolbar != null) {
            // Clearing first lets a later call replace the menu; a menuId of 0 or -1 just leaves
            // it empty.
            toolbar.getMenu().clear();
            if (menuId > 0) {
                toolbar.inflateMenu(menuId);
                toolbar.setOnMenuItemClickListener(this);
            }
        }
    }

    protected void setToolbarTitle(int title) {
        // Values of 0 or below, such as the -1 default, keep whatever text the layout set.
        if (title > 0) {
            if (toolbarTitle != null) {
                toolbarTitle.setText(title);
            }
        }
    }

    protected void goBack() {
        finish();
    }

    protected abstract void setLayout();

    protected abstract void initViews();

    protected abstract void initList();

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        return false;
    }

    @Override
    protected void onStart() {
        // When the tracker reports that a lock is required, this only writes a verbose log before
        // the normal start.
        if (AppLifecycleTracker.getInstance().isLockRequired()) {
            MessageUtils.logVerbose("need to show gesture");
        }
        super.onStart();
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        View view = null;
        // Only these three exact tag names are replaced; any other name falls through to the
        // default inflation.
        if (name.equals("FrameLayout"))
            view = new AutoFrameLayout(context, attrs);
        if (name.equals("LinearLayout"))
            view = new AutoLinearLayout(context, attrs);
        if (name.equals("RelativeLayout"))
            view = new AutoRelativeLayout(context, attrs);
        return view == null ? super.onCreateView(name, context, attrs) : view;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    public <T> T findView(int resId) {
        // The cast is unchecked, so a wrong target type fails with ClassCastException at the
        // caller's assignment, not here.
        return (T) findViewById(resId);
    }

}
