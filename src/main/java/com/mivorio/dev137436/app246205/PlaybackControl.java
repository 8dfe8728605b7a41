package com.mivorio.dev137436.app246205;

/**
 * Pause is set by an explicit flag rather than toggled.
 */
public interface PlaybackControl {
    void setPaused(boolean pause);
    void play();
}
