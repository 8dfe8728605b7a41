/*
 * Drives AudioCacheService under Robolectric against a local HttpServer that serves 20000 zero
 * bytes per request, as text/html for /page and as audio/mpeg otherwise. Services the cache starts
 * do not run by themselves. handle pulls the next started service and runs it on the test thread,
 * so each test advances the cache step by step and then checks its state and the broadcasts sent.
 * AsyncTasks run inline. The /slow path pauses after 100 bytes on two latches, so a test can
 * cancel in the middle of a download.
 */
package com.mivorio.dev137436.app246205;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix of every action and extra name used below.
     */
    private static final String P = "com.mivorio.dev137436.app246205.";
    private static final int SIZE = 20000;
    /**
     * requested opens once a /slow request has sent its first 100 bytes, and release lets the
     * server send the rest.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Mounted storage is the default for every test, and downloadNeedsMountedStorage overrides
        // it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs on the calling thread, so results are in place as soon as execute
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        // Port 0 picks a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = new byte[SIZE];
            ex.getResponseHeaders().add("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length is declared as SIZE up front, and the progress test reads it back as the
            // total.
            ex.sendResponseHeaders(200, SIZE);
            OutputStream out = ex.getResponseBody();
            if (path.startsWith("/slow")) {
                out.write(body, 0, 100);
                out.flush();
                requested.countDown();
                try {
                    // Waits up to ten seconds, and tearDown counts release down, so a test that
                    // never releases cannot leave the handler stuck.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                out.write(body, 100, SIZE - 100);
            } else {
                out.write(body);
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Releases any request still paused on the slow path before the server stops.
        release.countDown();
        server.stop(0);
    }

    private void send(String action, String uri) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // The intent goes straight to onStartCommand with start id 1, not through startService.
        cache.onStartCommand(intent.putExtra(P + "extra.FROM_URI", uri), 0, 1);
    }

    /** Runs the service the app started last on this thread; broadcasts are then delivered. */
    private <T extends IntentService> Intent handle(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails the test if the cache started any service other than the expected one.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(type, intent).handleIntent();
        return intent;
    }

    private File download(String uri) {
        send("DOWNLOAD", uri);
        handle(FileDownloader.class);
        // Returns the file at the cache's path for the URI, whether or not the download wrote it.
        return new File(cache.getPath(uri));
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // The scan does not stop at the first match, so the latest matching broadcast wins.
            if ((P + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void downloadFetchesTheTrackIntoTheStore() {
        String uri = base + "/a.mp3";
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        cache.onStartCommand(intent.putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true), 0, 1);
        // The item is queued as soon as the command is handled, before the downloader runs.
        assertEquals(CacheItem.ItemType.QUEUED, cache.getType(uri));
        handle(FileDownloader.class);
        String path = cache.getPath(uri);
        assertEquals(SIZE, new File(path).length());
        assertEquals(CacheItem.ItemType.DOWNLOADED, cache.getType(uri));
        assertTrue(cache.isStale(uri));
        assertEquals(path, last("AudioCache.broadcast.DOWNLOADING").getStringExtra(P + "extra.TO_PATH"));
        Intent done = last("AudioCache.broadcast.DOWNLOADED");
        assertEquals(uri, done.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, done.getStringExtra(P + "extra.TO_PATH"));
        assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));

        // A second request for the same URI starts no downloader and is answered from the cache.
        send("DOWNLOAD", uri);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(path, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));

        // The text/html answer makes the download fail, so no file is left and the type is ERROR.
        String page = base + "/page";
        assertFalse(download(page).exists());
        assertEquals(CacheItem.ItemType.ERROR, cache.getType(page));
        assertNotNull(last("AudioCache.broadcast.ERROR"));
    }

    @Test
    public void progressCountsTheBytesDoneAgainstTheTotal() {
        download(base + "/a.mp3");
        Intent first = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (first == null && (P + "FileDownloader.broadcast.PROGRESS").equals(intent.getAction())) {
                first = intent;
            }
        }
        // The first progress broadcast comes before any byte is counted, and its total is taken
        // from the response length.
        assertEquals(0, first.getLongExtra(P + "extra.PROGRESS_BYTES", -1));
        assertEquals(SIZE, first.getLongExtra(P + "extra.TOTAL_BYTES", -1));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String uri = base + "/slow.mp3";
        send("DOWNLOAD", uri);
        // The download runs on the service's own worker thread, as IntentService queues it.
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
        // Unlike handle, this onStartCommand hands the intent to the IntentService's real worker
        // thread, so the download is still reading when the cancel arrives.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Waits until the server has sent its first 100 bytes, so the download is known to be
        // running.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        // The CANCEL intent arrives while the worker is still blocked on the paused response.
        downloader.get().onStartCommand(cancel.putExtra(P + "extra.FROM_URI", uri), 0, 2);
        // What the system does on stopSelf: onDestroy drops the queued CANCEL intent.
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // Lets the server finish the response, so the blocked read returns and the worker can act
        // on the cancel.
        release.countDown();
        // Joins the worker by its IntentService thread name for up to ten seconds, so whatever it
        // posts is queued before the main looper runs.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("IntentService[FileDownloader]")) {
                thread.join(10000);
            }
        }
        // Delivers what the worker posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled download ends as CANCELLED, with no ERROR broadcast and no partial file left
        // behind.
        assertEquals(CacheItem.ItemType.CANCELLED, cache.getType(uri));
        assertNull(last("AudioCache.broadcast.ERROR"));
        assertFalse(new File(cache.getPath(uri)).exists());
    }

    @Test
    public void downloadNeedsMountedStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        send("DOWNLOAD", base + "/a.mp3");
        // With storage removed, no downloader is started and the URI is not stored at all.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(cache.contains(base + "/a.mp3"));
    }

    @Test
    public void aCachedTrackWhoseFileIsGoneIsFetchedAgain() {
        String uri = base + "/a.mp3";
        // Once the file is deleted behind the cache, the next download must fetch it again instead
        // of answering ALREADY_IN_CACHE.
        assertTrue(download(uri).delete());
        assertTrue(download(uri).exists());
        assertNull(last("AudioCache.broadcast.ALREADY_IN_CACHE"));
    }

    @Test
    public void deleteRemovesTheCachedFileOfItsUriAlone() {
        String uri = base + "/monday/a.mp3";
        File file = download(uri);
        // Another track whose URL ends in the same name has a file of its own.
        File other = download(base + "/tuesday/a.mp3");
        assertNotEquals(file, other);
        assertEquals(SIZE, other.length());
        send("DELETE", uri);
        // The delete completes on the main looper, so the looper is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertTrue(other.exists());
        // After the delete the entry stays, reset to READY and no longer stale.
        assertEquals(CacheItem.ItemType.READY, cache.getType(uri));
        assertFalse(cache.isStale(uri));
        assertEquals(file.getPath(), last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void aFileThatCannotBeDeletedGivesAnError() throws Exception {
        String uri = base + "/a.mp3";
        File file = download(uri);
        // A directory with something in it is not deleted.
        assertTrue(file.delete() && file.mkdir() && new File(file, "x").createNewFile());
        send("DELETE", uri);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(file.exists());
        // The error message carries the file's path through the format argument of the string
        // resource.
        assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()),
                last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertNull(last("AudioCache.broadcast.DELETED"));
    }

    @Test
    public void saveAndLoadKeepTheStore() {
        String uri = base + "/a.mp3";
        download(uri);
        // The file name the cache uses when SAVE_CACHE names none.
        String defaultName = "com.mivorio.dev137436.app246205_cache.dat";
        send("SAVE_CACHE", null);
        assertEquals(defaultName, handle(AudioCacheSaver.class).getStringExtra(P + "extra.FILENAME"));
        assertEquals(defaultName, last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

        // A new service instance starts with an empty store, so everything checked after
        // LOAD_CACHE came from the saved file.
        controller.destroy();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        send("LOAD_CACHE", null);
        handle(AudioCacheLoader.class);
        assertEquals(defaultName, last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(defaultName, cache.loadedName);
        assertEquals(CacheItem.ItemType.DOWNLOADED, cache.getType(uri));
        assertTrue(cache.isStale(uri));
        // The string value stored for a downloaded URI is its file path.
        assertEquals(cache.getPath(uri), cache.getStringValue(uri));
    }

    @Test
    public void aQueuedLoadWaitsForThePendingSaveAndAMissingFileIsAnEmptyCacheWrittenOnDestroy() {
        String uri = base + "/a.mp3";
        // A load queued while a save is pending must wait: mine.dat is saved first, and only then
        // does the loader run for other.dat.
        cache.putItem(uri, CacheItem.ItemType.QUEUED);
        cache.queuedLoadName = "other.dat";
        cache.saveCache("mine.dat");
        handle(AudioCacheSaver.class);
        // The queued name is used up once the save is handled, and the loader is started with it.
        assertEquals("", cache.queuedLoadName);
        assertEquals("other.dat", handle(AudioCacheLoader.class).getStringExtra(P + "extra.FILENAME"));
        assertNull(last("AudioCache.broadcast.ERROR"));
        assertEquals("other.dat", cache.loadedName);
        // other.dat does not exist yet, so it loads as an empty cache without an error, which
        // drops the queued item.
        assertFalse(cache.contains(uri));

        cache.putItem(uri, CacheItem.ItemType.STOPPED);
        // Destroying the service saves the store under the loaded name, other.dat, which the new
        // instance then reads back.
        controller.destroy();
        handle(AudioCacheSaver.class);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.loadCache("other.dat");
        handle(AudioCacheLoader.class);
        assertEquals(CacheItem.ItemType.STOPPED, cache.getType(uri));
    }

    @Test
    public void bindHandsOutTheService() {
        // onBind hands out a ServiceBinder whose weak reference points at this same service
        // instance.
        ServiceBinder<?> binder = (ServiceBinder<?>) cache.onBind(new Intent(app, AudioCacheService.class));
        assertSame(cache, binder.serviceReference.get());
    }
}
