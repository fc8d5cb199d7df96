/*
 * Mixes an array's contents hash into a running seed: seed 2 gives 74 plus Arrays.hashCode(array),
 * and int overflow simply wraps.
 */
package com.ixlerel.dev5820.app713352;

import java.util.Arrays;

/**
 * Hash helpers for hashCode implementations.
 */
public final class HashUtils {

    private HashUtils() {
    }

    /**
     * Folds the array's contents into the seed; a null array adds 0.
     */
    public static int hash(int seed, Object[] array) {
        return 37 * seed + Arrays.hashCode(array);
    }
}
