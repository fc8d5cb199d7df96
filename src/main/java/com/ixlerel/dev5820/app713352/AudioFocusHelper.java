/*
 * Wraps the system AudioManager for one caller and relays focus changes to an AudioFocusCallback.
 * There are two request and abandon pairs. requestFocus and abandonFocus register this object as
 * the listener on STREAM_MUSIC. requestFocusWithRequest and abandonFocusRequest take a prepared
 * AudioFocusRequest. Each request should be released with the abandon call from the same pair.
 * onAudioFocusChange maps system focus codes to onFocusGained or onFocusLost.
 */
package com.ixlerel.dev5820.app713352;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * A class that implements audio focus and related features.
 */
public final class AudioFocusHelper
        implements AudioManager.OnAudioFocusChangeListener {

    AudioManager audioManager;
    AudioFocusCallback listener;

    public AudioFocusHelper(Context context, AudioFocusCallback listener) {
        // context must be non-null; listener may be null, and then focus changes are dropped.
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * Call this after work completed.
     */
    public final boolean abandonFocus() {
        return
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                        this.audioManager.abandonAudioFocus(this);
    }

    /**
     * Request audio focus. Call this before beginning playback.
     */
    public final boolean requestFocus(int durationHint) {
        // durationHint is passed straight through, for example AudioManager.AUDIOFOCUS_GAIN or
        // AUDIOFOCUS_GAIN_TRANSIENT; only a GRANTED result gives true.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint);
    }

    public final boolean requestFocusWithRequest(AudioFocusRequest audioFocusRequest) {
        boolean status = false;
        // A null request returns false without calling AudioManager.
        if (audioFocusRequest != null) {
            int reqStatus = this.audioManager.requestAudioFocus(audioFocusRequest);
            // A DELAYED result also counts as success, so true does not always mean focus is
            // already held.
            status = reqStatus
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ||
                    reqStatus
                            == AudioManager.AUDIOFOCUS_REQUEST_DELAYED;
        }
        return status;
    }

    /**
     * Call this after work completed.
     */
    public final boolean abandonFocusRequest(AudioFocusRequest audioFocusRequest) {
        boolean status = false;
        if (audioFocusRequest != null) {
            status = AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                    this.audioManager.abandonAudioFocusRequest(audioFocusRequest);
        }
        return status;
    }

    /**
     * Called by {@link AudioManager} on audio focus changes.
     * We implement this by calling our listener appropriately to relay the message.
     */
    @Override
    public final void onAudioFocusChange(int focusChange) {
        if (this.listener == null) {
            return;
        }

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                this.listener.onFocusGained();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            // Permanent and transient losses both report canDuck as false, so the callback cannot
            // tell them apart.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                this.listener.onFocusLost(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                this.listener.onFocusLost(true);
                break;
            // Codes such as AUDIOFOCUS_GAIN_TRANSIENT fall here and are ignored.
            default:
                break;
        }
    }
}
