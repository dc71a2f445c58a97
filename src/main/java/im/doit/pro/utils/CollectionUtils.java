/*
 * Collection helpers: emptiness checks that treat null as empty, list equality that depends on
 * order, and string joining handed to Android's TextUtils.
 */
package im.doit.pro.utils;

import android.text.TextUtils;

import java.util.Collection;
import java.util.List;

public class CollectionUtils {

    /**
     * A null collection counts as empty, so callers need no separate null check.
     */
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    /**
     * Same elements in the same order.
     */
    public static boolean isEqual(List<?> a, List<?> b) {
        return a.equals(b);
    }

    public static String join(List<String> list, String separator) {
        return TextUtils.join(separator, list);
    }
}
