/*
 * Carries out a download in three steps a caller chains: openConnection sets timeouts and headers,
 * hasContentType checks the response's media type against an accepted set, and saveToFile streams
 * the body into a file while a ProgressListener watches each block and can stop it. saveToFile
 * disconnects the connection on every exit, so it cannot be reused afterwards.
 */
package com.mivorio.dev137436.app246205;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP steps of a download: open the connection, look at its content type, copy the body to a
 * file.
 */
final class DownloadHelper {
    /**
     * Told the total size before each read (-1 when unknown), and the size of each block written.
     * A true answer from reportProgress stops the copy.
     */
    interface ProgressListener {
        boolean reportProgress(long length);

        void addBytes(long length);
    }

    private DownloadHelper() {
    }

    /**
     * Returns null for a URL that is not http or https. Accept and User-Agent are sent when given.
     */
    static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // Any non-HTTP scheme yields another URLConnection type, reported as null instead of
        // thrown, so callers must check for null.
        if (!(connection instanceof HttpURLConnection)) {
            return null;
        }
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return (HttpURLConnection) connection;
    }

    /**
     * True when the response's media type, without parameters such as charset, is one of types.
     */
    static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // Example: "text/html; charset=UTF-8" splits to "text/html", which matches "TEXT/HTML"
        // because the comparison ignores case.
        String mediaType = contentType.split(";")[0].trim();
        for (String type : types) {
            if (type.equalsIgnoreCase(mediaType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the response body to file. A cancelled or failed copy deletes the part written, so
     * no partial file is later taken for a finished one.
     */
    static void saveToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        // Set only when read reports end of stream; any other exit, a listener stop or an
        // exception, leaves it false and the file is deleted in finally.
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = connection.getInputStream();
            // -1 when the server sends no Content-Length; passed unchanged to the listener.
            long total = connection.getContentLengthLong();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            // The listener is asked before every read, so a stop takes effect within one 8192-byte
            // block.
            while (!listener.reportProgress(total)) {
                int count = in.read(buffer);
                if (count == -1) {
                    complete = true;
                    break;
                }
                out.write(buffer, 0, count);
                listener.addBytes(count);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
