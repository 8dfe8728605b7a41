/*
 * Wraps one MediaPlayer for AudioService and tracks whether the current source is prepared: the
 * prepared listener sets the flag before calling the service, reset and release clear it, and
 * position, duration and seek support read it so the player is not queried before preparation.
 * Each source goes through setDataSource, prepareAsync and then start, with reset between sources.
 */
package com.mivorio.dev137436.app246205;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The MediaPlayer AudioService plays through, and what the media it holds allows.
 */
final class PlayerControl {

    /**
     * SEEK_TO: the prepared media has a length (a live stream has none).
     */
    enum Capability {SEEK_TO}

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private boolean prepared;

    PlayerControl(final AudioService service) {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // Set before the service is told, so the service can already read position and
                // duration in its callback.
                prepared = true;
                service.onPrepared(mp);
            }
        });
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
    }

    /**
     * Reads the asset's part of the app package. The player keeps its own copy of the descriptor;
     * this one is left to be closed when collected, as MetadataLoader leaves its own.
     */
    void setDataSource(AssetFileDescriptor fd) throws IOException {
        mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    void setDataSource(String uri) throws IOException {
        mediaPlayer.setDataSource(uri);
    }

    void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    boolean supports(Capability capability) {
        switch (capability) {
            case SEEK_TO:
                // A duration of 0 or -1 both fail this test.
                return prepared && mediaPlayer.getDuration() > 0;
            default:
                return false;
        }
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    void seekTo(int ms) {
        mediaPlayer.seekTo(ms);
    }

    void setVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    /**
     * In ms, -1 before the media is prepared.
     */
    int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * In ms, -1 before the media is prepared and for media without a length.
     */
    int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    /**
     * Back to idle, for the next source.
     */
    void reset() {
        // Cleared before reset so no reader sees prepared while the player is idle.
        prepared = false;
        mediaPlayer.reset();
    }

    void release() {
        // A released MediaPlayer cannot be used again; a new PlayerControl is needed afterwards.
        prepared = false;
        mediaPlayer.release();
    }
}
