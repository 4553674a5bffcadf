/*
 * Unit tests of AudioCacheMap on its own, run under Robolectric for Uri and Environment: eviction
 * order and file deletion, merging, the persisted flag, generated file names and rejection of bad
 * saved lines.
 */
package com.evnevo.kumpulandoasehariharilengkapdansuara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void theLeastRecentlyUsedItemLeavesFirst() throws Exception {
        final List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteListener() {
            @Override
            public void onDelete(String key, String path, boolean success) {
                deleted.add(key + " " + success);
            }
        });
        File file = File.createTempFile("cached", ".mp3");
        map.setItemPath("a", file.getPath());
        map.setItemPath("b", file.getPath());
        // Reading a touches it, so with capacity 2, b becomes the oldest use and adding c (size 3)
        // evicts b.
        map.getCacheItem("a");
        map.setItemStatus("c", CacheItem.Status.QUEUED);
        assertEquals(List.of("b true"), deleted);
        assertTrue(map.hasItem("a"));
        // a and b share one temp file, so b's eviction removes the file a still names, and success
        // is true.
        assertFalse(file.exists());
    }

    @Test
    public void mergeTakesOnlyTheItemsItLacks() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setItemStatus("shared", CacheItem.Status.DOWNLOADED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setItemStatus("shared", CacheItem.Status.ERROR);
        other.setItemPath("own", "/audio/own.mp3");
        other.setItemPersisted("own", true);
        // shared exists in both maps and keeps its own DOWNLOADED status; only own is copied.
        map.mergeFrom(other);
        assertEquals(CacheItem.Status.DOWNLOADED, map.getCacheItem("shared").status);
        assertTrue(map.isCached("own"));
        assertEquals("/audio/own.mp3", map.getItemPath("own"));
        assertEquals("own.mp3", map.getItemFileName("own"));
        // The merged item is a separate object, so changing other afterwards leaves map unchanged.
        other.setItemPath("own", "/audio/changed.mp3");
        assertEquals("/audio/own.mp3", map.getItemPath("own"));
    }

    @Test
    public void onlyAPersistedItemIsCached() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setItemStatus("a", CacheItem.Status.DOWNLOADING);
        assertTrue(map.hasItem("a"));
        // A DOWNLOADING status alone makes the item present but not cached.
        assertFalse(map.isCached("a"));
        map.setItemPersisted("a", true);
        assertTrue(map.isCached("a"));
    }

    @Test
    public void fileNamesDifferByUrlInsideTheCacheFolder() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        String a = map.generateFileName("http://example.org/a.mp3");
        assertTrue(a.startsWith(map.getCachePath() + "/"));
        assertTrue(a.endsWith(".mp3"));
        // Both URLs end in a.mp3, so only the UUID of the full URL tells them apart.
        assertNotEquals(a, map.generateFileName("http://example.org/a.mp3?v=2"));
    }

    @Test
    public void aCacheFileThatIsNotOneCantBeRead() {
        // Each line fails differently: two fields (missing index), a non-number progress, and an
        // unknown status name; all must surface as IOException.
        for (String line : new String[] {"key\tpath", "key\tpath\ttrue\tnine\tREADY", "key\tpath\ttrue\t9\tGONE"}) {
            try {
                new AudioCacheMap(10, null).readFrom(new ByteArrayInputStream(line.getBytes(StandardCharsets.UTF_8)));
                fail(line);
            } catch (IOException expected) {
            }
        }
    }
}
