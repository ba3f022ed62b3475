/*
 * Checks AudioCacheMap on its own. Past its capacity it drops the oldest entry, deletes that
 * entry's file and tells the listener. Merge takes in another map's entries.
 */
package com.renverix.El.Alfa.Mera.Woo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void pastItsCapacityTheOldestEntryAndItsFileGo() throws IOException {
        final List<String> told = new ArrayList<>();
        // Capacity 2; the listener records each report as the uri followed by its deleted flag.
        final AudioCacheMap map = new AudioCacheMap(2, (p_uri, p_path, p_deleted) -> told.add(p_uri + " " + p_deleted));
        final List<File> files = new ArrayList<>();
        for (String uri : new String[] {"u1", "u2"}) {
            // The entry needs a filename from createFilename before getPath gives a real location;
            // the parent directories are made so the file can be created.
            map.setFilename(uri, map.createFilename(uri + ".mp3"));
            map.setCached(uri, true);
            final File file = new File(map.getPath(uri));
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
            files.add(file);
        }
        // An entry that is set again keeps its place; a new one pushes out the oldest.
        map.setStatus("u1", CacheItem.Status.READY);
        map.setStatus("u3", CacheItem.Status.QUEUED);

        // The order stays u1, u2 after u1 is set again, so u3 makes three entries where two fit
        // and u1 goes. Its file was deleted, hence "u1 true".
        assertFalse(map.contains("u1"));
        assertFalse(files.get(0).exists());
        assertTrue(files.get(1).exists());
        assertEquals(List.of("u1 true"), told);
        assertTrue(map.contains("u2") && map.contains("u3"));
    }

    @Test
    public void mergeTakesTheOtherMapsEntries() {
        // A null listener is accepted for a map that never evicts here.
        final AudioCacheMap map = new AudioCacheMap(10, null);
        map.setCached("both", false);
        map.setCached("mine", true);
        final AudioCacheMap other = new AudioCacheMap(10, null);
        other.setCached("both", true);
        other.setCached("theirs", true);

        // "both" is uncached in map and cached in other and ends cached, so other's entry wins on
        // a shared key; keys found on only one side are all kept.
        map.merge(other);
        assertTrue(map.isCached("both") && map.isCached("mine") && map.isCached("theirs"));
    }

}
