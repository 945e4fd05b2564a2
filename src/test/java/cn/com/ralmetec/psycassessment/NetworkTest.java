/*
 * Checks network behaviour against the app's server: the home screen's alert and its later
 * rechecks, closing the home screen when the same account logs in again, and keeping, sending and
 * replacing the session cookie. It also checks that replies that are not JSON, or that carry an
 * HTTP error status, reach RequestAction's error listener, and how APIManager.toAbsoluteUrl builds
 * URLs. Most requests go through APIManager's shared queue, while errorOf sends its request
 * through a new Volley queue of its own.
 */
package cn.com.ralmetec.psycassessment;

import cn.com.ralmetec.psycassessment.activity.MainActivity;
import cn.com.ralmetec.psycassessment.activity.login.LoginActivity;
import cn.com.ralmetec.psycassessment.api.APIManager;
import cn.com.ralmetec.psycassessment.api.RequestAction;
import cn.com.ralmetec.psycassessment.api.RequestResult;
import cn.com.ralmetec.psycassessment.manager.LoginManager;
import cn.com.ralmetec.psycassessment.model.User;
import cn.com.ralmetec.psycassessment.util.MD5;
import cn.com.ralmetec.psycassessment.util.SafeUtil;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.toolbox.Volley;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 and 21, and the rules of RequestAction and APIManager they rest on. */
public class NetworkTest extends AppTestBase {

    @Test
    public void homeShowsTheServerAlert() {
        List<String> alerts = new ArrayList<>();
        // Counts the finished alert requests on the app's queue: one from opening home and one for
        // each SafeUtil.check call, three in all.
        APIManager.getInstance(app).getRequestQueue().addRequestFinishedListener(r -> {
            if (r.getUrl().endsWith("/AlertApi/getAlert")) alerts.add(r.getUrl());
        });
        MainActivity main = start(MainActivity.class);
        waitFor(() -> latestDialog() != null);
        assertEquals("欢迎使用心理测评。测评结果仅供参考，如有需要请咨询专业的心理咨询师。",
                shadowOf(latestDialog()).getMessage().toString());

        // Later checks ride the app's queue, starting no threads; a closed screen gets no dialog.
        int threads = Thread.activeCount();
        main.finish();
        SafeUtil.check(main);
        SafeUtil.check(main);
        waitFor(() -> alerts.size() == 3);
        // The five-thread margin allows for unrelated threads but fails if the checks each start
        // threads of their own.
        assertTrue(Thread.activeCount() < threads + 5);
        // Only the dialog from the first alert exists; the checks on the finished screen add none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void loginElsewhereClosesTheScreenAndOpensLogin() throws Exception {
        User user = loginNewUser("小周");
        // A second login for the same account ends this device's session, so the home screen
        // closes and the manager no longer reports a login.
        serverPost("/UserApi/login", "account=" + user.phone + "&password=" + MD5.encode("abc123"));

        MainActivity home = start(MainActivity.class);
        waitFor(home::isFinishing);
        assertFalse(LoginManager.getInstance(app).isLogin());
        idle();
        next(home, LoginActivity.class);
    }

    @Test
    public void sessionCookieIsSavedSentBackAndReplacedByANewLogin() throws Exception {
        User user = loginNewUser("小吴");
        String session = LoginManager.getInstance(app).getLoginSession();
        assertTrue(session, session.startsWith("SESSIONID="));

        // Clearing the singleton makes getInstance build a new manager. Getting the same session
        // back shows that the session is not held only by the old instance.
        setStatic(LoginManager.class, "instance", null);
        assertEquals(session, LoginManager.getInstance(app).getLoginSession());
        RequestResult<User> refreshed = await((el, l) -> APIManager.getInstance(app).userRefresh(null, el, l));
        assertEquals(0, refreshed.code);
        assertEquals(user.phone, refreshed.data.phone);

        // Logging in again on this device (as after a forced re-login) sends the new session, not the ended one.
        Hashtable<String, String> parameters = new Hashtable<>();
        parameters.put("account", user.phone);
        parameters.put("password", MD5.encode("abc123"));
        RequestResult<User> again = await((el, l) -> APIManager.getInstance(app).userLogin(parameters, el, l));
        assertEquals(0, again.code);
        // The new login's session replaces the stored one, and the refresh that follows succeeds
        // with it.
        assertNotEquals(session, LoginManager.getInstance(app).getLoginSession());
        refreshed = await((el, l) -> APIManager.getInstance(app).userRefresh(null, el, l));
        assertEquals(0, refreshed.code);
    }

    @Test
    public void nonJsonAndHttpErrorRepliesReachTheErrorListener() {
        // The chart path answers with text that cannot be parsed as the JSON result, which gives a
        // ParseError. An unknown path gets an HTTP error status, which gives a ServerError.
        assertTrue(errorOf(APIManager.toAbsoluteUrl("/ReportChart?lib_id=101&user_id=1")) instanceof ParseError);
        assertTrue(errorOf(APIManager.toAbsoluteUrl("/NoSuchApi/get")) instanceof ServerError);
    }

    @Test
    public void toAbsoluteUrlPutsRelativePathsOnTheApiHost() {
        // The leading slash is optional, absolute URLs pass through unchanged, and an empty path
        // stays empty instead of becoming the host.
        assertEquals("http://api.example/avatar/1", APIManager.toAbsoluteUrl("/avatar/1"));
        assertEquals("http://api.example/avatar/1", APIManager.toAbsoluteUrl("avatar/1"));
        assertEquals("https://cdn.example/a.png", APIManager.toAbsoluteUrl("https://cdn.example/a.png"));
        assertEquals("", APIManager.toAbsoluteUrl(""));
    }

    /**
     * Both listeners store into the same reference, so whichever fires is returned. waitFor polls
     * until it is set, and a request that never replies leaves the test waiting.
     */
    private Object errorOf(String url) {
        AtomicReference<Object> reply = new AtomicReference<>();
        Volley.newRequestQueue(app).add(new RequestAction<RequestResult<?>>(LoginManager.getInstance(app), url,
                Request.Method.GET, null, new TypeToken<RequestResult<?>>() {}.getType(), null,
                reply::set, reply::set));
        waitFor(() -> reply.get() != null);
        return reply.get();
    }
}
