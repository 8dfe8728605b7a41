/*
 * An Android screen that shows one radio playlist as a list and drives a bound audio playback
 * service and a bound audio cache service, mirroring their state in play, pause and stop buttons,
 * a seek bar and a time label. The playlist comes through a separate playlist manager service:
 * onCreate either asks it to load a saved JSON file or builds a fresh list, and
 * PlaylistManagerReceiver then swaps the field playlist, the adapter and the service's list when
 * the results are broadcast. onStart binds both services and registers four receivers, and onStop
 * saves the list, cancels the cache sync, unbinds and unregisters, so the two must stay paired.
 * Context-menu actions open a track info dialog filled by background metadata tasks, share text,
 * queue cache downloads, or set a track as ringtone, notification or alarm sound after a
 * write-settings step and a storage-permission step.
 */
package com.mivorio.dev137436.app246205;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio22373 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * A single checker shared by every instance of this screen; isParentReachable asks it about
     * the key "material" as it stands.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Last text given to setTrackTitle. It is saved under "StatusText" and restored in onCreate,
     * and the receiver compares it with the no_track string to decide whether a stop should blank
     * the title.
     */
    private String statusText;
    /**
     * Swatch colour from onToolbarSwatchReady, painted as the background of the controls bar; it
     * is left unchanged when the swatch is -1.
     */
    private int toolbarColor;
    /**
     * The newest cache sync task, kept only so onStop can cancel it before the cache service is
     * unbound.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True once bindService has been called, even before the connection arrives. It stops onStart
     * from binding twice and lets onStop unbind a binding whose connection never came.
     */
    private boolean bindRequested = false;
    /**
     * Looked up lazily from R.id.seekbar and set back to null in onStop, so the next start finds
     * the view again.
     */
    private SeekBar seekBar;

    /**
     * Content view of the track info dialog. onPrepareDialog fills its sections, and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the info dialog shows. onSaveInstanceState saves them and
     * onCreate restores them, so a dialog that is open during recreation is shown again with the
     * same texts and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Title reported by a canceled stream fetch. hasChangedHtml compares it with a track's uri to
     * decide between a new MetadataFetchTask and ItemInfoRunnable, and it is carried across
     * recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Track whose info is being fetched; it is non-null while the progress dialog's fetch is
     * pending. It is saved as a parcelable, so after recreation onCreate treats the info dialog as
     * still in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, canceled when the progress dialog is canceled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel clears it;
     * onPrepareDialog fills the dialog only while this is set.
     */
    boolean showingTrackInfo;

    /**
     * Position of this class's name in R.array.activity_000_classes, found once in onCreate; it
     * stays -1 when no entry matches. Share text falls back to the name stored for this index.
     */
    int activityIndex = -1;

    /**
     * Whether a saved playlist file exists. It decides whether onRestart reloads or re-expands the
     * list and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next setupPlaylistAdapter or service connection starts track 0 and then
     * clears the flag; onCreate always resets it to false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps its refresh item; it is also restored from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh spinner was wanted before the menu item existed, so
     * onCreateOptionsMenu can start it once the item is there.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    private int displayRotation = -1;

    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Toast toast = null;

    /**
     * Play mode read from PodcastPreferences at each onStart.
     */
    private PlayMode streamType = PlayMode.STREAM;

    /**
     * Handler bound to the thread that creates the activity; metadata callbacks post dialog
     * changes through it.
     */
    private final Handler handler = new Handler();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio22373_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same class-name array that onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it stays set
     * after a disconnect. Almost every method checks it for null, because the binding may not have
     * connected yet.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Builds the "listening to" text for a playlist item. With a title, present details follow in
     * brackets: title "Song", artist "A" and year "1999" give "Song (A, 1999)", and album alone
     * gives "Song (Album)". An item named by its uri gets the uri appended after a space. Without
     * a title, only the uri is used and no details are added; with neither, an empty label is
     * inserted into the listening_to format.
     */
    private String formatTrackLabel(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            trackTitle = item.title;
            // No usable title, so the uri stands in for it; a null or empty uri leaves the label
            // empty.
            if (trackTitle == null || trackTitle.length() <= 0) {
                trackTitle = item.uri;
                if (trackTitle == null || trackTitle.length() <= 0) {
                    trackTitle = "";
                } else {
                    trackTitle = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details go in one bracket pair, joined by ", " in the order artist, album, year,
                // and only the ones that are present are included.
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                // Items that are named by their uri also carry the uri after the bracketed
                // details, separated by a space.
                if (item.isNamedByUri()) {
                    if (trackTitle.length() > 0) trackTitle += " ";
                    trackTitle += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index kept across the confirm
     * dialogs, the system settings screen and the permission prompt; -1 in both means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Second step of setting a sound: checks WRITE_EXTERNAL_STORAGE. When it is already granted,
     * the sound is set at once and the pending values are cleared. Otherwise the permission is
     * requested, after a rationale dialog when the platform says one should be shown, and
     * onRequestPermissionsResult finishes the job with the same request code.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's positive button triggers the real request using the
                // stored pendingRequestCode; the negative button or a cancel drops the pending
                // request.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio22373.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Maps the request code to a RingtoneManager type: 1 is ringtone, 2 notification and 3
            // alarm; any other code does nothing.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Runs a cache sync whenever the cache service broadcasts that a cache file was loaded, so
     * reconciliation works on the freshly loaded entries.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.mivorio.dev137436.app246205.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's two result actions, RINGTONE_SET and ERROR.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev137436.app246205.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app246205.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Asks the playlist manager service to load "Radio22373_playlist.json"; the argument is sent
     * as the maximum age in milliseconds. Callers pass one day, or 0 when a track info dialog is
     * being restored. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long minAge) {
        Intent intent = new Intent("com.mivorio.dev137436.app246205.Radio22373.PlaylistManager.action.LOAD", null, this, Radio22373_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app246205.PlaylistManager.extra.FILENAME", "Radio22373_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app246205.PlaylistManager.extra.MAX_AGE_MILLISECS", minAge);
        startService(intent);
    }

    /**
     * Called by the stream fetch listener with the item and the playback data it got. It clears
     * the task state, then posts to the handler so the progress dialog is removed and the info
     * dialog shown from the handler's thread.
     */
    void showTrackInfo(AudioItem trackItem, final PlaybackItem playback) {
        trackInfoTask = null;
        pendingTrackItem = null;
        final AudioItem item = trackItem;
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String linesep = System.getProperty("line.separator");
                    // No data, or the shared empty instance (compared by identity), shows the
                    // title only and hides the stream section.
                    if (playback == null || playback == PlaybackItem.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A genre is appended below the title after a blank line; for title "Jazz
                        // FM" and genre "Jazz" the title section reads "Jazz FM", an empty line,
                        // then "Jazz".
                        if (playback.getGenre().length() > 0) {
                            trackInfoTitle = item.title + linesep + linesep + playback.getGenre();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Stream section: online or offline, then current and unique listeners,
                        // peak, maximum and bitrate, one per line, each through its own string
                        // format.
                        trackInfoShoutcast =
                        (playback.onlineStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                        linesep +
                        getString(R.string.metadata_current_listeners, playback.currentListeners, playback.uniqueListeners) +
                        linesep +
                        getString(R.string.metadata_peak_listeners, playback.peakListeners) +
                        linesep +
                        getString(R.string.metadata_max_listeners, playback.maxListeners) +
                        linesep +
                        getString(R.string.metadata_bitrate, playback.bitrate);
                    }
                    // Stream info carries no artist, album or year, so those sections are emptied
                    // and onPrepareDialog hides them.
                    trackInfoYear = "";
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Maps a uri to its local file path through the cache service's string value and checks that
     * the file exists. It returns false when the cache service is not bound or the uri is null or
     * empty.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getStringValue(uri)).exists();
    }

    /**
     * Background pass that brings the cache entries in line with the playlist and the player. The
     * creator must set radio before execute, because doInBackground reads its fields.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio22373 radio;

        @Override
        protected final Object doInBackground(Object[] aobj) {
            boolean initiallyChanged = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                // Storage counts as readable when mounted, even read-only. A stale entry is
                // deleted unless storage is readable and its file really exists.
                String state = Environment.getExternalStorageState();
                boolean hasAccess = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean allowStoringOnCard = CachePolicy.isCachingAllowed();
                // With no player bound, the only work is removing stale entries.
                if (radio.audioService == null) {
                    int playlistCount = radio.playlist.size();
                    // Each loop checks isCancelled, so onStop's cancel ends the pass between
                    // items.
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.audioCacheService.contains(uri) && radio.audioCacheService.getItem(uri).stale
                                    && !(hasAccess && radio.cachedFileExists(uri))) {
                                radio.audioCacheService.delete(uri);
                                initiallyChanged = true;
                            }
                        }
                    }
                } else {
                    // The service's current item matters only when the service plays this same
                    // list; otherwise the empty item stands in, so nothing is treated as current.
                    boolean currentPlaylistActive = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem currentItem = currentPlaylistActive ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = radio.playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = false;
                            // An item is current when its uri matches the service item's uri after
                            // normalising, ignoring case; any null uri means it is not current.
                            if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                String normalizedCurrentUri = AudioItem.normalize(item.uri);
                                String normalizedCurrentItemUri = AudioItem.normalize(currentItem.uri);
                                isCurrent = normalizedCurrentUri.equalsIgnoreCase(normalizedCurrentItemUri);
                            }
                            if (radio.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                if (cacheItem.stale && !(hasAccess && radio.cachedFileExists(uri))) {
                                    radio.audioCacheService.delete(uri);
                                    initiallyChanged = true;
                                }
                                CacheItem.ItemType cacheItemType = cacheItem.state;
                                // Queued entries start downloading when caching is allowed, but
                                // only for downloadable items that are not live streams.
                                if (allowStoringOnCard && cacheItemType == CacheItem.ItemType.QUEUED) {
                                    if (item.isDownloadable() && !item.kind.isLive()) {
                                        radio.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                } else if (cacheItemType == CacheItem.ItemType.PLAYING || cacheItemType == CacheItem.ItemType.STREAMING) {
                                    if (!currentPlaylistActive || !isCurrent) {
                                        radio.audioCacheService.putItem(uri, CacheItem.ItemType.STOPPED);
                                        initiallyChanged = true;
                                    }
                                }
                            }
                            // The current item's entry takes the player's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped player leaves
                            // it as it is.
                            if (currentPlaylistActive && isCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.putItem(uri, CacheItem.ItemType.STREAMING);
                                        initiallyChanged = true;
                                    } else {
                                        radio.audioCacheService.putItem(uri, CacheItem.ItemType.PLAYING);
                                        initiallyChanged = true;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.putItem(uri, CacheItem.ItemType.PAUSED);
                                    initiallyChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return initiallyChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean serviceBound = false;

    /**
     * Connection to the playback service. On connect it takes the service from the binder,
     * refreshes the controls, restarts blinking for a paused player on this list, and reconciles
     * the two playlists.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service, and get() may return null, which is
            // why the code below keeps checking audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            // An empty service list gets this screen's list. A matching one replaces the local
            // field and the adapter's list, so the screen and the service share one instance. Any
            // other list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoplay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoplay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A refresh that was waiting for the service starts playback at the first track
                // now and clears the flag.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last value until onDestroy.
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Connection to the cache service; on connect it points the service at this screen's cache
     * file, as the comment below explains.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            AudioCacheService cacheService = audioCacheService;
            String storageName = "Radio22373_cache.dat";
            // A cache service with no storage yet opens this screen's file. One already using a
            // different file gets queuedLoadName set to this name and is handed its previous name
            // for the switch. One already on this file has queuedLoadName cleared.
            if (storageName.length() > 0) {
                if (cacheService.loadedName == null || cacheService.loadedName.length() == 0) {
                    cacheService.loadCache(storageName);
                } else {
                    if (!storageName.equals(cacheService.loadedName)) {
                        cacheService.queuedLoadName = storageName;
                        String previousStorageName = cacheService.loadedName;
                        cacheService.saveCache(previousStorageName);
                    } else {
                        cacheService.queuedLoadName = "";
                        // No load is requested in this branch, so the sync is started directly
                        // instead of waiting for a LOADED broadcast.
                        startCacheSync();
                    }
                }
            }
        }

        // Clears the bound flag and this screen's cacheStore reference; audioCacheService itself
        // stays set.
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStore = null;
        }
    };

    /**
     * Brings the cache entries in line with the list and the player, once the cache file is
     * loaded (a load replaces the entries); onStop cancels it.
     */
    private void startCacheSync() {
        // Each call starts a new task and replaces the field, so only the newest task can be
        // canceled by onStop.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.radio = Radio22373.this;
        cacheSyncTask.execute();
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private CacheStore cacheStore;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * Looks up the time label lazily and skips the text when the layout has no such view.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Makes the track at trackIndex current and asks the service to play it. The item is read from
     * the adapter's playlist, and nothing is sent when that item or the service is missing. The
     * service gets this list and a play intent with TRACK_INDEX through startService, so playback
     * does not depend only on the binding.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoplay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app246205.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi set the title again, because
            // it calls setTrackTitle only while trackTitleView is null.
            trackTitleView = null;
            // When no binding exists yet, binding now makes the connection refresh the controls;
            // otherwise they are refreshed right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Stores the text in statusText, so it survives recreation and the stop check can compare it,
     * then shows it when the view exists.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Mirrors playback broadcasts in the controls. Every action is ignored unless the service
     * plays this screen's list (isPlaybackActive).
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaybackActive()) {
                if ("com.mivorio.dev137436.app246205.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev137436.app246205.extra.STATE");
                    // The STATE extra must name a PlayerState constant; valueOf throws for an
                    // unknown name or a missing extra.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets the bar and time to the start.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getCurrentTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets progress and shows play. The title is blanked unless it
                        // is already the no_track text.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused shows play and makes the time label blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list, so the row markers follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev137436.app246205.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position goes to the bar, when it exists, and to the label as formatted
                    // time, in the same units as the bar's maximum set from the duration.
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.mivorio.dev137436.app246205.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        int pos = intent.getIntExtra("com.mivorio.dev137436.app246205.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev137436.app246205.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev137436.app246205.extra.NOW_PLAYING_TEXT");
                    // Missing or empty text shows no_track. New text is blanked while the service
                    // is stopped and the title shows something other than no_track.
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if (!"com.mivorio.dev137436.app246205.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev137436.app246205.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message leaves it as it is.
                    String message = intent.getStringExtra("com.mivorio.dev137436.app246205.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Chooses the control colour and applies it. A colour of -1 means the toolbar_theme
     * attribute's colour, and if that attribute does not resolve the previous value, initially
     * 0xdfffffff, stays. The colour tints the play, pause and stop icons with SRC_IN, which
     * recolours each icon's opaque pixels, and colours the title and time text.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int tmpResid = ThemeHelper.resolveThemeRes(Radio22373.this, R.attr.toolbar_theme);
            if (tmpResid != 0) {
                Context themedContext = ThemeHelper.getThemedContext(Radio22373.this, tmpResid);
                toolbarThemeColor = ThemeHelper.getColor(themedContext);
            }
        } else {
            toolbarThemeColor = color;
        }
        toolbarTintColor = toolbarThemeColor;
        // The tint colour is derived from the theme colour through the same themed context and is
        // kept in toolbarTintColor.
        int tmpResid = ThemeHelper.resolveThemeRes(Radio22373.this, R.attr.toolbar_theme);
        if (tmpResid != 0) {
            Context themedContext = ThemeHelper.getThemedContext(Radio22373.this, tmpResid);
            toolbarTintColor = ThemeHelper.getTintColor(themedContext, toolbarThemeColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarThemeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(toolbarThemeColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Hands a freshly loaded playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Compares the screen's list with the service's list field by field. When they
                // differ, the new list must be isSameAs the service's list, or the service keeps
                // its own list and nothing else changes.
                Playlist.resetCurrentTracker();
                Playlist current = playlist;
                boolean sameServicePlaylists;
                if (current == servicePlaylist) {
                    sameServicePlaylists = true;
                } else if (current instanceof Playlist) {
                    sameServicePlaylists = ObjectUtils.equals(servicePlaylist.sourceKey, current.sourceKey) && ObjectUtils.equals(servicePlaylist.playOrderSetting, current.playOrderSetting) && ObjectUtils.equals(servicePlaylist.expandMode, current.expandMode) && ObjectUtils.equals(servicePlaylist.folder, current.folder) && ObjectUtils.equals(servicePlaylist.playOrder, current.playOrder) && ObjectUtils.equals(servicePlaylist.shuffleSeed, current.shuffleSeed) && ObjectUtils.equals(servicePlaylist.repeatMode, current.repeatMode) && ObjectUtils.equals(servicePlaylist.sourceType, current.sourceType) && ObjectUtils.equals(servicePlaylist.items, current.items) && ObjectUtils.equals(servicePlaylist.owner, current.owner);
                } else {
                    sameServicePlaylists = false;
                }
                if (!sameServicePlaylists) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentTrackItemIndex = servicePlaylist.getCurrentIndex();
                    boolean trackFound = currentTrackItemIndex != -1 && AudioItem.isSame(servicePlaylist.getItem(currentTrackItemIndex), audioService.getCurrentItem());
                    if (!trackFound) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        currentTrackItemIndex = -1;
                        if (currentTrackItem != null) {
                            if (newPlaylist.items != null) {
                                int count = newPlaylist.items.size();
                                for (int i = 0; i < count; i++) {
                                    if (currentTrackItem.equals(newPlaylist.items.get(i))) {
                                        currentTrackItemIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (currentTrackItemIndex == -1) {
                                String currentTrackUri = currentTrackItem.uri;
                                if (newPlaylist.items != null && currentTrackUri != null) {
                                    int count = newPlaylist.items.size();
                                    for (int i = 0; i < count; i++) {
                                        if (currentTrackUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            currentTrackItemIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Only a valid index is applied; -1 (not found) leaves the new list's current
                    // track as it was.
                    int nextTrackIndex = currentTrackItemIndex;
                    if (newPlaylist.isValidIndex(nextTrackIndex)) {
                        newPlaylist.setCurrentIndex(nextTrackIndex);
                    }
                }
                // The new list takes the player's state before being handed to the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the playlist manager's broadcasts: loaded, not loaded, expanded and error. Saved is
     * ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Worked out before the list is replaced. It is false without a service or when the
            // service holds a different list, and true when the service has no list; so it is true
            // only with a non-null service, which the later setPlaylist call needs.
            boolean serviceUsesPlaylist = true;
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app246205.Radio22373.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceUsesPlaylist = false;
                }
                // Repeat is always OFF after a load, and the play order comes from
                // getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getPlaylistMode();
                // The manager hands the loaded list over through its static current playlist; null
                // means nothing is replaced.
                Playlist newPlaylist = Radio22373_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    // The freshly loaded list is written back to the file through the manager.
                    savePlaylist();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev137436.app246205.Radio22373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app246205.Radio22373.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceUsesPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getPlaylistMode();
                Playlist newPlaylist = Radio22373_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if (!"com.mivorio.dev137436.app246205.Radio22373.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev137436.app246205.Radio22373.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev137436.app246205.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    // Only ERROR_EXPANDING needs handling here, to stop the spinner.
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the bar and the time once and reposts itself one second later while the service is
     * playing, so the loop ends when playback stops and updatePlaybackUi starts it again. A
     * position of -1 shows "0:00", and the bar is given -1, which ProgressBar clamps to its start.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curPos = audioService.getPosition();
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText(TimeFormatter.format(curPos));
                    } else {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int curPos = audioService.getPosition();
                    if (curPos != -1) {
                        setCurrentTimeText(TimeFormatter.format(curPos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Rebuilds the playlist from resources. A new empty list is configured with this screen's key,
     * automatic expansion, the stored play order, repeat OFF and this class as owner, and is
     * handed to the manager statically. The manager is then told to fill it from the four track
     * arrays and save the result to the JSON file. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app246205.Radio22373.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio22373_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio22373/radio_playlist_246205_137436_22373";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playOrderSetting = getPlaylistMode();
        expander.repeatSetting = Playlist.RepeatMode.OFF;
        expander.owner = getClass().getName();
        Playlist thePlaylist = expander.build();
        Radio22373_PlaylistManager.setCurrentPlaylist(thePlaylist);

        intent.putExtra("com.mivorio.dev137436.app246205.PlaylistManager.extra.FILES_RES_ID", R.array.Radio22373_track_files);
        intent.putExtra("com.mivorio.dev137436.app246205.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio22373_track_titles);
        intent.putExtra("com.mivorio.dev137436.app246205.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio22373_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app246205.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio22373_track_types);
        intent.putExtra("com.mivorio.dev137436.app246205.PlaylistManager.extra.FILENAME", "Radio22373_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app246205.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Attaches the current playlist to the list view, creating the adapter on first use. It then
     * scrolls to the saved "listIndex" and, when a refresh is pending and the service is bound,
     * may start playback.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) playlistAdapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int lastIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
            // The saved current track becomes the list's when it has none, as after a new start.
            int currentTrack = prefs.getInt("currentTrack", -1);
            if (playlist != null && playlist.getCurrentIndex() == -1 && playlist.isValidIndex(currentTrack)) {
                playlist.setCurrentIndex(currentTrack);
            }
        }
        if (refreshPending && playlist != null && audioService != null) {
            boolean sameServicePlaylists = playlist.isSameAs(audioService.getPlaylist());
            // A refresh starts track 0 only when the player is stopped, or paused on a different
            // list, so ongoing playback of this list is not restarted.
            boolean doPlay = audioService.isStopped() || (audioService.isPaused() && !sameServicePlaylists);
            if (doPlay) {
                playTrackAt(0);
            }
            refreshPending = false;
        }
    }

    /**
     * The order setPlaylistMode stored under PLAYLIST_MODE; without one, the list's or the
     * service's order, else SEQUENTIAL.
     */
    private Playlist.PlayOrder getPlaylistMode() {
        String storedMode = getSharedPreferences("com.mivorio.dev137436.app246205.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        // Only setPlaylistMode writes this key, always with a constant's name, so valueOf finds a
        // match.
        Playlist.PlayOrder playOrder = storedMode != null ? Playlist.PlayOrder.valueOf(storedMode) : null;
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.playOrder;
            } else {
                if (audioService != null) {
                    playOrder = audioService.getPlayOrder();
                } else {
                    playOrder = Playlist.PlayOrder.SEQUENTIAL;
                }
            }
        }
        return playOrder;
    }

    /**
     * Saves the first fully visible row (0 when none is), plus the list's player state and current
     * track, to this screen's preferences. commit writes synchronously, so the values are on disk
     * when onPause returns.
     */
    private void savePlaylistPosition() {
        if (layoutManager == null) return;
        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == -1) pos = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", pos);
                if (playlist != null) {
                    String key = "playerState";
                    editor.putString(key, playlist.playerState.name());
                    key = "currentTrack";
                    editor.putInt(key, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service plays this screen's list; receivers and button states check it,
     * so another screen's playback is not mirrored here.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Since Android 6.0, writing system settings such as the ringtone needs a grant from the user;
     * older releases need none.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Cancels the pending blink post, clears the timer's flag and leaves the time label visible.
     * It does nothing until the label has been found.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            BlinkTimer timer = blinkTimer;
            timer.host.removeCallbacks(timer.blinkRunnable);
            timer.blinking = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False only when the device reports no phone radio; a missing TelephonyManager counts as
     * having one. The ringtone option and setRingtone depend on it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Before the menu exists, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Puts the bar and the label back to the start, looking up the bar if needed.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Syncs the controls with the service, but only when it plays this screen's list. With a
     * current track, it sets the title if none is shown yet, sizes the bar, shows the position and
     * starts the one-second progress loop while playing. Without one, the time shows "0:00". The
     * play and pause buttons follow the playing state in both cases.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasCurrent()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // Positions are in ms: the bar spans the track, and stays empty for a stream.
                    seekBar.setMax(Math.max(audioService.getDuration(), 0));
                }
                int curPos = audioService.getPosition();
                if (curPos != -1) {
                    setCurrentTimeText(TimeFormatter.format(curPos));
                } else {
                    setCurrentTimeText("0:00");
                }
                // Each call that finds the player playing posts the updater again, one second
                // later.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current list to the manager statically and asks it to save it to the JSON file
     * that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app246205.Radio22373.PlaylistManager.action.SAVE", null, this, Radio22373_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app246205.PlaylistManager.extra.FILENAME", "Radio22373_playlist.json");
        Radio22373_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The blinking flag ensures that at most one blink post is scheduled at a time; the post runs
     * after the timer's interval.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            BlinkTimer timer = blinkTimer;
            if (!timer.blinking) {
                timer.host.postDelayed(timer.blinkRunnable, timer.interval);
                timer.blinking = true;
            }
        }
    }

    /**
     * Gates for the sound and share context-menu entries and the share action; each starts false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareVisible = false;

    /**
     * A tap on a row plays that track; negative indexes are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    /**
     * Builds a row's context menu. Each entry's item id is the row index, and its group id selects
     * the action that onContextItemSelected performs. An invalid index gives no menu. A null item
     * gets a generic header and no info entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) return;
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_DETAIL, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                    if (canWriteSettings()) {
                        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                            ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                        }
                    } else {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio22373_activity_title);
        // The controls are inflated from radio_controls into the music_controls stub.
        ViewStub controlStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id the inflated controls have in their own layout.
            controlStub.setInflatedId(View.NO_ID);
            View inflatedView = controlStub.inflate();
            if (inflatedView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because the list view is used without a null
        // check from here on.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showTrackInfo = false;
        // Finds this class among the configured names: an entry "Radio22373" matches when the
        // package name plus "." plus the entry equals the class name.
        if (activityIndex == -1) {
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String activityClassName = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int count = activityClasses.length;
            int index = -1;
            for (int i = 0; i < count; i++) {
                if (activityClassName.equals(packagePrefix + activityClasses[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        if (savedInstanceState != null) {
            String key = "ShowingTrackInfo";
            showTrackInfo = showingTrackInfo = savedInstanceState.getBoolean(key);
            key = "LastBad7Html";
            lastBadHtml = savedInstanceState.getString(key);
            key = "GettingTrackInfo";
            pendingTrackItem = savedInstanceState.getParcelable(key);
            // A fetch that was still pending also counts as showing info, so the playlist is then
            // loaded without an age limit.
            showTrackInfo = pendingTrackItem != null ? true : showTrackInfo;
            key = "TrackInfoTitle";
            trackInfoTitle = savedInstanceState.getString(key);
            key = "TrackInfoAlbum";
            trackInfoAlbum = savedInstanceState.getString(key);
            key = "TrackInfoArtist";
            trackInfoArtist = savedInstanceState.getString(key);
            key = "TrackInfoYear";
            trackInfoYear = savedInstanceState.getString(key);
            key = "TrackInfoShoutcast";
            trackInfoShoutcast = savedInstanceState.getString(key);
            key = "TrackInfoDescription";
            trackInfoDescription = savedInstanceState.getString(key);
            key = "TrackInfoScrollY";
            trackInfoScrollY = savedInstanceState.getInt(key, 0);
            key = "StatusText";
            statusText = savedInstanceState.getString(key);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            key = "StartProgressWhenActionReady";
            startProgressWhenReady = savedInstanceState.getBoolean(key);
            key = "NeedRefreshAction";
            needRefreshAction = savedInstanceState.getBoolean(key);
            key = "PlaylistIsExpandable";
            playlistExpandable = savedInstanceState.getBoolean(key);
        }
        refreshPending = false;
        // When the manager is idle, a saved list is loaded with a one-day age limit of 86,400,000
        // ms, which still fits in an int, or with 0 when the info dialog is being restored.
        // Without a saved list, a fresh one is built here and attached at once.
        if (!Radio22373_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || showTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio22373/radio_playlist_246205_137436_22373";
                Playlist.PlaylistExpander configured = expander.withContext(this);
                configured.expandMode = Playlist.ExpandMode.AUTOMATIC;
                configured.playOrderSetting = getPlaylistMode();
                configured.repeatSetting = Playlist.RepeatMode.OFF;
                configured.owner = getClass().getName();
                playlist = configured.build();
                setupPlaylistAdapter();
            }
        } else {
            // While the manager is busy, its broadcast will deliver the list. A first start only
            // decides whether the refresh action is shown, and a running expansion shows the
            // spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSavedPlaylist(this);
                needRefreshAction = playlistExpandable;
            }
            if (Radio22373_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        SessionHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks for the theme's toolbar colour until onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    private int toolbarThemeColor = 0xdfffffff;
    private int toolbarTintColor = 0xdfffffff;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Ids for the managed dialogs that showDialog and removeDialog use.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids. The group picks the action in onContextItemSelected, while the item
     * id carries the track index.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private final static int MENU_GROUP_DETAIL = 6;
    private final static int MENU_GROUP_CACHE_AND_PLAY = 11;
    private final static int MENU_GROUP_CACHE = 12;
    private final static int MENU_GROUP_CACHE_CANCEL = 13;
    private final static int MENU_GROUP_PLAY = 14;
    private final static int MENU_GROUP_PLAY_STREAMING = 15;
    private final static int MENU_GROUP_PAUSE = 16;
    private final static int MENU_GROUP_STOP = 17;
    private final static int MENU_GROUP_DOWNLOAD = 18;
    private final static int MENU_GROUP_DELETE = 19;

    private boolean hasChangedHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        // Setting a sound needs two grants in turn: write-settings first, through
                        // the system screen when missing, then storage.
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, index);
                        } else {
                            requestSettingsPermission(1, index);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, index);
                        } else {
                            requestSettingsPermission(2, index);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, index);
                        } else {
                            requestSettingsPermission(3, index);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                // An empty label falls back to the listening_to text built with
                                // this activity's configured name.
                                String title = formatTrackLabel(trackItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, ActivityNames.getName(this, activityIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_GROUP_DETAIL:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // Only records the item and shows the progress dialog; onPrepareDialog
                            // starts the actual fetch.
                            pendingTrackItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        // Only downloadable tracks that are not live are cached. A bound service
                        // starts the download directly; otherwise a DOWNLOAD intent with AUTOPLAY
                        // starts the cache service. Both ways carry the play-when-done choice:
                        // true here, false for plain caching below.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.kind.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri, false, true);
                            } else {
                                Intent enqueueIntent = new Intent("com.mivorio.dev137436.app246205.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                enqueueIntent.putExtra("com.mivorio.dev137436.app246205.extra.FROM_URI", trackItem.uri);
                                enqueueIntent.putExtra("com.mivorio.dev137436.app246205.extra.AUTOPLAY", true);
                                startService(enqueueIntent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CACHE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.kind.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri, false, false);
                            } else {
                                Intent enqueueIntent = new Intent("com.mivorio.dev137436.app246205.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                enqueueIntent.putExtra("com.mivorio.dev137436.app246205.extra.FROM_URI", trackItem.uri);
                                enqueueIntent.putExtra("com.mivorio.dev137436.app246205.extra.AUTOPLAY", false);
                                startService(enqueueIntent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_CANCEL:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            AudioCacheService cache = audioCacheService;
                            String trackUrl = trackItem.uri;
                            // Only an entry that is downloading gets a CANCEL intent, sent to
                            // FileDownloader from the cache service's context. Queued and other
                            // entries are left alone.
                            if (cache.cacheStore != null && trackUrl != null && trackUrl.length() > 0) {
                                CacheItem.ItemType trackState = cache.cacheStore.getType(trackUrl);
                                if (trackState != CacheItem.ItemType.QUEUED) {
                                    if (trackState == CacheItem.ItemType.DOWNLOADING) {
                                        Intent cancelIntent = new Intent("com.mivorio.dev137436.app246205.FileDownloader.action.CANCEL", null, cache.getApplicationContext(), FileDownloader.class);
                                        cancelIntent.putExtra("com.mivorio.dev137436.app246205.extra.FROM_URI", trackUrl);
                                        cache.startService(cancelIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case MENU_GROUP_PLAY:
                    playTrackAt(index);
                    break;
                case MENU_GROUP_PLAY_STREAMING:
                    playTrackAt(index);
                    break;
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service plays this list and the row is
                        // selectable.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoplay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean sameServicePlaylists = playlist.isSameAs(audioService.getPlaylist());
                        boolean doIt = sameServicePlaylists && playlist.isSelectable(index);
                        if (doIt) {
                            audioService.playerType = 3;
                            audioService.setAutoplay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD:
                    if (audioService != null && playlist != null) {
                        boolean sameServicePlaylists = playlist.isSameAs(audioService.getPlaylist());
                        boolean doIt = sameServicePlaylists && playlist.isSelectable(index);
                        if (doIt) {
                            audioService.playerType = 3;
                            audioService.setAutoplay(false);
                            // When the service plays this list, its current track is cleared
                            // before the download starts. Otherwise the download starts only when
                            // the cache service is bound, and the list is redrawn only after a
                            // download was started.
                            audioService.clearCurrent();
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(playlist.getUri(index), false, false);
                            }
                            doIt = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.startDownload(playlist.getUri(index), false, false);
                            doIt = true;
                        }
                        if (doIt) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // A bound cache service deletes the entry directly; otherwise a DELETE
                            // intent starts the service with the uri.
                            if (audioCacheService != null) {
                                audioCacheService.delete(trackItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev137436.app246205.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev137436.app246205.extra.FROM_URI", trackItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Closing the info dialog by OK or by cancel clears showingTrackInfo, so
                        // it is not restored after recreation.
                        public void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch, forgets the item and
                // removes the dialog so it is created fresh next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share:
                // Share text prefers the service's current title, skipping the no_track text, plus
                // the uri for items named by it. Next comes the list's current item, then this
                // activity's configured name.
                String trackTitle = "";
                if (audioService != null && audioService.hasCurrent()) {
                    String serviceTitle = audioService.getCurrentTitle();
                    if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, serviceTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isNamedByUri()) {
                        if (trackTitle.length() > 0) trackTitle += " ";
                        trackTitle += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = formatTrackLabel(playlist.getCurrentItem());
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, ActivityNames.getName(Radio22373.this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
                    // The scroll position is saved before expanding, so setupPlaylistAdapter can
                    // scroll back to it when the new list arrives.
                    savePlaylistPosition();
                    expandPlaylist();
                break;
            case R.id.shuffle_mode_on:
                    setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                    handled = false;
                break;
            case R.id.shuffle_mode_off:
                    setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only with a playlist; without one they go to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                // Scrolls to the current track when it is valid; otherwise a toast says there is
                // none.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()) && layoutManager != null) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            default:
                handled = false;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(trackInfoTitle);
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a post, after the dialog has laid out
                        // its text, so that scrollTo has room to move.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // With no pending item, the progress dialog is removed through a post, which runs
            // after this prepare call has returned.
            AudioItem trackItem = pendingTrackItem;
            if (trackItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            } else {
                final AudioItem item = trackItem;
                // Live streams are fetched by MetadataFetchTask unless their uri equals
                // lastBadHtml, in which case ItemInfoRunnable is posted instead. Other tracks use
                // MetadataLoader for bundled assets or RemoteMetadataTask for remote files.
                boolean isRemote = trackItem.kind.isLive();
                if (isRemote) {
                    if (hasChangedHtml(item.uri)) {
                        pendingTrackItem = item;
                        final OnPlaybackFetchedListener fetchListener = new OnPlaybackFetchedListener() {
                            public void onPlaybackFetched(boolean canceled, String title, PlaybackItem playback) {
                                // A canceled fetch remembers its title in lastBadHtml, clears the
                                // task state and removes the progress dialog. A completed one goes
                                // on to showTrackInfo.
                                if (canceled) {
                                    if (title != null) {
                                        lastBadHtml = title;
                                    }
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            }
                                        });
                                    }
                                } else {
                                    showTrackInfo(item, playback);
                                }
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(fetchListener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else if (handler != null) {
                        handler.post(new ItemInfoRunnable(this, item));
                    }
                } else {
                    pendingTrackItem = item;
                    final RemoteMetadataTask.MetadataListener mdListener = new RemoteMetadataTask.MetadataListener() {
                        public void metadataRetrieved(boolean canceled, final AudioItem info) {
                            // The remote listener removes the progress dialog in every case and
                            // shows the info dialog only when a result arrived and nothing was
                            // canceled. Album, artist and year come from the result; the
                            // description comes from the playlist item.
                            final boolean found = !canceled && info != null;
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        if (found) {
                                            trackInfoTitle = info.title;
                                            trackInfoAlbum = info.album;
                                            trackInfoArtist = info.artist;
                                            trackInfoYear = info.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    }
                                });
                            }
                        }
                    };
                    // Bundled assets are opened from the assets folder, prefixed with the playlist
                    // folder when one is set: folder "music" and URI "a.mp3" give "music/a.mp3".
                    // If the file cannot be opened, the request is dropped, the progress dialog
                    // removed and a toast tells so.
                    if (item.isAsset()) {
                        MetadataLoader infoTask = new MetadataLoader(new AssetInfoCallback(this, item));
                        this.trackInfoTask = infoTask;
                        try {
                            String assetName = item.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                assetName = folderName + "/" + assetName;
                            }
                            infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFailedRunnable(this));
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(mdListener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                break;
            case 2:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                break;
            case 3:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            SessionHelper.resumeAds();
            PlaylistStatus status = Radio22373_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long minAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(minAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained for a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app246205.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app246205.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside; its connection opens this screen's cache file.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev137436.app246205.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app246205.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app246205.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app246205.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app246205.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app246205.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app246205.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app246205.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app246205.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app246205.Radio22373.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app246205.Radio22373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app246205.Radio22373.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app246205.Radio22373.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app246205.Radio22373.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    private boolean blinkOn = false;

    /**
     * Each run flips the time label between visible and invisible, starting with invisible; it
     * does nothing while the label has not been found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio22373_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A requested bind counts too: the connection was registered with bindService, so it must
        // be unbound even if it never connected.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the repeat mode to the service and to this list, stores its name under REPEAT_MODE
     * in the shared "AudioActivity" preferences, and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app246205.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String key = "REPEAT_MODE";
                editor.putString(key, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the play order to this list and to the service's list, and stores its name under
     * PLAYLIST_MODE, where getPlaylistMode finds it later.
     */
    private void setPlaylistMode(Playlist.PlayOrder playlistOrderMode, String message) {
        if (playlist != null) {
            playlist.playOrder = playlistOrderMode;
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.playOrder = playlistOrderMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app246205.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String key = "PLAYLIST_MODE";
                editor.putString(key, playlistOrderMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses one Toast, so messages from quick repeated taps replace each other instead of piling
     * up.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Last step of setting a sound: it needs mounted external storage, a playlist and a valid
     * item. Live streams are refused, and so are ringtones on devices without telephony, each with
     * a toast. Otherwise SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.kind.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev137436.app246205.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev137436.app246205.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev137436.app246205.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Readable name of a RingtoneManager type for messages; any type other than alarm,
     * notification or ringtone throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * First step when write-settings is missing. It stores the pending request, and on OK opens
     * the system write-settings screen for this package with request code 50, which
     * onActivityResult answers. Any other button or a cancel drops the request.
     */
    private void requestSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev137436.app246205"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Shows a message with OK and Cancel. The caller's listener receives both buttons and tells
     * them apart by which; the cancel listener covers back or outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener);
        // negative "cancel" button sharing the same click listener
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and the service plays
     * this screen's list, play otherwise. The buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showState = isPlaying && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showState) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showState) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app246205.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app246205.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else {
                if (id == R.id.pause) {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                } else if (id == R.id.stop) {
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                } else if (id == R.id.prev) {
                    // While the service plays this list, previous and next are sent to it.
                    // Otherwise only the list's own current index moves, and the rows are redrawn
                    // to show it.
                    if (isPlaybackActive()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (id == R.id.next) {
                    if (isPlaybackActive()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (id == R.id.indicator_shuffle) {
                    // Any order other than SEQUENTIAL counts as shuffled, so the toggle switches
                    // it to SEQUENTIAL.
                    if (getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL) {
                        setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    // The cycle goes on from the list's current mode: OFF, ONE_TRACK, ALL_TRACKS.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // Without a playlist the mode counts as OFF, so a tap still stores ONE_TRACK
                    // in the preferences and the service.
                    switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

}
