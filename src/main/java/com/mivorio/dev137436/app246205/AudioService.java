/*
 * Owns one PlayerControl and moves it through the states Stopped, Preparing, Playing and Paused,
 * broadcasting each state it enters. Commands come from start intents, from bound screens calling
 * it directly, from the player's prepared, completion and error callbacks, and from
 * AudioFocusHelper through setPaused and play. A set playlist decides which track comes next, and
 * currentItem is the track last given to prepare. Every non-asset track gets a main-thread timer
 * that gives it up if it is still preparing after 15 seconds, and playing keeps the service in the
 * foreground with a notification.
 */
package com.mivorio.dev137436.app246205;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of a playlist, or one URL, in the background. Screens bind to it to hand over
 * their playlist and read the player, and start it with the play, pause, stop, skip (next),
 * previous and rewind actions. Each change goes out as a broadcast: STATE_CHANGED (STATE,
 * PLAYER_TYPE, CURRENT_ITEM), POSITION_CHANGED (SEEK_POSITION), NOW_PLAYING_TEXT_CHANGED
 * (NOW_PLAYING_TEXT), TRACK_CHANGED (TRACK_INDEX) and ERROR (ERROR_MESSAGE).
 */
public class AudioService extends Service implements PlaybackControl, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Carried by name in the STATE extra of STATE_CHANGED.
     */
    public enum PlayerState {Preparing, Playing, Paused, Stopped}

    /**
     * CanDuck: lost for a while, but the player may go on quietly.
     */
    enum FocusState {NoFocus, CanDuck, Focused}

    /**
     * getPlaybackMode: PLAYLIST goes on through the playlist at the end of a track, SINGLE stops.
     */
    static final int PLAYBACK_PLAYLIST = 0;
    static final int PLAYBACK_SINGLE = 1;

    private static final String EXTRA = "com.mivorio.dev137436.app246205.extra.";
    private static final String CHANNEL_ID = "audio";
    private static final int NOTIFICATION_ID = 1;
    /**
     * A fifth of full volume, used while the focus is held elsewhere but ducking is allowed.
     */
    private static final float DUCK_VOLUME = 0.2f;
    /**
     * How long a stream may take to start playing, in ms.
     */
    private static final long STREAM_START_MILLIS = 15000;

    /**
     * Set in this class only by setPlaybackState, so each change is broadcast and copied to the
     * playlist.
     */
    PlayerState state = PlayerState.Stopped;
    /**
     * Null until the first prepare, and again after stopPlayback releases it.
     */
    PlayerControl player;
    FocusState audioFocus = FocusState.NoFocus;
    AudioFocusHelper focusHelper;
    /**
     * Which kind of screen drives the player (3: the radio), sent as PLAYER_TYPE.
     */
    int playerType;

    private Playlist playlist;
    /**
     * The track last given to prepare; stopping keeps it and only clearCurrent drops it.
     */
    private AudioItem currentItem;
    /**
     * The URI of the non-asset track being played, null for assets and after stopping; the stream
     * start check compares against it.
     */
    private String streamUrl;
    private boolean autoplay;
    /**
     * True only while a pause was caused by losing the audio focus.
     */
    private boolean resumeOnFocusGain;
    /**
     * Created with the service on the main thread, so the runnables posted to it run there.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper(this, this);
    }

    @Override
    public void onDestroy() {
        // Pending stream checks and autoplay steps are dropped first, so none of them runs against
        // a destroyed service.
        handler.removeCallbacksAndMessages(null);
        stopPlayback();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Keeps the earlier type when the binding intent has none.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which only returns the start mode; unknown
        // actions are ignored too.
        if (intent != null) {
            final String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stopPlayback();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getPrevAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return getStartMode();
    }

    public String getPlayAction() {
        return "com.mivorio.dev137436.app246205.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev137436.app246205.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev137436.app246205.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.mivorio.dev137436.app246205.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.mivorio.dev137436.app246205.audio.action.REWIND";
    }

    public String getPrevAction() {
        return "com.mivorio.dev137436.app246205.audio.action.PREVIOUS";
    }

    /**
     * Next is a skip.
     */
    public String getNextAction() {
        return getSkipAction();
    }

    /**
     * What onStartCommand answers: a killed player is made again, idle.
     */
    int getStartMode() {
        return START_STICKY;
    }

    int getPlaybackMode() {
        return PLAYBACK_PLAYLIST;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * With autoplay a track that can't be played gives way to the next one; without, playback
     * stops there.
     */
    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlayOrder getPlayOrder() {
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * True while the track is read from its URL rather than from the app's assets.
     */
    public boolean isStreaming() {
        return streamUrl != null;
    }

    public boolean hasCurrent() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title, or its URI when it has none; empty without a track.
     */
    public String getCurrentTitle() {
        return titleOf(currentItem);
    }

    private static String titleOf(AudioItem item) {
        if (item == null) {
            return "";
        }
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    /**
     * Position in the track in ms, -1 before the player is prepared.
     */
    public int getPosition() {
        return player != null ? player.getPosition() : -1;
    }

    /**
     * Length of the track in ms, -1 before the player is prepared and for a stream.
     */
    public int getDuration() {
        return player != null ? player.getDuration() : -1;
    }

    /**
     * Stops and forgets the current track.
     */
    public void clearCurrent() {
        stopPlayback();
        currentItem = null;
    }

    /**
     * Plays the playlist track at TRACK_INDEX, by default the playlist's current one, and with
     * none chosen yet the first in the play order. Without a playlist it is the current item. The
     * track already playing goes on and a paused one resumes; any other starts from the beginning.
     */
    void startPlayback(Intent intent) {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        AudioItem item = currentItem;
        if (playlist != null) {
            // With no TRACK_INDEX the default is the current index. For a fresh playlist that is
            // -1, which is invalid, so advance MANUAL picks the first track of the play order. An
            // invalid index given while a track is current keeps that track.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
            if (playlist.isValidIndex(index)) {
                playlist.setCurrentIndex(index);
            } else if (playlist.getCurrentIndex() == -1) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
            }
            item = playlist.getCurrentItem();
        }
        if (item == null) {
            return;
        }
        // With the same URI and a player that is not stopped, a playing track is left alone and a
        // paused one resumes; a stopped or different track goes through prepare and starts from
        // the beginning.
        if (AudioItem.isSame(item, currentItem) && state != PlayerState.Stopped) {
            if (state == PlayerState.Paused) {
                resume();
            }
        } else {
            prepare(item);
        }
    }

    /**
     * Plays the intent's data URI as a single item, titled by its EXTRA_TITLE.
     */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            // Played as FILE, so its URI also gets the stream start check.
            prepare(new AudioItem(intent.getStringExtra(Intent.EXTRA_TITLE), url, null, null, null, null, AudioItem.Kind.FILE));
        }
    }

    void pauseIfPlaying() {
        if (state == PlayerState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (state == PlayerState.Paused) {
            resume();
        }
    }

    /**
     * Pauses a playing track. byUser false: paused for a loss of the audio focus, so a gain of it
     * resumes the track.
     */
    void pause(boolean byUser) {
        if (state == PlayerState.Playing) {
            player.pause();
            resumeOnFocusGain = !byUser;
            setPlaybackState(PlayerState.Paused);
            onPlaybackPaused();
        }
    }

    /**
     * Stops and releases the player; the current track stays current.
     */
    void stopPlayback() {
        if (player != null) {
            // Releasing also hands back the audio focus through onPlaybackReleased.
            player.release();
            player = null;
            onPlaybackReleased();
        }
        // Clearing the URL makes any stream check still pending find no match and do nothing.
        setStreamUrl(null);
        // A stop while already stopped broadcasts nothing.
        if (state != PlayerState.Stopped) {
            setPlaybackState(PlayerState.Stopped);
            onPlaybackStopped();
        }
    }

    /**
     * Moves to the next track in the playlist's order: a stopped player only moves, otherwise the
     * track plays. Only ALL_TRACKS wraps at the end.
     */
    void skip() {
        // advance returns false when there is no next track, and then nothing changes.
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
            changeTrack();
        }
    }

    void previous() {
        if (playlist != null && playlist.previous()) {
            changeTrack();
        }
    }

    private void changeTrack() {
        // A stopped player only reports the new index; a playing, paused or preparing one loads
        // the new track, and prepare reports the index itself.
        if (state == PlayerState.Stopped) {
            broadcastTrackChanged();
        } else {
            prepare(playlist.getCurrentItem());
        }
    }

    /**
     * Back to the start of the track, when the media can seek.
     */
    void rewind() {
        if (player != null && player.supports(PlayerControl.Capability.SEEK_TO)) {
            player.seekTo(0);
            Intent intent = broadcastIntent("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", 0);
            sendBroadcast(intent);
        }
    }

    /**
     * Opens the item in the player, assets from assets/<playlist folder>/<uri> and anything else
     * from its URI, and prepares it. A source that can't be opened ends in ERROR.
     */
    private void prepare(AudioItem item) {
        // Worked out before currentItem is replaced, so preparing the same URI again, as ONE_TRACK
        // repeat does, sends no TRACK_CHANGED.
        boolean trackChanged = !AudioItem.isSame(item, currentItem);
        currentItem = item;
        if (player == null) {
            player = new PlayerControl(this);
        } else {
            // An existing player is reset and reused instead of a new one being made.
            player.reset();
        }
        // Set before the source is opened, so a new non-asset URI starts its 15-second check even
        // when opening fails; fail then clears the URL again.
        setStreamUrl(item.isAsset() ? null : item.uri);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // For the folder "rock" and the uri "a.mp3" the asset opened is "rock/a.mp3"; with
                // no folder or an empty one it is "a.mp3".
                player.setDataSource(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri));
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException e) {
            fail(item);
            return;
        }
        // The state and the track broadcasts go out before prepareAsync, whose result comes back
        // later through onPrepared or onError.
        setPlaybackState(PlayerState.Preparing);
        if (trackChanged) {
            broadcastTrackChanged();
        }
        Intent intent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getCurrentTitle());
        sendBroadcast(intent);
        player.prepareAsync();
    }

    private void resume() {
        // A resume by command ends any wait for the focus to come back.
        resumeOnFocusGain = false;
        setPlaybackState(PlayerState.Playing);
        onPlaybackStarted();
        startPlayer();
    }

    /**
     * Takes the audio focus and starts the prepared player, quietly while it may only duck.
     */
    void startPlayer() {
        resetPlayerState();
        // The player starts even if the focus request failed, at full volume unless the focus
        // state is CanDuck.
        player.setVolume(audioFocus == FocusState.CanDuck ? DUCK_VOLUME : 1.0f);
        player.start();
    }

    /**
     * Asks for the audio focus when not holding it.
     */
    void resetPlayerState() {
        // A granted request marks the focus as held; a refused one leaves the focus state as it
        // was.
        if (audioFocus != FocusState.Focused && focusHelper != null && focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            audioFocus = FocusState.Focused;
        }
    }

    /**
     * Keeps the state, also on the playlist for saving, and broadcasts it.
     */
    void setPlaybackState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Sent on every call, even when newState equals the old state.
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    private void setStreamUrl(String url) {
        // Only a real change of URL calls onStreamUrlChanged, so preparing the same URL again
        // schedules no new check.
        if (!ObjectUtils.equals(url, streamUrl)) {
            streamUrl = url;
            onStreamUrlChanged(url);
        }
    }

    /**
     * A new stream gets its start checked.
     */
    protected void onStreamUrlChanged(String streamUrl) {
        if (streamUrl != null) {
            // postAtTime counts in uptime, hence SystemClock.uptimeMillis; a stream opened at
            // uptime 1000 ms is checked at 16000 ms.
            scheduleDurationCheck(streamUrl, SystemClock.uptimeMillis() + STREAM_START_MILLIS);
        }
    }

    /**
     * At durationCheckTime (uptime ms) a stream still preparing from streamUrl is given up, with
     * an ERROR.
     */
    protected void scheduleDurationCheck(final String streamUrl, long durationCheckTime) {
        handler.postAtTime(new Runnable() {
            public void run() {
                // Each check is tied to the URL it was made for: if stream A was replaced by B, or
                // stopped, before the deadline, A's check finds another streamUrl and does
                // nothing.
                if (streamUrl.equals(AudioService.this.streamUrl) && state == PlayerState.Preparing) {
                    fail(currentItem);
                }
            }
        }, durationCheckTime);
    }

    /**
     * Stops and broadcasts ERROR naming the item; with autoplay the next track is tried.
     */
    private void fail(AudioItem item) {
        // Stopping first releases the player and broadcasts Stopped, so the ERROR follows that
        // state change.
        stopPlayback();
        Intent intent = broadcastIntent("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_unable_to_play, titleOf(item)));
        sendBroadcast(intent);
        if (autoplay && playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
            // The next track is prepared from the handler after the current call returns, not
            // inside it, so a run of unplayable tracks does not nest prepare and fail calls.
            handler.post(new Runnable() {
                public void run() {
                    prepare(playlist.getCurrentItem());
                }
            });
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The same steps as resume: broadcast Playing, show the notification, then take the focus
        // and start the player.
        setPlaybackState(PlayerState.Playing);
        onPlaybackStarted();
        startPlayer();
    }

    /**
     * A playlist track goes on as the repeat mode and play order say (ONE_TRACK plays it again);
     * with nothing to go on to, or in SINGLE mode, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The isSame check makes sure the playlist still points at the track that ended; if its
        // current track is another one, playback stops instead of advancing.
        if (getPlaybackMode() == PLAYBACK_PLAYLIST && playlist != null && AudioItem.isSame(playlist.getCurrentItem(), currentItem)
                && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            prepare(playlist.getCurrentItem());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Audio focus lost: a player that may duck goes on quietly, any other pauses.
     */
    @Override
    public void setPaused(boolean canDuck) {
        if (canDuck) {
            // Ducking leaves the playback state alone; only the volume drops to DUCK_VOLUME.
            audioFocus = FocusState.CanDuck;
            if (player != null) {
                player.setVolume(DUCK_VOLUME);
            }
        } else {
            audioFocus = FocusState.NoFocus;
            // byUser is false, so that regaining the focus resumes the track.
            pause(false);
        }
    }

    /**
     * Audio focus gained: full volume, and a track paused for the loss resumes.
     */
    @Override
    public void play() {
        audioFocus = FocusState.Focused;
        if (player != null) {
            player.setVolume(1.0f);
        }
        // A pause made by command stays paused when the focus returns.
        if (state == PlayerState.Paused && resumeOnFocusGain) {
            resume();
        }
    }

    /**
     * The notification names the playing track.
     */
    protected void onPlaybackStarted() {
        updateNotification(getCurrentTitle());
    }

    /**
     * Paused, the service leaves the foreground; its notification stays.
     */
    protected void onPlaybackPaused() {
        stopForeground(false);
    }

    protected void onPlaybackStopped() {
        // true also removes the notification.
        stopForeground(true);
    }

    /**
     * Without a player the audio focus is handed back.
     */
    protected void onPlaybackReleased() {
        if (focusHelper != null) {
            focusHelper.audioManager.abandonAudioFocus(focusHelper);
        }
        audioFocus = FocusState.NoFocus;
    }

    /**
     * Shows the ongoing notification with the text and keeps the service in the foreground.
     */
    void updateNotification(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Channels exist from API level O; the channel is created before each foreground
            // start, and creating one that already exists changes nothing.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build());
    }

    private void broadcastTrackChanged() {
        Intent intent = broadcastIntent("TRACK_CHANGED");
        // -1 when there is no playlist.
        intent.putExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : -1);
        sendBroadcast(intent);
    }

    private static Intent broadcastIntent(String name) {
        // For "ERROR" the action is the package prefix plus ".broadcast.ERROR"; every broadcast
        // carries the default category.
        Intent intent = new Intent("com.mivorio.dev137436.app246205.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
