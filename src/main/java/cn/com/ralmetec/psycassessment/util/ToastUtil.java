/*
 * Shows short toasts through a single static Toast that is reused, so a new message replaces the
 * previous toast's text instead of queueing another toast.
 */
package cn.com.ralmetec.psycassessment.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public class ToastUtil {

    private static Toast toast = null;

    public static void show(Context context, String s) {
        // A null context or empty text is ignored without any feedback.
        if (context == null || TextUtils.isEmpty(s)) {
            return;
        }

        // Created once with the application's context and reused afterwards.
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(), s, Toast.LENGTH_SHORT);
        }
        toast.setText(s);
        toast.show();
    }

    /**
     * Resolves the resource string and defers to the text overload, so an empty resource string is
     * also skipped.
     */
    public static void show(Context context, int resId) {
        if (context == null) {
            return;
        }

        show(context, context.getString(resId));
    }
}
