/*
 * Small stateless helpers: null strings to empty, a test for a touch outside an EditText, showing
 * a field error, reading the app version name, and converting dp to pixels.
 */
package cn.com.ralmetec.psycassessment.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class AndroidUtil {

    public static String nullToEmptyString(String s) {
        return s == null ? "" : s;
    }

    /**
     * 焦点在输入框上、且点击落在输入框以外时返回 true
     */
    public static boolean isShouldHideInput(View v, MotionEvent event) {
        if (v instanceof EditText) {
            // getLocationOnScreen and getRawX/Y both use screen coordinates, so the test holds
            // wherever the view sits in the window.
            int[] location = {0, 0};
            v.getLocationOnScreen(location);
            float x = event.getRawX();
            float y = event.getRawY();
            // Points on the edge count as inside, and any view that is not an EditText gives
            // false.
            return x < location[0] || x > location[0] + v.getWidth()
                    || y < location[1] || y > location[1] + v.getHeight();
        }
        return false;
    }

    public static void setError(EditText editText, String error) {
        editText.setError(error);
        // Focus moves to the field so that its error popup is shown.
        editText.requestFocus();
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e("AndroidUtil", "getAppVersion", e);
            // Any failure is logged and gives an empty string, never null.
            return "";
        }
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel: 10dp at density 1.5 gives 15,
        // and 3dp gives 5 (4.5 + 0.5).
        return (int) (dpValue * scale + 0.5f);
    }
}
