/*
 * Declares start plus a query for the running state, with no stop method.
 */
package com.ixlerel.dev5820.app713352;

public interface Startable {

    void start();

    boolean isRunning();
}
