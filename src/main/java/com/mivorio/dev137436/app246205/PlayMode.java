/*
 * Stored by name, so renaming a constant breaks values already saved.
 */
package com.mivorio.dev137436.app246205;

/**
 * How a track is played by default: streamed from its address, or downloaded to the cache first.
 * Stored by name under DEFAULT_PLAY_MODE.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
