package com.ixlerel.dev5820.app713352;

/**
 * Interface used by the {@link AudioFocusHelper} to communicate with whoever is using it. This class'
 * methods are called by {@link AudioFocusHelper} in response to audio focus events.
 * You can use these methods to modify volume, seek and toggle playback.
 */
public interface AudioFocusCallback {

    /**
     * Called when we gain audio focus.
     */
    void onFocusGained();

    /**
     * Called when we lose audio focus. canDuck tells whether playback may
     * continue at a lowered volume.
     */
    void onFocusLost(boolean canDuck);
}
