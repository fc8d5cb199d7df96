/*
 * One-way cancel signal: nothing clears it after start(), so each load or save needs its own
 * instance, and volatile makes a raise on one thread visible to another.
 */
package com.ixlerel.dev5820.app713352;

/**
 * A cancel flag handed to long cache loads and saves. start() raises it (from any thread) and
 * isRunning() reports it, so isRunning() true after a load or save means it was cancelled.
 */
public class CancelFlag implements Startable {

    private volatile boolean raised;

    @Override
    public void start() {
        raised = true;
    }

    @Override
    public boolean isRunning() {
        return raised;
    }
}
