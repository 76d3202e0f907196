/*
 * Handles one download request per intent on the IntentService worker thread. It checks for an
 * existing target, opens the HTTP connection, rejects non-2xx codes and listed MIME types, then
 * streams the body into a temp file and renames it into place. Each outcome is a broadcast
 * carrying FROM_URI: DOWNLOADING once the response is accepted, then DOWNLOADED, CANCELLED or
 * ERROR. onDestroy sets the stopped flag that the copy loop polls.
 */
package com.gartefen.Hillsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time, and reports through broadcasts. The body
 * goes to TO_PATH + ".tmp" first and is renamed to TO_PATH once whole, over an existing file only
 * with OVERWRITE.
 */
public class FileDownloader extends IntentService {

    /**
     * Written on the main thread in onDestroy and read by the worker's copy loop, hence volatile.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUri = intent.getStringExtra("com.gartefen.Hillsongs.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.gartefen.Hillsongs.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.gartefen.Hillsongs.extra.ACCEPT_HEADER");
        final boolean autoplay = intent.getBooleanExtra("com.gartefen.Hillsongs.extra.AUTOPLAY", false);
        final boolean overwrite = intent.getBooleanExtra("com.gartefen.Hillsongs.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.gartefen.Hillsongs.extra.UNACCEPTABLE_MIME_TYPES");
        // Without OVERWRITE a file already at TO_PATH is kept; only whole downloads get there.
        if (!overwrite && new File(toPath).exists()) {
            // Reported as DOWNLOADED with AUTOPLAY, so the caller handles it like a fresh
            // download. No connection is made and no DOWNLOADING is sent.
            sendBroadcast(reply("com.gartefen.Hillsongs.FileDownloader.broadcast.DOWNLOADED", fromUri)
                    .putExtra("com.gartefen.Hillsongs.extra.TO_PATH", toPath)
                    .putExtra("com.gartefen.Hillsongs.extra.AUTOPLAY", autoplay));
            return;
        }
        // Writing beside the target means an interrupted or failed download never leaves a partial
        // file at TO_PATH.
        File tempFile = new File(toPath + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // Set only when ACCEPT_HEADER is given; otherwise the connection's default is used.
            if (null != acceptHeader) connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            // For example, 200 and 206 pass, while 304 and 404 throw and reach the ERROR branch
            // with the code in the message.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            // Parameters such as charset are left out of the comparison.
            String contentType = connection.getContentType();
            if (null != contentType && null != unacceptableMimeTypes) {
                // For example, "text/html; charset=utf-8" gives "text/html", which matches a
                // listed "TEXT/HTML" because the check ignores case. A missing Content-Type or a
                // missing list skips the check entirely.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUri);
                    }
                }
            }
            // Sent before any body byte is read, so listeners know the response was accepted.
            sendBroadcast(reply("com.gartefen.Hillsongs.FileDownloader.broadcast.DOWNLOADING", fromUri)
                    .putExtra("com.gartefen.Hillsongs.extra.TO_PATH", toPath));
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                int read;
                // stopped is checked before each read. A read that is waiting for data returns
                // only when bytes arrive or the stream ends, and only then does the loop notice a
                // stop.
                while (!stopped && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            // The streams are closed by this point, so the temp file can be deleted. A stop that
            // lands after the last read still cancels here, even though the body was complete.
            if (stopped) {
                tempFile.delete();
                sendBroadcast(reply("com.gartefen.Hillsongs.FileDownloader.broadcast.CANCELLED", fromUri));
                return;
            }
            // renameTo returns false rather than throwing. Turning that into an IOException sends
            // it through the same cleanup and ERROR path.
            if (!tempFile.renameTo(new File(toPath))) {
                throw new IOException("Unable to move " + tempFile + " to " + toPath);
            }
            sendBroadcast(reply("com.gartefen.Hillsongs.FileDownloader.broadcast.DOWNLOADED", fromUri)
                    .putExtra("com.gartefen.Hillsongs.extra.TO_PATH", toPath)
                    .putExtra("com.gartefen.Hillsongs.extra.AUTOPLAY", autoplay));
        } catch (IOException e) {
            // try-with-resources has already closed the streams, so the temp file can be deleted;
            // if it was never created, delete just returns false. ERROR_MESSAGE is e.toString(),
            // which gives the exception class and its message.
            tempFile.delete();
            sendBroadcast(reply("com.gartefen.Hillsongs.FileDownloader.broadcast.ERROR", fromUri)
                    .putExtra("com.gartefen.Hillsongs.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            // Runs on every path, including the early cancel return.
            if (null != connection) connection.disconnect();
        }
    }

    /**
     * Every broadcast carries the DEFAULT category and FROM_URI, so a receiver can match it to its
     * request.
     */
    private static Intent reply(String action, String fromUri) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.gartefen.Hillsongs.extra.FROM_URI", fromUri);
        return reply;
    }

    @Override
    public void onDestroy() {
        // A running download stops writing and is reported as CANCELLED.
        stopped = true;
        super.onDestroy();
    }
}
