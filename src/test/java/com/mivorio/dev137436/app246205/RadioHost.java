/*
 * Stands in for the Android system around Radio22373 under Robolectric. It creates the two
 * long-lived services first and registers their binders, so the screen's binds reach those same
 * instances. It then registers every bundled wav asset with the shadow player and retriever. After
 * each screen action a test calls run(), which drains the main looper and hands each started
 * intent to the matching service until nothing is pending, recording the intents in order.
 */
package com.mivorio.dev137436.app246205;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part under Robolectric: the system's side of the services Radio22373 binds and starts,
 * and the media of the bundled tracks for the shadow media player (known by their place in the package).
 */
final class RadioHost {
    /**
     * Package prefix with its trailing dot; actions and extras append a suffix to it.
     */
    static final String P = "com.mivorio.dev137436.app246205.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Field initialisers run before the constructor body, so both services exist and are bound
     * before any media is registered.
     */
    final ServiceController<AudioService> player = bind(AudioService.class, "audio.action.START");
    final ServiceController<AudioCacheService> cache = bind(AudioCacheService.class, "AudioCache.action.START");
    /** What the screen started, in order. */
    final List<Intent> started = new ArrayList<Intent>();
    /**
     * Shared by both services and pre-incremented, so start ids run 1, 2, 3 across the whole host
     * and never repeat.
     */
    private int startId;

    RadioHost() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The background part of an AsyncTask runs at once in the calling thread; tests that need
        // it held back install their own executor afterwards.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A player given an asset's file descriptor sees the data source "asset@<start offset>",
        // the same key registered below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String file : app.getAssets().list("Radio22373")) {
            AssetFileDescriptor fd = app.getAssets().openFd("Radio22373/" + file);
            // PCM wav: 44 header bytes, then the samples at the byte rate the header gives.
            byte[] header = new byte[44];
            InputStream in = app.getAssets().open("Radio22373/" + file);
            in.read(header);
            in.close();
            // A little-endian int read from bytes 28 to 31 of the header.
            int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
            // Data bytes over bytes per second, in milliseconds; for instance an 88244-byte file
            // with a byte rate of 88200 gives (88244 - 44) * 1000 / 88200 = 1000 ms.
            int millis = (int) ((fd.getLength() - 44) * 1000 / byteRate);
            DataSource source = DataSource.toDataSource("asset@" + fd.getStartOffset());
            ShadowMediaPlayer.addMediaInfo(source, new MediaInfo(millis, 0));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        }
    }

    private <T extends Service> ServiceController<T> bind(Class<T> type, String action) {
        Intent intent = new Intent(P + action, null, app, type);
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        // Registers the instance's binder for this exact intent; the screen's bind intent must
        // equal it for the connection to reach this controller.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), controller.get().onBind(intent));
        return controller;
    }

    ActivityController<Radio22373> start() {
        ActivityController<Radio22373> screen = Robolectric.buildActivity(Radio22373.class).create().start().resume().visible();
        run();
        return screen;
    }

    /** Delivers what is posted and runs the services started, one by one as the system would, until all is done. */
    @SuppressWarnings("unchecked")
    void run() {
        for (Intent intent; ; ) {
            // Idling first delivers whatever the previous command posted, so a service started
            // from a handler is seen on the next pass.
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            started.add(intent);
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                player.withIntent(intent).startCommand(0, ++startId);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.withIntent(intent).startCommand(0, ++startId);
            } else {
                try {
                    // Any other started component is taken to be an IntentService; a fresh one
                    // handles the intent synchronously and is then dropped.
                    Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), intent).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    static View row(Radio22373 screen, int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    /**
     * Walks child indexes until getChildAt answers null, so only rows present in the layout are
     * listed, by their title text.
     */
    static List<String> rows(Radio22373 screen) {
        List<String> rows = new ArrayList<String>();
        for (View row; (row = row(screen, rows.size())) != null; ) {
            rows.add(((TextView) row.findViewById(R.id.item_title)).getText().toString());
        }
        return rows;
    }
}
