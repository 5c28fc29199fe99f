/*
 * Tests the download and delete paths of AudioCacheService against a local HttpFixture server,
 * with AndroidHost delivering the intents. setUp starts the service with a START action and keeps
 * the instance, so that each test can send DOWNLOAD or DELETE intents and then check broadcasts,
 * files on disk and the service's own item state. statuses collects, in order, the STATUS_CHANGE
 * values broadcast for one URL.
 */
package com.obritra.roro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Downloading into the cache and deleting from it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {

    private HttpFixture http;
    private AndroidHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        http = new HttpFixture();
        host = new AndroidHost();
        // Starting first means the service exists and has finished handling START before the test
        // reads it.
        host.start(action("START"));
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Stops the server after every test, so each test gets a fresh HttpFixture.
        http.stop();
    }

    static Intent action(String name) {
        // Builds actions from the shared prefix; the other test classes import this helper to
        // address the same service.
        return new Intent("com.obritra.roro.AudioCache.action." + name, null, org.robolectric.RuntimeEnvironment.getApplication(), AudioCacheService.class);
    }

    private Intent download(String path) {
        return action("DOWNLOAD").putExtra("com.obritra.roro.extra.FROM_URI", http.url(path));
    }

    private List<String> statuses(String url) {
        List<String> found = new ArrayList<>();
        for (Intent intent : host.broadcasts("AudioCache.broadcast.STATUS_CHANGE"))
            if (url.equals(intent.getStringExtra("com.obritra.roro.extra.FILE")))
                found.add(intent.getStringExtra("com.obritra.roro.extra.STATUS"));
        return found;
    }

    @Test
    public void downloadsTwoUrlsIntoTheCache() {
        // The notification channel is expected to exist right after START, before any download has
        // been asked for.
        assertNotNull(((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("audio_cache"));
        // deliver without settle only queues both downloads, so the service can be checked while
        // they are still pending.
        host.deliver(download("/a.mp3")
                .putExtra("com.obritra.roro.extra.AUTOPLAY", true)
                .putExtra("com.obritra.roro.extra.AUTOPLAY_INTENT", PendingIntent.getActivity(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE)));
        host.deliver(download("/b.mp3"));
        // With two jobs pending the service must stay in the foreground; only after settle has run
        // both does the test expect the foreground to stop.
        assertFalse(shadowOf(service).isForegroundStopped());
        host.settle();

        List<Intent> downloaded = host.broadcasts("AudioCache.broadcast.DOWNLOADED");
        assertEquals(2, downloaded.size());
        for (Intent intent : downloaded) {
            String url = intent.getStringExtra("com.obritra.roro.extra.FROM_URI");
            File file = new File(intent.getStringExtra("com.obritra.roro.extra.TO_PATH"));
            assertTrue(file.exists());
            assertEquals(service.getFilePath(url), file.getPath());
            assertTrue(service.isCached(url));
            // Each URL must pass through exactly these three statuses, in this order.
            assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses(url).toString());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
        // With AUTOPLAY set, the test expects the activity of the given PendingIntent to be
        // started once that download ends.
        assertEquals("play", shadowOf(host.app).getNextStartedActivity().getAction());
    }

    @Test
    public void deleteRemovesTheFileEvenOffline() {
        String url = http.url("/a.mp3");
        host.start(download("/a.mp3"));
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());
        // Clearing the active network makes the device look offline before the delete.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        host.start(action("DELETE").putExtra("com.obritra.roro.extra.FROM_URI", url));

        assertFalse(file.exists());
        assertEquals(url, host.broadcasts("AudioCache.broadcast.DELETED").get(0).getStringExtra("com.obritra.roro.extra.FROM_URI"));
        // Delete removes the file, but the entry is expected to stay in the map, now not cached.
        assertTrue(service.hasItem(url));
        assertFalse(service.isCached(url));
    }

    @Test
    public void downloadErrors() {
        // These two paths give a wrong content type and a 404 status, which the error messages
        // below are checked for.
        host.start(download("/page.html"));
        host.start(download("/missing.mp3"));

        List<Intent> errors = host.broadcasts("AudioCache.broadcast.ERROR");
        assertEquals(2, errors.size());
        assertEquals(http.url("/page.html"), errors.get(0).getStringExtra("com.obritra.roro.extra.FILE"));
        assertTrue(errors.get(0).getStringExtra("com.obritra.roro.extra.ERROR_MESSAGE").contains("text/html"));
        assertTrue(errors.get(1).getStringExtra("com.obritra.roro.extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.CacheItemState.ERROR, service.getItem(http.url("/page.html")).status);
        assertEquals(CacheItem.CacheItemState.ERROR, service.getItem(http.url("/missing.mp3")).status);
        // A failed download must leave no file behind at its path.
        assertFalse(new File(service.getFilePath(http.url("/page.html"))).exists());
        assertTrue(shadowOf(service).isForegroundStopped());

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // While offline, download is expected to refuse at once and return false.
        assertFalse(service.download(http.url("/c.mp3"), false, false, null));
    }

    @Test
    public void cachedUrlIsNotFetchedAgainAndCountsNoJob() {
        host.start(download("/a.mp3"));
        // A second request for an already cached URL is answered with ALREADY_IN_CACHE and fetches
        // nothing.
        host.start(download("/a.mp3"));
        assertEquals(http.url("/a.mp3"), host.broadcasts("AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra("com.obritra.roro.extra.FROM_URI"));
        assertEquals(1, host.broadcasts("AudioCache.broadcast.DOWNLOADED").size());

        host.start(download("/b.mp3"));
        assertTrue(service.isCached(http.url("/b.mp3")));
        // The foreground must still stop after the next download, which shows that the cache hit
        // left no job counted as running.
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
