/*
 * Drives AudioCacheService through a bound CacheManager and through started intents. Item setters
 * and getters are checked along with the broadcasts they cause. Cache files are saved to and
 * switched between in app storage. A named file is merged in once and then removed. Broadcasts of
 * four actions are recorded from setUp on, and actions() reads and clears them between steps.
 */
package com.renverix.El.Alfa.Mera.Woo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService as Android creates, binds and starts it, with its loader and saver.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String BROADCAST = "com.renverix.El.Alfa.Mera.Woo.AudioCache.broadcast.";

    private AndroidHost host;
    private CacheManager cache;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        host = new AndroidHost();
        cache = host.bind();
        broadcasts = host.record(BROADCAST + "STATUS_CHANGE", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR");
    }

    /**
     * Returns only the part after the prefix and clears the record, so each call sees just the
     * broadcasts since the previous one.
     */
    private List<String> actions() {
        final List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring(BROADCAST.length()));
        }
        broadcasts.clear();
        return actions;
    }

    /**
     * Asks for a save through a started intent with the SAVE_CACHE action and the service's own
     * class, then settles.
     */
    private void save() {
        host.app.startService(new Intent("com.renverix.El.Alfa.Mera.Woo.AudioCache.action.SAVE_CACHE", null,
                host.app, AudioCacheService.class));
        host.settle();
    }

    @Test
    public void clientSetsAndReadsItemsAndEachStatusIsBroadcast() {
        final String uri = "http://localhost/a.mp3";
        assertFalse(cache.containsItem(uri));
        // An unknown uri yields an item with READY status rather than null, and looking it up does
        // not add it.
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(uri).status);

        cache.setItemStatus(uri, CacheItem.Status.QUEUED);
        cache.setItemProgressState(uri, 40, CacheItem.Status.DOWNLOADING);
        cache.setItemProgress(uri, 60);
        cache.setItemFlag(uri, true);
        host.settle();

        final CacheItem item = cache.getCacheItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        // The later setItemProgress replaces the 40 from setItemProgressState, while the status
        // stays DOWNLOADING.
        assertEquals(60, item.progress);
        assertTrue(cache.containsItem(uri));
        // isCached turns true from setItemFlag(uri, true) alone, with no file downloaded.
        assertTrue(cache.isCached(uri));
        // No file name has been given to the item yet.
        assertEquals("", cache.getCachedPath(uri));
        assertEquals("", cache.getPartialPath(uri));
        assertFalse(cache.getCacheDirectory().isEmpty());
        // Only two of the four calls broadcast: the first carries the QUEUED status, the second
        // the item's uri.
        assertEquals(2, broadcasts.size());
        assertEquals("QUEUED", broadcasts.get(0).getStringExtra("com.renverix.El.Alfa.Mera.Woo.extra.STATUS"));
        assertEquals(uri, broadcasts.get(1).getStringExtra("com.renverix.El.Alfa.Mera.Woo.extra.FILE"));
    }

    @Test
    public void savesSwitchesAndLoadsCacheFiles() {
        final String uri = "http://localhost/b.mp3";
        // A file that isn't there yet is an error; the new cache stays current and keeps the
        // items set before it was named.
        cache.setItemFlag(uri, true);
        cache.switchCache("a.cache");
        host.settle();
        assertEquals(List.of("ERROR"), actions());
        assertTrue(cache.isCached(uri));

        cache.setItemFlag(uri, true);
        cache.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
        save();
        assertTrue(host.app.getFileStreamPath("a.cache").isFile());
        // The DOWNLOADED status change is broadcast before the save, then SAVED follows.
        assertEquals(List.of("STATUS_CHANGE", "SAVED"), actions());

        cache.switchCache("b.cache");
        host.settle();
        // The new cache starts without the item that was set in a.cache.
        assertFalse(cache.containsItem(uri));
        // As after a restart: the map of a.cache is known from its file alone.
        AudioCacheService.registerCacheMap("a.cache", null);
        cache.switchCache("a.cache");
        host.settle();
        // Switching back has to read a.cache from its file, which LOADED shows, and the saved flag
        // and status come back from it.
        assertTrue(actions().contains("LOADED"));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(uri).status);
    }

    @Test
    public void mergeTakesAFileInOnceAndDeletesIt() {
        final String uri = "http://localhost/c.mp3";
        cache.switchCache("m.cache");
        host.settle();
        cache.setItemFlag(uri, true);
        save();
        cache.switchCache("main.cache");
        host.settle();
        // After this, m.cache is known only from its file, so the item is not cached in
        // main.cache.
        AudioCacheService.registerCacheMap("m.cache", null);
        assertFalse(cache.isCached(uri));
        actions();

        cache.mergeCache("m.cache");
        host.settle();
        assertTrue(cache.isCached(uri));
        assertEquals(List.of("LOADED"), actions());
        // Merging takes the item into the current cache, broadcasts LOADED and deletes m.cache.
        assertFalse(host.app.getFileStreamPath("m.cache").exists());
        cache.mergeCache("m.cache");
        // With the file gone, a second merge requests no service start.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

}
