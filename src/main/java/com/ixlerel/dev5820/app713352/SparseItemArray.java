/*
 * Fixed-capacity item array whose backing storage is allocated on the first in-range put. put
 * ignores indexes outside 0 to capacity - 1, and size becomes one past the highest index given a
 * non-null item; put(null) never lowers it. For example, with capacity 10, put(4, x) makes size 5,
 * get(2) returns null, put(12, y) is ignored, and put(4, null) leaves size at 5. Equality and
 * hashing use size and the backing array.
 */
package com.ixlerel.dev5820.app713352;

import java.util.Arrays;

/**
 * Fixed-capacity array of items.
 * <p>
 * size is one past the highest index that was set to a non-null item.
 * </p>
 */
public final class SparseItemArray implements ItemStore {

    /**
     * Stays null until the first in-range put.
     */
    SparseItem[] items;
    int size;
    private int capacity;

    public SparseItemArray() {
        this(10);
    }

    public SparseItemArray(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public final SparseItem get(int arrayIndex) {
        // Indexes at or beyond size return null even though the backing array is longer.
        if (arrayIndex >= 0 && arrayIndex < this.size && this.items != null) {
            return this.items[arrayIndex];
        } else {
            return null;
        }
    }

    @Override
    public final void put(int arrayIndex, SparseItem item) {
        if (arrayIndex >= 0 && arrayIndex < this.capacity) {
            if (this.items == null) {
                this.items = new SparseItem[this.capacity];
            }
            this.items[arrayIndex] = item;
            // size only grows here; a null item never changes it.
            if (item != null && arrayIndex >= this.size) {
                this.size = arrayIndex + 1;
            }
        }
    }

    // Provide an equals and hashCode check with the specified class type

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so only another SparseItemArray can match.
        if (!this.getClass().equals(obj.getClass())) {
            return false;
        }

        SparseItemArray other = (SparseItemArray) obj;

        // Compares size, then the backing arrays slot by slot with each element's equals.
        return EqualityUtils.areEqual(this.size, other.size)
                && Arrays.equals(this.items, other.items);
    }

    @Override
    public final int hashCode() {
        int hash = 23;
        // Example: size 5 gives 37 * 23 + 5 = 856 before the items are mixed in.
        hash = 37 * hash + size;
        hash = HashUtils.hash(hash, items);
        return hash;
    }


    @Override
    public final String toString() {
        String str = this.getClass().getName() + "{";
        // Only slots below size are printed, for example "...SparseItemArray{0:null, 1:x}"; items
        // is non-null whenever size > 0.
        for (int i = 0; i < this.size; i++) {
            if (i > 0) {
                str += ", ";
            }
            if (this.items[i] == null) {
                str += i + ":null";
            } else {
                str += i + ":" + this.items[i].toString();
            }
        }
        return str + "}";
    }
}
