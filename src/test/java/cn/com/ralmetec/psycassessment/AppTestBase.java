/*
 * Shared Robolectric setup and helpers for app-level tests. Before every test it makes sure one
 * local server runs for the whole JVM, then rebuilds the app's settings and clears cached
 * singletons so no login or toast carries over from the previous test. The helpers drive screens
 * the way a user would: start an activity, click a view, then follow the intent it fired.
 * Network-backed helpers such as loginNewUser and await wait with waitFor, which pumps the main
 * looper until a callback fills a shared reference. They therefore need setUpApp to have run and
 * must be called on the test thread.
 */
package cn.com.ralmetec.psycassessment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;



import cn.com.ralmetec.psycassessment.manager.LoginManager;
import cn.com.ralmetec.psycassessment.manager.SettingsManager;
import cn.com.ralmetec.psycassessment.util.ToastUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against one stand-in server for the JVM; the app's placeholder hosts reach it
 * through the JVM's http proxy setting. Resets the statics that outlive a test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static, so the server, its port and the proxy properties are set once and reused by every
     * later test instance; the null check in setUpApp is the only guard against a second start.
     */
    protected static StandInServer server;
    /**
     * Mixed into newPhone so that two numbers made in the same microsecond still differ.
     */
    private static int userCount;

    protected Application app;

    @Before
    public void setUpApp() throws Exception {
        if (server == null) {
            server = StandInServer.start(0);
            // Set only on first start; clients that honour these JVM properties send requests for
            // any host to the local server's port.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        }
        app = RuntimeEnvironment.getApplication();
        // Destroying before init drops settings tied to the previous test's Application, since
        // Robolectric gives each test a fresh one.
        SettingsManager.destroy();
        SettingsManager.init(app);
        // Clearing these private statics makes LoginManager and ToastUtil build anew against this
        // test's app instead of reusing a cached instance and its state.
        setStatic(LoginManager.class, "instance", null);
        setStatic(ToastUtil.class, "toast", null);
    }

    /** The screens a test started stay resumed with their login receivers: the next test hears only its own. */
    @After
    public void forgetReceivers() throws Exception {
        setStatic(LocalBroadcastManager.class, "mInstance", null);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared on that exact class, not inherited ones; a
        // renamed field fails with NoSuchFieldException.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Idles the main looper until the condition holds; fails after ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is checked only after the condition fails, so a condition already true
        // returns at once. Each round idles the looper so posted callbacks run, then sleeps 20 ms
        // so background threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void idle() {
        // Runs only tasks that are due now, without moving the clock; delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String toast() {
        // Null when no toast has been shown.
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void waitForToast(String text) {
        // Written as text.equals(...) so that a null latest toast just keeps the wait going.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static AlertDialog latestDialog() {
        // Throws ClassCastException if the latest dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, null);
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(type)
                : Robolectric.buildActivity(type, intent);
        // setup() takes the activity through create, start, resume and visible before returning
        // it.
        return controller.setup().get();
    }

    /** The next activity the given one started, created and resumed. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + " but got " + intent,
                intent != null && intent.getComponent() != null
                        && type.getName().equals(intent.getComponent().getClassName()));
        return start(type, intent);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }

    protected static String newPhone() {
        // Microseconds plus the counter, reduced mod 10^8 and zero-padded to 8 digits behind 139;
        // a remainder of 42 gives "13900000042", always 11 digits.
        return String.format("139%08d", (System.nanoTime() / 1000 + ++userCount) % 100000000L);
    }

    /** Registers a user at the stand-in server directly, as another device would. */
    protected static void createUser(String phone, String password, String nickname) throws Exception {
        // The server keeps the code it sent, and lastSmsCode reads it back, so registration needs
        // no device.
        serverPost("/UserApi/sendRegisterSms", "phone=" + phone);
        serverPost("/UserApi/register", "phone=" + phone + "&sms_verify=" + server.lastSmsCode(phone)
                + "&nickname=" + URLEncoder.encode(nickname, "UTF-8") + "&password="
                + cn.com.ralmetec.psycassessment.util.MD5.encode(password) + "&sex=1&married=0&invitation_code=");
    }

    /** Registers a new user at the server, then logs in through APIManager.userLogin and saves it as LoginActivity does. */
    protected static cn.com.ralmetec.psycassessment.model.User loginNewUser(String nickname) throws Exception {
        String phone = newPhone();
        createUser(phone, "abc123", nickname);
        java.util.Hashtable<String, String> parameters = new java.util.Hashtable<>();
        parameters.put("account", phone);
        parameters.put("password", cn.com.ralmetec.psycassessment.util.MD5.encode("abc123"));
        // Both the success and the error listener write here; the cast below assumes success, so
        // an error reply fails with ClassCastException.
        java.util.concurrent.atomic.AtomicReference<Object> reply = new java.util.concurrent.atomic.AtomicReference<>();
        cn.com.ralmetec.psycassessment.api.APIManager.getInstance(RuntimeEnvironment.getApplication())
                .userLogin(parameters, reply::set, reply::set);
        waitFor(() -> reply.get() != null);
        @SuppressWarnings("unchecked")
        cn.com.ralmetec.psycassessment.api.RequestResult<cn.com.ralmetec.psycassessment.model.User> result =
                (cn.com.ralmetec.psycassessment.api.RequestResult<cn.com.ralmetec.psycassessment.model.User>) reply.get();
        SettingsManager.saveLoginUser(result.data);
        SettingsManager.setPhone(phone);
        return result.data;
    }

    /** Makes one APIManager call, e.g. {@code (el, l) -> api.userRefresh(null, el, l)}; returns its reply. */
    protected static <T> T await(java.util.function.BiConsumer<com.android.volley.Response.ErrorListener,
            com.android.volley.Response.Listener<T>> call) {
        java.util.concurrent.atomic.AtomicReference<Object> reply = new java.util.concurrent.atomic.AtomicReference<>();
        // The first reply, success or VolleyError, ends the wait.
        call.accept(reply::set, reply::set);
        waitFor(() -> reply.get() != null);
        if (reply.get() instanceof com.android.volley.VolleyError) {
            throw new AssertionError("error reply", (Throwable) reply.get());
        }
        @SuppressWarnings("unchecked")
        T result = (T) reply.get();
        return result;
    }

    /** Posts a form to the stand-in server directly; returns the reply's Set-Cookie value. */
    protected static String serverPost(String path, String form) throws Exception {
        // Proxy.NO_PROXY bypasses the proxy properties set in setUpApp and goes straight to the
        // server's port.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path)
                .openConnection(Proxy.NO_PROXY);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the body completes the exchange; a failing status makes getInputStream throw and
        // fail the test. The result is null when the reply has no Set-Cookie.
        connection.getInputStream().readAllBytes();
        return connection.getHeaderField("Set-Cookie");
    }
}
