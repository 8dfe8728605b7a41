/*
 * Reports whether the bit with value 8 is set in an int flags word.
 */
package com.mivorio.dev137436.app246205;

public final class BitFlags {
    private static final int FLAG_BIT = 8;

    public static boolean isFlagSet(final int flags) {
        return (flags & FLAG_BIT) != 0;
    }
}
