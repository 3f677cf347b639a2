package cn.calmezo.order_register;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

    /** Taps the Settings row whose label starts with the text and returns the screen it opens. */
    protected Activity tapRow(Activity settings, String label) {
        View row = findRow(settings.getWindow().getDecorView(), label);
        while (row.getId() != R.id.general_row_ll_content) {
            row = (View) row.getParent();
        }
        row.performClick();
        idle();
        return next(settings);
    }

    private static View findRow(View v, String label) {
        if (v instanceof TextView && v.getId() == R.id.mWidgetRowLabel
                && ((TextView) v).getText().toString().startsWith(label)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findRow(((ViewGroup) v).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    @Override
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Goes back to a screen left open underneath (stopped, then started again). */
    protected void returnTo(Activity activity) {
        controllers.get(activity).pause().stop().restart().start().resume();
        idle();
    }

}
