/*
 * Tests AudioCacheService through the object its binder returns, its eviction once the map is
 * full, and AudioCacheMap on its own. The first test sets an item's fields one by one and expects
 * reads and status callbacks to agree. The second fills the cache with entries until the least
 * recently used download is dropped along with its file. The third round-trips a map through write
 * and read and checks what merge takes from another map.
 */
package com.obritra.roro;

import static com.obritra.roro.AudioCacheDownloadTest.action;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bound API and the size of the cache, and the rules of AudioCacheMap. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientReadsBackWhatItSets() {
        AndroidHost host = new AndroidHost();
        host.start(action("START"));
        // onBind returns a ServiceBinder, whose getService gives this same in-process service.
        AudioCacheService api = ((ServiceBinder<AudioCacheService>) host.service(AudioCacheService.class).onBind(new Intent())).getService();
        List<String> heard = new ArrayList<>();
        api.setStatusListener((uri, status) -> heard.add(uri + " " + status));

        api.setItemState("http://x/a.mp3", 100, CacheItem.CacheItemState.DOWNLOADING);
        api.setItemProgress("http://x/a.mp3", 40);
        // An item not yet marked completed is not cached, even with its progress set.
        assertFalse(api.isCached("http://x/a.mp3"));
        api.setItemCompleted("http://x/a.mp3", true);
        api.setItemStatus("http://x/a.mp3", CacheItem.CacheItemState.DOWNLOADED);

        CacheItem item = api.getItem("http://x/a.mp3");
        assertEquals(100, item.size);
        assertEquals(40, item.progress);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.status);
        assertTrue(api.isCached("http://x/a.mp3"));
        // An item set through the API without a filename gives an empty file path.
        assertEquals("", api.getFilePath("http://x/a.mp3"));
        assertFalse(api.hasItem("http://x/b.mp3"));
        // The listener hears only status changes, from setItemState and setItemStatus, and nothing
        // for progress or completion.
        assertEquals("[http://x/a.mp3 DOWNLOADING, http://x/a.mp3 DOWNLOADED]", heard.toString());
    }

    @Test
    public void fullCachePushesOutTheLeastRecentlyUsedItem() throws Exception {
        HttpFixture http = new HttpFixture();
        AndroidHost host = new AndroidHost();
        AudioCacheService service = host.service(AudioCacheService.class);
        String a = http.url("/a.mp3");
        String b = http.url("/b.mp3");
        host.start(action("DOWNLOAD").putExtra("com.obritra.roro.extra.FROM_URI", a));
        host.start(action("DOWNLOAD").putExtra("com.obritra.roro.extra.FROM_URI", b));
        // The server stops once both files are on disk; nothing after this point needs the
        // network.
        http.stop();
        File fileA = new File(service.getFilePath(a));
        File fileB = new File(service.getFilePath(b));
        // Reading a marks it as recently used, which leaves b as the oldest entry.
        service.getItem(a);

        // Together with a and b, these getDefaultCacheSize() - 1 new entries make one more than
        // the cache holds, e.g. a size of 10 adds 9 for 11 in all, so exactly one item is pushed
        // out.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize() - 1; i++)
            service.setItemStatus("http://x/" + i, CacheItem.CacheItemState.READY);
        // Settling lets any work started by the eviction finish before the file and broadcast
        // checks.
        host.settle();

        assertTrue(fileA.exists());
        assertFalse(fileB.exists());
        assertFalse(service.hasItem(b));
        List<Intent> deleted = host.broadcasts("AudioCache.broadcast.DELETED");
        assertEquals(1, deleted.size());
        assertEquals(b, deleted.get(0).getStringExtra("com.obritra.roro.extra.FROM_URI"));
        assertEquals(fileB.getPath(), deleted.get(0).getStringExtra("com.obritra.roro.extra.TO_PATH"));
    }

    @Test
    public void mapsWriteReadAndMerge() throws Exception {
        // Room for 10 entries is enough for this test, so nothing is evicted.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setItemState("http://x/a.mp3", 7, CacheItem.CacheItemState.DOWNLOADED);
        map.setFilename("http://x/a.mp3", "a.mp3");
        map.setCompleted("http://x/a.mp3", true);
        map.setProgress("http://x/a.mp3", 7);
        map.setStatus("http://x/b.mp3", CacheItem.CacheItemState.ERROR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);

        AudioCacheMap read = new AudioCacheMap(10, null);
        read.read(new ByteArrayInputStream(out.toByteArray()));
        CacheItem a = read.getItem("http://x/a.mp3");
        assertEquals("a.mp3", a.filename);
        assertEquals(7, a.size);
        assertEquals(7, a.progress);
        assertTrue(a.completed);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, a.status);
        assertEquals(CacheItem.CacheItemState.ERROR, read.getItem("http://x/b.mp3").status);
        // An ERROR status means not cached, even though the entry survives the round trip.
        assertFalse(read.isCached("http://x/b.mp3"));

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("http://x/a.mp3", CacheItem.CacheItemState.QUEUED);
        other.setStatus("http://x/c.mp3", CacheItem.CacheItemState.READY);
        read.merge(other);
        // Changing other after the merge leaves read's copy at QUEUED, so merge does not share the
        // other map's items.
        other.setStatus("http://x/a.mp3", CacheItem.CacheItemState.ERROR);
        assertEquals(CacheItem.CacheItemState.QUEUED, read.getItem("http://x/a.mp3").status);
        // The merged QUEUED state replaces a's DOWNLOADED state, so a no longer counts as cached.
        assertFalse(read.isCached("http://x/a.mp3"));
        // b, which only read had, stays after the merge, and c is added from other.
        assertTrue(read.hasItem("http://x/b.mp3"));
        assertTrue(read.hasItem("http://x/c.mp3"));
    }
}
