/*
 * Handles one request at a time on the IntentService worker. It opens an HTTP connection, rejects
 * non-2xx answers and listed content types, and copies the body into the target file. Along the
 * way it broadcasts DOWNLOADING, one PROGRESS per chunk, then DOWNLOADED or ERROR, each carrying
 * every request extra through result.
 */
package com.obritra.roro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches extra.FROM_URI over HTTP into extra.TO_PATH. Every broadcast carries the request's
 * extras, by which AudioCacheService matches the result to its cache.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST = "com.obritra.roro.FileDownloader.broadcast.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.obritra.roro.extra.FROM_URI");
        File toFile = new File(intent.getStringExtra("com.obritra.roro.extra.TO_PATH"));
        // Sent before connecting, so receivers learn the request started even if the connection
        // fails.
        send(result(intent, "DOWNLOADING"));

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // Fifteen seconds to connect and thirty per read; a timeout raises an IOException
            // handled below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.obritra.roro.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                // A 404 answer, for example, gives "HTTP 404 " plus the server's message, and
                // nothing is written to the file.
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.obritra.roro.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type counts, trimmed and lower-cased: "Audio/MPEG; charset=x" is
            // looked up as "audio/mpeg", so list entries must be lower case to match.
            if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, "Unacceptable content type " + contentType);
                return;
            }

            // -1 when the length is unknown, and TOTAL_BYTES is then left out of progress
            // broadcasts.
            long total = connection.getContentLength();
            toFile.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[16384];
                long progress = 0;
                int count;
                // One PROGRESS broadcast per read, each with the running byte count, so how many
                // are sent depends on chunk sizes rather than a fixed step.
                while ((count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    progress += count;
                    Intent progressIntent = result(intent, "PROGRESS").putExtra("com.obritra.roro.extra.PROGRESS_BYTES", progress);
                    if (total >= 0)
                        progressIntent.putExtra("com.obritra.roro.extra.TOTAL_BYTES", total);
                    send(progressIntent);
                }
            }
            send(result(intent, "DOWNLOADED"));
        }
        catch (IOException e) {
            // A partly written file is removed, so a failed download leaves no file behind.
            toFile.delete();
            broadcastError(intent, e.toString());
        }
        finally {
            // Runs on every path, including the early returns after ERROR.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * A broadcast of this name that carries all of the request's extras.
     */
    private Intent result(Intent request, String name) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void broadcastError(Intent request, String message) {
        send(result(request, "ERROR").putExtra("com.obritra.roro.extra.ERROR_MESSAGE", message));
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
