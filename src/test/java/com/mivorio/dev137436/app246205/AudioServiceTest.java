/*
 * Drives AudioService and SoundboardService under Robolectric by sending them start commands, then
 * checks the broadcasts, player state, notification text and audio focus handling that follow,
 * plus the order in which the interstitial helper runs its action. setUp gives the two bundled
 * assets one-second fake media and records every created player shadow and every player broadcast
 * into shared lists. It then builds a three-item playlist from resource arrays and binds one
 * service instance with autoplay off. The helpers send a command and then idle the main looper, so
 * state changes land before the assertions. idleFor advances the fake clock so that positions,
 * completions and timeouts happen on demand.
 */
package com.mivorio.dev137436.app246205;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts and binds the player services with the intents Radio22373 sends; the ad session around them. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the service action strings; the action name is appended, as in A + "PLAY".
     */
    private static final String A = "com.mivorio.dev137436.app246205.audio.action.";
    /**
     * Prefix of the extra keys, used both on intents sent to the service and on the broadcasts it
     * sends back.
     */
    private static final String X = "com.mivorio.dev137436.app246205.extra.";
    /**
     * Prefix of the broadcast actions that the receiver registered in setUp listens for.
     */
    private static final String B = "com.mivorio.dev137436.app246205.broadcast.";

    private Application app;
    private Playlist playlist;
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Player broadcasts in arrival order, filled by the receiver from setUp; last and states read
     * it, and JUnit makes a new test instance per test, so each test starts with it empty.
     */
    private final List<Intent> sent = new ArrayList<Intent>();
    /**
     * Shadows of every MediaPlayer created after setUp, in creation order, so players.get(0) is
     * the player of the first track played.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
    private String live;
    /**
     * Start id of the last command; send pre-increments it, so the ids run 1, 2, 3 within a test.
     */
    private int id;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        live = app.getString(R.string.Radio22373_live_stream_url);
        // The host's part: the media of the bundled tracks, known by their place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String file : new String[]{"tone_a.wav", "tone_b.wav"}) {
            // MediaInfo(1000, 0) gives each tone a 1000 ms duration and no preparation delay,
            // which is why idleFor(1000) later finishes a track and a first PLAY reaches Playing
            // at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + app.getAssets().openFd("Radio22373/" + file).getStartOffset()), new MediaInfo(1000, 0));
        }
        // Must be set before any player exists, because the focus test reads the first created
        // player by index 0.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are recorded; states and last filter them further by action.
        for (String b : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(B + b);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
        // SessionHelper is used through static members, so it is released here before each test
        // builds its service.
        SessionHelper.release(app);

        // Without this reset, a new playlist can start on the index tracked from an earlier list,
        // as PlaylistManagerTest shows.
        Playlist.resetCurrentTracker();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.key = "Radio22373/radio_playlist_246205_137436_22373";
        playlist = expander.build();
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.Radio22373_track_files);
        String[] titles = res.getStringArray(R.array.Radio22373_track_titles);
        String[] types = res.getStringArray(R.array.Radio22373_track_types);
        // The three arrays are read in step by index, so they must be the same length; index 2 is
        // the item that the live-stream tests play.
        for (int i = 0; i < files.length; i++) {
            // Kind.valueOf throws if a type string is not a Kind constant name.
            playlist.items.add(new AudioItem(titles[i], files[i], null, null, null, null, AudioItem.Kind.valueOf(types[i])));
        }
        // PLAYER_TYPE 3 is echoed back in the STATE_CHANGED broadcasts, as the first test checks.
        Intent bind = new Intent(A + "START", null, app, AudioService.class).putExtra(X + "PLAYER_TYPE", 3);
        // create() runs only onCreate; no start command is delivered until a test calls send.
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // The binder's serviceReference yields the running instance, so the tests can call its
        // methods and read its state directly.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceReference.get();
        service.setPlaylist(playlist);
        // With autoplay off, a track that fails stops the player instead of moving on, until a
        // test turns autoplay back on.
        service.setAutoplay(false);
    }

    /**
     * Delivers the intent through onStartCommand with a fresh start id, then runs everything
     * queued on the main looper, so the broadcasts and state changes it causes are visible to the
     * next assertion.
     */
    private void send(ServiceController<? extends AudioService> to, Intent intent) {
        to.withIntent(intent).startCommand(0, ++id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        send(controller, new Intent(action, null, app, service.getClass()));
    }

    private void play(int index) {
        send(controller, new Intent(A + "PLAY", null, app, AudioService.class).putExtra(X + "TRACK_INDEX", index));
    }

    /**
     * Moves the main looper clock forward by ms and runs the delayed tasks due in that span; this
     * is how playback time passes in these tests.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Scans from the end, so it returns the most recent broadcast with that action, or null if
     * none was sent.
     */
    private Intent last(String broadcast) {
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ((B + broadcast).equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    /**
     * Joins the STATE extra of every STATE_CHANGED broadcast in order, separated by spaces; the
     * first PLAY, for example, gives "Preparing Playing".
     */
    private String states() {
        StringBuilder s = new StringBuilder();
        for (Intent intent : sent) {
            if ((B + "STATE_CHANGED").equals(intent.getAction())) {
                s.append(intent.getStringExtra(X + "STATE")).append(' ');
            }
        }
        return s.toString().trim();
    }

    /**
     * Reads the content text of the last notification the service passed to startForeground.
     */
    private static String notificationText(Service s) {
        return shadowOf(shadowOf(s).getLastForegroundNotification()).getContentText().toString();
    }

    @Test
    public void playActionPlaysTheTrackAtTrackIndex() {
        play(1);
        assertEquals("Preparing Playing", states());
        Intent state = last("STATE_CHANGED");
        assertEquals(playlist.getItem(1), state.getParcelableExtra(X + "CURRENT_ITEM"));
        assertEquals(3, state.getIntExtra(X + "PLAYER_TYPE", 0));
        assertEquals("High tone", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(X + "NOW_PLAYING_TEXT"));
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(X + "TRACK_INDEX", -1));
        // After 400 ms of clock time, the fake player reports position 400.
        idleFor(400);
        assertEquals(400, service.getPosition());
        assertTrue(service.isPlaying() && service.hasCurrent() && !service.isStreaming());
        assertEquals("High tone", service.getCurrentTitle());
        assertEquals("High tone", notificationText(service));
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
    }

    @Test
    public void controlsAndCompletionFollowThePlaylist() {
        play(0);
        send(service.getPauseAction());
        assertTrue(service.isPaused());
        // A PLAY for the index that is already paused resumes it, which adds "Paused Playing" to
        // the states.
        send(controller, new Intent(A + "PLAY", null, app, AudioService.class).putExtra(X + "TRACK_INDEX", 0));
        assertEquals("Preparing Playing Paused Playing", states());
        send(service.getNextAction());
        assertEquals("High tone", service.getCurrentTitle());
        send(service.getPrevAction());
        assertEquals(0, playlist.getCurrentIndex());
        // With ONE_TRACK, the 1000 ms track 0 replays when it ends, so its title stays "Low tone";
        // with OFF, the next completion moves on to "High tone".
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idleFor(1000);
        assertEquals("Low tone", service.getCurrentTitle());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idleFor(1000);
        assertEquals("High tone", service.getCurrentTitle());
        assertTrue(service.isPlaying());
        send(service.getStopAction());
        assertTrue(service.isStopped() && shadowOf(service).isForegroundStopped());
        // While stopped, prev at index 0 keeps the index at 0 and does not start playback.
        send(service.getPrevAction());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
        send(service.getPrevAction());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void unplayableTrackBroadcastsErrorAndAutoplayGoesOn() {
        // Makes setting the live URL as data source throw, which the service reports as an ERROR
        // broadcast naming the item.
        ShadowMediaPlayer.addException(DataSource.toDataSource(live), new IOException("refused"));
        play(2);
        assertEquals("Unable to play Live radio", last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        service.setAutoplay(true);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With autoplay on and ALL_TRACKS, the failing last track moves on and wraps to index 0,
        // which plays.
        play(2);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void streamNotStartedInTimeIsGivenUp() {
        // A negative preparation delay keeps the shadow player from ever finishing preparation, so
        // only the service's own timeout ends the attempt.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(live), new MediaInfo(-1, -1));
        play(2);
        assertTrue(service.isStreaming());
        // The two idleFor calls bracket the give-up point: still Preparing after 14 s, stopped
        // with an ERROR by 15 s.
        idleFor(14000);
        assertEquals(AudioService.PlayerState.Preparing, service.getState());
        idleFor(1000);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Live radio", last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
    }

    @Test
    public void soundboardPlaysSoundsOnceEach() {
        String sb = "com.mivorio.dev137436.app246205.soundboard.action.";
        ServiceController<SoundboardService> board = Robolectric.buildService(SoundboardService.class).create();
        SoundboardService s = (SoundboardService) ((ServiceBinder) board.get().onBind(new Intent(app, SoundboardService.class))).serviceReference.get();
        s.setPlaylist(playlist);
        Intent play = new Intent(sb + "PLAY", null, app, SoundboardService.class).putExtra(X + "TRACK_INDEX", 0);
        send(board, play);
        assertEquals("Low tone (Playing)", notificationText(s));
        idleFor(300);
        // A PLAY for the same index restarts the sound at 0 instead of continuing from 300 ms.
        send(board, play);
        assertEquals(0, s.getPosition());
        idleFor(300);
        send(board, new Intent(sb + "PAUSE"));
        send(board, new Intent(sb + "REWIND"));
        assertEquals(0, s.getPosition());
        // SKIP moves to the next list item, index 1.
        send(board, new Intent(sb + "SKIP"));
        assertEquals("High tone", s.getCurrentTitle());
        send(board, new Intent(sb + "STOP"));
        assertTrue(s.isStopped());
        String bell = "http://127.0.0.1:8000/bell.wav";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bell), new MediaInfo(500, 0));
        // The URL action takes the sound from the intent's data and its title from EXTRA_TITLE;
        // the media info registered above gives it 500 ms.
        send(board, new Intent(sb + "URL", Uri.parse(bell)).putExtra(Intent.EXTRA_TITLE, "Bell"));
        assertEquals("Bell (Playing)", notificationText(s));
        // The paused sound resumes, not the list's track.
        send(board, new Intent(sb + "PAUSE_IF_PLAYING"));
        assertTrue(s.isPaused());
        send(board, new Intent(sb + "PLAY_IF_PAUSED"));
        assertTrue(s.isPlaying());
        assertEquals("Bell", s.getCurrentTitle());
        // Once the 500 ms sound ends, the service stops instead of advancing, and the list index
        // stays at 1 from the earlier SKIP.
        idleFor(500);
        assertTrue(s.isStopped());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void audioFocusLossPausesOrDucksAndGainResumes() {
        play(0);
        // The listener from the service's last focus request; calling it directly stands in for
        // the system changing audio focus.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(service.focusHelper.audioManager).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(service.isPlaying());
        // Ducking keeps playback going at volume 0.2 on the first created player.
        assertEquals(0.2f, players.get(0).getLeftVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        assertEquals(1f, players.get(0).getLeftVolume(), 0);
        // After a pause by the user, regaining focus does not resume; only a pause caused by focus
        // loss is undone.
        send(service.getPauseAction());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    /** An ad that shows, logging when it shows. */
    private static final class Ad extends InterstitialHelperBase {
        /**
         * Returned by getState; it selects when show runs the action relative to the ad, as the
         * expected logs in the test spell out.
         */
        final int state;
        final List<String> log;

        Ad(int state, List<String> log) {
            this.state = state;
            this.log = log;
        }

        /**
         * Every hook reports that the ad is ready, so show always reaches tryShow.
         */
        protected boolean canShow(Activity context) { return true; }
        protected void load() { }
        /**
         * List.add returns true, so tryShow reports success after logging "show".
         */
        protected boolean tryShow(Activity context) { return log.add("show"); }
        protected boolean isLoaded() { return true; }
        protected int getState() { return state; }
    }

    @Test
    public void interstitialRunsTheActionOnceWhenItsStateSays() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        final List<String> log = new ArrayList<String>();
        Runnable action = () -> log.add("action");
        int[] states = {StateConstants.BEFORE_SHOW, StateConstants.AFTER_SHOW, StateConstants.ON_DISMISS, StateConstants.ON_DISMISS_OR_FAILURE};
        // "|" marks the return of show. BEFORE_SHOW runs the action before the ad and AFTER_SHOW
        // right after it; ON_DISMISS waits for onDismissed; ON_DISMISS_OR_FAILURE waits for either
        // callback.
        String[] dismissed = {"action show |", "show action |", "show | action", "show | action"};
        String[] failed = {"action show |", "show action |", "show |", "show | action"};
        for (int i = 0; i < states.length; i++) {
            for (boolean dismiss : new boolean[]{true, false}) {
                log.clear();
                Ad ad = new Ad(states[i], log);
                ad.show(activity, action);
                log.add("|");
                if (dismiss) {
                    ad.onDismissed();
                }
                // onFailed is also called after onDismissed; the action must still appear only
                // once in the log.
                ad.onFailed();
                assertEquals((dismiss ? dismissed : failed)[i], String.join(" ", log));
            }
        }
        log.clear();
        // After showBanner, the shared interstitial's show returns false but still runs the action
        // once.
        SessionHelper.showBanner(activity, new LinearLayout(activity));
        assertFalse(SessionHelper.interstitial.show(activity, action));
        assertEquals("action", String.join(" ", log));
    }

    @Test
    public void finishResumesTheItemPausedForTheAd() {
        play(1);
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        SessionHelper.showBanner(activity, new LinearLayout(activity));
        // The ad takes the audio focus.
        shadowOf(service.focusHelper.audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPaused());
        SessionHelper.finish();
        // finish asks the system to start the service; Robolectric only records that request, so
        // the test delivers the recorded intent itself.
        send(controller, shadowOf(app).getNextStartedService());
        assertTrue(service.isPlaying());
        assertEquals("High tone", service.getCurrentTitle());
    }
}
