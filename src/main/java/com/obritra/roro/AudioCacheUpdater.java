/*
 * Marks one key as downloaded and completed in a cache map, using the one
 * AudioCacheService.getCache returns or else one read from the private file. It writes the whole
 * map back to that file under a foreground notification, then broadcasts SAVED or ERROR with all
 * of the request's extras.
 */
package com.obritra.roro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download (extra.KEY) in the cache file it was asked for
 * (extra.AUDIO_CACHE_FILENAME) when that file is no longer the one in use.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it must go to the foreground.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        String filename = intent.getStringExtra("com.obritra.roro.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.obritra.roro.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // An unregistered map is read from the file, or left empty when the file does not
            // exist; the rewritten file then holds only this item.
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                File file = getFileStreamPath(filename);
                if (file.exists()) {
                    try (InputStream in = new FileInputStream(file)) {
                        cache.read(in);
                    }
                }
            }
            // setStatus runs first because it creates a missing item; setCompleted alone would
            // ignore an unknown key.
            cache.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
            cache.setCompleted(key, true);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.write(out);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            // Any read or write failure ends here, and the broadcast still goes out.
            result = "ERROR";
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.obritra.roro.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
