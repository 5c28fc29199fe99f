/*
 * Writes the cache map registered under the requested name to the app's private file of that name
 * while running in the foreground, then broadcasts SAVED or ERROR with the file name.
 */
package com.obritra.roro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache registered under extra.FILENAME to the app's file of that name.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it must go to the foreground.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        String filename = intent.getStringExtra("com.obritra.roro.extra.FILENAME");
        String result = "ERROR";
        // With no registered map there is nothing to write: the result stays ERROR and the file is
        // left untouched.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache != null) {
            // MODE_PRIVATE replaces earlier contents; write holds the map's lock while it runs, so
            // changes to the map wait until it finishes.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.write(out);
                result = "SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The notification is removed before the broadcast, on success and failure alike.
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.obritra.roro.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.obritra.roro.extra.FILENAME", filename));
    }
}
