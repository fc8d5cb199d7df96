/*
 * Holds a static equality helper for int fields, for use inside equals methods.
 */
package com.ixlerel.dev5820.app713352;

/**
 * Equality helpers for equals implementations.
 */
public final class EqualityUtils {

    private EqualityUtils() {
    }

    public static boolean areEqual(int a, int b) {
        return a == b;
    }
}
