/*
 * Index-keyed get and put of SparseItem values, implemented by SparseItemArray.
 */
package com.ixlerel.dev5820.app713352;

public interface ItemStore {

    SparseItem get(int arrayIndex);

    void put(int arrayIndex, SparseItem item);
}
