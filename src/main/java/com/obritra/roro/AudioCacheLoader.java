/*
 * Runs on the IntentService worker thread and reads a saved cache file into a fresh AudioCacheMap.
 * It registers that map with AudioCacheService, then announces the outcome with a local broadcast
 * ending in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.obritra.roro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's cache file named by extra.FILENAME into a new map and registers it under that
 * name. Its broadcasts carry the file name and the request's extra.MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.obritra.roro.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            // If the file holds more lines than this size, read pushes the oldest items out and
            // deletes their files, and no listener is told.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try (InputStream in = new FileInputStream(file)) {
                cache.read(in);
                // Reached only after a full read, so a failed read never registers a half-filled
                // map.
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            }
            catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // Sent on every path; the echoed MERGE_AND_DELETE is false when the request lacked it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.obritra.roro.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.obritra.roro.extra.FILENAME", filename)
                .putExtra("com.obritra.roro.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.obritra.roro.extra.MERGE_AND_DELETE", false)));
    }
}
