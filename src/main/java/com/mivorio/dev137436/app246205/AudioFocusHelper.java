package com.mivorio.dev137436.app246205;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    AudioManager audioManager;

    PlaybackControl listener;

    public AudioFocusHelper(Context context, PlaybackControl listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * Requests audio focus for the music stream.
     * @param focusGain the type of focus gain requested
     * @return true if the focus was granted, false otherwise
     */
    public final boolean requestFocus(int focusGain) {
        // The result is only true for AUDIOFOCUS_REQUEST_GRANTED; a failed request returns false.
        int status = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusGain);
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == status;
    }

    @Override
    public final void onAudioFocusChange(int aFocusChange) {
        // Focus changes are ignored when no listener was given.
        if (listener == null)
            return;

        switch (aFocusChange) {
            // the flag tells whether playback may continue at a lowered volume
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                listener.setPaused(true);
                break;

            // Transient and permanent loss are handled alike, so a later gain resumes playback
            // either way.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                listener.setPaused(false);
                break;

            case AudioManager.AUDIOFOCUS_GAIN:
                listener.play();
                break;

            // Other focus values, such as transient gains, are ignored.
            default:
                break;
        }
    }

}
