/*
 * Drives the app's screens under Robolectric and checks where taps lead: the home tiles, the
 * personal-center header, the settings screen, the chat entry and the expert screens. Each test
 * sets up login state through loginNewUser or SettingsManager, starts an activity and clicks a
 * view. It then reads the next started intent, the latest toast or dialog, or the resource id of a
 * drawable. Login state in SettingsManager and LoginManager, and the static state in MCUserConfig
 * and MCMessageManager, outlive a single activity, so later steps can read what earlier steps
 * stored. The private helpers compare images by the resource id each drawable was loaded from, not
 * by pixels.
 */
package cn.com.ralmetec.psycassessment;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import cn.com.ralmetec.psycassessment.activity.MainActivity;
import cn.com.ralmetec.psycassessment.activity.experts.ExpertsDetailActivity;
import cn.com.ralmetec.psycassessment.activity.experts.ExpertsExamActivity;
import cn.com.ralmetec.psycassessment.activity.experts.ExpertsListActivity;
import cn.com.ralmetec.psycassessment.activity.experts.ExpertsOrderActivity;
import cn.com.ralmetec.psycassessment.activity.kf.MeiQiaConversationActivity;
import cn.com.ralmetec.psycassessment.activity.login.LoginActivity;
import cn.com.ralmetec.psycassessment.activity.setting.AboutUsActivity;
import cn.com.ralmetec.psycassessment.activity.setting.SettingActivity;
import cn.com.ralmetec.psycassessment.activity.splash.GestureActivity;
import cn.com.ralmetec.psycassessment.api.APIManager;
import cn.com.ralmetec.psycassessment.api.RequestResult;
import cn.com.ralmetec.psycassessment.manager.LoginManager;
import cn.com.ralmetec.psycassessment.manager.SettingsManager;
import cn.com.ralmetec.psycassessment.model.Record;
import cn.com.ralmetec.psycassessment.model.StandardResult;
import cn.com.ralmetec.psycassessment.model.User;

import com.mechat.mechatlibrary.MCClient;
import com.mechat.mechatlibrary.MCMessageManager;
import com.mechat.mechatlibrary.MCUserConfig;

import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6, 15, 18, 22 and 23: home tiles, personal center, settings, chat and experts. */
public class SettingsTest extends AppTestBase {

    /**
     * For a guest, the header, test and checklist tiles each start LoginActivity, the order tile
     * only shows a toast, and the answer tile starts the chat action directly. Once a user is
     * logged in and one answer has been submitted, a newly started home screen must switch the
     * test tile's icon to ic_homepage_psychology_3.
     */
    @Test
    public void homeTilesRouteAndTestIconFollowsHealthWeather() throws Exception {
        MainActivity home = start(MainActivity.class);
        for (int id : new int[]{R.id.activity_main_headerView, R.id.activity_main_headerView_test,
                R.id.activity_main_headerView_checklist}) {
            // getNextStartedActivity takes the intent off Robolectric's queue, so each pass of the
            // loop reads the intent its own click started.
            click(home, id);
            assertEquals(LoginActivity.class.getName(),
                    shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        click(home, R.id.activity_main_headerView_order);
        assertEquals("功能建设中...", toast());
        click(home, R.id.activity_main_headerView_answer);
        assertEquals(MCClient.ACTION_CONVERSATION, shadowOf(home).getNextStartedActivity().getAction());

        loginNewUser("小郑");
        // One RecordAdd holding one Record: question 30111 with answer index 2, under library 301
        // and factor 3011. The submit must come back with code 0.
        Record.RecordAdd add = new Record.RecordAdd();
        add.libraryId = 301;
        add.factorId = 3011;
        Record record = new Record();
        record.questionId = 30111;
        record.answerIndex.add(2);
        add.recordList.add(record);
        ArrayList<Record.RecordAdd> adds = new ArrayList<>();
        adds.add(add);
        RequestResult<StandardResult> submitted = await((el, l) -> APIManager.getInstance(app).submit(adds, el, l));
        assertEquals(0, submitted.code);

        // A new home screen is started so that the icon is read from a screen created after the
        // submission. Polling with waitFor allows the icon to change after start returns.
        MainActivity loggedIn = start(MainActivity.class);
        waitFor(() -> testIcon(loggedIn) == R.drawable.ic_homepage_psychology_3);
    }

    /**
     * With sex 0, the settings screen shows the lady sex icon and the lady header image. Once a
     * gesture lock is stored, the same header tap must open GestureActivity instead.
     */
    @Test
    public void headerOpensPersonalCenterWithTheUser() throws Exception {
        User user = loginNewUser("小兰");
        // The sex is changed on the server through userUpdate. The wait below passes only once the
        // stored login user also reports 0, so the icons are checked against the updated user.
        user.sex = 0;
        RequestResult<?> updated = await((el, l) -> APIManager.getInstance(app).userUpdate(user, el, l));
        assertEquals(0, updated.code);
        MainActivity home = start(MainActivity.class);
        waitFor(() -> SettingsManager.getLoginUser().sex == 0);

        click(home, R.id.activity_main_headerView);
        SettingActivity settings = next(home, SettingActivity.class);
        assertEquals("小兰", text(settings, R.id.activity_setting_username));
        assertEquals(R.drawable.ic_sex_lady, imageOf(settings, R.id.activity_setting_usersexicon));
        assertEquals(R.drawable.img_header_lady, imageOf(settings, R.id.activity_setting_usericon));

        SettingsManager.setGestureLock("0,1,2,5,8");
        click(home, R.id.activity_main_headerView);
        next(home, GestureActivity.class);
    }

    /**
     * Closing the show-all-library switch needs a confirmed dialog and leaves getShowAllLibrary at
     * 1. The update check shows a toast saying the version is current, and About shows version
     * name 1.0. Logout, once confirmed, clears both LoginManager and SettingsManager, finishes the
     * settings screen and opens the home screen.
     */
    @Test
    public void settingsSwitchUpdateAboutAndLogout() throws Exception {
        loginNewUser("小钱");
        SettingActivity settings = start(SettingActivity.class);
        ImageView selector = settings.findViewById(R.id.ivSelector);
        // A new user starts with the switch selected, so the click below takes the closing path
        // and brings up the confirmation dialog.
        assertTrue(selector.isSelected());
        selector.performClick();
        assertTrue(shadowOf(latestDialog()).getMessage().toString().endsWith("您确定要关闭吗？"));
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The state is checked only after the positive button has been pressed, since confirming
        // is what deselects the switch.
        assertFalse(selector.isSelected());
        assertEquals(1, SettingsManager.getShowAllLibrary());

        click(settings, R.id.activity_setting_update);
        // waitForToast is used rather than toast(), so the toast may appear some time after the
        // click returns.
        waitForToast("当前已是最新版本");

        click(settings, R.id.activity_setting_about);
        assertEquals("1.0", text(next(settings, AboutUsActivity.class), R.id.activity_about_versionName));

        click(settings, R.id.activity_setting_loginOut);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(LoginManager.getInstance(app).isLogin());
        assertNull(SettingsManager.getLoginUser());
        assertTrue(settings.isFinishing());
        next(settings, MainActivity.class);
    }

    /**
     * A message pushed through MCMessageManager is broadcast with its id, and the home screen must
     * show it in a toast with the 收到新消息 prefix. The answer tile must have passed the user's name
     * and phone to MCUserConfig and started an intent that the manifest maps to
     * MeiQiaConversationActivity.
     */
    @Test
    public void chatOpensConversationWithUserAndHomeToastsMessages() throws Exception {
        User user = loginNewUser("小孙");
        MainActivity home = start(MainActivity.class);
        MCMessageManager.getInstance().receiveMessage(app, "您好，请问有什么可以帮您？");
        waitForToast("收到新消息: 您好，请问有什么可以帮您？");

        click(home, R.id.activity_main_headerView_answer);
        Intent chat = shadowOf(home).getNextStartedActivity();
        // The intent names only an action, so the package manager resolves it to find which
        // activity the app's manifest registers for that action.
        assertEquals(MeiQiaConversationActivity.class.getName(),
                app.getPackageManager().resolveActivity(chat, 0).activityInfo.name);
        assertEquals("小孙", MCUserConfig.getUserInfo().get("realName"));
        assertEquals(user.phone, MCUserConfig.getUserInfo().get("tel"));
        // Started with that same intent, the app's conversation activity must show its entry toast
        // when it is created.
        start(MeiQiaConversationActivity.class, chat);
        assertEquals("进入美洽自定义Activity", toast());
    }

    /**
     * Needs no login. The list must open the detail screen for its first row, and the order
     * screen's begin button must open the exam screen. Each screen's header title is checked.
     */
    @Test
    public void expertScreensOpenWithTheirTitles() {
        ExpertsListActivity list = start(ExpertsListActivity.class);
        assertEquals("推荐专家列表", text(list, R.id.view_header_mTxtTitle));
        shadowOf((ListView) list.findViewById(R.id.activity_expertslist_listview)).performItemClick(0);
        assertEquals("专家详情", text(next(list, ExpertsDetailActivity.class), R.id.view_header_mTxtTitle));

        ExpertsOrderActivity order = start(ExpertsOrderActivity.class);
        assertEquals("专家预约", text(order, R.id.view_header_mTxtTitle));
        click(order, R.id.activity_expertsorder_begin);
        assertEquals("专家测评", text(next(order, ExpertsExamActivity.class), R.id.view_header_mTxtTitle));
    }

    /**
     * Searching inside the test tile keeps view_main_item_view_image from matching another tile's
     * image if other tiles use the same id.
     */
    private static int testIcon(MainActivity home) {
        return imageOf(home.findViewById(R.id.activity_main_headerView_test), R.id.view_main_item_view_image);
    }

    /**
     * Searches from the window's decor view, so an id anywhere in the activity's window is found.
     */
    private static int imageOf(android.app.Activity activity, int id) {
        return imageOf(activity.getWindow().getDecorView(), id);
    }

    /**
     * Robolectric records which resource id a drawable was created from, so two images compare by
     * resource rather than by their pixels.
     */
    private static int imageOf(android.view.View parent, int id) {
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
