/*
 * Error logging that turns a null message into an empty string through StringUtil.showMessage
 * before passing it to android.util.Log.
 */
package cn.com.ralmetec.psycassessment.util;

public class Log {

    public static void e(String tag, String message) {
        android.util.Log.e(tag, StringUtil.showMessage(message));
    }

    public static void e(String tag, String message, Throwable tr) {
        android.util.Log.e(tag, StringUtil.showMessage(message), tr);
    }
}
