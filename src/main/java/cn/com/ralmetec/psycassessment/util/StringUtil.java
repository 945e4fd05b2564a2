/*
 * String helpers: random alphanumeric strings, null to empty, and two-decimal formatting.
 */
package cn.com.ralmetec.psycassessment.util;

import java.util.Locale;
import java.util.Random;

public class StringUtil {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final Random RANDOM = new Random();

    /**
     * n 个随机字母或数字
     */
    public static String randomChar(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // Each character is drawn uniformly from the 62 in CHARS; n of 0 or less gives an
            // empty string.
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    public static String showMessage(String message) {
        return message == null ? "" : message;
    }

    /**
     * 保留两位小数，如 9.9 得 "9.90"
     */
    public static String getStringFromFloatKeep2(double value) {
        // Locale.US keeps a '.' decimal point whatever the device language.
        return String.format(Locale.US, "%.2f", value);
    }
}
