/*
 * Keeps a current AudioCacheMap of downloaded audio and reports its activity through local
 * broadcasts. Downloads, cache saves, cache loads and cross-file updates each run in a separate
 * service. Callers reach it through the binder or through start intents, and both routes end in
 * download, deleteAudio, saveCache or loadCache. Four inner receivers take results back from the
 * downloader, saver, loader and updater and update shared fields: the current cache and its file
 * name, the file being saved or loaded, a deferred load, the pending URLs and the job count behind
 * the foreground notification. Change and save timestamps decide whether the cache needs saving
 * when jobs end or the service is destroyed.
 */
package com.obritra.roro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The same AudioCacheApi methods serve two kinds of caller: clients bound through onBind, and
 * intents delivered to onStartCommand. Both change the same fields, and those fields are also
 * changed from the receivers.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Assigned in onCreate. Every broadcast this class sends or receives goes through it, so all
     * traffic stays inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Raised only by showNotification, which download calls when it really starts a download. It
     * is lowered when a download ends through the downloader or updater receivers and is clamped
     * at zero there. Reaching zero triggers a save and takes the service out of the foreground.
     */
    private int activeJobs;

    /**
     * Holds a single outside listener, which setStatusListener replaces. cacheStatusListener
     * forwards each status change to it after the local broadcast has been sent.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Built lazily by getNotificationBuilder and then reused. Progress updates change its text and
     * progress bar in place instead of building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Holds the cache file being written by the saver, or "" when no save is running. It must not
     * be null once loadCache can run, because loadCache reads its length.
     */
    private String savingFile;
    /**
     * Holds the file the loader is reading for a normal load, or "" when none is running. Loader
     * results for any other file are ignored.
     */
    private String loadingFile;
    /**
     * Names the file the current cache belongs to. It is the fallback file for SAVE_CACHE and
     * LOAD_CACHE intents that give no filename, and it tags new downloads so the receivers can
     * tell which cache a download belongs to.
     */
    String currentFile = "";

    /**
     * Holds a load that was asked for while a save was running. The saver receiver starts it once
     * the save has ended in any way.
     */
    private String pendingLoad = "";

    /**
     * Holds the URLs whose downloads this service follows. It is created on first use and set back
     * to null whenever the last entry is removed, so every reader checks it for null.
     */
    private Set<String> pendingUrls;

    /**
     * Set to saveStartTime when a save is confirmed, not to the time the confirmation arrives.
     */
    private long lastSaveTime;
    /**
     * Bumped by every cache status change and by each finished load. hasUnsavedChanges compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Recorded when startSaver launches a save. It becomes lastSaveTime only if that same save
     * reports SAVED.
     */
    private long saveStartTime;

    /**
     * Static and shared by every instance, keyed by cache file name. Because the saver intent
     * carries only a filename, startSaver puts the cache in here under that name first.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * The cache calls this back after removing an entry's file. It reports success as DELETED and
     * failure as an ERROR that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = (key, path, succeeded) -> {
        if (succeeded)
            broadcastDeleted(key, path);
        else
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
    };

    /**
     * deleteListener is declared above this line, so it is already set when passed in.
     */
    AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Gives bound clients direct access to this instance, so they call the same methods that
     * onStartCommand uses.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Must be set before anything else here, because every receiver registration and broadcast
        // below depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. The "audio_cache" id must match the
        // one that getNotificationBuilder passes to its builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // Keeps the download notification quiet: hidden on the lock screen, with no badge,
            // light or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replace a missing or empty cache.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(
                    getDefaultCacheSize(),
                    deleteListener);

        // Set here and not where the field is initialized, because cacheStatusListener is declared
        // later in the class and is still null when currentCache is constructed.
        currentCache.statusListener = cacheStatusListener;

        // Each receiver is registered only while its field is null, and onDestroy sets each field
        // back to null after unregistering it. This keeps every receiver registered at most once
        // per lifetime.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obritra.roro.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obritra.roro.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obritra.roro.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.obritra.roro.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obritra.roro.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obritra.roro.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obritra.roro.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obritra.roro.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts as "" so that loadCache's savingFile.length() check finds a value and
                // reads it as "no save running".
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obritra.roro.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obritra.roro.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.obritra.roro.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obritra.roro.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obritra.roro.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.obritra.roro.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.obritra.roro.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Unregisters the receivers, saves the cache if it changed, then detaches and drops the cache.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the cache if needed.
        saveIfChanged();

        // Detach our listeners from the cache.
        if (currentCache != null) {
            // startSaver may have left this cache in the static registry, where it can outlive the
            // service. Clearing the listeners stops it from calling back into a destroyed
            // instance.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // This runs only after saveIfChanged above has passed the cache to startSaver. From here
        // on, the accessors return their empty fallbacks.
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind, instead of onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * Dispatches on the action string, which must not be null. Each action that does work calls
     * the same method a bound client would use. SET_ITEM is accepted but does nothing.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.obritra.roro.AudioCache.action.START")) {
            // Starting the service needs no further work.
        }
        else if (action.equals("com.obritra.roro.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing FILENAME falls back to currentFile. For example, with
            // currentFile "main" and no extra, the cache is saved to "main".
            String filename = intent.getStringExtra("com.obritra.roro.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;

            // With ONLY_IF_CHANGED set, the save runs only if something changed since the start of
            // the last confirmed save.
            if (!intent.getBooleanExtra("com.obritra.roro.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                saveCache(filename);
        }
        else if (action.equals("com.obritra.roro.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.obritra.roro.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            loadCache(filename);
        }
        else if (action.equals("com.obritra.roro.AudioCache.action.SET_ITEM")) {
            // Not handled here.
        }
        else if (action.equals("com.obritra.roro.AudioCache.action.DOWNLOAD")) {
            // Passes the raw extras straight through. download itself rejects a null or empty URI
            // by returning false.
            download(
                    intent.getStringExtra("com.obritra.roro.extra.FROM_URI"),
                    intent.getBooleanExtra("com.obritra.roro.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.obritra.roro.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.obritra.roro.extra.AUTOPLAY_INTENT")
            );
        }
        else if (action.equals("com.obritra.roro.AudioCache.action.DELETE")) {
            deleteAudio(intent.getStringExtra("com.obritra.roro.extra.FROM_URI"));
        }

        // With START_NOT_STICKY, the system does not restart the service on its own after it kills
        // the process.
        return START_NOT_STICKY;
    }

    /**
     * Used both by the field initializer and by every place that builds a fresh cache, so they all
     * use the same size.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Every started download re-posts the foreground notification under the same id. As a result
     * only one notification is shown, however many jobs are active.
     */
    private void showNotification(Notification notification) {
        ++activeJobs;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Ignores an empty or null filename. A null cache removes the entry instead, which also keeps
     * a null value out of the ConcurrentHashMap, since that map rejects null values. The map is
     * created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();
            if (cacheRegistry != null) {
                if (cache != null)
                    cacheRegistry.put(filename, cache);
                else
                    cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Writes "notfound_" plus the filename as true into the service's private preferences. apply()
     * performs the write asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Skips the save when the filename is empty, when there is no cache, or when that same file is
     * already being saved. A second save of a file that is still being written is therefore
     * dropped, not queued. The cache is registered before the start, so it can be found by name.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.obritra.roro.extra.FILENAME", filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            // On Android O and later this uses startForegroundService, so the started service must
            // call startForeground soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Built only once. Callers change the shared builder's text and progress and then call
     * build(), so each notification reflects the most recent changes.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * True when a change happened after the start of the last confirmed save. For example, a save
     * starts at 100 and a change comes at 150. When SAVED arrives at 200, lastSaveTime becomes
     * 100, so 150 > 100 still reports unsaved changes.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Returns null for a null or empty name, before any cache is registered, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        return filename != null && filename.length() > 0 && cacheRegistry != null
                ? cacheRegistry.get(filename)
                : null;
    }

    /**
     * Saves to currentFile. startSaver drops the request while currentFile is still "", so nothing
     * is saved before a cache file has been chosen.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, currentCache);
        }
    }

    /**
     * Sent when a download finishes, from this service's own receiver and from the updater
     * receiver. It carries the source URI and the local path.
     */
    void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.obritra.roro.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obritra.roro.extra.FROM_URI", uri);
        intent.putExtra("com.obritra.roro.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when the item is cached and its file still exists.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.obritra.roro.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obritra.roro.extra.FROM_URI", uri);
        intent.putExtra("com.obritra.roro.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.obritra.roro.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obritra.roro.extra.FROM_URI", uri);
        intent.putExtra("com.obritra.roro.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The no-message form of ERROR, with an empty FILE extra. It is used when a save, load or
     * download fails without a message.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.obritra.roro.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obritra.roro.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String url, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.obritra.roro.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obritra.roro.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.obritra.roro.extra.FILE", url);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obritra.roro.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obritra.roro.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obritra.roro.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obritra.roro.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always saves the current cache, whatever cache is registered under the given name.
     */
    void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Acts only on results for savingFile, so late results from an earlier save are ignored. Every
     * outcome clears savingFile and then starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The local SAVED broadcast is sent before savingFile is cleared and before a deferred
            // load begins.
            if ("com.obritra.roro.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.obritra.roro.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Changes made while the save ran may be missing from the file, so they
                    // still count as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.obritra.roro.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.obritra.roro.extra.FILENAME", filename));
                    savingFile = "";
                    // savingFile was cleared just above, so loadCache starts the load instead of
                    // deferring it again. pendingLoad is then cleared even if loadCache skipped
                    // the load because that file was already loading.
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
            else if ("com.obritra.roro.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obritra.roro.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
            else if ("com.obritra.roro.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obritra.roro.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. A merge load folds the file into the current cache and then
     * deletes the file. A normal load is applied only if it is still the load in progress, so
     * results of a load that a later one replaced are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // An empty filename matches no load, so it is ignored.
            if ("com.obritra.roro.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.obritra.roro.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A merge load runs only when the file is not the current one and the loaded
                    // cache can be found in the registry. Otherwise nothing is changed or
                    // broadcast.
                    if (intent.getBooleanExtra("com.obritra.roro.extra.MERGE_AND_DELETE", false)) {
                        // Attempt to merge the loaded cache with the current cache.
                        boolean shouldBroadcastLoaded = false;

                        if (!filename.equals(currentFile)) {
                            AudioCacheMap loadedCache = getCache(filename);
                            if (loadedCache != null) {

                                if (loadedCache != null) {
                                    loadedCache.deleteListener = deleteListener;
                                    loadedCache.statusListener = cacheStatusListener;
                                    // The old current cache is passed to the loaded cache's merge.
                                    // The loaded cache then becomes current and is registered
                                    // under currentFile, so the merged data keeps the current
                                    // file's name.
                                    if (loadedCache != currentCache && currentCache != null)
                                        loadedCache.merge(currentCache);
                                    currentCache = loadedCache;
                                    registerCache(currentFile, currentCache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The merged file is deleted in the background,
                                // and the result is not checked.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(result -> {
                                        // Nothing to do once the merged file is gone.
                                    }).execute(path);
                                }

                                // The merged file is marked as not found and its registry entry is
                                // removed, so that name no longer leads to the merged cache.
                                markNotFound(AudioCacheService.this, filename);

                                if (cacheRegistry != null)
                                    cacheRegistry.remove(filename);

                                shouldBroadcastLoaded = true;
                            }
                        }
                        if (shouldBroadcastLoaded) {
                            // Counts the merge as a change, so the next saveIfChanged writes the
                            // combined cache to currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(loadingFile)) {
                        // switchCache makes the loaded cache current. At this point loadingFile
                        // still equals filename, so a loadCache call inside switchCache starts
                        // nothing new. It can only set pendingLoad if a save is running, and the
                        // next line clears that again.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoad))
                            pendingLoad = "";
                        // A finished load counts as a change, so the newly current cache is saved
                        // later even though no item status changed.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            }
            else if ("com.obritra.roro.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancel for the load in progress is reported. Cancels of loads that were
                // replaced are dropped.
                String filename = intent.getStringExtra("com.obritra.roro.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.obritra.roro.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.obritra.roro.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.obritra.roro.extra.MERGE_AND_DELETE", false);
                // A missing merge file is only recorded in preferences and is not reported. A
                // missing file for a normal load is reported as an error.
                if (merge)
                    markNotFound(AudioCacheService.this, filename);
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.obritra.roro.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obritra.roro.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.obritra.roro.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads and from replaced loads are ignored.
                if (!merge && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Ignored if the same file is already loading. While a save runs it waits in pendingLoad.
     * Starting it clears a matching pendingLoad.
     */
    void loadCache(String filename) {
        // A non-empty filename waits in pendingLoad while any save runs, even a save of a
        // different file. Only the most recent such request is kept.
        if (filename != null && filename.length() > 0 && savingFile.length() > 0)
            pendingLoad = filename;
        else if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.obritra.roro.extra.FILENAME", filename);
            loadingFile = filename;
            // loadingFile is set before the loader starts, so a repeat request for the same file
            // made before its result arrives is ignored.
            startService(intent);

            if (filename.equals(pendingLoad))
                pendingLoad = "";
        }
    }

    /**
     * Makes the registered cache for cacheFilename current. With savePrevious set, the old current
     * cache is passed to its merge first. currentFile changes in both branches.
     */
    void switchCache(String cacheFilename, boolean savePrevious) {
        AudioCacheMap cache = getCache(cacheFilename);
        if (cache == null) {
            // When nothing is registered for the name, an empty cache with both listeners becomes
            // current and is registered at once. A load is then requested to fill it.
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = cacheStatusListener;
            registerCache(cacheFilename, currentCache);
            loadCache(cacheFilename);
        }
        else {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;
            // Skipped when savePrevious is off or the cache is already current. Without the
            // identity check, a cache would be passed to its own merge.
            if (savePrevious && currentCache != null && cache != currentCache)
                cache.merge(currentCache);
            currentCache = cache;
        }
        currentFile = cacheFilename;
    }

    /**
     * Null-safe. It is false whenever the set has been dropped after emptying.
     */
    boolean isPending(String uri) {
        return pendingUrls != null && uri != null && pendingUrls.contains(uri);
    }

    private void addPendingUrl(String uri) {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(uri);
    }

    /**
     * Queues a plain download that neither overwrites nor autoplays.
     */
    public boolean queueDownload(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, when a cached file exists (after broadcasting
     * ALREADY_IN_CACHE), or when a download was started. Returns false when there is no cache, the
     * URL is empty, or there is no connection.
     */
    public boolean download(String url, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(url))
            return true; // Nothing extra to do, it's already being downloaded

        if (currentCache != null && url != null && url.length() > 0) {
            // Only an item that is marked cached and whose file still exists is treated as
            // present. A cached entry whose file is missing is downloaded again.
            if (!overwriteExisting && currentCache.isCached(url)) {
                String path = currentCache.getFilePath(url);
                if (new File(path).exists()) {
                    currentCache.setStatus(url, CacheItem.CacheItemState.READY);
                    broadcastAlreadyInCache(url, path);
                    return true;
                }
            }

            // Checked after the cache lookup, so files already in the cache are reported even
            // while offline.
            if (!ConnectivityChecker.isAvailable())
                return false;

            // The status change fires cacheStatusListener, which bumps lastChangeTime, so queuing
            // alone already makes the cache count as changed.
            currentCache.setStatus(url, CacheItem.CacheItemState.QUEUED);

            String cacheDir = currentCache.getDirectory();
            new File(cacheDir).mkdirs();
            // The new filename is stored before getFilePath is called below, so TO_PATH points at
            // the newly generated name.
            String filename = currentCache.generateFilename(url);
            currentCache.setFilename(url, filename);
            Intent intent = new Intent(this, FileDownloader.class);

            intent.putExtra("com.obritra.roro.extra.FROM_URI", url);
            intent.putExtra("com.obritra.roro.extra.TO_PATH", currentCache.getFilePath(url));
            intent.putExtra("com.obritra.roro.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.obritra.roro.extra.AUTOPLAY", autoplay);
            // Tags the download with the current cache file. The downloader receiver compares this
            // tag with currentFile to decide whether the result belongs to the current cache or
            // must go through the updater.
            intent.putExtra("com.obritra.roro.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.obritra.roro.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                intent.putExtra("com.obritra.roro.extra.AUTOPLAY_INTENT", autoplayIntent);
            intent.putExtra("com.obritra.roro.extra.OVERWRITE", overwriteExisting);

            // Lists text/html as a type the downloader must not accept.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.obritra.roro.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

            // The job is counted and the URL is marked pending only after the downloader is
            // started.
            startService(intent);
            // Counted only here, where a download really starts.
            showNotification(getNotificationBuilder().setContentText("").build());

            addPendingUrl(url);

            return true;
        }

        return false;
    }

    public boolean deleteAudio(final String url) {
        if (currentCache != null && url != null && url.length() > 0) {
            if (currentCache.isCached(url)) {
                final String path = currentCache.getFilePath(url);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // The item is reset only after the background delete succeeds. A failure
                        // sends an ERROR that names the path.
                        new FileDeleteTask(result -> {
                            if (result) {
                                currentCache.setCompleted(url, false);
                                currentCache.setStatus(url, CacheItem.CacheItemState.READY);
                                broadcastDeleted(url, path);
                            }
                            else
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                        }).execute(path);
                    }
                    else {
                        // The file is already gone, so only the state needs correcting.
                        currentCache.setCompleted(url, false);
                        currentCache.setStatus(url, CacheItem.CacheItemState.READY);
                    }
                }
                // Returns true for any cached item, even when the path is empty and nothing is
                // deleted. Returns false only when the cache, the URL or the cached entry is
                // missing.
                return true;
            }
        }
        return false;
    }

    public void setStatusListener(AudioCacheApi.StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * These accessors delegate to whichever cache is current, so their answers change after
     * switchCache or a merge load. Once onDestroy sets currentCache to null, they return empty
     * values or false and the setters do nothing.
     */
    public String getAudioCacheDir() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    public String getFileName(String uri) {
        return currentCache != null ? currentCache.getFileName(uri) : "";
    }
    public String getFilePath(String uri) {
        return currentCache != null ? currentCache.getFilePath(uri) : "";
    }

    public CacheItem getItem(String uri) {
        return currentCache != null ? currentCache.getItem(uri) : CacheItem.empty();
    }

    public boolean hasItem(String uri) {
        return currentCache != null ? currentCache.hasItem(uri) : false;
    }

    public boolean isCached(String uri) {
        return currentCache != null ? currentCache.isCached(uri) : false;
    }

    public void setItemCompleted(String uri, boolean completed) {
        if (currentCache != null)
            currentCache.setCompleted(uri, completed);
    }

    public void setItemState(String uri, int size, CacheItem.CacheItemState state) {
        if (currentCache != null)
            currentCache.setItemState(uri, size, state);
    }

    public void setItemStatus(String uri, CacheItem.CacheItemState status) {
        if (currentCache != null)
            currentCache.setStatus(uri, status);
    }

    public void setItemProgress(String uri, int progress) {
        if (currentCache != null)
            currentCache.setProgress(uri, progress);
    }

    /**
     * Handles results from the updater, which records downloads that belong to a cache file other
     * than the current one. The job is counted as finished here only if this service was following
     * the URL.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.obritra.roro.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.obritra.roro.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.obritra.roro.extra.PATH");
                    // The autoplay PendingIntent travels with the extras that the downloader
                    // receiver copied into the updater intent. If its sender has already cancelled
                    // it, nothing plays.
                    if (intent.getBooleanExtra("com.obritra.roro.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.obritra.roro.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {
                                // ignore
                            }
                        }
                    }
                    // Both branches broadcast DOWNLOADED. Only a URL this service follows also
                    // lowers activeJobs.
                    if (isPending(uri)) { // Outstanding job
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(uri, path);
                        // Clamped at zero because a URL can enter pendingUrls through a
                        // DOWNLOADING broadcast without passing through showNotification. At zero
                        // the cache is saved if changed and the notification is removed.
                        if (--activeJobs <= 0) {
                            activeJobs = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(uri, path);
                }
            }
            else if ("com.obritra.roro.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.obritra.roro.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        if (--activeJobs <= 0) {
                            activeJobs = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.obritra.roro.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.obritra.roro.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        if (--activeJobs <= 0) {
                            activeJobs = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Events whose cache-file tag matches currentFile, or whose URI the current cache holds,
     * update the current cache. A finished download tagged for another file is also passed to the
     * updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.obritra.roro.extra.AUDIO_CACHE_FILENAME");
            // Here, "pending" means the download was tagged with the current cache file. It has
            // nothing to do with pendingUrls.
            boolean pending = filename != null && filename.equals(currentFile);

            if ("com.obritra.roro.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.obritra.roro.extra.FROM_URI");
                // Follows the URL even when download() here did not start it, but does not count
                // it as an active job.
                if (fromUri != null && fromUri.length() > 0 && (pending || currentCache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.obritra.roro.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                    addPendingUrl(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // DOWNLOADED is handled in two parts. The current cache is updated when the download
            // belongs to it, and it is passed to the updater when it was tagged for another file.
            // Both can happen for one event.
            if ("com.obritra.roro.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.obritra.roro.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (pending || currentCache.hasItem(fromUri)) {
                        String path = intent.getStringExtra("com.obritra.roro.extra.TO_PATH");
                        // Marking the item completed and setting DOWNLOADED both fire status
                        // changes, which bump lastChangeTime.
                        currentCache.setCompleted(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.obritra.roro.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.obritra.roro.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) {
                                    // ignore
                                }
                            }
                        }
                        // Worked out before the URL is removed from pendingUrls, because isPending
                        // is false after the removal.
                        boolean notifyDownloaded = pending || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(fromUri, path);
                        if (notifyDownloaded) {
                            if (--activeJobs <= 0) {
                                activeJobs = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged for another cache file is handed to AudioCacheUpdater with
                    // all original extras, plus the file, key and path. The updater's result comes
                    // back to AudioCacheUpdaterReceiver.
                    if (!pending) {
                        // Let the updater record the download in the cache file it belongs to.
                        String toPath = intent.getStringExtra("com.obritra.roro.extra.TO_PATH");
                        // Passed on only when the file, the URI and the destination path are all
                        // non-empty.
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.obritra.roro.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.obritra.roro.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.obritra.roro.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.obritra.roro.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.obritra.roro.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.obritra.roro.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (pending || currentCache.hasItem(fromUri))) {
                    // Both values default to 0 when missing and are cast to int for the progress
                    // bar.
                    long progress = intent.getLongExtra("com.obritra.roro.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("com.obritra.roro.extra.TOTAL_BYTES", 0);
                    String filepath = intent.getStringExtra("com.obritra.roro.extra.TO_PATH");
                    String fileTitle = "";
                    if (filepath != null) {
                        // Shows only the last path segment. It tries '/' first and falls back to
                        // '\\'. For example, "/data/audio/track.mp3" becomes "track.mp3", and a
                        // path with neither separator is shown whole.
                        int lastSlash = filepath.lastIndexOf('/');
                        if (lastSlash < 0)
                            lastSlash = filepath.lastIndexOf('\\');
                        if (lastSlash >= 0)
                            fileTitle = filepath.substring(lastSlash + 1);
                        else
                            fileTitle = filepath;
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileTitle)
                            .setProgress((int) size, (int) progress, false)
                            .build();
                    // Reuses the foreground notification id, so this updates the notification that
                    // showNotification posted instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.obritra.roro.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.obritra.roro.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (pending || currentCache.hasItem(fromUri))) {
                    // The item is marked CANCELLED, but activeJobs is lowered only for downloads
                    // tagged with the current file or held in pendingUrls.
                    currentCache.setStatus(fromUri, CacheItem.CacheItemState.CANCELLED);
                    if (pending || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        if (--activeJobs <= 0) {
                            activeJobs = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.obritra.roro.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.obritra.roro.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (pending || currentCache.hasItem(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheItemState.ERROR);

                    // Sends the downloader's message when it has one. Otherwise it falls back to
                    // the no-message ERROR broadcast.
                    String msg = intent.getStringExtra("com.obritra.roro.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0)
                        broadcastErrorMessage(fromUri, msg);
                    else
                        broadcastError();

                    if (pending || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        if (--activeJobs <= 0) {
                            activeJobs = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.obritra.roro.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obritra.roro.extra.FROM_URI", uri);
        intent.putExtra("com.obritra.roro.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Bumps lastChangeTime on every status change in the current cache, then broadcasts the change
     * and forwards it to the outside listener, in that order.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheItemState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(uri, status);
            if (statusListener != null)
                statusListener.onStatusChanged(uri, status);
        }
    };

    /**
     * Sends the status as its enum constant name, together with the URI.
     */
    private void broadcastStatusChange(String uri, CacheItem.CacheItemState status) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.obritra.roro.AudioCache.broadcast.STATUS_CHANGE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.obritra.roro.extra.STATUS", status.name())
                .putExtra("com.obritra.roro.extra.FILE", uri));
    }
}
