/*
 * Tests bit 3 (mask 8): 12 gives true, 7 gives false.
 */
package com.ixlerel.dev5820.app713352;

/**
 * Bit flag helpers.
 */
public final class BitFlags {

    public static boolean isBit3Set(int value) {
        return (value & (1 << 3)) != 0;
    }
}
