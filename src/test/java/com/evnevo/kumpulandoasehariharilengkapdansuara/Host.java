/*
 * Helpers shared by DownloadTest and RunService: the constructor resets LocalBroadcastManager and
 * registers one receiver that adds every AudioCache event broadcast to broadcasts. extra() and
 * action() build the package-prefixed names the service reads. Callers construct a Host, start()
 * the service, send commands, then call runServices() or idle() before inspecting results with
 * find, await or savedCache. Broadcasts that LocalBroadcastManager sends asynchronously reach the
 * list only when the main looper is idled.
 */
package com.evnevo.kumpulandoasehariharilengkapdansuara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android for the tests and RunService: starts AudioCacheService, runs each service that was
 * started by its intent until it stops itself, and collects the AudioCache.broadcast.* broadcasts.
 */
final class Host {

    static final String PACKAGE = "com.evnevo.kumpulandoasehariharilengkapdansuara.";
    /**
     * Only these event names get a filter action, so a broadcast of any other name is never
     * recorded and find returns null for it.
     */
    static final String[] EVENTS = {"ALREADY_IN_CACHE", "CANCELLED", "DELETED", "DOWNLOADED", "DOWNLOADING",
            "ERROR", "LOADED", "SAVED", "STATUS_CHANGE"};

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Receives intents in arrival order for the Host's whole life; tests clear it between cases,
     * and find reads it from the end.
     */
    final List<Intent> broadcasts = new ArrayList<>();

    Host() throws ReflectiveOperationException {
        // Robolectric keeps the support library's statics from test to test: start with a new
        // LocalBroadcastManager, so no receiver of an earlier test hears this one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The field is static, so the target object passed is null.
        instance.set(null, null);
        IntentFilter filter = new IntentFilter();
        // Lets intents that carry the DEFAULT category still match, since every category on an
        // intent must appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String event : EVENTS)
            filter.addAction(PACKAGE + "AudioCache.broadcast." + event);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    static String extra(String name) {
        // For example, extra("FROM_URI") gives PACKAGE followed by "extra.FROM_URI".
        return PACKAGE + "extra." + name;
    }

    static Intent action(String name) {
        return new Intent(PACKAGE + "AudioCache.action." + name);
    }

    ServiceController<AudioCacheService> start() {
        // Only create() is run; the tests call onStartCommand on the returned service themselves.
        return Robolectric.buildService(AudioCacheService.class).create();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs each started service until it stops itself, then destroys it, until none is left.
    void runServices() throws Exception {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Each started service is built from its own intent and given flags 0 and startId 1.
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
            // Polls every 10 ms for up to 10 seconds until the service calls stopSelf; past the
            // deadline it fails with the service's name.
            for (long end = System.currentTimeMillis() + 10000; !shadowOf(controller.get()).isStoppedBySelf(); Thread.sleep(10))
                if (System.currentTimeMillis() > end)
                    throw new AssertionError(type.getSimpleName() + " did not stop");
            // Destroys the service, then idles so that broadcasts and services it queued are ready
            // before the next pass of the loop.
            controller.destroy();
            idle();
        }
    }

    // The last AudioCache broadcast of the event, or null.
    Intent find(String event) {
        // Scanning backwards returns the most recent match when an event was broadcast more than
        // once.
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if (broadcasts.get(i).getAction().equals(PACKAGE + "AudioCache.broadcast." + event))
                return broadcasts.get(i);
        return null;
    }

    // Idles the main looper until an AudioCache broadcast of the event has arrived.
    Intent await(String event) throws InterruptedException {
        // Idles and checks again every 10 ms for up to 10 seconds, then fails naming the event.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            if (find(event) != null)
                return find(event);
        }
        throw new AssertionError("no " + event);
    }

    // The cache saved in the app's private file of that name.
    AudioCacheMap savedCache(String fileName) throws IOException {
        // Uses the service's default cache size, with null as the second argument, only to hold
        // what readFrom loads.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // getFileStreamPath resolves the name inside the app's private files directory, where the
        // service saves the caches it names.
        try (InputStream in = new FileInputStream(app.getFileStreamPath(fileName))) {
            map.readFrom(in);
        }
        return map;
    }
}
