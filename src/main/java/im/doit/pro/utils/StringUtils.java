/*
 * String helpers: emptiness tests where null counts as empty, equality where two nulls match,
 * e-mail matching with Android's address pattern, joining through TextUtils, and cutting to a
 * length.
 */
package im.doit.pro.utils;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.List;

public class StringUtils {

    public static boolean isEmpty(String s) {
        // Only null and length zero count, so a string of spaces is not empty.
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * Two nulls are equal.
     */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmail(String s) {
        return Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    public static String join(List<String> list, String separator) {
        return TextUtils.join(separator, list);
    }

    /**
     * Cuts s to at most maxLength characters.
     */
    public static String subString(String s, int maxLength) {
        // With maxLength 5, "abcdefg" gives "abcde"; a string at or under the limit comes back as
        // it is.
        return s.length() > maxLength ? s.substring(0, maxLength) : s;
    }
}
