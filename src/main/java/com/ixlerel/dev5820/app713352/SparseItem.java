package com.ixlerel.dev5820.app713352;

/**
 * An item kept in a SparseItemArray.
 */
public class SparseItem {
}
