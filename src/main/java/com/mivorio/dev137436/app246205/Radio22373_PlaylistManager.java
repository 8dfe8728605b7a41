/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. Progress is written through setStatus to a private
 * SharedPreferences entry, so other components can poll it with the static readStatus helpers
 * without holding the service. The playlist in use lives in a static field that LOAD and EXPAND
 * replace and SAVE writes out; EXPAND needs it to be set already. A CANCEL intent is acted on at
 * once in onStartCommand on the main thread, flagging the volatile fields that the worker checks
 * once the load or expansion returns.
 */
package com.mivorio.dev137436.app246205;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio22373_PlaylistManager extends IntentService {
    /**
     * Last value passed to setStatus; broadcasts copy its name, and onDestroy reads it from the
     * main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * File of the latest load or save, kept in a field so CANCEL and onDestroy, on the main
     * thread, can mark it cancelled while the worker is still using it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Expander of the latest EXPAND request, kept for the same cancellation path; it stays set
     * after the expansion, so a later LOAD in this instance also checks its cancelled state.
     */
    private volatile Playlist.Expander expander;
    /**
     * Shared by every instance and by callers through the static accessors below.
     */
    private static Playlist currentPlaylist;

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when nothing has been stored
     * yet; a stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev137436.app246205.Radio22373.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading, and isSaving below counts it as saving too, so during an
     * expansion both helpers return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Radio22373_PlaylistManager() {
        super("Radio22373_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is in progress its file is left untouched; otherwise a pending or running
        // load file is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.state == Playlist.PlaylistFile.State.PENDING || playlistFile.state == Playlist.PlaylistFile.State.RUNNING)) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }

        // An unfinished expansion is cancelled whatever the status, including during a save.
        if (expander != null && (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the work in
        // progress instead of waiting behind it; the worker notices through the cancelled flag or
        // the states of playlistFile and expander.
        if (intent != null && "com.mivorio.dev137436.app246205.Radio22373.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still handed to IntentService, which queues it; onHandleIntent then
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app246205.Radio22373.PlaylistManager.action.LOAD".equals(action)) {
                // LOAD: status becomes LOADING, then loadPlaylist narrows it to FRESH, STALE,
                // NOT_FOUND or ERROR_LOADING, unless the read was cancelled or marked FAILED,
                // which leaves LOADING in place.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app246205.PlaylistManager.extra.FILENAME");
                // Without the extra the maximum age is 86400000 ms, which is 24 hours; zero or a
                // negative value turns the age check off in loadPlaylist.
                final long maxAgeMs = intent.getLongExtra("com.mivorio.dev137436.app246205.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMs);

                    // Cancellation wins over any result: a playlist read before the cancel landed
                    // is dropped and CANCELLED_LOADING is broadcast as an error.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) { // ok
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev137436.app246205.Radio22373.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev137436.app246205.PlaylistManager.extra.FILENAME", filename);

                            // The static playlist is replaced before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;

                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev137436.app246205.Radio22373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded, for example STALE when
                        // the file was older than maxAgeMs or NOT_FOUND when it does not exist.
                        broadcastIntent.putExtra("com.mivorio.dev137436.app246205.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev137436.app246205.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // A null or empty filename is rejected before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev137436.app246205.Radio22373.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static playlist, so a concurrent setCurrentPlaylist does not
                // change which playlist this request expands.
                final Playlist origPlaylist = currentPlaylist;
                if (origPlaylist != null) {
                    final String origPlaylistId = origPlaylist.id;

                    // Each resource-id extra defaults to 0 when absent; the four ids must name
                    // string-array resources for getStringArray to succeed.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev137436.app246205.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app246205.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descrsResId = intent.getIntExtra("com.mivorio.dev137436.app246205.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app246205.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev137436.app246205.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off here; a null filename passes this test,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean doSave = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev137436.app246205.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived before this point skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                    }
                    else if (origPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.Expander(origPlaylist.id, origPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descrs = res.getStringArray(descrsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expanded playlist takes its settings, metadata, extras and
                                // options from the original, while its tracks come from the four
                                // arrays.
                                expander.settings = origPlaylist.settings;
                                expander.metadata = origPlaylist.metadata;
                                expander.extras = origPlaylist.extras;
                                expander.options = origPlaylist.options;
                                expandedPlaylist = expander.addTracks(files, titles, descrs, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the result, so an expansion cancelled midway reports
                    // CANCELLED_EXPANDING even when build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                    else if (expandedPlaylist != null) { // ok
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev137436.app246205.Radio22373.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev137436.app246205.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            // Replaced before the broadcast for the same reason as in LOAD:
                            // receivers read the expanded playlist, not the original.
                            currentPlaylist = expandedPlaylist;

                            sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so the status then moves on to
                        // SAVING and ends as SAVED or ERROR_SAVING.
                        if (doSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else if (!cancelled) { // a cancel before the expand was reported above
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                }
                else {
                    // No current playlist means nothing to expand, so the error carries neither
                    // filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev137436.app246205.Radio22373.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app246205.PlaylistManager.extra.FILENAME");

                // Saves whatever the static playlist holds at this moment; a null playlist or a
                // null or empty filename yields an ERROR_SAVING broadcast.
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.mivorio.dev137436.app246205.Radio22373.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        // Stored in the field before reading so a CANCEL can reach it while read is running.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // The clock is read before the file, so time spent reading does not count toward
                // the age.
                long nowMs = System.currentTimeMillis();

                playlistFile.read(this, filename);

                if (playlistFile.isCancelled() || (playlistFile.state == Playlist.PlaylistFile.State.FAILED)) {
                    playlist = null;
                }
                else {
                    boolean isFresh = true;
                    long ageMs = nowMs - playlistFile.timestamp;
                    // maxAgeMs of 0 or below disables the check. With maxAgeMs 86400000, a file
                    // stamped 90000000 ms ago is stale, and a timestamp later than now gives a
                    // negative age and is stale as well.
                    if (maxAgeMs > 0L && (ageMs < 0L || ageMs > maxAgeMs)) { // too old
                        isFresh = false;

                        setStatus(PlaylistStatus.STALE);
                    }

                    if (isFresh) {
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this handler has to come first to
                // report NOT_FOUND separately; stale, missing and unreadable files all return
                // null.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The file being written replaces the field, and since the status is SAVING, onDestroy
            // leaves it alone.
            playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.RUNNING;

                    DataOutputStream out = null;
                    try {
                        // openFileOutput in MODE_PRIVATE writes to the app's private files
                        // directory and replaces any existing file of this name.
                        out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                        playlistFile.write(out);
                        playlistFile.state = Playlist.PlaylistFile.State.DONE;
                    }
                    catch (IOException e) {
                        // The state records the failure before the exception travels to the outer
                        // handler, which turns it into ERROR_SAVING.
                        playlistFile.state = Playlist.PlaylistFile.State.FAILED;
                        throw e;
                    }
                    finally {
                        if (out != null) {
                            try {
                                // The nested finally closes the stream even when flush throws; an
                                // exception from either also ends in ERROR_SAVING, although the
                                // state already reads DONE.
                                out.flush();
                            } finally {
                                out.close();
                            }
                        }
                    }

                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev137436.app246205.Radio22373.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev137436.app246205.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(broadcastIntent);
                }
                // Success returns here; every other path, including a rejected argument, falls
                // through to the error broadcast below.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev137436.app246205.Radio22373.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so the new status is stored and visible to
                // readStatus by the time setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String origPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev137436.app246205.Radio22373.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error broadcast always carries the current status name; filename and playlist id are
        // added only when non-null.
        broadcastIntent.putExtra("com.mivorio.dev137436.app246205.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev137436.app246205.PlaylistManager.extra.FILENAME", filename);
        }
        if (origPlaylistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev137436.app246205.PlaylistManager.extra.PLAYLIST_ID", origPlaylistId);
        }

        sendBroadcast(broadcastIntent);
    }
}
