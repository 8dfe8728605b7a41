/*
 * Holds an ordered track list with a position in it and the rules for moving through it. The
 * private constructor reads the settings, metadata and options maps into typed fields; the play
 * order, repeat mode, player state and current index can change later. Each move builds an index
 * order, shuffled by a fixed seed, and steps through it, wrapping only under ALL_TRACKS. A
 * process-wide tracker remembers the last current item for a source key, so a list rebuilt from
 * that key resumes on it.
 */
package com.mivorio.dev137436.app246205;

import android.content.ContentResolver;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * A list of AudioItems with a current index, a play order and a repeat mode. PlaylistExpander
 * makes an empty list from its settings, Expander fills one with tracks from the track arrays,
 * and PlaylistFile saves and reads one.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum PlayOrder {SEQUENTIAL, SHUFFLE}

    /**
     * AUTOMATIC: the manager service fills the list from the track arrays.
     */
    public enum ExpandMode {AUTOMATIC}

    /**
     * MANUAL is a press on next; AUTOMATIC is the end of a track, where ONE_TRACK repeats it.
     */
    public enum AdvanceMode {MANUAL, AUTOMATIC}

    /**
     * Key and item last made current. A list made later from the same key starts on that item.
     */
    private static String trackedKey;
    /**
     * Static and guarded by the class lock through the synchronized helpers, so lists on different
     * threads share one tracker.
     */
    private static AudioItem trackedItem;

    public final String id;
    public final String name;
    /**
     * The expand mode, play order and repeat mode the list was made with.
     */
    public final Map<String, String> settings;
    /**
     * Source key and type, owner and asset folder.
     */
    public final Map<String, String> metadata;
    /**
     * Values carried along with the list through expanding and saving.
     */
    public final Map<String, String> extras;
    /**
     * The shuffle seed.
     */
    public final Map<String, String> options;
    /**
     * The very list passed in, not a copy; a PlaylistFile made from this list shares it too.
     */
    public final List<AudioItem> items;

    public final String sourceKey;
    public final String sourceType;
    public final String owner;
    /**
     * Asset items are read from assets/folder/uri.
     */
    public final String folder;
    public final ExpandMode expandMode;
    /**
     * The order the list was made with; playOrder starts from it and may be changed later.
     */
    public final PlayOrder playOrderSetting;
    /**
     * Parsed from options; a missing or non-numeric value throws NumberFormatException in the
     * constructor.
     */
    public final long shuffleSeed;

    public PlayOrder playOrder;
    public RepeatMode repeatMode;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 or a valid index; setCurrentIndex accepts any value, and an out-of-range one makes
     * getCurrentItem return null.
     */
    private int currentIndex;

    private Playlist(String id, String name, Map<String, String> settings, Map<String, String> metadata,
                     Map<String, String> extras, Map<String, String> options, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.settings = settings;
        this.metadata = metadata;
        this.extras = extras;
        this.options = options;
        this.items = items;
        sourceKey = metadata.get("key");
        sourceType = metadata.get("type");
        owner = metadata.get("owner");
        folder = metadata.get("folder");
        // valueOf throws on a missing or unknown name, so every settings map needs expandMode,
        // playOrder and repeat.
        expandMode = ExpandMode.valueOf(settings.get("expandMode"));
        playOrderSetting = PlayOrder.valueOf(settings.get("playOrder"));
        playOrder = playOrderSetting;
        repeatMode = RepeatMode.valueOf(settings.get("repeat"));
        shuffleSeed = Long.parseLong(options.get("shuffleSeed"));
        // Starts on the tracked item when this list has the tracked key; otherwise -1, meaning no
        // current track.
        currentIndex = trackedIndex(sourceKey, items);
    }

    public Playlist(PlaylistFile file, Context context) {
        this(file.id, file.name, file.settings, file.metadata, file.extras, file.options, file.items);
    }

    /**
     * True when the app keeps its playlist in a saved file (bool saved_playlist). The screen then
     * has the manager load it, and expand and save it when no fresh file is there.
     */
    public static boolean hasSavedPlaylist(Context context) {
        return context.getResources().getBoolean(R.bool.saved_playlist);
    }

    /**
     * Forgets the tracked item, so the next list built starts with no current track.
     */
    public static synchronized void resetCurrentTracker() {
        trackedKey = null;
        trackedItem = null;
    }

    private static synchronized void track(String key, AudioItem item) {
        trackedKey = key;
        trackedItem = item;
    }

    private static synchronized int trackedIndex(String key, List<AudioItem> items) {
        // Matches only when the key equals the tracked one, so a null key never resumes; isSame
        // decides which item matches.
        if (trackedItem != null && key != null && key.equals(trackedKey)) {
            for (int i = 0; i < items.size(); i++) {
                if (AudioItem.isSame(items.get(i), trackedItem)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * -1 when there is no current track.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Also records this list's key and item for later lists; an invalid index records a null item,
     * which stops later lists from resuming.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
        track(sourceKey, getItem(index));
    }

    /**
     * Only the current track can be paused, stopped or swapped for its download.
     */
    public boolean isSelectable(int index) {
        // Example: with current index 2, isSelectable(2) is true and isSelectable(3) false; with
        // -1, no index is selectable.
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * The same list: this one, or one made from the same source key.
     */
    public boolean isSameAs(Playlist other) {
        // Two different lists with null keys are never the same.
        return other == this || (other != null && sourceKey != null && sourceKey.equals(other.sourceKey));
    }

    /**
     * Moves to the track before in the play order. Only ALL_TRACKS wraps from the first to the
     * last. False when there is none.
     */
    public boolean previous() {
        return move(-1);
    }

    /**
     * Moves to the next track in the play order. At the end of a track ONE_TRACK stays on it;
     * only ALL_TRACKS wraps from the last to the first. False when there is none to play.
     */
    public boolean advance(AdvanceMode mode) {
        // Only an automatic advance repeats one track; a press on next still moves on. With no
        // current track it falls through to move.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return move(1);
    }

    private boolean move(int step) {
        int count = items.size();
        // Rebuilt on each call; with the fixed seed the shuffled order comes out the same every
        // time for a given size.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < count; i++) {
            order.add(i);
        }
        // The seed keeps one shuffled order for the list, so previous undoes advance.
        if (playOrder == PlayOrder.SHUFFLE) {
            Collections.shuffle(order, new Random(shuffleSeed));
        }
        // indexOf gives -1 when the current index is -1, so a step of +1 lands on position 0, the
        // first track in play order, while -1 goes to -2 and out of range.
        int position = order.indexOf(currentIndex) + step;
        if (position < 0 || position >= count) {
            // An empty list returns false even under ALL_TRACKS, so order.get is never called on
            // an empty order.
            if (repeatMode != RepeatMode.ALL_TRACKS || count == 0) {
                return false;
            }
            // Example: 3 tracks under ALL_TRACKS, position 2 with step 1 gives 3, wrapped to 0;
            // position 0 with step -1 gives -1, wrapped to 2.
            position = step > 0 ? 0 : count - 1;
        }
        // Maps the play-order position back to an item index and records it for the tracker.
        setCurrentIndex(order.get(position));
        return true;
    }

    /**
     * Makes an empty list. The key reads "folder/name": "Radio22373/radio" gives the asset folder
     * "Radio22373" and the name "radio". Each build gets a new id and shuffle seed.
     */
    public static final class PlaylistExpander {
        /**
         * Must be set before build; a null key throws there.
         */
        public String key;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlayOrder playOrderSetting = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatSetting = RepeatMode.OFF;
        public String owner;

        public PlaylistExpander(Context context) {
            withContext(context);
        }

        /**
         * The owner becomes the context's class.
         */
        public PlaylistExpander withContext(Context context) {
            owner = context.getClass().getName();
            return this;
        }

        public Playlist build() {
            // -1 when there is no slash: the name is then the whole key and the folder is "". A
            // leading slash, index 0, also gives folder "" and the rest as the name.
            int slash = key.indexOf('/');
            Map<String, String> settings = new HashMap<String, String>();
            settings.put("expandMode", expandMode.name());
            settings.put("playOrder", playOrderSetting.name());
            settings.put("repeat", repeatSetting.name());
            Map<String, String> metadata = new HashMap<String, String>();
            metadata.put("key", key);
            metadata.put("type", ContentResolver.SCHEME_ANDROID_RESOURCE);
            metadata.put("owner", owner);
            metadata.put("folder", slash > 0 ? key.substring(0, slash) : "");
            Map<String, String> options = new HashMap<String, String>();
            // A fresh random seed, so two builds of the same key shuffle differently.
            options.put("shuffleSeed", Long.toString(new Random().nextLong()));
            return new Playlist(UUID.randomUUID().toString(), key.substring(slash + 1), settings, metadata,
                    new HashMap<String, String>(), options, new ArrayList<AudioItem>());
        }
    }

    /**
     * Fills a list with tracks; the settings, metadata, extras and options are set by the caller.
     * cancel may come from another thread.
     */
    public static final class Expander {
        public enum State {PENDING, RUNNING, DONE, CANCELLED}

        /**
         * volatile so the add loop sees, between tracks, a cancel made on another thread.
         */
        public volatile State state = State.PENDING;
        /**
         * All four maps must be set before build; the Playlist constructor throws when settings,
         * metadata or options are null or lack its keys.
         */
        public Map<String, String> settings;
        public Map<String, String> metadata;
        public Map<String, String> extras;
        public Map<String, String> options;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * One track per file, with the title, description and type (an AudioItem.Kind name) at
         * the same index. Stops at a cancel.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled expander stays cancelled; only PENDING moves to RUNNING.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // All four arrays are indexed together, so titles, descriptions and types need at
            // least files.length entries.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Artist, album and year are null for these tracks; an unknown type name throws
                // IllegalArgumentException.
                items.add(new AudioItem(titles[i], files[i], null, null, null, descriptions[i], AudioItem.Kind.valueOf(types[i])));
            }
            return this;
        }

        /**
         * Null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = State.DONE;
            return new Playlist(id, name, settings, metadata, extras, options, items);
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * A list as saved in app storage: JSON with the time it was written. state may be set to
     * CANCELLED from another thread.
     */
    public static final class PlaylistFile {
        public enum State {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        public volatile State state = State.PENDING;
        /**
         * When the list was written, in ms since the epoch.
         */
        public long timestamp;
        /**
         * Package-private so the Playlist constructor can read them; they stay null until read or
         * the copying constructor fills them.
         */
        String id;
        String name;
        Map<String, String> settings;
        Map<String, String> metadata;
        Map<String, String> extras;
        Map<String, String> options;
        List<AudioItem> items;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            // Stamped when the copy is made; write saves this value, not the time of writing.
            timestamp = System.currentTimeMillis();
            id = playlist.id;
            name = playlist.name;
            settings = playlist.settings;
            metadata = playlist.metadata;
            extras = playlist.extras;
            options = playlist.options;
            // Shares the list's maps and items, so later changes to the list show up in what is
            // written.
            items = playlist.items;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException, a broken one IOException. A cancel between
         * items ends the read early.
         */
        public void read(Context context, String filename) throws IOException {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // Opened before the try, so a missing file throws with the state already RUNNING, and
            // there is no stream to close.
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads the whole file into memory first, since JSONObject parses the full text at
                // once.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // getLong, getJSONObject and getJSONArray throw JSONException for a missing key,
                // which turns the read into FAILED.
                timestamp = json.getLong("timestamp");
                id = string(json, "id");
                name = string(json, "name");
                settings = map(json.getJSONObject("settings"));
                metadata = map(json.getJSONObject("metadata"));
                extras = map(json.getJSONObject("extras"));
                options = map(json.getJSONObject("options"));
                JSONArray array = json.getJSONArray("items");
                items = new ArrayList<AudioItem>();
                // A cancel mid-loop leaves items with only those read so far, and the state stays
                // CANCELLED instead of DONE.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    // string turns JSON null into Java null, matching how write stores null
                    // fields.
                    items.add(new AudioItem(string(item, "title"), string(item, "uri"), string(item, "artist"), string(item, "album"),
                            string(item, "year"), string(item, "description"), AudioItem.Kind.valueOf(item.getString("kind"))));
                }
                if (!isCancelled()) {
                    state = State.DONE;
                }
            } catch (JSONException e) {
                // Only JSON errors set FAILED; an IOException from the stream passes through with
                // the state left RUNNING.
                state = State.FAILED;
                throw new IOException(e);
            } finally {
                in.close();
            }
        }

        /**
         * Writes one UTF-8 JSON document with no length prefix; the stream is neither flushed nor
         * closed here, so the caller owns it.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : items) {
                    // Null fields become JSON null rather than being left out, so every key read
                    // asks for is present.
                    array.put(new JSONObject().put("title", value(item.title)).put("uri", value(item.uri))
                            .put("artist", value(item.artist)).put("album", value(item.album)).put("year", value(item.year))
                            .put("description", value(item.description)).put("kind", item.kind.name()));
                }
                // Key names must match those read looks up; timestamp, settings, metadata, extras,
                // options and items are required there.
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", value(id)).put("name", value(name))
                        .put("settings", json(settings)).put("metadata", json(metadata)).put("extras", json(extras))
                        .put("options", json(options)).put("items", array);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * JSONObject.put with a null value removes the key, so null is written as JSONObject.NULL
         * to keep the key present.
         */
        private static Object value(String s) {
            return s != null ? s : JSONObject.NULL;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            // isNull is true for both an absent key and a JSON null, so either one reads as null.
            return json.isNull(key) ? null : json.getString(key);
        }

        /**
         * Needs a non-null map; null values inside are written as JSON null.
         */
        private static JSONObject json(Map<String, String> map) throws JSONException {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                json.put(entry.getKey(), value(entry.getValue()));
            }
            return json;
        }

        private static Map<String, String> map(JSONObject json) throws JSONException {
            Map<String, String> map = new HashMap<String, String>();
            // Each value goes through string, so JSON null values come back as null entries.
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, string(json, key));
            }
            return map;
        }
    }
}
