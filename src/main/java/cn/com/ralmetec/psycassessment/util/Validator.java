/*
 * Format checks for phone numbers and email addresses; a null value always fails.
 */
package cn.com.ralmetec.psycassessment.util;

import java.util.regex.Pattern;

public class Validator {
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    /**
     * 11 位、以 1 开头的手机号码
     */
    public static boolean isPhone(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }

    public static boolean isEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }
}
