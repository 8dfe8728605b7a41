/*
 * Audio service driven by intents: onStartCommand matches each intent action against its action
 * strings and calls the matching playback operation of the AudioService base. When the player
 * fires onPrepared, the state becomes Playing, the notification shows the current title, and the
 * player starts. Most lifecycle hooks are left empty, and the service asks not to be restarted
 * after being killed.
 */
package com.mivorio.dev137436.app246205;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    protected final void onPlaybackStarted() { }

    @Override
    public final String getPlayAction() {
        // The five action getters supply strings that onStartCommand compares against; three more
        // actions are matched there as literals.
        return "com.mivorio.dev137436.app246205.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev137436.app246205.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev137436.app246205.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev137436.app246205.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev137436.app246205.soundboard.action.REWIND";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service instance.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing; the call still returns
        // START_NOT_STICKY.
        if (intent != null) {
            final String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stopPlayback();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.mivorio.dev137436.app246205.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev137436.app246205.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev137436.app246205.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    protected final void onPlaybackPaused() {
        // Do nothing
    }

    @Override
    protected final void onPlaybackStopped() {
        // Do nothing
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlayerState.Playing);
        // The Playing state and the notification are set before startPlayer is called.
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    protected final void onPlaybackReleased() {
        // Do nothing
    }

    @Override
    final void startPlayback(Intent intent) {
        // Replaying the sound that is already playing restarts it from the beginning
        if (state == PlayerState.Playing && player != null && player.supports(PlayerControl.Capability.SEEK_TO)) {
            player.seekTo(0);
        }
        // When nothing is playing or the player cannot seek, the base class handles the intent
        // with no rewind first.
        super.startPlayback(intent);
    }

    @Override
    final int getStartMode() {
        // Matches the value onStartCommand returns.
        return START_NOT_STICKY;
    }

    @Override
    final int getPlaybackMode() {
        return PLAYBACK_SINGLE;
    }

    /**
     * Left empty, so no duration check is scheduled for a stream.
     */
    @Override
    protected final void scheduleDurationCheck(String streamUrl, long durationCheckTime) { }

    @Override
    final void resetPlayerState() {
        // Requests transient, duckable focus only when focus is not already held and a helper
        // exists. If the request is refused, audioFocus keeps its value.
        if (audioFocus != FocusState.Focused && focusHelper != null && focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
            audioFocus = FocusState.Focused;
        }
    }

    @Override
    protected final void onStreamUrlChanged(String streamUrl) {
        // Do nothing
    }
}
