/*
 * Checks the weather table and the record lists against the app's server. An exam, or direct
 * submissions through APIManager.submit, create records, and the screens that show them are then
 * opened and read. The tall screen qualifier lets every row and the see-more footer be laid out
 * and shown. The rows helper reads record names only while the list is shown, and waitForRows
 * polls it until an exact count appears. choose and submit are the two ways a test creates
 * answers: one taps the exam screen, the other calls the API directly.
 */
package cn.com.ralmetec.psycassessment;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import cn.com.ralmetec.psycassessment.activity.MainActivity;
import cn.com.ralmetec.psycassessment.activity.exam.ExamContentActivity;
import cn.com.ralmetec.psycassessment.activity.exam.ExamIntroduceActivity;
import cn.com.ralmetec.psycassessment.activity.exam.ExamResultActivity;
import cn.com.ralmetec.psycassessment.activity.exam.ExamStartActivity;
import cn.com.ralmetec.psycassessment.activity.exam.HeartLibraryListActivity;
import cn.com.ralmetec.psycassessment.activity.exam.HeartModuleListActivity;
import cn.com.ralmetec.psycassessment.activity.exam.WeatherTableActivity;
import cn.com.ralmetec.psycassessment.api.APIManager;
import cn.com.ralmetec.psycassessment.api.RequestResult;
import cn.com.ralmetec.psycassessment.model.Module;
import cn.com.ralmetec.psycassessment.model.Record;
import cn.com.ralmetec.psycassessment.model.StandardResult;
import cn.com.ralmetec.psycassessment.model.SubLibrary;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7 and 14: the weather table and the user's records (on a tall screen: every row and footer in view). */
@Config(qualifiers = "h1600dp")
public class RecordsTest extends AppTestBase {

    @Test
    public void weatherTableShowsTheWeatherTheServerComputedAndOpensTheRecords() throws Exception {
        loginNewUser("晴雨");
        // Library 101 is opened from its intro. Waiting for the begin button to change its text
        // means the intro's reply has come back, so the tap starts the exam.
        ExamIntroduceActivity intro = start(ExamIntroduceActivity.class,
                new Intent(app, ExamIntroduceActivity.class).putExtra("EXTRA_LONG_ID", 101L));
        waitFor(() -> "继续".equals(text(intro, R.id.activity_examintro_begin)));
        click(intro, R.id.activity_examintro_begin);
        ExamStartActivity guide = next(intro, ExamStartActivity.class);
        click(guide, R.id.tvStart);
        waitFor(guide::isFinishing);
        ExamContentActivity exam = next(guide, ExamContentActivity.class);
        // Options are zero-based indexes into each question's list, and choose lays out the list
        // before tapping.
        choose(exam, 2);
        choose(exam, 2);
        choose(exam, 1);
        choose(exam, 0); // 3 + 3 + 1 + 0 = 7: level 3
        waitFor(exam::isFinishing);

        MainActivity main = start(MainActivity.class);
        View tile = main.findViewById(R.id.activity_main_headerView_test);
        ImageView tileImage = tile.findViewById(R.id.view_main_item_view_image);
        // The tile's image changes only after a reply, so the test waits until it shows the
        // level-3 drawable. The weather table then shows the same drawable and its matching text.
        waitFor(() -> resId(tileImage) == R.drawable.ic_homepage_psychology_3);
        tile.performClick();
        WeatherTableActivity table = next(main, WeatherTableActivity.class);
        assertEquals(R.drawable.ic_homepage_psychology_3, resId(table.findViewById(R.id.ivWeather)));
        assertEquals("根据你的测评结果，当前你的心理气象状况：多云转阴", text(table, R.id.tvDesc));

        click(table, R.id.tvMyTestList);
        HeartLibraryListActivity records = next(table, HeartLibraryListActivity.class);
        // The one finished exam is the only record listed.
        assertEquals(List.of("情绪自评"), waitForRows(records, 1));
    }

    @Test
    public void recordsShowSevenThenAllAndFilterTheAbnormalOnesAndOpenAResult() throws Exception {
        loginNewUser("记录");
        // One abnormal record on library 301 and seven normal ones on 101 make eight, one more
        // than the first page shows.
        submit(301, 3011, 30111, 2); // level 3: abnormal
        for (int i = 0; i < 7; i++) {
            submit(101, 1011, 10111, 0);
        }
        WeatherTableActivity table = start(WeatherTableActivity.class);
        click(table, R.id.tvMyTestList);
        HeartLibraryListActivity records = next(table, HeartLibraryListActivity.class);
        assertEquals("我的心检单", text(records, R.id.view_header_mTxtTitle));
        // The first page stops at seven rows and adds the see-more footer, which the tall screen
        // keeps visible.
        assertEquals(7, waitForRows(records, 7).size());
        assertTrue(records.findViewById(R.id.tvSeeMoreLibrary).isShown());

        // See more loads the rest, and idling 200 ms of looper time runs what the tap posted. The
        // 301 record, submitted first, is the eighth row, and the footer is then hidden.
        click(records, R.id.tvSeeMoreLibrary);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        List<String> all = rows(records);
        assertEquals(8, all.size());
        assertEquals("职业倦怠", all.get(7));
        assertEquals(View.GONE, records.findViewById(R.id.tvSeeMoreLibrary).getVisibility());

        assertEquals("筛选", text(records, R.id.view_header_mTxtRight));
        // The header's right text opens the selector. Choosing the abnormal option leaves only the
        // level-3 record and hides the selector. It also removes the footer view entirely:
        // findViewById gives null, not a hidden view.
        click(records, R.id.view_header_mTxtRight);
        assertEquals(View.VISIBLE, records.findViewById(R.id.rgSelector).getVisibility());
        click(records, R.id.rbShowError);
        assertEquals(List.of("职业倦怠"), waitForRows(records, 1));
        assertEquals(View.GONE, records.findViewById(R.id.rgSelector).getVisibility());
        assertNull(records.findViewById(R.id.tvSeeMoreLibrary));

        ListView list = records.findViewById(R.id.activity_listview_lv);
        // The tap opens the result screen only after the screen's own work finishes, so the test
        // waits for the started intent before taking it.
        list.performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(records).peekNextStartedActivity() != null);
        ExamResultActivity result = next(records, ExamResultActivity.class);
        ListView standards = result.findViewById(R.id.activity_listview_lv);
        View row = standards.getAdapter().getView(0, null, standards);
        assertEquals("职业倦怠", text(row, R.id.tvLibraryName));
        assertEquals("你有明显的职业倦怠。", text(row, R.id.tvTestResult));
    }

    @Test
    public void moduleListOpensEachModulesOwnRecords() throws Exception {
        loginNewUser("模块");
        submit(101, 1011, 10111, 0);
        submit(301, 3011, 30111, 2);
        HeartModuleListActivity modules = start(HeartModuleListActivity.class);
        ListView list = modules.findViewById(R.id.lvPullToRefresh);
        waitFor(() -> list.getAdapter() != null);
        // Three modules are listed, and position 2 is the one holding library 301, so its screen
        // lists only that record.
        assertEquals(3, list.getCount());
        assertEquals("职场心理", ((Module) list.getItemAtPosition(2)).name);

        list.performItemClick(null, 2, 2);
        HeartLibraryListActivity records = next(modules, HeartLibraryListActivity.class);
        assertEquals("职场心理", text(records, R.id.view_header_mTxtTitle));
        assertEquals(List.of("职业倦怠"), waitForRows(records, 1));

        // This user has no records in the module at position 1, so its screen hides the list and
        // shows the empty message.
        list.performItemClick(null, 1, 1);
        HeartLibraryListActivity none = next(modules, HeartLibraryListActivity.class);
        waitFor(() -> none.findViewById(R.id.tvNullMessage).isShown());
        assertEquals("没有找到相关问卷", text(none, R.id.tvNullMessage));
        assertEquals(View.GONE, none.findViewById(R.id.activity_listview_lv).getVisibility());
    }

    @Test
    public void sevenRecordsNeedNoFooterAndNoAbnormalOnesShowTheEmptyMessage() throws Exception {
        loginNewUser("七条");
        for (int i = 0; i < 7; i++) {
            submit(101, 1011, 10111, 0);
        }
        HeartLibraryListActivity records = start(HeartLibraryListActivity.class);
        assertEquals(7, waitForRows(records, 7).size());
        // Exactly seven records fit on the first page, so no footer view is added.
        assertNull(records.findViewById(R.id.tvSeeMoreLibrary));

        click(records, R.id.view_header_mTxtRight);
        // With no abnormal records, the filter shows the empty message instead of rows.
        click(records, R.id.rbShowError);
        waitFor(() -> records.findViewById(R.id.tvNullMessage).isShown());
        assertEquals("没有找到相关问卷", text(records, R.id.tvNullMessage));
    }

    /** Taps the option at the index on the exam screen's current question, then lets it move on. */
    private static void choose(ExamContentActivity exam, int option) {
        // The list is measured and laid out at 720 by 4000 so that every option row exists as a
        // child. getChildAt counts header views too, so the header count is added to the option
        // index. The 200 ms idle runs what the tap posts, such as moving to the next question.
        ListView list = exam.findViewById(R.id.activity_examcontent_listview);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        list.getChildAt(list.getHeaderViewsCount() + option).findViewById(R.id.rbSimple).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Submits one answer through APIManager.submit, as the exam screen does. */
    private void submit(long libraryId, long factorId, long questionId, int answerIndex) {
        // Builds one record answering one question with one option index and a cost time of 1,
        // wrapped in a single library and factor entry. A reply code other than 0 fails the test
        // with the server's message.
        Record record = new Record();
        record.questionId = questionId;
        record.answerIndex.add(answerIndex);
        record.costTime = 1;
        Record.RecordAdd add = new Record.RecordAdd();
        add.libraryId = libraryId;
        add.factorId = factorId;
        add.recordList.add(record);
        ArrayList<Record.RecordAdd> adds = new ArrayList<>();
        adds.add(add);
        RequestResult<StandardResult> reply = await((el, l) -> APIManager.getInstance(app).submit(adds, el, l));
        assertEquals(reply.message, 0, reply.code);
    }

    private static List<String> waitForRows(HeartLibraryListActivity records, int count) {
        // Waits for exactly count rows, then reads the list again so the returned names match what
        // is on screen now.
        waitFor(() -> rows(records).size() == count);
        return rows(records);
    }

    /** The names of the record rows the list shows. */
    private static List<String> rows(HeartLibraryListActivity records) {
        ListView list = records.findViewById(R.id.activity_listview_lv);
        List<String> names = new ArrayList<>();
        // A missing adapter or a hidden list, as when the empty message shows, gives no rows.
        // Footer rows are skipped so that only record items are cast to SubLibrary.
        if (list.getAdapter() != null && list.isShown()) {
            for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
                names.add(((SubLibrary) list.getItemAtPosition(i)).name);
            }
        }
        return names;
    }

    private static int resId(ImageView view) {
        // Robolectric's drawable shadow keeps the resource id the drawable was made from, which
        // lets the tests compare images by id.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static String text(View root, int id) {
        // Views under the id must be TextViews; any other view type fails the cast.
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }
}
