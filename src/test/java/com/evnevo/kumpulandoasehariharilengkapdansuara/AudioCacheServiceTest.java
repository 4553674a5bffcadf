/*
 * Robolectric tests of AudioCacheService driven through Host: its lifecycle and broadcast
 * relaying, calls through its binder, deletion of a cached item and eviction past the default
 * cache size. Results are checked through the broadcasts Host gathers and through caches read back
 * from saved files.
 */
package com.evnevo.kumpulandoasehariharilengkapdansuara;

import static com.evnevo.kumpulandoasehariharilengkapdansuara.Host.extra;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private Host host;

    @Before
    public void listen() throws ReflectiveOperationException {
        host = new Host();
    }

    /**
     * Writes three bytes under the service's cache path, creating missing folders, so eviction and
     * deletion act on a real file; a name with a slash makes a file inside a subfolder.
     */
    private File cacheFile(AudioCacheService service, String name) throws Exception {
        File file = new File(service.getCachePath(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }

    @Test
    public void lifeRegistersTheReceiversAndSavesUnsavedChangesOnDestroy() throws Exception {
        ServiceController<AudioCacheService> controller = host.start();
        AudioCacheService service = controller.get();
        // The channel id is the one the saver and updater notifications are built with.
        assertNotNull(((NotificationManager) service.getSystemService(Service.NOTIFICATION_SERVICE)).getNotificationChannel("audio_cache"));
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(Host.action("START"), 0, 1));
        // START itself starts no other service.
        assertNull(shadowOf(host.app).getNextStartedService());

        // One result of each started service, each relayed by its receiver while registered.
        String[] results = {"FileDownloader.broadcast.DOWNLOADING", "AudioCacheSaver.broadcast.CANCELLED",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheUpdater.broadcast.SAVED"};
        // One template carries every extra the four receivers may read: empty cache names, and u
        // as both URL and key.
        Intent result = new Intent().putExtra(extra("AUDIO_CACHE_FILENAME"), "").putExtra(extra("FILENAME"), "")
                .putExtra(extra("FROM_URI"), "u").putExtra(extra("KEY"), "u");
        for (String action : results)
            LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(result).setAction(Host.PACKAGE + action));
        Host.idle();
        // Expected relaying, in order: DOWNLOADING stays DOWNLOADING, the saver's CANCELLED stays
        // CANCELLED, the loader's FILE_NOT_FOUND becomes ERROR and the updater's SAVED becomes
        // DOWNLOADED.
        for (String event : new String[] {"DOWNLOADING", "CANCELLED", "ERROR", "DOWNLOADED"})
            assertNotNull(event, host.find(event));

        service.setCurrentCache("life", false);
        service.setItemStatus("u", CacheItem.Status.READY);
        controller.destroy();
        // After destroy the same four broadcasts must yield nothing, while the save that
        // runServices runs must write u into the life file.
        host.broadcasts.clear();
        for (String action : results)
            LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(result).setAction(Host.PACKAGE + action));
        host.runServices();
        assertTrue(host.broadcasts.isEmpty());
        assertTrue(host.savedCache("life").hasItem("u"));
    }

    @Test
    public void boundCallsChangeItemsAndOnlyAChangeMakesSaveIfChangedSave() throws Exception {
        AudioCacheService service = host.start().get();
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        String url = "http://example.org/a.mp3";
        bound.setItemProgressStatus(url, 42, CacheItem.Status.QUEUED);
        bound.setItemPersisted(url, true);
        Host.idle();
        // Setting progress and status together yields a STATUS_CHANGE with the status name and the
        // URL as FILE.
        Intent change = host.find("STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(extra("STATUS")));
        assertEquals(url, change.getStringExtra(extra("FILE")));
        assertTrue(bound.isCached(url));
        assertEquals(42, bound.getCacheItem(url).progress);

        Intent saveIfChanged = Host.action("SAVE_CACHE").putExtra(extra("FILENAME"), "bound").putExtra(extra("ONLY_IF_CHANGED"), true);
        bound.onStartCommand(saveIfChanged, 0, 1);
        host.runServices();
        assertEquals("bound", host.find("SAVED").getStringExtra(extra("FILENAME")));
        assertEquals(42, host.savedCache("bound").getCacheItem(url).progress);

        // A second ONLY_IF_CHANGED save with no change in between must start no service.
        bound.onStartCommand(saveIfChanged, 0, 2);
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void deleteRemovesTheFileOfACachedItem() throws Exception {
        AudioCacheService service = host.start().get();
        String url = "http://example.org/a.mp3";
        File file = cacheFile(service, "a.mp3");
        service.cacheMap.setItemPath(url, file.getPath());
        service.setItemPersisted(url, true);
        // An unknown key deletes nothing and returns false.
        assertFalse(service.deleteCacheItem("http://example.org/other.mp3"));

        service.onStartCommand(Host.action("DELETE").putExtra(extra("FROM_URI"), url), 0, 1);
        // The DELETED broadcast names both the URL and the path whose file is gone.
        Intent deleted = host.await("DELETED");
        assertEquals(url, deleted.getStringExtra(extra("FROM_URI")));
        assertEquals(file.getPath(), deleted.getStringExtra(extra("TO_PATH")));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void pastCapacityTheLeastRecentlyUsedItemLeavesWithItsFile() throws Exception {
        AudioCacheService service = host.start().get();
        File first = cacheFile(service, "first.mp3");
        File stuck = cacheFile(service, "stuck/inside.mp3").getParentFile();
        service.cacheMap.setItemPath("first", first.getPath());
        service.cacheMap.setItemPath("stuck", stuck.getPath());
        // With first, stuck and item2 up to item(N-1), the map holds exactly N =
        // getDefaultCacheSize() items, so nothing is evicted yet.
        for (int i = 2; i < AudioCacheService.getDefaultCacheSize(); i++)
            service.setItemProgress("item" + i, i);
        assertTrue(service.hasItem("first"));

        // The N+1st key evicts first, the oldest use, and its file is deleted.
        service.setItemProgress("one more", 0);
        Host.idle();
        assertFalse(service.hasItem("first"));
        assertFalse(first.exists());
        assertEquals(first.getPath(), host.find("DELETED").getStringExtra(extra("TO_PATH")));

        // A file that can't be deleted (a folder that is not empty) is reported as an error.
        service.setItemProgress("another", 0);
        // stuck, now the oldest use, is the item this addition evicts.
        Host.idle();
        Intent error = host.find("ERROR");
        // FILE carries the evicted key and ERROR_MESSAGE the folder's path.
        assertEquals("stuck", error.getStringExtra(extra("FILE")));
        assertEquals("Unable to delete file " + stuck.getPath(), error.getStringExtra(extra("ERROR_MESSAGE")));
    }
}
