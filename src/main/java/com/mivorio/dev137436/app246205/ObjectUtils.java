/*
 * Null-tolerant equality that defers to a.equals(b) whenever a is non-null.
 */
package com.mivorio.dev137436.app246205;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null never equals a value.
     */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
