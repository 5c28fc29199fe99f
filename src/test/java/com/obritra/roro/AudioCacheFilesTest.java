/*
 * Tests saving, loading and merging AudioCacheService state in files in the app's private storage.
 * Each test starts services through AndroidHost, which also runs the saver, loader and downloader
 * services started along the way, and then checks the files and the broadcast order. actions gives
 * the tail name of every recorded broadcast except STATUS_CHANGE, so a test can assert a sequence
 * such as ERROR, SAVED, LOADED.
 */
package com.obritra.roro;

import static com.obritra.roro.AudioCacheDownloadTest.action;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Keeping the cache in the app's files. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {

    private HttpFixture http;
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        http = new HttpFixture();
        host = new AndroidHost();
    }

    @After
    public void tearDown() {
        http.stop();
    }

    private Intent download(String path) {
        return action("DOWNLOAD").putExtra("com.obritra.roro.extra.FROM_URI", http.url(path));
    }

    private static Intent file(String action, String filename) {
        return action(action).putExtra("com.obritra.roro.extra.FILENAME", filename);
    }

    private List<String> actions() {
        List<String> names = new java.util.ArrayList<>();
        for (Intent intent : host.broadcasts)
            if (!intent.getAction().endsWith("STATUS_CHANGE"))
                names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return names;
    }

    @Test
    public void savedCacheLoadsInANewInstance() {
        host.start(download("/a.mp3"));
        host.start(download("/b.mp3"));
        host.start(file("SAVE_CACHE", "one.cache"));
        assertEquals("one.cache", host.broadcasts("AudioCache.broadcast.SAVED").get(0).getStringExtra("com.obritra.roro.extra.FILENAME"));
        assertTrue(host.app.getFileStreamPath("one.cache").exists());

        // Stopping drops the instance, so the following load reaches a newly created service.
        host.stop(AudioCacheService.class);
        host.start(file("LOAD_CACHE", "one.cache"));

        AudioCacheService service = host.service(AudioCacheService.class);
        assertEquals("one.cache", host.broadcasts("AudioCache.broadcast.LOADED").get(0).getStringExtra("com.obritra.roro.extra.FILENAME"));
        assertEquals("one.cache", service.currentFile);
        assertTrue(service.isCached(http.url("/a.mp3")));
        assertTrue(service.isCached(http.url("/b.mp3")));
    }

    @Test
    public void mergeLoadFoldsAnotherFileIn() throws Exception {
        try (FileOutputStream out = host.app.openFileOutput("other.cache", Context.MODE_PRIVATE)) {
            // One tab-separated line in the form the map reads: URL, filename, two numbers, a
            // completed flag and a state name.
            out.write("http://x/a.mp3\ta.mp3\t7\t7\ttrue\tDOWNLOADED\n".getBytes(StandardCharsets.UTF_8));
        }
        host.start(download("/b.mp3"));

        // The loader is started directly with MERGE_AND_DELETE, so the file's items are expected
        // to join the current map rather than replace it.
        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra("com.obritra.roro.extra.FILENAME", "other.cache")
                .putExtra("com.obritra.roro.extra.MERGE_AND_DELETE", true));

        AudioCacheService service = host.service(AudioCacheService.class);
        assertTrue(service.isCached("http://x/a.mp3"));
        assertTrue(service.isCached(http.url("/b.mp3")));
        // After the merge, the source file is expected to be gone and a notfound_ flag for its
        // name set in the service's preferences.
        assertFalse(host.app.getFileStreamPath("other.cache").exists());
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other.cache", false));
        assertEquals("other.cache", host.broadcasts("AudioCache.broadcast.LOADED").get(0).getStringExtra("com.obritra.roro.extra.FILENAME"));
    }

    @Test
    public void downloadIsRecordedInTheFileItWasAskedFor() throws Exception {
        host.start(file("SAVE_CACHE", "a.cache"));
        host.start(file("SAVE_CACHE", "b.cache"));
        host.start(file("LOAD_CACHE", "a.cache"));
        AudioCacheService service = host.service(AudioCacheService.class);
        // queueDownload only starts the downloader intent; taking it off the queue keeps it from
        // running until the test chooses.
        service.queueDownload(http.url("/a.mp3"));
        Intent downloader = shadowOf(host.app).getNextStartedService();

        // Switching to b.cache before the download runs checks that the result is still written to
        // a.cache, the file that was current when the download was asked for.
        host.start(file("LOAD_CACHE", "b.cache"));
        assertEquals("b.cache", service.currentFile);
        host.start(downloader);

        // A separate map reads a.cache straight from disk, apart from the service's state.
        AudioCacheMap fileA = new AudioCacheMap(10, null);
        try (FileInputStream in = new FileInputStream(host.app.getFileStreamPath("a.cache"))) {
            fileA.read(in);
        }
        assertTrue(fileA.isCached(http.url("/a.mp3")));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, fileA.getItem(http.url("/a.mp3")).status);
        List<String> order = actions();
        // DOWNLOADED must be the last broadcast, after the loads that came before the download
        // ran.
        assertEquals("DOWNLOADED", order.get(order.size() - 1));
    }

    @Test
    public void loadAndSaveRules() throws Exception {
        // Loading a file that does not exist is expected to give exactly one ERROR broadcast.
        host.start(file("LOAD_CACHE", "missing.cache"));
        assertEquals(1, host.broadcasts("AudioCache.broadcast.ERROR").size());

        // With ONLY_IF_CHANGED and nothing changed, no file is written and, as the order check
        // below shows, no SAVED is sent.
        host.start(file("SAVE_CACHE", "same.cache").putExtra("com.obritra.roro.extra.ONLY_IF_CHANGED", true));
        assertFalse(host.app.getFileStreamPath("same.cache").exists());
        // This change makes the map unsaved, so the next conditional save has to write.
        host.service(AudioCacheService.class).setItemStatus("http://x/a.mp3", CacheItem.CacheItemState.READY);

        host.deliver(file("SAVE_CACHE", "same.cache").putExtra("com.obritra.roro.extra.ONLY_IF_CHANGED", true));
        host.deliver(file("LOAD_CACHE", "same.cache"));
        Intent saver = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        // Only the saver has been started at this point, and the order check below expects LOADED
        // after SAVED, so the load cannot overtake the save.
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.start(saver);

        assertEquals("[ERROR, SAVED, LOADED]", actions().toString());
        // The entry saved just before is present after loading the same file.
        assertTrue(host.service(AudioCacheService.class).hasItem("http://x/a.mp3"));

        // A change made while a save runs still counts as unsaved after it.
        host.deliver(file("SAVE_CACHE", "same.cache"));
        Thread.sleep(2);
        host.service(AudioCacheService.class).setItemStatus("http://x/b.mp3", CacheItem.CacheItemState.READY);
        host.settle();
        host.start(file("SAVE_CACHE", "same.cache").putExtra("com.obritra.roro.extra.ONLY_IF_CHANGED", true));
        // One SAVED from the earlier conditional save, one from the unconditional save, and one
        // from this conditional save, which writes because of the change made during the previous
        // one.
        assertEquals(3, host.broadcasts("AudioCache.broadcast.SAVED").size());
    }
}
