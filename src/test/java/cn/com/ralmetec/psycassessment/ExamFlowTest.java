/*
 * End-to-end tests of the exam part of the app, run under Robolectric against the local server:
 * module list and payment, library lists, intro and guide screens, answering, results and the
 * report web view. Each test logs in a fresh user, starts one screen and follows the intents it
 * fires with next, so screens are built in the order a user reaches them. Expected names, scores
 * and texts come from what the server holds for modules 1 to 3 and libraries 101, 102, 201, 202
 * and 301. Rows are found by their visible text through find and row, then tapped with tap. settle
 * advances the looper clock 300 ms so delayed UI work lands before the assertions.
 */
package cn.com.ralmetec.psycassessment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.ralmetec.psycassessment.activity.MainActivity;
import cn.com.ralmetec.psycassessment.activity.exam.ExamContentActivity;
import cn.com.ralmetec.psycassessment.activity.exam.ExamIntroduceActivity;
import cn.com.ralmetec.psycassessment.activity.exam.ExamResultActivity;
import cn.com.ralmetec.psycassessment.activity.exam.ExamStartActivity;
import cn.com.ralmetec.psycassessment.activity.exam.LibraryListActivity;
import cn.com.ralmetec.psycassessment.activity.exam.ModuleListActivity;
import cn.com.ralmetec.psycassessment.activity.exam.WebViewActivity;
import cn.com.ralmetec.psycassessment.activity.experts.ExpertsListActivity;
import cn.com.ralmetec.psycassessment.api.APIManager;
import cn.com.ralmetec.psycassessment.api.RequestResult;
import cn.com.ralmetec.psycassessment.component.RoundProgressBar;
import cn.com.ralmetec.psycassessment.component.headerlistview.HeaderListView;
import cn.com.ralmetec.psycassessment.manager.SettingsManager;
import cn.com.ralmetec.psycassessment.model.Order;
import cn.com.ralmetec.psycassessment.model.User;

import com.alipay.sdk.app.PayTask;
import com.mechat.mechatlibrary.MCClient;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Hashtable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8–13: modules and payment, library lists, exam intro and start, answering, result, report page. */
public class ExamFlowTest extends AppTestBase {

    /**
     * PayTask's next result status is static and outlives a test. With it null, job08 expects the
     * payment to end in the failure toast.
     */
    @After
    public void resetPayment() {
        PayTask.setNextResultStatus(null);
    }

    @Test
    public void job08_freeModuleOpensLibrariesPaidOneAsksToPayUntilTheServerHearsItPaid() throws Exception {
        loginNewUser("小测");
        MainActivity main = start(MainActivity.class);
        click(main, R.id.activity_main_headerView_checklist);
        ModuleListActivity modules = next(main, ModuleListActivity.class);
        ListView list = modules.findViewById(R.id.activity_list_moudle_listview);
        // The adapter fills after an async reply; settle then lets the rows lay out so find can
        // see them.
        waitFor(() -> list.getAdapter().getCount() == 3);
        settle();
        View free = row(list, "情绪健康");
        View paid = row(list, "职场心理");
        assertEquals("限时免费", textIn(free, R.id.item_module_fee));
        assertEquals("3", textIn(free, R.id.tvRedCircle));
        assertEquals("¥ 9.90元", textIn(paid, R.id.item_module_fee));
        assertEquals("1", textIn(paid, R.id.tvRedCircle));

        // The free module opens its library list directly, carrying module id 1.
        tap(list, free);
        assertEquals(1L, next(modules, LibraryListActivity.class).getIntent().getLongExtra("EXTRA_LONG_ID", -1));

        // With no status queued, confirming the payment fails and starts nothing.
        tap(list, paid);
        AlertDialog pay = latestDialog();
        assertEquals("该模块需要支付9.9元，是否支付？", shadowOf(pay).getMessage().toString());
        pay.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("支付失败，请重试");
        assertNull(shadowOf(modules).getNextStartedActivity());

        // The payment provider tells the server of a paid order; the list loaded before still asks.
        Hashtable<String, String> mod = new Hashtable<>();
        mod.put("mod_id", "3");
        // await returns the order the server created, and notifyPaid marks its trade number paid.
        RequestResult<Order> order = await((el, l) -> APIManager.getInstance(app).addOrder(mod, el, l));
        server.notifyPaid(order.data.tradeNo);
        // The list was not reloaded, so the dialog still appears. Confirming it now opens module
        // 3, after a reply arrives asynchronously; hence the waitFor.
        tap(list, paid);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(modules).peekNextStartedActivity() != null);
        assertEquals(3L, next(modules, LibraryListActivity.class).getIntent().getLongExtra("EXTRA_LONG_ID", -1));

        // A freshly loaded list marks the module as bought. assertSame proves that tapping it
        // raised no new dialog and went straight to module 3.
        ModuleListActivity reloaded = start(ModuleListActivity.class);
        ListView paidList = reloaded.findViewById(R.id.activity_list_moudle_listview);
        waitFor(() -> paidList.getAdapter().getCount() == 3);
        settle();
        assertEquals("¥ 9.90元 [已购买]", textIn(row(paidList, "职场心理"), R.id.item_module_fee));
        AlertDialog lastDialog = latestDialog();
        tap(paidList, row(paidList, "职场心理"));
        assertSame(lastDialog, latestDialog());
        assertEquals(3L, next(reloaded, LibraryListActivity.class).getIntent().getLongExtra("EXTRA_LONG_ID", -1));
    }

    @Test
    public void job09_flatAndGroupedListsEmptyMessageAndShowAllSwitch() throws Exception {
        loginNewUser("小测");
        // Module 1 is shown as a flat list, with the grouped header list hidden.
        LibraryListActivity flat = libraries(1, "情绪健康");
        ListView flatList = flat.findViewById(R.id.activity_listview_lv);
        waitFor(() -> flatList.getAdapter() != null && flatList.getAdapter().getCount() == 3);
        settle();
        assertFalse(flat.findViewById(R.id.hlvHeaderListView).isShown());
        // Only 情绪自评 names a card colour; the other cards keep the layout's own.
        assertNotEquals(cardColor(row(flatList, "情绪自评")), cardColor(row(flatList, "焦虑自评")));
        tap(flatList, row(flatList, "焦虑自评"));
        assertEquals(102L, nextIntroId(flat));

        // Module 2 is shown grouped. Its four rows include the "可做的问卷" section row, and 亲密关系 stays
        // locked until the recommended library is done.
        LibraryListActivity grouped = libraries(2, "人际关系");
        ListView groupedList = ((HeaderListView) grouped.findViewById(R.id.hlvHeaderListView)).getListView();
        waitFor(() -> groupedList.getAdapter() != null && groupedList.getAdapter().getCount() == 4);
        settle();
        assertFalse(grouped.findViewById(R.id.activity_listview_lv).isShown());
        assertNotNull(find(groupedList, "可做的问卷"));
        tap(groupedList, row(groupedList, "亲密关系"));
        assertEquals("请先完成推荐问卷", shadowOf(latestDialog()).getMessage().toString());
        tap(groupedList, row(groupedList, "人际交往"));
        assertEquals(201L, nextIntroId(grouped));

        // Finishing library 301 leaves 职业倦怠 listed under the default setting. After
        // saveShowAllLibrary(1) the list for module 3 is empty, and the message names the module.
        choose(openExam(301), "经常");
        waitForResult();
        LibraryListActivity all = libraries(3, "职场心理");
        waitFor(() -> find(all.findViewById(R.id.rlAll), "职业倦怠") != null);
        SettingsManager.saveShowAllLibrary(1);
        LibraryListActivity unfinished = libraries(3, "职场心理");
        waitFor(() -> unfinished.findViewById(R.id.tvNullMessage).isShown());
        assertEquals("您已完成职场心理模块下的所有测评\n可以选择其它问卷", text(unfinished, R.id.tvNullMessage));
    }

    @Test
    public void job10_introShowsLibraryStartLoadsTheQuestionsAndBackQuits() throws Exception {
        loginNewUser("小测");
        LibraryListActivity list = libraries(1, "情绪健康");
        ListView listView = list.findViewById(R.id.activity_listview_lv);
        waitFor(() -> listView.getAdapter() != null && listView.getAdapter().getCount() == 3);
        settle();
        tap(listView, row(listView, "情绪自评"));
        ExamIntroduceActivity intro = next(list, ExamIntroduceActivity.class);
        // Intro text arrives asynchronously, so the test waits for the library name before
        // checking the rest.
        waitFor(() -> "情绪自评".equals(text(intro, R.id.tvLibraryName)));
        assertEquals("本问卷共4题，帮助你了解最近两周的情绪状态。", text(intro, R.id.activity_examintro_introtxt));
        assertTrue(intro.findViewById(R.id.activity_examintro_introtxt).isShown());
        // Progress is 0 for a library this user has not taken.
        assertEquals(0, ((RoundProgressBar) intro.findViewById(R.id.activity_examintro_progress)).getProgress());

        click(intro, R.id.activity_examintro_begin);
        ExamStartActivity start = next(intro, ExamStartActivity.class);
        assertEquals("请根据最近两周的真实感受作答，每题只选一个答案。", text(start, R.id.tvGuide));
        click(start, R.id.tvStart);
        // The guide screen finishes itself once it moves on to the exam, so the content screen is
        // followed from it.
        waitFor(start::isFinishing);
        ExamContentActivity exam = next(start, ExamContentActivity.class);
        settle();
        assertEquals("最近两周，你是否经常感到心情低落？", text(exam, R.id.activity_examcontent_title));
        assertNotNull(find(exam.getWindow().getDecorView(), "几乎没有"));
        // Back opens the quit confirmation, and its positive button finishes the exam.
        exam.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(exam.isFinishing());
    }

    @Test
    public void job11_answeringAsksBeforeQuittingFollowsTheJumpAndSubmits() throws Exception {
        loginNewUser("小测");
        ExamContentActivity exam = openExam(101);
        exam.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog quit = latestDialog();
        assertEquals("测试尚未完成，确定要退出测试吗？", shadowOf(quit).getMessage().toString());
        // The negative button dismisses the dialog and leaves the exam open.
        quit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(exam.isFinishing() || quit.isShowing());

        choose(exam, "几乎没有"); // jumps over the second question to the third of four
        assertEquals("你最近的睡眠质量怎么样？", text(exam, R.id.activity_examcontent_title));
        // The percent is the current question's index over the total: index 2 of 4 gives 50%, then
        // index 3 gives 75%.
        assertEquals("50%", text(exam, R.id.activity_examcontent_percent));
        choose(exam, "一般");
        assertEquals("你最近是否容易感到疲倦？", text(exam, R.id.activity_examcontent_title));
        assertEquals("75%", text(exam, R.id.activity_examcontent_percent));
        choose(exam, "很少");
        ExamResultActivity result = waitForResult();
        assertNotNull(find(result.findViewById(R.id.activity_listview_lv), "情绪良好"));
    }

    @Test
    public void job12_resultShowsStandardAdviceAndFlaggedActions() throws Exception {
        loginNewUser("小测");
        // 3 + 3 + 2 + 2 = 10 lands on the 严重低落 standard, which carries every action.
        ExamResultActivity result = finishEmotionExam();
        View item = result.findViewById(R.id.activity_listview_lv);
        assertEquals("情绪自评", textIn(item, R.id.tvLibraryName));
        assertEquals("严重低落", textIn(item, R.id.tvName));
        assertEquals("你近期的情绪低落严重。", textIn(item, R.id.tvTestResult));
        assertEquals("请尽快寻求专业的心理帮助。", textIn(item, R.id.tvAdavice));
        assertEquals("推荐你继续完成《人际交往》问卷", textIn(item, R.id.tvRecommendTips));

        // Expert opens the expert list, online answer fires MCClient's conversation action, and
        // the recommendation opens the intro for library 201 after an async reply.
        item.findViewById(R.id.llExpert).performClick();
        assertEquals(ExpertsListActivity.class.getName(),
                shadowOf(result).getNextStartedActivity().getComponent().getClassName());
        item.findViewById(R.id.llAnswerOnLine).performClick();
        assertEquals(MCClient.ACTION_CONVERSATION, shadowOf(result).getNextStartedActivity().getAction());
        item.findViewById(R.id.tvRecommend).performClick();
        waitFor(() -> shadowOf(result).peekNextStartedActivity() != null);
        assertEquals(201L, nextIntroId(result));

        // Started with no extras, the result screen shows its empty message, and tvToMain leads
        // back to MainActivity.
        ExamResultActivity empty = start(ExamResultActivity.class);
        assertEquals("没有找到相关测试结果", text(empty, R.id.tvNullMessage));
        assertTrue(empty.findViewById(R.id.tvNullMessage).isShown());
        click(empty, R.id.tvToMain);
        next(empty, MainActivity.class);
    }

    @Test
    public void job13_reportPageLoadsTheUsersChartAndSwitchesTypeAndExtendGetsScheme() throws Exception {
        User user = loginNewUser("小测");
        ExamResultActivity result = finishEmotionExam();
        View item = result.findViewById(R.id.activity_listview_lv);
        item.findViewById(R.id.tvSeeReports).performClick();
        WebViewActivity report = next(result, WebViewActivity.class);
        String base = "http://api.example/ReportChart";
        // The report URL carries the library id and the logged-in user's id.
        assertEquals(base + "?lib_id=101&user_id=" + user.id, lastUrl(report));
        assertEquals("测评报告", text(report, R.id.view_header_mTxtTitle));
        assertEquals("类型", text(report, R.id.view_header_mTxtRight));
        // The right header text shows the chart-type selector. Picking rbColumn loads index.html
        // with chart_type=1 and hides the selector again.
        click(report, R.id.view_header_mTxtRight);
        assertTrue(report.findViewById(R.id.rgSelector).isShown());
        click(report, R.id.rbColumn);
        assertEquals(base + "/index.html?lib_id=101&user_id=" + user.id + "&chart_type=1", lastUrl(report));
        assertFalse(report.findViewById(R.id.rgSelector).isShown());

        // Extended reading opens the library's article address under its own title.
        item.findViewById(R.id.llExtendReading).performClick();
        WebViewActivity extend = next(result, WebViewActivity.class);
        assertEquals("http://www.example.com/articles/emotion", lastUrl(extend));
        assertEquals("延伸阅读", text(extend, R.id.view_header_mTxtTitle));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void paymentProcessingToastsAndPaidOpensTheOrdersModule() throws Exception {
        loginNewUser("小测");
        ModuleListActivity modules = start(ModuleListActivity.class);
        ListView list = modules.findViewById(R.id.activity_list_moudle_listview);
        waitFor(() -> list.getAdapter().getCount() == 3);
        settle();
        // The test expects status "8000" to give only the processing toast, and "9000" to open
        // module 3 without any notifyPaid.
        PayTask.setNextResultStatus("8000");
        tap(list, row(list, "职场心理"));
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("正在支付..");

        PayTask.setNextResultStatus("9000");
        tap(list, row(list, "职场心理"));
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(modules).peekNextStartedActivity() != null);
        LibraryListActivity libs = next(modules, LibraryListActivity.class);
        assertEquals(3L, libs.getIntent().getLongExtra("EXTRA_LONG_ID", -1));
        waitFor(() -> find(libs.findViewById(R.id.rlAll), "职业倦怠") != null);
    }

    @Test
    public void multiChoiceNeedsAnOptionAndItsCheckedScoresAreSummed() throws Exception {
        loginNewUser("小测");
        ExamContentActivity exam = openExam(102);
        // Three questions in all. When tvNext is hidden the question is single-choice and answered
        // with 有时. Otherwise Next with nothing checked only toasts and stays put. The second click
        // on 手心出汗 unchecks it, leaving 心慌 and 坐立不安 checked.
        for (int i = 0; i < 3; i++) {
            if (!exam.findViewById(R.id.tvNext).isShown()) {
                choose(exam, "有时");
                continue;
            }
            click(exam, R.id.tvNext);
            waitForToast("请至少选择一个选项");
            for (String option : new String[]{"心慌", "手心出汗", "坐立不安", "手心出汗"}) {
                find(exam.getWindow().getDecorView(), option).performClick();
            }
            click(exam, R.id.tvNext);
            settle();
        }
        // 1 + 1 from the single choices, 1 + 1 from the two options left checked: 轻度焦虑, above normal
        ExamResultActivity result = waitForResult();
        View item = result.findViewById(R.id.activity_listview_lv);
        assertEquals("轻度焦虑", textIn(item, R.id.tvName));
        assertEquals("你有轻度的焦虑情绪。", textIn(item, R.id.tvTestResult));
        // For this standard only the report link shows; the other four actions stay hidden.
        assertTrue(item.findViewById(R.id.tvSeeReports).isShown());
        for (int id : new int[]{R.id.llExtendReading, R.id.llExpert, R.id.llAnswerOnLine, R.id.tvRecommend}) {
            assertFalse(item.findViewById(id).isShown());
        }
    }

    @Test
    @Config(qualifiers = "h1500dp") // both result rows on screen
    public void groupedListOpensTheOthersOnceTheRecommendedOneIsFinished() throws Exception {
        loginNewUser("小测");
        ExamContentActivity exam = openExam(201);
        // Multi-choice questions get 当众发言 followed by Next. A question whose title mentions 真诚
        // gets 不相信, and every other question gets 经常.
        for (int i = 0; i < 3; i++) {
            boolean multi = exam.findViewById(R.id.tvNext).isShown();
            choose(exam, multi ? "当众发言" : text(exam, R.id.activity_examcontent_title).contains("真诚") ? "不相信" : "经常");
            if (multi) {
                click(exam, R.id.tvNext);
                settle();
            }
        }
        ExamResultActivity result = waitForResult();
        ListView standards = result.findViewById(R.id.activity_listview_lv);
        settle();
        // Two standards matched; only the second row offers the report link.
        assertEquals(2, standards.getAdapter().getCount());
        assertNotNull(find(standards, "社交积极"));
        assertNotNull(find(standards, "信任偏低"));
        assertFalse(standards.getChildAt(0).findViewById(R.id.tvSeeReports).isShown());
        assertTrue(standards.getChildAt(1).findViewById(R.id.tvSeeReports).isShown());

        LibraryListActivity grouped = libraries(2, "人际关系");
        ListView list = ((HeaderListView) grouped.findViewById(R.id.hlvHeaderListView)).getListView();
        // Once 201 is finished the grouped list has three rows and no "其他问卷" section. Tapping the
        // section row opens nothing, while 亲密关系 now opens 202 directly.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        settle();
        assertNull(find(list, "其他问卷"));
        tap(list, row(list, "可做的问卷"));
        assertNull(shadowOf(grouped).peekNextStartedActivity());
        tap(list, row(list, "亲密关系"));
        assertEquals(202L, nextIntroId(grouped));
        tap(list, row(list, "人际交往"));
        ExamIntroduceActivity intro = next(grouped, ExamIntroduceActivity.class);
        // A finished library's intro shows the done label and full progress, and its button just
        // closes the intro.
        waitFor(() -> "您已完成本测评".equals(text(intro, R.id.activity_examintro_begin)));
        assertEquals(100, ((RoundProgressBar) intro.findViewById(R.id.activity_examintro_progress)).getProgress());
        click(intro, R.id.activity_examintro_begin);
        assertTrue(intro.isFinishing());
    }

    // ---- helpers ----

    private static void settle() {
        // Unlike idle, this moves the clock 300 ms, so postDelayed work due within that time also
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private LibraryListActivity libraries(long modId, String name) {
        // The library list reads the module id and the module name from these extras; the name
        // appears in its empty message.
        return start(LibraryListActivity.class, new Intent(app, LibraryListActivity.class)
                .putExtra("EXTRA_LONG_ID", modId).putExtra("EXTRA_KEY_STRING", name));
    }

    /** Intro → guide → start, as the user goes; the exam screen with its first question. */
    private ExamContentActivity openExam(long libId) {
        ExamIntroduceActivity intro = start(ExamIntroduceActivity.class,
                new Intent(app, ExamIntroduceActivity.class).putExtra("EXTRA_LONG_ID", libId));
        // Waits until the library name has arrived before pressing begin.
        waitFor(() -> text(intro, R.id.tvLibraryName).length() > 0);
        click(intro, R.id.activity_examintro_begin);
        ExamStartActivity start = next(intro, ExamStartActivity.class);
        click(start, R.id.tvStart);
        waitFor(start::isFinishing);
        ExamContentActivity exam = next(start, ExamContentActivity.class);
        settle();
        return exam;
    }

    /** Library 101 with the highest scores, one question after another: 3 + 3 + 2 + 2. */
    private ExamResultActivity finishEmotionExam() {
        ExamContentActivity exam = openExam(101);
        choose(exam, "经常");
        choose(exam, "完全没有兴趣");
        choose(exam, "很差");
        choose(exam, "总是");
        ExamResultActivity result = waitForResult();
        settle();
        return result;
    }

    private static void choose(Activity exam, String option) {
        // The match must be a CompoundButton, so a question or label with the same text fails the
        // test instead of being clicked. settle then lets the next question appear.
        View view = find(exam.getWindow().getDecorView(), option);
        assertTrue(option, view instanceof CompoundButton);
        view.performClick();
        settle();
    }

    private ExamResultActivity waitForResult() {
        // The result intent is looked for among the application's started activities, not the exam
        // screen's; getNextStartedActivity removes it once read.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ExamResultActivity.class.getName(), intent.getComponent().getClassName());
        ExamResultActivity result = start(ExamResultActivity.class, intent);
        settle();
        return result;
    }

    private static long nextIntroId(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(ExamIntroduceActivity.class.getName(), intent.getComponent().getClassName());
        // Returns -1 when the intent carries no id.
        return intent.getLongExtra("EXTRA_LONG_ID", -1);
    }

    private static String lastUrl(WebViewActivity activity) {
        // The last URL the web view was asked to load.
        return shadowOf((android.webkit.WebView) activity.findViewById(R.id.activity_webview_id)).getLastLoadedUrl();
    }

    private static String textIn(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The shown view whose text is exactly this, or null. */
    private static View find(View root, String text) {
        // Only shown views match, and ListView holds children only for visible rows; hence the
        // taller screen in one test. The search is depth-first, so the first match in child order
        // wins.
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int cardColor(View row) {
        // Assumes the card background is a GradientDrawable and reads the default color of its
        // ColorStateList.
        return ((GradientDrawable) row.findViewById(R.id.layoutRoot).getBackground()).getColor().getDefaultColor();
    }

    private static View row(ListView list, String text) {
        View view = find(list, text);
        assertNotNull(text, view);
        // Climbs from the matched text to the list's direct child, which is the row the list
        // knows. The text must lie inside the list, as the earlier find guarantees.
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static void tap(ListView list, View row) {
        // getPositionForView maps the row to its adapter position, and performItemClick runs the
        // list's item listener as a tap would; idle then runs whatever the listener posted.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }
}
