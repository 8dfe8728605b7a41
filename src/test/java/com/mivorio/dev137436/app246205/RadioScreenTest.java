/*
 * Drives Radio22373 through RadioHost and checks what the screen shows and asks for: the manager
 * actions it starts, its rows and controls, the preferences it stores, its dialogs and its
 * broadcasts. Each helper that acts on the screen calls host.run() afterwards, so started services
 * and posted work settle before an assertion. Static state in Playlist and
 * Radio22373_PlaylistManager outlives a test, so setUp clears it, and a test that starts over as a
 * new process clears it again along with a fresh RadioHost.
 */
package com.mivorio.dev137436.app246205;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Radio22373 as the app runs it: the screen binds and starts its services, RadioHost plays the system's part. */
@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
    /**
     * Prefix of the playlist manager's intents; an action reads M + "action.LOAD" and
     * managerActions keeps just "LOAD".
     */
    private static final String M = RadioHost.P + "Radio22373.PlaylistManager.";
    private RadioHost host;
    private ActivityController<Radio22373> controller;
    private Radio22373 screen;

    @Before
    public void setUp() throws Exception {
        // Both are static, so a playlist or current track from an earlier test would otherwise
        // still be in place.
        Playlist.resetCurrentTracker();
        Radio22373_PlaylistManager.setCurrentPlaylist(null);
        host = new RadioHost();
    }

    private void start() {
        controller = host.start();
        screen = controller.get();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return screen.findViewById(id).getVisibility();
    }

    /**
     * Advances the main looper's clock, so delayed posts such as the time updates and the paused
     * blink fire.
     */
    private void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The manager's actions the screen asked for, in order. */
    private List<String> managerActions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : host.started) {
            if (intent.getAction() != null && intent.getAction().startsWith(M)) {
                // Drops M + "action."; intents without an action or from other components are
                // skipped.
                actions.add(intent.getAction().substring((M + "action.").length()));
            }
        }
        return actions;
    }

    /** Long-presses a row as far as its context menu, and picks the entry of the given group. */
    private void contextItem(int index, int group) throws Exception {
        // ContextMenuBuilder is internal to the framework, so it is built by reflection with the
        // screen as its context.
        ContextMenu menu = (ContextMenu) ReflectionHelpers.callConstructor((Class<?>) Class.forName("com.android.internal.view.menu.ContextMenuBuilder"),
                ClassParameter.from(Context.class, screen));
        // Fills the menu through the row's own context-menu creation, as a long press would.
        RadioHost.row(screen, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Every item of the group is selected, in menu order.
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        host.run();
    }

    private String dialogText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // null stands for a field the dialog hides, so expectations can tell hidden from empty.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void firstStartExpandsTheBundledPlaylistIntoRows() {
        // Logs are cleared and any open analytics session is ended first, so the events found
        // below come from this start.
        ShadowLog.clear();
        AnalyticsTracker.endSession();
        start();
        // On a first start the manager is asked to load and then to expand, and nothing else.
        assertEquals(asList("LOAD", "EXPAND"), managerActions());
        assertEquals(asList("Low tone", "High tone", "Live radio"), RadioHost.rows(screen));
        assertEquals(screen.getString(R.string.Radio22373_activity_title), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        boolean pageView = false;
        boolean banner = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Flurry")) {
            pageView |= item.msg.startsWith("event page_view") && item.msg.contains("activity_type=Radio");
            banner |= item.msg.startsWith("event banner_ad");
        }
        assertTrue(pageView && banner);
        assertTrue(screen.findViewById(R.id.music_controls) instanceof LinearLayout);
        assertEquals(View.VISIBLE, shown(R.id.play));
        assertEquals(View.GONE, shown(R.id.pause));
    }

    @Test
    public void aRowTapPlaysItsTrackAndTheControlsAct() throws Exception {
        // A longer first track, so the time can follow it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + host.app.getAssets().openFd("Radio22373/tone_a.wav").getStartOffset()),
                new ShadowMediaPlayer.MediaInfo(65000, 0));
        start();
        RadioHost.row(screen, 0).performClick();
        host.run();
        AudioService player = host.player.get();
        assertTrue(player.isPlaying());
        assertEquals("Low tone", text(R.id.track_title));
        assertEquals(View.GONE, shown(R.id.play));
        assertEquals(View.VISIBLE, shown(R.id.pause));
        // Only the playing row shows a state icon.
        assertNotNull(((ImageView) RadioHost.row(screen, 0).findViewById(R.id.item_state)).getDrawable());
        assertNull(((ImageView) RadioHost.row(screen, 1).findViewById(R.id.item_state)).getDrawable());
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The bar's maximum is the track length in milliseconds, the 65000 registered above under
        // the same asset key.
        assertEquals(65000, bar.getMax());
        // One second of playback moves both the time text and the bar; 1000 ms formats as "0:01".
        later(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:01", TimeFormatter.format(bar.getProgress()));

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, shown(R.id.play));
        // While paused the current time blinks: hidden after half a second, shown again after the
        // next half.
        later(500);
        assertEquals(View.INVISIBLE, shown(R.id.time_current));
        later(500);
        assertEquals(View.VISIBLE, shown(R.id.time_current));
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, shown(R.id.time_current));

        click(R.id.next);
        assertEquals("High tone", text(R.id.track_title));
        // Next then Prev returns to the first track, checked on the service rather than the
        // screen.
        click(R.id.prev);
        assertEquals("Low tone", player.getCurrentTitle());
        click(R.id.stop);
        assertTrue(player.isStopped());
        // Stop clears the title and resets the time and the bar to zero.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void shuffleAndRepeatCycleAreStoredAndApplyToTheListAndService() {
        start();
        // The screen keeps its modes in this preferences file, stored by enum name.
        SharedPreferences prefs = screen.getSharedPreferences(RadioHost.P + "AudioActivity", 0);
        // The service's Playlist object; later checks read its fields directly, so every change
        // must reach this same instance.
        Playlist list = host.player.get().getPlaylist();
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlayOrder.SHUFFLE, host.player.get().getPlayOrder());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlayOrder.SEQUENTIAL, list.playOrder);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        // Each tap on the repeat indicator moves one step along ONE_TRACK, ALL_TRACKS, OFF, and
        // each step is stored by name.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[]{Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            click(R.id.indicator_repeat);
            assertEquals(mode, list.repeatMode);
            assertEquals(mode.name(), prefs.getString("REPEAT_MODE", null));
        }
        // The options menu sets the same two modes and stores them the same way.
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.PlayOrder.SHUFFLE, list.playOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, list.repeatMode);
        assertEquals(Playlist.PlayOrder.SEQUENTIAL, host.player.get().getPlayOrder());
    }

    @Test
    public void refreshReExpandsWithTheSpinnerStopStopsAndGotoNeedsACurrentTrack() {
        start();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Clicked without host.run(), so the spinner can be seen expanded before the EXPAND result
        // arrives.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(asList("LOAD", "EXPAND", "EXPAND"), managerActions());
        assertEquals(3, RadioHost.rows(screen).size());

        // Before any row is tapped there is no current track, so going to it only toasts.
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        RadioHost.row(screen, 1).performClick();
        host.run();
        menu(R.id.stop);
        assertTrue(host.player.get().isStopped());
        // After Stop the list still has a current track, so no toast follows; the reset makes a
        // null latest toast mean none was shown.
        ShadowToast.reset();
        menu(R.id.goto_current_track);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void thePreferencesItemOpensThePodcastPreferences() {
        start();
        menu(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedExpandStopsTheSpinner() {
        start();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The manager's ERROR broadcast with the expanding status collapses the spinner on its
        // own, since the started EXPAND is never run here.
        screen.sendBroadcast(new Intent(M + "broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(RadioHost.P + "PlaylistManager.extra.STATUS", "ERROR_EXPANDING"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void trackInfoOfABundledTrackComesFromItsFileAndSurvivesARotation() throws Exception {
        // The same asset key RadioHost uses, so the retriever answers with these values for this
        // track.
        DataSource tone = DataSource.toDataSource("asset@" + host.app.getAssets().openFd("Radio22373/tone_a.wav").getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(tone, 2, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(tone, 1, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(tone, 8, "2024");
        start();
        contextItem(0, 6);
        // The info dialog of a bundled track hides the server field and takes its description from
        // the track.
        assertArrayEquals(new String[]{"Low tone", "The Band", "Tones", "2024", null, "A short 440 Hz tone."},
                new String[]{dialogText(R.id.title_text), dialogText(R.id.artist_text), dialogText(R.id.album_text),
                        dialogText(R.id.year_text), dialogText(R.id.shoutcast_text), dialogText(R.id.description_text)});
        // Recreating the activity must bring the info dialog back, still showing and with the same
        // fields.
        controller.recreate();
        screen = controller.get();
        host.run();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals("Low tone", dialogText(R.id.title_text));
    }

    @Test
    public void aRotationWhileABundledTracksInfoIsFetchedOutlivesTheListReload() throws Exception {
        start();
        // Queued tasks are dropped, so the fetch started below never completes.
        ShadowPausedAsyncTask.overrideExecutor(queued -> { });
        contextItem(0, 6);
        // The saved list comes back from the manager only after the progress dialog is restored;
        // the host keeps dialogs out of the saved state, so the restore's showing is done here.
        controller.recreate();
        screen = controller.get();
        screen.showDialog(3);
        host.run();
        // Once the reloaded list arrives the dialog shown above is removed, and the rows come back
        // unchanged.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(asList("Low tone", "High tone", "Live radio"), RadioHost.rows(screen));
    }

    @Test
    public void trackInfoOfALiveStreamShowsWhatItsServerReportsAndAFailedServerIsRemembered() throws Exception {
        // No server yet: the fetch fails, its URL is remembered and the progress goes; asked again,
        // the info shows without figures.
        start();
        contextItem(2, 6);
        assertEquals(host.app.getString(R.string.Radio22373_live_stream_url), screen.lastBadHtml);
        // Removed (the host's removeDialog only forgets it), with nothing left pending.
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(screen.trackInfoTask);
        contextItem(2, 6);
        assertEquals("Live radio", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        assertEquals("The station's live stream.", dialogText(R.id.description_text));

        // A local server on the address the fetch uses: one path answers a stats page of
        // comma-separated figures, the other a stream reply that carries only a genre header.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/7.html", ex -> {
            byte[] body = "<html><body>12,1,40,100,9,128,Song</body></html>".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/live", ex -> {
            ex.getResponseHeaders().add("icy-genre", "Jazz");
            // A length of -1 sends no body, only the headers.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        try {
            // The fetch runs inline, so the server is needed only until contextItem returns; the
            // finally block frees the port even if it throws.
            start();
            contextItem(2, 6);
        } finally {
            server.stop(0);
        }
        String shoutcast = dialogText(R.id.shoutcast_text);
        // The genre header is appended to the title after a blank line, and the figures fill the
        // server field.
        assertEquals("Live radio\n\nJazz", dialogText(R.id.title_text));
        assertTrue(shoutcast.contains("online") && shoutcast.contains("Listeners: 12 (9 unique)") && shoutcast.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        List<Runnable> queued = new ArrayList<Runnable>();
        start();
        // Tasks are collected instead of run, so the dialog can be cancelled while the fetch is
        // pending.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        contextItem(0, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.cancel();
        host.run();
        // The fetch runs only after the cancel, and its result must not bring the dialog back or
        // leave the task set.
        queued.get(0).run();
        host.run();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertNull(screen.trackInfoTask);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void aStartWithinADayLoadsTheSavedPlaylistAndPosition() throws Exception {
        start();
        RadioHost.row(screen, 1).performClick();
        host.run();
        controller.pause().stop();
        host.run();
        SharedPreferences prefs = screen.getPreferences(0);
        // Stopping the screen stores the current index and player state and asks the manager to
        // SAVE the list to a file.
        assertEquals(1, prefs.getInt("currentTrack", -1));
        assertEquals("Playing", prefs.getString("playerState", null));
        assertEquals(asList("LOAD", "EXPAND", "SAVE"), managerActions());
        assertTrue(host.app.getFileStreamPath("Radio22373_playlist.json").length() > 0);

        // The same process: the list itself comes back from the file.
        Radio22373_PlaylistManager.setCurrentPlaylist(null);
        // Only the in-memory list is dropped and the record cleared, so the next start must read
        // the file: LOAD then SAVE, with no EXPAND.
        host.started.clear();
        start();
        assertEquals(asList("LOAD", "SAVE"), managerActions());
        assertEquals(asList("Low tone", "High tone", "Live radio"), RadioHost.rows(screen));
        assertEquals(1, host.player.get().getPlaylist().getCurrentIndex());
        // The service and the manager now hold equal lists, and the saved index 1 is current
        // again.
        assertTrue(host.player.get().getPlaylist().isSameAs(Radio22373_PlaylistManager.getCurrentPlaylist()));

        // A new process: a stopped player, the saved current track is the list's, and Play plays it.
        controller.pause().stop().destroy();
        Playlist.resetCurrentTracker();
        Radio22373_PlaylistManager.setCurrentPlaylist(null);
        // A fresh host means fresh services, so only the saved state can make Play pick the second
        // track.
        host = new RadioHost();
        start();
        click(R.id.play);
        assertEquals("High tone", host.player.get().getCurrentTitle());
    }

    @Test
    public void theCacheIsOpenedOrSwitchedToAndSyncedWithTheListAndPlayer() {
        AudioCacheService cache = host.cache.get();
        // This screen's cache file holds a cached track whose file is gone.
        cache.putString("tone_b.wav", "/gone/tone_b.wav");
        cache.putBoolean("tone_b.wav", true);
        cache.putItem("tone_b.wav", CacheItem.ItemType.DOWNLOADED);
        // Saved under this screen's file name, the name the screen's loader is expected to be
        // started with.
        cache.saveCache("Radio22373_cache.dat");
        // Lets whatever the save started run before the screen exists.
        host.run();
        start();
        assertTrue(hasStarted(AudioCacheLoader.class, "Radio22373_cache.dat"));
        RadioHost.row(screen, 0).performClick();
        host.run();

        // Another screen's cache file is open: it is saved, then this screen's is loaded; the sync marks the player's track.
        cache.loadedName = "other.dat";
        host.started.clear();
        // A full stop and restart of the screen; host.run() then runs the saver, the loader and
        // the sync they lead to.
        controller.pause().stop().restart().start().resume();
        host.run();
        assertTrue(hasStarted(AudioCacheSaver.class, "other.dat") && hasStarted(AudioCacheLoader.class, "Radio22373_cache.dat"));
        assertEquals(CacheItem.ItemType.PLAYING, cache.getType("tone_a.wav"));
        // The tone_b entry, whose saved path points nowhere, ends READY and not stale after the
        // sync.
        assertEquals(CacheItem.ItemType.READY, cache.getType("tone_b.wav"));
        assertFalse(cache.isStale("tone_b.wav"));
    }

    private boolean hasStarted(Class<?> service, String file) {
        // True when a started intent names the service's class and carries the file in the
        // FILENAME extra.
        for (Intent intent : host.started) {
            if (intent.getComponent().getClassName().equals(service.getName())
                    && file.equals(intent.getStringExtra(RadioHost.P + "extra.FILENAME"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void playerBroadcastsForAnotherListAreIgnoredAndTextAndErrorsShow() {
        start();
        Intent text = new Intent(RadioHost.P + "broadcast.NOW_PLAYING_TEXT_CHANGED").addCategory(Intent.CATEGORY_DEFAULT);
        // With no text extra the title keeps the no_track string.
        screen.sendBroadcast(text);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        screen.sendBroadcast(new Intent(RadioHost.P + "broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(RadioHost.P + "extra.ERROR_MESSAGE", "Can't play"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Can't play", text(R.id.track_title));

        // A playlist with another key goes into the service; the reused intent now carries a text,
        // yet the screen keeps the error message, since the broadcast concerns another list.
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(screen);
        other.key = "Other/list";
        host.player.get().setPlaylist(other.build());
        screen.sendBroadcast(text.putExtra(RadioHost.P + "extra.NOW_PLAYING_TEXT", "Elsewhere"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Can't play", text(R.id.track_title));
    }
}
