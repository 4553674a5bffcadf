/*
 * Robolectric tests of how AudioCacheService caches reach and leave the app's private files:
 * saving, reopening a saved cache in a new service instance, loading a name with no file, and
 * merging an old cache file through AudioCacheLoader.
 */
package com.evnevo.kumpulandoasehariharilengkapdansuara;

import static com.evnevo.kumpulandoasehariharilengkapdansuara.Host.extra;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {

    private static final String URL = "http://example.org/a.mp3";
    private Host host;

    @Before
    public void listen() throws ReflectiveOperationException {
        host = new Host();
    }

    @Test
    public void saveWritesTheCacheToItsFile() throws Exception {
        AudioCacheService service = host.start().get();
        service.setItemProgressStatus(URL, 7, CacheItem.Status.DOWNLOADED);
        // The save runs as a started service, so runServices must come before the checks, which
        // read the file back and expect progress 7.
        service.onStartCommand(Host.action("SAVE_CACHE").putExtra(extra("FILENAME"), "saved"), 0, 1);
        host.runServices();
        assertEquals("saved", host.find("SAVED").getStringExtra(extra("FILENAME")));
        assertEquals(7, host.savedCache("saved").getCacheItem(URL).progress);
    }

    @Test
    public void openingASavedCacheLoadsItsItems() throws Exception {
        ServiceController<AudioCacheService> earlier = host.start();
        earlier.get().setCurrentCache("library", false);
        host.runServices();
        earlier.get().cacheMap.setItemPath(URL, "/audio/a.mp3");
        earlier.get().setItemPersisted(URL, true);
        earlier.get().setItemProgressStatus(URL, 9, CacheItem.Status.DOWNLOADED);
        earlier.get().saveCache("library");
        host.runServices();
        earlier.destroy();
        AudioCacheService.registerCacheMap("library", null);

        // A second service then opens library with true; the test expects LOADED and every field
        // exactly as the earlier instance set it.
        AudioCacheService service = host.start().get();
        service.setCurrentCache("library", true);
        host.runServices();
        assertEquals("library", host.find("LOADED").getStringExtra(extra("FILENAME")));
        CacheItem item = service.getCacheItem(URL);
        assertEquals("/audio/a.mp3", item.path);
        assertTrue(item.persisted);
        assertEquals(9, item.progress);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);

        host.broadcasts.clear();
        service.onStartCommand(Host.action("LOAD_CACHE").putExtra(extra("FILENAME"), "nothing"), 0, 1);
        host.runServices();
        // The loader finds no file named nothing and broadcasts FILE_NOT_FOUND, which arrives here
        // as an ERROR with an empty FILE.
        assertEquals("", host.find("ERROR").getStringExtra(extra("FILE")));
    }

    @Test
    public void mergingAnOldCacheFoldsItInAndDeletesItsFile() throws Exception {
        AudioCacheService service = host.start().get();
        service.setItemStatus(URL, CacheItem.Status.READY);
        // The old cache is written with writeTo into the same private file storage that
        // AudioCacheLoader opens with openFileInput.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        old.setItemPersisted("http://example.org/old.mp3", true);
        try (OutputStream out = host.app.openFileOutput("old", Context.MODE_PRIVATE)) {
            old.writeTo(out);
        }

        // The loader is started directly for an existing file and a missing one, each with
        // MERGE_AND_DELETE, which it passes back in its broadcast.
        for (String name : new String[] {"old", "gone"})
            host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                    .putExtra(extra("FILENAME"), name).putExtra(extra("MERGE_AND_DELETE"), true));
        host.runServices();
        assertEquals("old", host.find("LOADED").getStringExtra(extra("FILENAME")));
        // Unlike a plain load, the missing gone file brings no ERROR here.
        assertNull(host.find("ERROR"));
        assertTrue(service.hasItem(URL));
        // Both the service's own item and the old one are present, so the old cache was merged in.
        assertTrue(service.isCached("http://example.org/old.mp3"));
        SharedPreferences prefs = host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        // Both names end up flagged in the service's preferences, the loaded one included.
        assertTrue(prefs.getBoolean("notfound_old", false));
        assertTrue(prefs.getBoolean("notfound_gone", false));
        File file = host.app.getFileStreamPath("old");
        // Deletion of old may finish after runServices returns, so the file is polled for up to
        // ten seconds.
        for (long end = System.currentTimeMillis() + 10000; file.exists() && System.currentTimeMillis() < end; )
            Thread.sleep(10);
        assertFalse(file.exists());
    }
}
