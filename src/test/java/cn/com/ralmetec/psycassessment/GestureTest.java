/*
 * Drives the gesture lock screens through Robolectric, covering creating, changing and cancelling
 * a gesture from the settings screens, the five-miss limit that forces a new login, and unlocking
 * or forgetting the gesture on the lock screen. Each test logs in a fresh user, and some store a
 * gesture directly with SettingsManager. The tests then draw patterns by sending synthetic touch
 * events to the pattern view. The setup screen is started for a result, so openSetup records the
 * intent it was started with and returnTo hands the result back to the settings screen with that
 * same intent.
 */
package cn.com.ralmetec.psycassessment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import cn.com.ralmetec.psycassessment.activity.MainActivity;
import cn.com.ralmetec.psycassessment.activity.login.LoginActivity;
import cn.com.ralmetec.psycassessment.activity.setting.GestureSettingActivity;
import cn.com.ralmetec.psycassessment.activity.setting.SettingActivity;
import cn.com.ralmetec.psycassessment.activity.setting.SetupGestureActivity;
import cn.com.ralmetec.psycassessment.activity.splash.GestureActivity;
import cn.com.ralmetec.psycassessment.manager.SettingsManager;
import cn.com.ralmetec.psycassessment.model.User;

import com.selnonix.LockPatternView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 19 and 20: setting up the gesture lock, and unlocking the personal center with it. */
public class GestureTest extends AppTestBase {
    /**
     * The intent that started the current setup screen. openSetup sets it and returnTo reuses it,
     * so every returnTo must follow its own openSetup before the next setup screen is opened.
     */
    private Intent mSetupIntent;

    @Test
    public void settingsCreateModifyAndCancelTheGesture() throws Exception {
        loginNewUser("手势");
        SettingActivity settings = start(SettingActivity.class);
        click(settings, R.id.tvGestureLock);
        GestureSettingActivity gesture = next(settings, GestureSettingActivity.class);
        assertEquals(View.GONE, gesture.findViewById(R.id.rlModifyGesture).getVisibility());

        // With no gesture set, the modify row is hidden and the lock icon opens setup to create
        // one. Three points only get the too-short prompt and are not taken as a first drawing, so
        // 0-1-2-5 becomes the pattern to confirm.
        SetupGestureActivity setup = openSetup(gesture, R.id.ivGestureLock);
        assertEquals("请绘制手势密码", text(setup, R.id.tvMessageTop));
        draw(setup, 0, 1, 2);
        assertEquals("至少连接4个点，请重新绘制", text(setup, R.id.tvMessageTop));
        draw(setup, 0, 1, 2, 5);
        assertEquals("请再次绘制手势密码", text(setup, R.id.tvMessageTop));
        // A confirmation ending on 4 instead of 5 is refused, and the next matching drawing
        // finishes the screen.
        draw(setup, 0, 1, 2, 4);
        assertEquals("与上次绘制不一致，请重新绘制", text(setup, R.id.tvMessageTop));
        draw(setup, 0, 1, 2, 5);
        returnTo(gesture, setup);
        assertEquals("手势密码创建成功", toast());
        assertEquals(View.VISIBLE, gesture.findViewById(R.id.rlModifyGesture).getVisibility());

        // Modifying asks for the old gesture first. One miss leaves four tries, so this screen
        // allows five attempts in all.
        setup = openSetup(gesture, R.id.rlModifyGesture);
        assertEquals("请输入原手势密码", text(setup, R.id.tvMessageTop));
        draw(setup, 3, 4, 5, 8);
        assertEquals("输入错误，还可以输入4次", text(setup, R.id.tvMessageTop));
        draw(setup, 0, 1, 2, 5);
        assertEquals("请绘制新的手势密码", text(setup, R.id.tvMessageTop));
        // The new pattern 3-4-5-8 is drawn twice, once to draw it and once to confirm it.
        draw(setup, 3, 4, 5, 8);
        draw(setup, 3, 4, 5, 8);
        returnTo(gesture, setup);
        assertEquals("修改成功，请记住新手势密码", toast());

        // With a gesture set, the lock icon now leads to cancelling it. The old 0-1-2-5 no longer
        // matches and leaves the screen open, while the current 3-4-5-8 closes it.
        setup = openSetup(gesture, R.id.ivGestureLock);
        assertEquals("请输入手势密码", text(setup, R.id.tvMessageTop));
        draw(setup, 0, 1, 2, 5);
        assertFalse(setup.isFinishing());
        draw(setup, 3, 4, 5, 8);
        returnTo(gesture, setup);
        assertEquals("手势密码已取消", toast());
        assertEquals(View.GONE, gesture.findViewById(R.id.rlModifyGesture).getVisibility());
    }

    @Test
    public void fiveWrongOldGesturesForceARelogin() throws Exception {
        loginNewUser("五次");
        SettingsManager.setGestureLock("0125");
        // The setup screen is started straight from an intent with an int extra, not through
        // openSetup, so no result goes back to a settings screen. The stored 0125 is the pattern
        // 0-1-2-5, and 6-7-8-5 never matches it.
        SetupGestureActivity setup = start(SetupGestureActivity.class,
                new Intent(app, SetupGestureActivity.class).putExtra("EXTRA_INT", 499));
        for (int i = 0; i < 4; i++) {
            draw(setup, 6, 7, 8, 5);
        }
        assertEquals("输入错误，还可以输入1次", text(setup, R.id.tvMessageTop));
        draw(setup, 6, 7, 8, 5);
        // The fifth miss shows a dialog that cannot be cancelled, so only its positive button
        // moves on.
        AlertDialog dialog = latestDialog();
        assertEquals("手势密码输入错误次数过多，请重新登录", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());

        // Confirming ends the login, closes the setup screen and opens login. idle runs the posted
        // work before these are checked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(setup.isFinishing());
        assertFalse(SettingsManager.isUserLogin());
        LoginActivity login = next(setup, LoginActivity.class);
        ((android.widget.EditText) login.findViewById(R.id.activity_login_passwordET)).setText("abc123");
        // Only the password is typed here. After this forced re-login the stored gesture is empty.
        click(login, R.id.activity_login_loginTV);
        waitFor(login::isFinishing);
        assertEquals("", SettingsManager.getGestureLock());
    }

    @Test
    public void homeHeaderAsksForTheGestureBeforeThePersonalCenter() throws Exception {
        loginNewUser("解锁");
        SettingsManager.setGestureLock("0125");
        MainActivity main = start(MainActivity.class);
        click(main, R.id.activity_main_headerView);
        GestureActivity lock = next(main, GestureActivity.class);
        assertEquals("解锁", text(lock, R.id.tvUserName));
        // On the unlock screen a three-point drawing counts as a miss, leaving four tries. The
        // setup screen only asks for more points in that case.
        draw(lock, 6, 7, 8);
        assertEquals("输入错误，还可以输入4次", text(lock, R.id.tvTopMessage));
        // The right pattern closes the lock screen and goes on to the settings screen it was
        // guarding.
        draw(lock, 0, 1, 2, 5);
        assertTrue(lock.isFinishing());
        next(lock, SettingActivity.class);
    }

    @Test
    public void unlockFifthMissForcesLoginAndForgettingClearsSessionAndGesture() throws Exception {
        User user = loginNewUser("忘记");
        SettingsManager.setGestureLock("0125");
        GestureActivity lock = start(GestureActivity.class);
        // Five three-point misses reach the limit, since each counts as a miss here.
        for (int i = 0; i < 5; i++) {
            draw(lock, 6, 7, 8);
        }
        AlertDialog dialog = latestDialog();
        assertEquals("手势密码输入错误次数过多，请重新登录", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(lock.isFinishing());
        assertFalse(SettingsManager.isUserLogin());
        LoginActivity relogin = next(lock, LoginActivity.class);
        ((android.widget.EditText) relogin.findViewById(R.id.activity_login_accountNumberET)).setText(user.phone);
        ((android.widget.EditText) relogin.findViewById(R.id.activity_login_passwordET)).setText("abc123");
        click(relogin, R.id.activity_login_loginTV);
        waitFor(relogin::isFinishing);
        assertEquals("", SettingsManager.getGestureLock());

        // The gesture is stored again to test the forget path. Confirming its dialog ends the
        // login, clears the gesture and reopens login with the user's phone already in the account
        // field.
        SettingsManager.setGestureLock("0125");
        lock = start(GestureActivity.class);
        click(lock, R.id.rlForgetGesture);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(SettingsManager.isUserLogin());
        assertEquals("", SettingsManager.getGestureLock());
        assertTrue(lock.isFinishing());
        LoginActivity login = next(lock, LoginActivity.class);
        assertEquals(user.phone, text(login, R.id.activity_login_accountNumberET));
    }

    /** Taps the view on the gesture settings screen and opens the setup screen it asks a result of. */
    private SetupGestureActivity openSetup(GestureSettingActivity gesture, int id) {
        click(gesture, id);
        // The settings screen starts setup for a result, so the test takes that intent and starts
        // the screen from it.
        mSetupIntent = shadowOf(gesture).getNextStartedActivityForResult().intent;
        return start(SetupGestureActivity.class, mSetupIntent);
    }

    private void returnTo(GestureSettingActivity gesture, SetupGestureActivity setup) {
        // The setup screen must already be finishing. Its result code is then delivered with no
        // data, and the toast and modify-row checks that follow depend on this.
        assertTrue(setup.isFinishing());
        shadowOf(gesture).receiveResult(mSetupIntent, shadowOf(setup).getResultCode(), null);
    }

    /** Draws through the cells (row * 3 + column) with one finger: down, moves through the centres, up. */
    private static void draw(Activity activity, int... cells) {
        // The unlock screen and the setup screen hold the pattern view under different ids.
        LockPatternView view = activity.findViewById(
                activity instanceof GestureActivity ? R.id.lockGesture : R.id.vGestureLock);
        // A view that was never laid out is given a 600 by 600 box, so each cell is 200 pixels.
        // For example, cell 5 is column 2, row 1, with centre ((2 + 0.5) × 200, (1 + 0.5) × 200) =
        // (500, 300).
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 600, 600);
        }
        float cellWidth = view.getWidth() / 3f;
        float cellHeight = view.getHeight() / 3f;
        // All events share one down time so the view reads them as one gesture. The first cell
        // sends DOWN and the rest send MOVE, then UP is sent at the last point. With no cells,
        // only an UP at (0, 0) is sent.
        long downTime = SystemClock.uptimeMillis();
        float x = 0;
        float y = 0;
        for (int i = 0; i < cells.length; i++) {
            x = (cells[i] % 3 + 0.5f) * cellWidth;
            y = (cells[i] / 3 + 0.5f) * cellHeight;
            touch(view, downTime, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
        }
        touch(view, downTime, MotionEvent.ACTION_UP, x, y);
    }

    private static void touch(View view, long downTime, int action, float x, float y) {
        // The event goes back to the pool after dispatch, so nothing may hold on to it.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
