/*
 * Checks that AudioCacheService downloads audio from a real HTTP server on the loopback interface
 * into its cache, reports it, and records failures. Each test gets a fresh Host, which resets
 * LocalBroadcastManager and records every AudioCache broadcast, plus a server on a port the system
 * picks. A test starts the service, sends it a download request, then calls host.runServices() so
 * every service it started runs until it stops itself. Only after that do the assertions read the
 * broadcasts, the cache files, notifications and the cache files saved by name.
 */
package com.evnevo.kumpulandoasehariharilengkapdansuara;

import static com.evnevo.kumpulandoasehariharilengkapdansuara.Host.extra;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private static final byte[] AUDIO = new byte[100000];
    private Host host;
    private HttpServer server;
    private String base;

    // Serves AUDIO as audio/mpeg under *.mp3, a page as text/html elsewhere, and 404 under /missing.
    @Before
    public void serve() throws Exception {
        host = new Host();
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte) i;
        // Port 0 lets the system choose a free port, and backlog 0 takes the system default; base
        // is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean audio = path.endsWith(".mp3");
            byte[] body = audio ? AUDIO : "<html></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
            // The status comes from the path prefix alone, so /missing.mp3 still sends the audio
            // body and audio/mpeg, but with 404; the body length is sent as a fixed content
            // length.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * When the service fires this PendingIntent it becomes an ordinary application broadcast,
     * which autoplayed() then finds.
     */
    private PendingIntent autoplay() {
        return PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Scans broadcasts sent through the application context, not the LocalBroadcastManager ones
     * that Host records, so only a fired autoplay intent makes this true.
     */
    private boolean autoplayed() {
        for (Intent intent : shadowOf(host.app).getBroadcastIntents())
            if ("test.AUTOPLAY".equals(intent.getAction()))
                return true;
        return false;
    }

    @Test
    public void downloadLandsInTheCacheAndIsReported() throws Exception {
        AudioCacheService service = host.start().get();
        service.setCurrentCache("songs", false);
        host.runServices();
        // The download notification as each progress report leaves it.
        final List<Notification> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter(Host.PACKAGE + "FileDownloader.broadcast.PROGRESS");
        // An IntentFilter matches only if every category on the intent is in the filter, so adding
        // DEFAULT also accepts progress intents that carry it.
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        final NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(notificationManager).getNotification(R.id.audio_download_notification));
            }
        }, progress);

        String url = base + "/a.mp3";
        service.onStartCommand(Host.action("DOWNLOAD").putExtra(extra("FROM_URI"), url)
                .putExtra(extra("AUTOPLAY"), true).putExtra(extra("AUTOPLAY_INTENT"), autoplay()), 0, 1);
        // onStartCommand itself moves the service to the foreground with the download notification
        // before any transfer runs.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        host.runServices();

        Intent downloaded = host.find("DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(extra("FROM_URI")));
        String path = downloaded.getStringExtra(extra("TO_PATH"));
        assertTrue(path.startsWith(service.getCachePath() + "/"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(url, host.find("DOWNLOADING").getStringExtra(extra("FROM_URI")));
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
        // After the last progress report the notification shows the file name and a progress of
        // all 100000 bytes.
        Notification last = shown.get(shown.size() - 1);
        assertEquals(new File(path).getName(), last.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(AUDIO.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(autoplayed());
        // Reads back the file that setCurrentCache("songs") names, proving the entry was also
        // saved to disk.
        assertTrue(host.savedCache("songs").isCached(url));

        assertTrue(service.downloadWithDefaults(url));
        // Only the main looper needs idling here, because nothing was started and the broadcast
        // waits in its queue.
        Host.idle();
        assertEquals(path, host.find("ALREADY_IN_CACHE").getStringExtra(extra("TO_PATH")));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(url).status);
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
        // A DOWNLOAD with an empty FROM_URI and startId 2 starts nothing and does not return the
        // service to the foreground.
        service.onStartCommand(Host.action("DOWNLOAD").putExtra(extra("FROM_URI"), ""), 0, 2);
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aPageOrAnHttpErrorIsReportedWithItsMessage() throws Exception {
        AudioCacheService service = host.start().get();
        // Each case pairs a URL with text the ERROR message must contain: an HTML page must name
        // its content type, and a missing file must name its status.
        String[][] cases = {{base + "/page", "text/html"}, {base + "/missing.mp3", "404"}};
        for (String[] failing : cases) {
            // Without clearing, find("ERROR") in the second case could return the first case's
            // broadcast.
            host.broadcasts.clear();
            assertTrue(service.downloadWithDefaults(failing[0]));
            host.runServices();
            String message = host.find("ERROR").getStringExtra(extra("FILE"));
            assertTrue(message, message.contains(failing[1]));
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(failing[0]).status);
            // A failed download must leave no file at the item's cache path.
            assertFalse(new File(service.getItemPath(failing[0])).exists());
        }
    }

    @Test
    public void aDownloadEndingAfterItsCacheStoppedBeingCurrentIsRecordedInThatCache() throws Exception {
        AudioCacheService service = host.start().get();
        service.setCurrentCache("before", false);
        String url = base + "/b.mp3";
        service.download(url, false, true, autoplay());
        // Switching the current cache before runServices lets the download run and finish only
        // after "before" has stopped being current.
        service.setCurrentCache("after", false);
        host.runServices();

        String path = host.find("DOWNLOADED").getStringExtra(extra("TO_PATH"));
        AudioCacheMap before = host.savedCache("before");
        assertTrue(before.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, before.getCacheItem(url).status);
        assertEquals(path, before.getItemPath(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(autoplayed());
        // The now-current cache "after" never gets the entry.
        assertFalse(service.hasItem(url));
    }
}
