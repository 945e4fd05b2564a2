/*
 * Launches the splash screen, lets three seconds of main-looper time pass, and expects the splash
 * to have started MainActivity and to be finishing. The home screen's visible texts are then
 * gathered by walking its view tree and printed. They are checked for the login prompt, the
 * register label and the four tile captions, and countTiles confirms that the four tile views are
 * actually shown.
 */
package cn.com.ralmetec.psycassessment;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.ralmetec.psycassessment.activity.MainActivity;
import cn.com.ralmetec.psycassessment.activity.splash.SplashActivity;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1, and the README's start command: the launcher, then the screen after the splash. */
public class StartTest extends AppTestBase {

    @Test
    public void splashOpensHomeWithFourTilesAndLoginPrompt() {
        SplashActivity splash = start(SplashActivity.class);
        // idleFor moves the paused main looper's clock forward and runs whatever was posted with a
        // delay of up to three seconds. A longer splash delay would leave no started activity for
        // next to find.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MainActivity main = next(splash, MainActivity.class);
        assertTrue(splash.isFinishing());

        List<String> texts = new ArrayList<>();
        collectVisibleTexts(main.getWindow().getDecorView(), texts);
        System.out.println("Screen after the splash: " + main.getClass().getSimpleName() + " " + texts);

        assertTrue(texts.contains("点击登录"));
        assertTrue(texts.contains(main.getString(R.string.register)));
        for (String tile : new String[]{"我的心检单", "开始心检", "在线答疑", "专家预约"}) {
            assertTrue(tile, texts.contains(tile));
        }
        assertEquals(4, countTiles(main));
    }

    /**
     * isShown is true only when the view and all of its ancestors are visible, so a tile hidden
     * through its parent is not counted.
     */
    private static int countTiles(Activity activity) {
        int[] ids = {R.id.activity_main_headerView_test, R.id.activity_main_headerView_checklist,
                R.id.activity_main_headerView_answer, R.id.activity_main_headerView_order};
        int shown = 0;
        for (int id : ids) {
            shown += activity.findViewById(id).isShown() ? 1 : 0;
        }
        return shown;
    }

    /**
     * Walks the tree depth-first in child order. A hidden view ends the walk for its whole
     * subtree. Buttons and other TextView subclasses with non-empty text are collected too.
     */
    private static void collectVisibleTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectVisibleTexts(group.getChildAt(i), texts);
            }
        }
    }
}
