/*
 * Checks that the manifest's launcher entry is LoginActivity, that the screen it opens has
 * account, password and submit views, and that the screen can be rendered to a PNG.
 */
package cn.calmezo.order_register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import cn.calmezo.order_register.ui.activity.LoginActivity;

/** Starts the launcher that the manifest names and leaves target/screens/launcher.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest extends AppTestCase {

    @Test
    public void launcherShowsTheLoginScreen() throws Exception {
        // Asks the package manager for the launch intent, as the home screen would.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        Activity login = launch(LoginActivity.class, intent);

        assertTrue(login.findViewById(R.id.login_edt_account) instanceof EditText);
        assertTrue(login.findViewById(R.id.login_edt_pwd) instanceof EditText);
        assertTrue(login.findViewById(R.id.mLoginSubmitBtn) instanceof Button);
        // Native graphics mode makes the drawing produce real pixels, so the written file is
        // non-empty.
        assertTrue(screenshot(login, "launcher").length() > 0);
    }
}
