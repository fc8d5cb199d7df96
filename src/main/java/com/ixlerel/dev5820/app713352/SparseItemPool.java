/*
 * ObjectPool subclass that creates SparseItemArray instances with capacity 10 and empties them in
 * reset, keeping each instance's backing array.
 */
package com.ixlerel.dev5820.app713352;

import android.support.v7.widget.RecyclerView;

public final class SparseItemPool
        extends ObjectPool {

    // Pooled arrays hold as many items as a default SparseItemArray.
    private int capacity = 10;
    public RecyclerView.AdapterDataObserver observer = null;

    @Override
    protected final Object create() {
        return new SparseItemArray(this.capacity);
    }

    @Override
    protected final Object[] newArray(int size) {
        return new SparseItemArray[size];
    }

    @Override
    protected final void reset(Object obj) {
        SparseItemArray instance = (SparseItemArray) obj;
        if (instance.items != null) {
            // Nulls slots from size - 1 down to 0 and leaves size at 0; slots at or above size are
            // already null, because only a non-null put writes there and it raises size.
            while (instance.size > 0) {
                instance.items[--instance.size] = null;
            }
        }
    }
}
