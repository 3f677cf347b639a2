/*
 * Test base for the settings screens that keeps the Robolectric controller of every activity it
 * launches. A screen left underneath another can then be driven back through pause, stop, restart,
 * start and resume, as if the user returned to it. returnTo works only for activities started
 * through this class's launch.
 */
package cn.calmezo.order_register;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import cn.calmezo.order_register.ui.activity.HomeActivity;

/** Ways into the settings screens, shared by SettingsTest and PasswordTest. */
public abstract class SettingsScreens extends AppTestCase {
    /** Account login, then Home's settings menu item. */
    protected Activity settingsFromHome(Activity home) {
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        ((HomeActivity) home).onMenuItemClick(toolbar.getMenu().findItem(R.id.action_setting));
        return next(home);
    }

    /**
     * Keyed by the activity instance (Activity does not override equals); an activity started any
     * other way has no entry, so returnTo would throw NullPointerException on it.
     */
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    @Override
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Runs the work posted during setup before the activity is handed back, so callers see a
        // settled screen.
        idle();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Goes back to a screen left open underneath (stopped, then started again). */
    protected void returnTo(Activity activity) {
        // The calls follow the real lifecycle order for a screen that was hidden and then shown
        // again; idle afterwards lets whatever the restart posted run before the test reads the
        // views.
        controllers.get(activity).pause().stop().restart().start().resume();
        idle();
    }

}
