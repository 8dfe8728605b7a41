package com.mivorio.dev137436.app246205;

/**
 * Told of audio focus changes: setPaused on a loss, the flag telling whether playback may go on
 * at a lowered volume; play on a gain.
 */
public interface PlaybackControl {
    void setPaused(boolean canDuck);
    void play();
}
