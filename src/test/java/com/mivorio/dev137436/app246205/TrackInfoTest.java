/*
 * Drives the app's metadata tasks and ringtone service under Robolectric. AsyncTask work is held
 * on a paused executor and only runs when a test calls finish(), which then delivers the results
 * on the main looper. A local HTTP server on a free port serves a status page and a stream answer.
 * The shadow metadata retriever answers by data source, so no real media decoding takes place.
 * Every callback appends to one shared list, and each test reads its results back by position, in
 * arrival order.
 */
package com.mivorio.dev137436.app246205;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The track info lookups run as Radio22373 runs them, and the ringtone service started with its intent. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Prefix of the service's action and extra names; as a field it obscures any R class inside
     * this test, so resource ids can't be reached as R here.
     */
    private static final String R = "com.mivorio.dev137436.app246205.SetRingtoneService.";

    private Application app;
    private PausedExecutorService background;
    private HttpServer server;
    private String stream;
    /**
     * The /7.html handler reads this on every request, so a test may swap it before executing a
     * fetch. The first six comma fields are numbers, and the title keeps everything after the
     * sixth comma, so "Band - Song, live" survives whole.
     */
    private String page = "<html><body>3,1,9,100,2,128,Band - Song, live</body></html>";
    private DataSource source;
    /**
     * Shared sink for every callback in a test; indices follow the order in which results reach
     * the main looper.
     */
    private final List<Object> got = new ArrayList<Object>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        background = new PausedExecutorService();
        // Holds AsyncTask background work until runAll(), which is what lets a test cancel a task
        // before it has started.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Port 0 takes any free port; the real one is read back when the stream URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", ex -> {
            byte[] body = page.getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        // The stream answers with only an icy-genre header and no body (length -1), and the fetch
        // is expected to report that header as the genre.
        server.createContext("/live", ex -> {
            ex.getResponseHeaders().add("icy-genre", "Jazz");
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs the queued background work, then delivers the results on the main looper. */
    private void finish() {
        // Background work goes first: onPostExecute is only posted to the main looper once
        // doInBackground has run, so idling the looper first would deliver nothing.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The bundled track's descriptor, as Radio22373 opens it, and its data source for the host's retriever. */
    private AssetFileDescriptor tone() throws Exception {
        AssetFileDescriptor fd = app.getAssets().openFd("Radio22373/tone_a.wav");
        // The shadow retriever answers only for a data source equal to this descriptor, offset and
        // length. The tags set against it apply only if the loader hands the retriever the same
        // range.
        source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        return fd;
    }

    private MetadataFetchTask fetch() {
        return new MetadataFetchTask((canceled, title, playback) -> got.add(new Object[]{canceled, title, playback}));
    }

    private MetadataFetchTask.Callback callback() {
        return new MetadataFetchTask.Callback() {
            public void onItemLoaded(PlaybackItem item) {
                got.add(item);
            }

            public void onError(String url, int errorCode) {
                got.add(url + " " + errorCode);
            }
        };
    }

    @Test
    public void bundledTrackReportsItsTagsWithTheAlbumArtistForAMissingArtist() throws Exception {
        AssetFileDescriptor fd = tone();
        // Every tag but key 2 is set; with key 2 absent, the artist is expected to be key 13's
        // value, "v13".
        for (int key : new int[]{7, 13, 1, 8, 9, 6}) {
            ShadowMediaMetadataRetriever.addMetadata(source, key, "v" + key);
        }
        new MetadataLoader(got::add).execute(fd);
        finish();
        AudioMetadata m = (AudioMetadata) got.get(0);
        assertArrayEquals(new String[]{"v7", "v13", "v1", "v8", "v9", "v6"},
                new String[]{m.title, m.artist, m.album, m.year, m.duration, m.genre});
        // Adding key 2 to the same source changes the second run: its value, not v13, becomes the
        // artist, arriving at index 1.
        ShadowMediaMetadataRetriever.addMetadata(source, 2, "Artist");
        new MetadataLoader(got::add).execute(fd);
        finish();
        assertEquals("Artist", ((AudioMetadata) got.get(1)).artist);
    }

    @Test
    public void cancelledLoadReportsNothingAndAnUnreadableFileReportsEmpty() throws Exception {
        AssetFileDescriptor fd = tone();
        ShadowMediaMetadataRetriever.addMetadata(source, 7, "Low tone");
        // Cancelled while still queued on the paused executor; no callback at all is expected, not
        // even one flagged as cancelled.
        new MetadataLoader(got::add).execute(fd).cancel(true);
        finish();
        assertTrue(got.isEmpty());
        // From here on the retriever throws for this source. The loader must report the one shared
        // empty instance, since assertSame rejects an equal copy.
        ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException("unreadable"));
        new MetadataLoader(got::add).execute(fd);
        finish();
        assertSame(AudioMetadata.empty(), got.get(0));
    }

    @Test
    public void liveStreamReadsTheStatusPageAndTheStreamGenre() {
        fetch().execute(stream);
        finish();
        // Holds canceled, title and playback item, in the order the fetch() listener stored them.
        Object[] r = (Object[]) got.get(0);
        assertEquals(false, r[0]);
        assertEquals("Band - Song, live", r[1]);
        PlaybackItem p = (PlaybackItem) r[2];
        assertEquals("Jazz", p.getGenre());
        // Page fields map in order: 3 current listeners, 1 online status, 9 peak, 100 max, 2
        // unique, 128 bitrate.
        assertArrayEquals(new int[]{3, 1, 9, 100, 2, 128},
                new int[]{p.currentListeners, p.onlineStatus, p.peakListeners, p.maxListeners, p.uniqueListeners, p.bitrate});
    }

    @Test
    public void pageThatDoesNotParseIsACancelledFetchOfTheStreamUrl() {
        // The "x" in the third (peak listeners) field makes the numbers unparsable.
        page = "<html><body>3,1,x,100,2,128,Song</body></html>";
        fetch().execute(stream);
        // Both tasks queue on the paused executor and run in order, so the listener's result comes
        // first and the callback's error second.
        new MetadataFetchTask(callback()).execute(stream);
        finish();
        // A failed parse is reported as cancelled, with the stream URL as the title and no
        // playback item; the Callback form sees the same failure as error code -3.
        assertArrayEquals(new Object[]{true, stream, null}, (Object[]) got.get(0));
        assertEquals(stream + " -3", got.get(1));
    }

    @Test
    public void serverThatDoesNotAnswerGivesCodeMinusOne() {
        // The server is stopped before the task runs, so the connection fails and the Callback
        // form reports error code -1.
        server.stop(0);
        new MetadataFetchTask(callback()).execute(stream);
        finish();
        assertEquals(stream + " -1", got.get(0));
    }

    @Test
    public void remoteFileReportsItsTagsAndNullWhenUnreadable() {
        String uri = "http://127.0.0.1:1/a.mp3";
        // Keyed by the URL plus an empty header map; the retriever must be given the same pair for
        // these tags to match.
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, 7, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, 2, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, 1, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, 8, "1999");
        // A cancellation is stored as the string "canceled"; otherwise the info, possibly null, is
        // stored.
        RemoteMetadataTask.MetadataListener listener = (canceled, info) -> got.add(canceled ? "canceled" : info);
        new RemoteMetadataTask(listener).execute(uri);
        finish();
        AudioItem info = (AudioItem) got.get(0);
        assertArrayEquals(new String[]{"Song", uri, "Artist", "Album", "1999"}, new String[]{info.title, info.uri, info.artist, info.album, info.year});
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1:1/b.mp3", new HashMap<String, String>()),
                new IllegalArgumentException());
        // Cancelled before it runs; unlike MetadataLoader, this task is expected to report the
        // cancellation.
        new RemoteMetadataTask(listener).execute(uri).cancel(true);
        new RemoteMetadataTask(listener).execute("http://127.0.0.1:1/b.mp3");
        finish();
        assertEquals("canceled", got.get(1));
        // An unreadable remote file is reported as not cancelled, with null info.
        assertNull(got.get(2));
    }

    /** Starts the service with Radio22373's extras and returns the actions it broadcast. */
    private List<String> setSound(String asset, int type) {
        List<String> actions = new ArrayList<String>();
        // Registered before the service starts so that no broadcast is missed; only the two
        // actions the service may send pass the filter.
        IntentFilter filter = new IntentFilter(R + "RINGTONE_SET");
        filter.addAction(R + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // An asset-kind item: the service is expected to read AUDIO_FOLDER/asset, here
        // Radio22373/tone_a.wav.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(R + "AUDIO_ITEM", new AudioItem("Low tone", asset, null, null, null, null, AudioItem.Kind.ASSET))
                .putExtra(R + "AUDIO_FOLDER", "Radio22373").putExtra(R + "RINGTONE_TYPE", type);
        // startCommand hands the intent over with flags 0 and start id 1; the work itself runs on
        // the service's own looper.
        ServiceController<SetRingtoneService> service = Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // The service's private looper field is read by name, so renaming that field breaks this
        // helper. It is idled before the main looper so that broadcasts posted by the work are
        // then delivered.
        shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return actions;
    }

    @Test
    public void ringtoneServiceCopiesTheTrackAndMakesItTheAlarmSound() throws Exception {
        // The host's MediaStore keeps the new entry's file in this stream (its own file streams need java.io opened).
        Uri entry = Uri.parse("content://media/external/audio/media/1");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        ContentResolver resolver = app.getContentResolver();
        // Bytes the service writes to the entry URI land in file.
        shadowOf(resolver).registerOutputStream(entry, file);
        // Type 4 must set the alarm sound only: the entry is flagged is_alarm 1 and is_ringtone 0
        // under the alarms directory, and the ringtone setting stays null.
        assertEquals(List.of(R + "RINGTONE_SET"), setSound("tone_a.wav", 4));
        try (InputStream in = app.getAssets().open("Radio22373/tone_a.wav")) {
            // The copy must match the bundled asset byte for byte.
            assertArrayEquals(in.readAllBytes(), file.toByteArray());
        }
        assertEquals(entry.toString(), Settings.System.getString(resolver, Settings.System.ALARM_ALERT));
        try (Cursor c = resolver.query(entry, new String[]{"relative_path", "is_alarm", "is_ringtone"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(Environment.DIRECTORY_ALARMS + "|1|0", c.getString(0) + "|" + c.getInt(1) + "|" + c.getInt(2));
        }
        assertNull(Settings.System.getString(resolver, Settings.System.RINGTONE));
    }

    @Test
    public void ringtoneServiceReportsATrackItCannotRead() {
        // A missing asset yields only the ERROR action and leaves the ringtone setting unset.
        assertEquals(List.of(R + "ERROR"), setSound("missing.wav", 1));
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }
}
