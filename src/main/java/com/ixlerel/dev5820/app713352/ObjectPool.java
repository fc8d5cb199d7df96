/*
 * Pools objects as a stack: release pushes a reset object and acquire pops the last one, or falls
 * back to create when none is kept. The store is made lazily by newArray and only grows, doubling
 * from 4. It never shrinks while objects are handed out.
 */
package com.ixlerel.dev5820.app713352;

/**
 * Keeps released objects for reuse. Subclasses create, reset and hold their own type.
 */
public abstract class ObjectPool {

    /**
     * Released objects waiting for reuse; slots at count and above are null.
     */
    private Object[] free;
    private int count;

    protected abstract Object create();

    /**
     * An array of the pooled type with the given length.
     */
    protected abstract Object[] newArray(int size);

    /**
     * Clears an object before it goes back into the pool.
     */
    protected abstract void reset(Object obj);

    /**
     * The most recently released object, or a new one when none is kept.
     */
    public Object acquire() {
        if (count > 0) {
            // Clearing the slot stops the pool from still holding an object that is back in use.
            final Object obj = free[--count];
            free[count] = null;
            return obj;
        }
        return create();
    }

    /**
     * Resets the object and keeps it. The store grows with newArray when it is full.
     */
    public void release(Object obj) {
        if (obj == null) {
            return;
        }
        reset(obj);
        if (free == null) {
            // Sizes run 4, 8, 16 and so on; e.g. the fifth release with nothing acquired copies
            // the four kept objects into an array of 8.
            free = newArray(4);
        } else if (count == free.length) {
            final Object[] larger = newArray(free.length * 2);
            System.arraycopy(free, 0, larger, 0, count);
            free = larger;
        }
        free[count++] = obj;
    }
}
