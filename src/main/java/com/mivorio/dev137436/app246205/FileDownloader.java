/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports their
 * status through broadcasts. onHandleIntent reads the source URI, destination path, accept header,
 * refused content types and overwrite flag from the intent, then hands them to downloadFile.
 * downloadFile holds a Wi-Fi lock, opens the connection through DownloadHelper and saves it
 * through a ProgressReporter that broadcasts byte counts. CANCEL intents are seen early in
 * onStartCommand on the main thread, which sets the volatile cancel flags that the worker and the
 * active reporter read; onDestroy sets the same flags.
 */
package com.mivorio.dev137436.app246205;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Listener for one download: addBytes keeps a running total, and each reportProgress call
     * broadcasts that total against the length passed in, then returns the cancel flag to
     * DownloadHelper.
     */
    private final class ProgressReporter implements DownloadHelper.ProgressListener {
        /**
         * Volatile because the main thread sets it in onStartCommand or onDestroy while the worker
         * thread reads it.
         */
        volatile boolean cancelled;
        private long bytesDone;
        private String fromUri;

        ProgressReporter(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean reportProgress(long length) {
            // Once cancelled, no further PROGRESS broadcasts are sent and true is returned.
            if (!cancelled) {
                FileDownloader.broadcastProgress(FileDownloader.this, fromUri, length, bytesDone);
            }
            return cancelled;
        }

        @Override
        public final void addBytes(long length) {
            // Chunks of 4096 and 1000 bytes give a total of 5096, sent as PROGRESS_BYTES.
            bytesDone += length;
        }
    }

    /**
     * Written by the worker in onHandleIntent and read on the main thread to match a CANCEL
     * request's FROM_URI.
     */
    private volatile String fromUri;
    private volatile boolean cancelled;

    /**
     * Replaced for each download, so a cancel reaches only the active reporter.
     */
    volatile ProgressReporter reporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination file after saving or skipping, and null for null arguments or a
     * caught IOException. The IllegalArgumentException from filename guessing is not caught here.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableTypes, boolean overwrite) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File toFile = new File(toPath);
        // For a directory destination, a filename guessed from the URI is appended to it.
        if (toFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, fileName);
        }
        // With overwrite off, an existing file is returned without any network access, and
        // onHandleIntent still broadcasts DOWNLOADED for it.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }
        WifiManager.WifiLock wifiLock = null;
        try {
            // Keep Wi-Fi awake while the download runs
            wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            if (wifiLock != null) {
                // Not reference counted, so one release frees the lock however many times it was
                // acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    // A failed acquire is only logged, and the download goes on without the lock.
                    ex.printStackTrace();
                }
            }
            // Sent before connecting, so receivers learn the resolved absolute path early.
            broadcastStarted(FileDownloader.this, fromUri, toFile.getAbsolutePath());
            reporter = new ProgressReporter(fromUri);
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = DownloadHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            // When openConnection yields null, nothing is saved but toFile is still returned.
            if (connection != null) {
                if (unacceptableTypes != null && DownloadHelper.hasContentType(connection, unacceptableTypes)) {
                    connection.disconnect();
                    // FileNotFoundException is an IOException, so the catch below broadcasts ERROR
                    // with this message and returns null.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                DownloadHelper.saveToFile(connection, toFile, reporter);
            }
            return toFile;
        } catch (IOException ex) {
            ex.printStackTrace();
            FileDownloader.broadcastError(FileDownloader.this, fromUri, ex.getMessage());
            return null;
        } finally {
            // The isHeld check covers a lock whose acquire failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * Every broadcast helper sends an implicit intent in the DEFAULT category with FROM_URI, so
     * receivers can tell downloads apart by source.
     */
    private static void broadcastCancelled(FileDownloader ctx, String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app246205.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("com.mivorio.dev137436.app246205.extra.FROM_URI", fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        ctx.sendBroadcast(intent);
    }

    private static void broadcastStarted(FileDownloader ctx, String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app246205.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app246205.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app246205.extra.TO_PATH", toPath);
        ctx.sendBroadcast(intent);
    }

    private static void broadcastError(FileDownloader ctx, String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app246205.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app246205.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app246205.extra.ERROR_MESSAGE", message);
        ctx.sendBroadcast(intent);
    }

    private static void broadcastProgress(FileDownloader ctx, String fromUri, long length, long bytesDone) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app246205.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app246205.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app246205.extra.PROGRESS_BYTES", bytesDone);
        intent.putExtra("com.mivorio.dev137436.app246205.extra.TOTAL_BYTES", length);
        ctx.sendBroadcast(intent);
    }

    private static void broadcastFinished(FileDownloader ctx, String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app246205.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app246205.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app246205.extra.TO_PATH", toPath);
        intent.putExtra("com.mivorio.dev137436.app246205.extra.AUTOPLAY", autoplay);
        ctx.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Sets both flags so a save still in progress sees the cancel at its next progress report.
        cancelled = true;
        if (reporter != null) {
            reporter.cancelled =  true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; queued behind the download it stopped, it is
        // skipped here.
        if ("com.mivorio.dev137436.app246205.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.mivorio.dev137436.app246205.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mivorio.dev137436.app246205.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev137436.app246205.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.mivorio.dev137436.app246205.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app246205.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            FileDownloader.broadcastError(FileDownloader.this, fromUri, getString(R.string.error_invalid_parameters));
            return;
        }
        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableTypes, overwrite);
        // Checked first, so a cancelled run broadcasts CANCELLED even if downloadFile returned a
        // file.
        if (cancelled) {
            broadcastCancelled(FileDownloader.this, fromUri);
        } else if (toFile != null) {
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app246205.extra.AUTOPLAY", false);
            FileDownloader.broadcastFinished(FileDownloader.this, fromUri, toFile.getAbsolutePath(), autoplay);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread because onHandleIntent only sees it after the
        // current download ends. The intent is still passed to super, and onHandleIntent skips it.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev137436.app246205.FileDownloader.action.CANCEL")) {
                String extra = intent.getStringExtra("com.mivorio.dev137436.app246205.extra.FROM_URI");
                // A null FROM_URI cancels whatever is running; an empty one cancels nothing;
                // otherwise it must equal the current download's URI.
                if (extra == null || (extra.length() > 0 && extra.equals(fromUri))) {
                    cancelled = true;
                    if (reporter != null) {
                        reporter.cancelled =  true;
                    }
                    broadcastCancelled(FileDownloader.this, fromUri);
                    // stopSelf leads to onDestroy, which sets the cancel flags again.
                    stopSelf();
                }
            }
        }
        // The CANCEL intent is still queued here, and onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }
}
