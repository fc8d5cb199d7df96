/*
 * Declares a single boolean-returning cancel method with one boolean argument.
 */
package com.ixlerel.dev5820.app713352;

public interface Cancelable {

    boolean cancel(boolean mayInterruptIfRunning);
}
