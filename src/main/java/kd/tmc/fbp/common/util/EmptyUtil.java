/*
 * Tests a value for emptiness by its kind. It checks null first, then text, collections, maps,
 * arrays and numbers in that order. The other helpers negate isEmpty or apply it to each argument.
 */
package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * Empty means null, a zero-length string, an empty collection, map or array, or a number equal to
 * zero.
 */
public class EmptyUtil {

    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Reflection measures primitive arrays too; an array of nulls with nonzero length is not
        // empty.
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        if (obj instanceof BigDecimal) {
            // signum ignores scale, so 0.00 is empty even though equals(BigDecimal.ZERO) would say
            // otherwise.
            return ((BigDecimal) obj).signum() == 0;
        }
        if (obj instanceof Number) {
            // Other numbers compare as double, so 0, 0L and -0.0 are all empty.
            return ((Number) obj).doubleValue() == 0;
        }
        // Any other type, such as a Boolean or a Date, is never empty.
        return false;
    }

    public static boolean isNoEmpty(Object obj) {
        return !isEmpty(obj);
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    /**
     * Stops at the first empty argument; with no arguments it returns false.
     */
    public static boolean isAnyoneEmpty(Object... objs) {
        for (Object obj : objs) {
            if (isEmpty(obj)) {
                return true;
            }
        }
        return false;
    }
}
