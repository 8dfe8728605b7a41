/*
 * Runs Radio22373_PlaylistManager's EXPAND, SAVE, LOAD and CANCEL actions against a playlist file
 * in app storage and checks the broadcasts, stored status and static current playlist they leave
 * behind. It also checks the Playlist and AudioItem rules the manager's results rest on:
 * navigation, repeat, shuffle, item matching and parceling. Each start builds a fresh manager and
 * queues all its intents while the worker looper is paused, then runs them in order and flushes
 * the main looper so the broadcasts reach the receiver from setUp. The current playlist and
 * Playlist's tracker are static, so setUp resets the tracker and tests set the current playlist
 * before expanding.
 */
package com.mivorio.dev137436.app246205;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Drives the playlist manager with the intents Radio22373 sends, and the Playlist rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's action and broadcast strings; "action." or "broadcast." and a name
     * follow it.
     */
    private static final String P = "com.mivorio.dev137436.app246205.Radio22373.PlaylistManager.";
    private static final String X = "com.mivorio.dev137436.app246205.PlaylistManager.extra.";
    /**
     * File name carried by every intent, except where a test overrides it.
     */
    private static final String FILE = "Radio22373_playlist.json";

    private Application app;
    /**
     * Manager broadcasts in arrival order; got reads them by index.
     */
    private final List<Intent> sent = new ArrayList<Intent>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Playlist.resetCurrentTracker();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(P + "broadcast." + a);
        }
        // An intent that carries a category must have it in the filter, so adding DEFAULT lets
        // broadcasts with that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /** Starts a new manager with the intents while its worker waits, then runs them and delivers the broadcasts. */
    private void start(Intent... intents) {
        ServiceController<Radio22373_PlaylistManager> manager = Robolectric.buildService(Radio22373_PlaylistManager.class).create();
        // mServiceLooper is read by reflection; pausing it queues every intent before any runs,
        // which is what lets a later CANCEL reach an earlier LOAD or EXPAND.
        ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(manager.get(), "mServiceLooper"));
        worker.pause();
        int id = 0;
        for (Intent intent : intents) {
            manager.withIntent(intent).startCommand(0, ++id);
        }
        // The worker runs the queued work first, then the main looper delivers the broadcasts it
        // sent.
        worker.idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent intent(String action) {
        return new Intent(P + "action." + action, null, app, Radio22373_PlaylistManager.class).putExtra(X + "FILENAME", FILE);
    }

    private Intent load(long maxAge) {
        // MAX_AGE is in milliseconds; the tests show 0 loads a file of any age, while 10 rejects a
        // file written 20 ms earlier.
        return intent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Builds an unexpanded list with fixed settings; isSameAs later matches it with the expanded
     * list built from the same key.
     */
    private Playlist unexpanded(String key) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.key = key;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playOrderSetting = Playlist.PlayOrder.SEQUENTIAL;
        expander.repeatSetting = Playlist.RepeatMode.OFF;
        expander.owner = "com.mivorio.dev137436.app246205.Radio22373";
        return expander.build();
    }

    /** Sets the list made by PlaylistExpander on the manager and sends EXPAND, as expandPlaylist does. */
    private Playlist expand(boolean save) {
        Radio22373_PlaylistManager.setCurrentPlaylist(unexpanded("Radio22373/radio_playlist_246205_137436_22373"));
        // The four array ids point the manager at the files, titles, descriptions and types;
        // SAVE_AFTER_EXPANDING adds a PLAYLIST_SAVED broadcast after PLAYLIST_EXPANDED.
        start(intent("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Radio22373_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Radio22373_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Radio22373_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Radio22373_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", save));
        return Radio22373_PlaylistManager.getCurrentPlaylist();
    }

    /** The broadcast and its STATUS extra; -1 is the last one sent. */
    private String got(int i) {
        // A negative i counts from the end, so with three broadcasts got(-1) reads index 2; the
        // result is the name after the prefix plus the STATUS extra, "null" when it is absent.
        Intent intent = sent.get(i < 0 ? sent.size() + i : i);
        return intent.getAction().substring(P.length() + "broadcast.".length()) + " " + intent.getStringExtra(X + "STATUS");
    }

    @Test
    public void expandFillsTheListFromTheArraysAndSavesIt() {
        Playlist before = unexpanded("Radio22373/radio_playlist_246205_137436_22373");
        Playlist playlist = expand(true);
        // Expanding with save gives exactly two broadcasts, EXPANDED first, then SAVED.
        assertEquals(2, sent.size());
        assertEquals(P + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals(playlist.id, sent.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals("PLAYLIST_SAVED null", got(-1));
        assertEquals(PlaylistStatus.SAVED, Radio22373_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath(FILE).length() > 0);
        assertEquals(3, playlist.size());
        assertEquals(new AudioItem("Low tone", "tone_a.wav", null, null, null, "A short 440 Hz tone.", AudioItem.Kind.ASSET), playlist.getItem(0));
        AudioItem live = playlist.getItem(2);
        assertEquals(app.getString(R.string.Radio22373_live_stream_url), live.uri);
        // The live item keeps the stream URL as its uri, is named by that uri, can be downloaded
        // and is not an asset.
        assertTrue(live.kind.isLive() && live.isNamedByUri() && live.isDownloadable() && !live.isAsset());
        assertEquals("Radio22373", playlist.folder);
        // isSameAs holds between the expanded list and the unexpanded one built from the same key,
        // even though their items differ.
        assertTrue(playlist.isSameAs(before));
    }

    @Test
    public void saveThenLoadReadsTheListBackUnlessStaleOrMissing() throws Exception {
        Playlist saved = expand(false);
        saved.setCurrentIndex(1);
        // SAVE and LOAD run in one start, so the loaded list is a new object whose fields,
        // including current index 1, match what was saved.
        start(intent("SAVE"), load(86400000L));
        assertEquals("PLAYLIST_LOADED null", got(-1));
        Playlist loaded = Radio22373_PlaylistManager.getCurrentPlaylist();
        assertNotSame(saved, loaded);
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.id, loaded.id);
        assertEquals(saved.settings, loaded.settings);
        assertEquals(saved.folder, loaded.folder);
        assertEquals(saved.owner, loaded.owner);
        assertEquals(saved.shuffleSeed, loaded.shuffleSeed);
        assertEquals(1, loaded.getCurrentIndex());

        // Sleeping 20 ms makes the file older than the 10 ms limit, so that load reports STALE,
        // while limit 0 still loads it.
        Thread.sleep(20);
        start(load(10));
        assertEquals("PLAYLIST_NOT_LOADED STALE", got(-1));
        start(load(0));
        assertEquals("PLAYLIST_LOADED null", got(-1));

        // With the file gone, LOAD answers NOT_LOADED with NOT_FOUND rather than an error.
        app.deleteFile(FILE);
        start(load(86400000L));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", got(-1));
    }

    @Test
    public void cancelEndsAQueuedLoadOrExpand() {
        expand(true);
        // A CANCEL queued behind a LOAD ends it with an ERROR broadcast naming the file.
        start(load(0), intent("CANCEL"));
        assertEquals("ERROR CANCELLED_LOADING", got(-1));
        assertEquals(FILE, sent.get(sent.size() - 1).getStringExtra(X + "FILENAME"));

        Playlist current = unexpanded("Radio22373/x");
        Radio22373_PlaylistManager.setCurrentPlaylist(current);
        // A cancelled EXPAND names the playlist id instead, and its status stays stored
        // afterwards.
        start(intent("EXPAND"), intent("CANCEL"));
        assertEquals("ERROR CANCELLED_EXPANDING", got(-1));
        assertEquals(current.id, sent.get(sent.size() - 1).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio22373_PlaylistManager.readStatus(app));
    }

    @Test
    public void statusIsReadFromSharedPreferences() {
        assertEquals(PlaylistStatus.UNKNOWN, Radio22373_PlaylistManager.readStatus(app));
        // A fresh app has no playlist file, so this LOAD leaves NOT_FOUND.
        start(load(0));
        assertEquals(PlaylistStatus.NOT_FOUND, Radio22373_PlaylistManager.readStatus(app));
        String[] states = {"LOADING", "SAVING", "EXPANDING", "SAVED"};
        // Each answer is three flags: loading, saving, expanding. EXPANDING counts as all three
        // and SAVED as none.
        String[] answers = {"100", "010", "111", "000"};
        for (int i = 0; i < states.length; i++) {
            // The status is stored as a string under "STATUS"; commit writes it before the reads
            // below run.
            app.getSharedPreferences("com.mivorio.dev137436.app246205.Radio22373.PlaylistManager", 0).edit().putString("STATUS", states[i]).commit();
            assertEquals(answers[i], (Radio22373_PlaylistManager.isLoading(app) ? "1" : "0")
                    + (Radio22373_PlaylistManager.isSaving(app) ? "1" : "0") + (Radio22373_PlaylistManager.isExpanding(app) ? "1" : "0"));
        }
    }

    @Test
    public void playlistRules() {
        Playlist p = expand(false);
        assertFalse(p.isSameAs(null));
        assertFalse(p.isSameAs(unexpanded("Radio22373/other")));
        assertTrue(p.isValidIndex(0) && p.isValidIndex(2) && !p.isValidIndex(-1) && !p.isValidIndex(3));
        // Index -1 means no current item, so getCurrentItem returns null.
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
        assertTrue(p.advance(Playlist.AdvanceMode.MANUAL));
        assertTrue(p.isSelectable(0) && !p.isSelectable(1));
        // With repeat OFF, previous fails at index 0; ALL_TRACKS wraps it to the last index, 2,
        // and an automatic advance from 2 wraps back to 0.
        assertFalse(p.previous());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        // ONE_TRACK keeps automatic advances on the same track, yet manual advances still move 0
        // to 1 to 2 and fail past the end.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceMode.MANUAL) && p.advance(Playlist.AdvanceMode.MANUAL));
        assertFalse(p.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(p.getItem(2), p.getCurrentItem());

        p.playOrder = Playlist.PlayOrder.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.OFF;
        // Starting from -1 in SHUFFLE, each manual advance gives an index not seen before, until
        // all 3 are used and advance returns false.
        p.setCurrentIndex(-1);
        Set<Integer> seen = new HashSet<Integer>();
        while (p.advance(Playlist.AdvanceMode.MANUAL)) {
            assertTrue(seen.add(p.getCurrentIndex()));
        }
        assertEquals(3, seen.size());
        int end = p.getCurrentIndex();
        // Going back one step and forward again lands on the same index, so the shuffled order
        // stays fixed between moves.
        assertTrue(p.previous() && p.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(end, p.getCurrentIndex());

        // normalize trims spaces, decodes %20 and drops trailing slashes, keeping the host's case.
        assertEquals("http://H/a b", AudioItem.normalize(" http://H/a%20b// "));
        AudioItem a = new AudioItem("A", "http://h/A.mp3", "x", "y", "1999", "d", AudioItem.Kind.FILE);
        // isSame matches these two on the uri alone, ignoring its case, a trailing slash, the
        // titles and the kind.
        assertTrue(AudioItem.isSame(a, new AudioItem(null, "HTTP://h/a.mp3/", null, null, null, null, AudioItem.Kind.LIVE)));
        assertFalse(AudioItem.isSame(a, AudioItem.empty()));
        // A parcel round trip gives back an equal item.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(a, 0);
        parcel.setDataPosition(0);
        assertEquals(a, parcel.readParcelable(AudioItem.class.getClassLoader()));
    }

    @Test
    public void aListMadeLaterStartsOnTheTrackedTrackUntilTheTrackerIsReset() {
        // A list built later starts on the index set on an earlier list, until resetCurrentTracker
        // clears it.
        expand(false).setCurrentIndex(2);
        assertEquals(2, expand(false).getCurrentIndex());
        Playlist.resetCurrentTracker();
        assertEquals(-1, expand(false).getCurrentIndex());
    }

    @Test
    public void errorsEndInTheirStatus() throws Exception {
        // With no current list, EXPAND and SAVE each fail, and the empty file name makes LOAD
        // fail, giving one ERROR broadcast each in queue order.
        Radio22373_PlaylistManager.setCurrentPlaylist(null);
        start(intent("EXPAND"), intent("SAVE"), intent("LOAD").putExtra(X + "FILENAME", ""));
        assertEquals(3, sent.size());
        assertEquals("ERROR ERROR_EXPANDING", got(0));
        assertEquals("ERROR ERROR_SAVING", got(1));
        assertEquals("ERROR ERROR_LOADING", got(-1));

        // A truncated JSON file gives NOT_LOADED with ERROR_LOADING, not an ERROR broadcast.
        FileOutputStream out = app.openFileOutput(FILE, 0);
        out.write("{\"timestamp\":".getBytes());
        out.close();
        start(load(0));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", got(-1));
    }
}
