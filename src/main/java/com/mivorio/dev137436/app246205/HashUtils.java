/*
 * Mixes a seed with an array's content hash; seed 1 and a null array give 31.
 */
package com.mivorio.dev137436.app246205;

import java.util.Arrays;

public final class HashUtils {
    private HashUtils() {
    }

    /**
     * Folds the contents of values into seed; a null array hashes as 0.
     */
    public static int hash(int seed, Object[] values) {
        return 31 * seed + Arrays.hashCode(values);
    }
}
