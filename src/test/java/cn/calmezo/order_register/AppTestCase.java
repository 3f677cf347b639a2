/*
 * Shared base for Robolectric tests that drive the real app screens. Before each test a StubServer
 * starts on a free port, and the JVM proxy properties send the app's HTTP traffic to it. After
 * each test the server stops and the app's static state is reset by reflection. The looper is
 * paused, so nothing posted to the main thread runs until idle() or waitUntil() drains it, and
 * every helper that acts on the UI ends by draining. login(), row() and next() chain screens by
 * turning each started intent into a launched activity.
 */
package cn.calmezo.order_register;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.ui.activity.LoginActivity;
import server.StubServer;

/**
 * Base of the app's tests: a fresh stand-in server per test, reached through the JVM's proxy
 * setting, and the app's singletons cleared so that every test starts as a fresh process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi", shadows = AppTestCase.TextToast.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestCase {
    /**
     * Class names are relative to cn.calmezo.order_register; a misspelt or removed class makes
     * Class.forName throw during cleanup.
     */
    private static final String[] SINGLETONS = {
            "core.AppLifecycleTracker", "util.PreferenceUtils", "util.AppUtils", "util.MessageUtils",
            "db.OrderRegisterDb", "network.LoginApi", "network.UserService", "network.SiteApi",
            "network.PicUploader", "network.AreaLoader", "network.AgentCfgManager", "widget.WaitDialog"};

    protected StubServer server;

    /**
     * Robolectric's Toast.makeText builds a toast with no view; Android does build one (a
     * LinearLayout holding android.R.id.message) for apps of targetSdkVersion 29, which
     * MessageUtils styles.
     */
    @Implements(Toast.class)
    public static class TextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // ShadowToast gets an empty string for a null text, while the message view keeps the
            // text as given.
            Toast toast = ShadowToast.makeText(context, text == null ? "" : text, duration);
            LinearLayout view = new LinearLayout(context);
            TextView message = new TextView(context);
            message.setId(android.R.id.message);
            message.setText(text);
            view.addView(message);
            toast.setView(view);
            return toast;
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port, which is read back through port().
        server = StubServer.start(0);
        // http.proxyHost and http.proxyPort are the standard JVM properties for plain-HTTP
        // proxying, so the app's http requests to any host reach this server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // Cleared after every test, so static instances cannot carry over into the next one.
        clearSingletons();
    }

    /** A process restart: the app's singletons cleared, then the Application's onCreate again. */
    protected void restartApp() throws Exception {
        // Stored preferences and database files are not touched, so onCreate rebuilds the session
        // from what was saved; LoginTest checks that the site and user come back.
        clearSingletons();
        // The Application object itself survives, so its public fields are emptied by hand before
        // onCreate runs again.
        app().userInfo = null;
        app().site = null;
        app().onCreate();
    }

    private void clearSingletons() throws Exception {
        for (String name : SINGLETONS) {
            for (Field f : Class.forName("cn.calmezo.order_register." + name).getDeclaredFields()) {
                // Only static, non-final, object-typed fields are reset: final statics are left
                // alone and primitives keep their values.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                        && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    // A Boolean becomes FALSE rather than null, so code that unboxes it reads
                    // false instead of throwing.
                    f.set(null, f.getType() == Boolean.class ? Boolean.FALSE : null);
                }
            }
        }
    }

    protected MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /** The broadcast the app listens to for connectivity, as the sticky system one would arrive. */
    protected void networkChanged() {
        app().sendBroadcast(new Intent("cn.calmezo.CONNECTIVITY_CHANGE"));
        // Draining the looper lets the app's receiver handle the broadcast before the caller
        // continues.
        idle();
    }

    /**
     * Logs in through the launcher's LoginActivity as a user would and returns the screen it opens
     * (created), or the login screen itself when none opens.
     */
    protected Activity login(String account, String password) throws Exception {
        final Activity login = launch(LoginActivity.class);
        // The connectivity broadcast comes first, so the login screen knows about the network
        // before the form is submitted.
        networkChanged();
        type(login, R.id.login_edt_account, account);
        type(login, R.id.login_edt_pwd, password);
        click(login, R.id.mLoginSubmitBtn);
        // Polls until the submit button is clickable; whatever screen the login activity started
        // is then launched.
        waitUntil(() -> login.findViewById(R.id.mLoginSubmitBtn).isClickable());
        Activity next = next(login);
        // When nothing was started, the login activity itself is returned, which is how refused
        // logins are detected.
        return next == null ? login : next;
    }

    /** Taps the Settings row whose title starts with that text, as the row's own click does. */
    protected Activity row(Activity settings, String title) {
        View label = find(settings.findViewById(R.id.mWidgetContainerView), title);
        // Climbs from the label to its row container. The label must sit inside a view with id
        // general_row_ll_content, or the climb reaches a non-View parent and throws.
        while (label.getId() != R.id.general_row_ll_content) {
            label = (View) label.getParent();
        }
        label.performClick();
        idle();
        return next(settings);
    }

    /** The shown view whose text starts with that text. */
    protected View find(View v, String text) {
        // Prefix match, depth-first in child order, and the first hit wins; an empty text matches
        // the first TextView found.
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected void idle() {
        // Runs everything queued on the paused main looper that is due now; posted work does not
        // run without it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (answers come back from the server's thread). */
    protected void waitUntil(Callable<Boolean> condition) throws Exception {
        // Ten-second limit. The condition is checked after each drain and before the deadline
        // check, so a result that arrives during the last sleep still counts.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // The sleep gives the server's thread time to answer and post its result.
            Thread.sleep(20);
        }
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(app(), type));
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible; the idle
        // afterwards runs what those callbacks posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    /** The activity the given one started last, created and shown. */
    protected Activity next(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each started screen is handed
        // out once; a second call gives the one after it, or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // The started intent is reused, so extras such as isFirstLogin reach the new activity.
            return launch(type, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected String toast() {
        // Returns the last toast of the whole test, not of the last action: an action that shows
        // none leaves the earlier text, and the result is null before any toast.
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Sets the text without draining the looper; click does the draining.
     */
    protected void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    protected File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's current size, so the activity must already be laid out; a zero
        // size makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // The path is relative to the working directory; mkdirs creates target/screens when it is
        // missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
