/*
 * Keeps an in-memory map of cached audio items keyed by URL and coordinates separate services that
 * download the files, save and load the map to and from named files, and update the map of a cache
 * that is no longer current, all through app-local broadcasts. download() takes a foreground slot,
 * records the URL as pending and starts FileDownloader. FileDownloaderReceiver updates item
 * status, forwards results for other caches to AudioCacheUpdater, and saves and leaves the
 * foreground once the active count reaches zero. The static cacheMaps registry hands map objects
 * between this service and the saver and loader by file name. Save and load requests are kept one
 * at a time by their in-flight names, and lastChangeTime against lastSaveTime decides whether a
 * save is needed.
 */
package com.evnevo.kumpulandoasehariharilengkapdansuara;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves two kinds of client: bound callers get the CacheApi methods through the binder, and
 * started callers send action intents handled in onStartCommand; both paths work on the same
 * cacheMap field.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class AudioCacheService extends Service implements CacheApi {

    // All incoming results and outgoing status go through this app-local manager; it is only set
    // in onCreate, so every broadcast helper and receiver needs onCreate to have run first.
    LocalBroadcastManager broadcastManager;
    // Name of the cache file the current map belongs to, empty until setCurrentCache runs. It is
    // sent to FileDownloader as AUDIO_CACHE_FILENAME, so download results come back tagged and can
    // be compared with it.
    String currentCacheName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    // File name of the save in flight, or empty when none; startSaving drops a second request for
    // the same name and the saver receiver only accepts results matching it.
    private String savingFileName;
    // File name of the load in flight, or empty when none; startLoading drops a repeat of the same
    // name and the loader receiver matches CANCELLED, ERROR and FILE_NOT_FOUND results against it.
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    // A load held back while a save is in flight; each saver outcome for the current save starts
    // it and then clears it.
    private String pendingLoadFileName = "";
    private AudioCacheUpdaterReceiver updaterReceiver;
    // URLs this service is tracking as running downloads, created lazily and set back to null
    // instead of being left empty; because it is a set, adding the same URL twice keeps one entry.
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    // Number of foreground claims still open; each finish path decrements it and clamps it at
    // zero, and reaching zero triggers saveIfChanged and stopForeground.
    private int activeDownloads;
    // Both times start at zero, so a fresh service has nothing unsaved until the first status
    // change stamps lastChangeTime.
    private long lastChangeTime;
    private long lastSaveTime;
    // Time startSaving sent the last save; copied into lastSaveTime only when that save reports
    // SAVED.
    private long savingStartTime;
    // Static registry from cache file name to map, created lazily as a ConcurrentHashMap; being
    // static it outlives a service instance, which lets the saver and loader find a map by the
    // name in their intent.
    private static Map<String, AudioCacheMap> cacheMaps;
    // Receives deletions the map performs itself: success becomes a DELETED broadcast, failure an
    // ERROR broadcast carrying a formatted message with the path.
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    // Built at construction with the default size; onCreate only replaces it when it is null or
    // the shared EMPTY map.
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);

    // Optional extra observer; when non-null it is told of each status change after the broadcast
    // has gone out.
    private CacheApi.ItemStatusListener listener;
    // Attached to every map that becomes current; stamping lastChangeTime here is what makes
    // hasUnsavedChanges true, so any status change leads to a save once downloads finish.
    private CacheApi.ItemStatusListener statusListener = new CacheApi.ItemStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    // The size argument given to every AudioCacheMap this service creates, including the one built
    // in the field initializer before onCreate runs.
    static int getDefaultCacheSize() {
        return 1024;
    }

    // Each bind gets a fresh ServiceBinder wrapping this instance, through which clients call the
    // CacheApi methods directly.
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    // Returning true asks the system to call onRebind, rather than onBind, when clients bind again
    // after all have unbound.
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // Order matters: the broadcast manager must exist before any receiver is registered, and each
    // receiver is registered only while its field is null, so a repeated onCreate on the same
    // instance does not register twice.
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26; the id "audio_cache" must match the one in
        // getNotificationBuilder. The channel is low importance, hidden on the lock screen, with
        // no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The shared EMPTY map is swapped for a fresh one so the listeners below are not attached
        // to that shared object.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        // Without this, status changes in the map would neither stamp lastChangeTime nor be
        // broadcast.
        cacheMap.statusListener = statusListener;

        // One receiver covers all five downloader outcomes; the later branches in onReceive tell
        // them apart by action.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnevo.kumpulandoasehariharilengkapdansuara.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.evnevo.kumpulandoasehariharilengkapdansuara.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.evnevo.kumpulandoasehariharilengkapdansuara.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.evnevo.kumpulandoasehariharilengkapdansuara.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.evnevo.kumpulandoasehariharilengkapdansuara.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // Registering the saver receiver also resets savingFileName to empty, so no stale save
        // blocks startSaving.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingFileName = "";
        }

        // Likewise loadingFileName is reset here so the first startLoading is not dropped as a
        // repeat.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }

        // Receives the results of AudioCacheUpdater, which the downloader receiver starts for
        // downloads that belong to a cache other than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    // Receivers are removed first and the in-flight names cleared, so nothing arriving later is
    // matched. saveIfChanged then hands the map to the saver by name through the static registry,
    // so the save can proceed after cacheMap is nulled, and the listeners are detached so a map
    // left in the registry stops calling into this instance.
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.delListener = null;
        }

        cacheMap = null;
        super.onDestroy();
    }

    // Handles loader results. LOADED with MERGE_AND_DELETE folds the current map into a loaded one
    // and removes that file; a plain LOADED is only taken for the current cache name. CANCELLED,
    // FILE_NOT_FOUND and ERROR only end the matching load in flight.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FILENAME");
                // A missing or empty file name in a LOADED result is ignored entirely.
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean deletedFlag = false;
                        // A merge request for the current cache file itself is skipped, since it
                        // would end with that same file being deleted.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentCacheName)) {
                            // The loader is expected to have registered the loaded map under its
                            // file name; when no map is found here, nothing changes and no LOADED
                            // is broadcast.
                            AudioCacheMap newCacheMap = findCacheMap(fileName);
                            if (newCacheMap != null) {
                                newCacheMap.delListener = mapListener;
                                newCacheMap.statusListener = statusListener;
                                // The current map is merged into the loaded one, which then
                                // becomes current and inherits this service's listeners.
                                if (newCacheMap != cacheMap && cacheMap != null)
                                    newCacheMap.mergeFrom(cacheMap);
                                cacheMap = newCacheMap;
                                // Registered under currentCacheName, not under the loaded file's
                                // name, so later saves of the current cache and
                                // findCacheMap(currentCacheName) use the merged map;
                                // currentCacheName itself does not change.
                                registerCacheMap(currentCacheName, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete result is ignored.
                                File file = getFileStreamPath(fileName);
                                String name = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    task.execute(name);
                                }
                                // The merged file is flagged as not found in preferences and
                                // dropped from the registry, so findCacheMap(fileName) returns
                                // null afterwards.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(fileName);
                                deletedFlag = true;
                            }
                        }
                        // LOADED is only broadcast when a merge actually happened, and the merged
                        // content is stamped as an unsaved change.
                        if (deletedFlag) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentCacheName)) {
                        // With merge set, setCurrentCache finds the map registered under this name
                        // and folds the in-memory map into it; when the loader filled the same
                        // object setCurrentCache registered, the two are identical and no merge
                        // runs.
                        setCurrentCache(fileName, true);
                        if (fileName.equals(pendingLoadFileName))
                            pendingLoadFileName = "";
                        // Loaded content counts as a change, so the next saveIfChanged writes it
                        // back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load in flight is ended; clearing loadingFileName lets a later
                // startLoading of the same name go through.
                String fileName = intent.getStringExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FILENAME");
                // For a merge request a missing file is only recorded as not found and no error
                // surfaces; for a normal load matching the one in flight, a generic error is
                // broadcast.
                boolean merge = intent.getBooleanExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.MERGE_AND_DELETE", false);
                if (merge)
                    markNotFound(AudioCacheService.this, fileName);
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors from merge loads are dropped silently; only the load in flight is
                // reported and ended.
                String fileName = intent.getStringExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.MERGE_AND_DELETE", false);
                if (!merge && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    // Handles saver results for the save in flight. Each of the three outcomes clears
    // savingFileName and then starts any deferred load; clearing pendingLoadFileName after
    // startLoading also covers the case where startLoading dropped the request because that name
    // was already loading.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FILENAME");
                // Results for any file other than the one being saved are ignored. Only SAVED
                // advances lastSaveTime, so after a cancel or error hasUnsavedChanges stays true
                // and the next saveIfChanged tries again. The time is the save's start, so a change
                // made while the saver was writing still counts as unsaved.
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = savingStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FILENAME");
                // A cancelled save leaves lastSaveTime as it was, so the changes still count as
                // unsaved.
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FILENAME");
                // A failed save is reported with the generic error broadcast, which carries no
                // file name.
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    // Handles downloader results. fileName is the cache the download was started for; results for
    // another cache still update the current map when it holds the key, and DOWNLOADED results for
    // another cache are forwarded to AudioCacheUpdater.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fileName = intent.getStringExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.AUDIO_CACHE_FILENAME");
            // Example: a download starts while currentCacheName is "a" and the current cache then
            // switches to "b"; DOWNLOADED arrives tagged "a", so isCurrent is false, the "b" map
            // is only touched if it already has the key, and the result goes on to the updater for
            // "a".
            boolean isCurrent = fileName != null && fileName.equals(currentCacheName);

            if ("com.evnevo.kumpulandoasehariharilengkapdansuara.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Receives broadcast when the download starts
                String key = intent.getStringExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Marks the item and adds it to the pending set, so the later DOWNLOADED,
                    // CANCELLED or ERROR counts it as tracked and decrements activeDownloads.
                    if (isCurrent || cacheMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.TO_PATH");
                        cacheMap.setItemStatus(key, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(key);
                        // Re-sent under the cache's own action with the same key and target path
                        // for listeners of this service.
                        Intent statusIntent = new Intent();
                        statusIntent.setAction("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCache.broadcast.DOWNLOADING");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FROM_URI", key);
                        statusIntent.putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(statusIntent);
                    }
                }
            }
            if ("com.evnevo.kumpulandoasehariharilengkapdansuara.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Receives broadcast when download succeeds
                String key = intent.getStringExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.TO_PATH");
                        // The item is marked persisted before its status is set to DOWNLOADED.
                        cacheMap.setItemPersisted(key, true);
                        cacheMap.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                        // The caller's PendingIntent starts playback; a PendingIntent that has
                        // been cancelled is skipped without error.
                        boolean autoplay = intent.getBooleanExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.AUTOPLAY_INTENT");
                            try {
                                if (pendingIntent != null)
                                    pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                        // Read before the key is removed below; checking after removal would
                        // always be false for non-current results and the count would never drop.
                        boolean isPending = isCurrent || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // Only tracked downloads give back their slot; when the last one finishes
                        // the count is clamped to zero, the cache is saved if changed, and
                        // stopForeground(true) also removes the notification.
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrent) {
                        // Forwarding needs a non-empty cache name, key and path. All original
                        // extras are copied, including any autoplay PendingIntent, and the cache
                        // name, key and path are added under the updater's extra names.
                        String path = intent.getStringExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.KEY", key);
                            updaterIntent.putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.evnevo.kumpulandoasehariharilengkapdansuara.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Receives periodic progress broadcasts
                String key = intent.getStringExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FROM_URI");
                // Progress is shown for known items by updating the foreground notification in
                // place, since it posts under the same id.
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(key)) {
                        long progress = intent.getLongExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.TO_PATH");
                        if (filePath == null)
                            filePath = "";
                        else {
                            // Only the last path segment is shown, split on '/' first and on '\'
                            // otherwise; for example "/files/cache/a1.mp3" becomes "a1.mp3", and a
                            // path with neither separator is kept whole.
                            int ndx = filePath.lastIndexOf('/');
                            if (ndx < 0)
                                ndx = filePath.lastIndexOf('\\');
                            if (ndx >= 0)
                                filePath = filePath.substring(ndx + 1);
                        }
                        // The byte counts are cast to int for setProgress, with total as the
                        // maximum and progress as the current value.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filePath)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.evnevo.kumpulandoasehariharilengkapdansuara.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Receives broadcast if download is aborted
                String key = intent.getStringExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FROM_URI");
                // A cancelled download is marked CANCELLED and, when tracked, releases its slot in
                // the same way as a completed one.
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(key)) {
                        cacheMap.setItemStatus(key, CacheItem.Status.CANCELLED);
                        if (isCurrent || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.evnevo.kumpulandoasehariharilengkapdansuara.FileDownloader.broadcast.ERROR".equals(action)) {
                // Receives broadcast if the download failed
                String key = intent.getStringExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FROM_URI");
                // The downloader's message, when present, is sent in the FILE extra of an ERROR
                // broadcast; without one the generic error with an empty FILE extra is sent.
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(key)) {
                        cacheMap.setItemStatus(key, CacheItem.Status.ERROR);
                        String errorMsg = intent.getStringExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.ERROR_MESSAGE");
                        if (errorMsg != null && errorMsg.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FILE", errorMsg);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                            broadcastError();
                        // A failed tracked download releases its slot like a finished one, so the
                        // foreground ends even when every download fails.
                        if (isCurrent || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // Every call adds one claim that must later be released by a finish path or by
    // stopForegroundNotification; the notification shares its id with the progress updates.
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Takes back the count of a download that was not started, and returns result.
    private boolean stopForegroundNotification(boolean result) {
        // Pre-decrement, then clamp; the foreground is only left when no other download still
        // holds a claim, so one early exit does not remove the notification of running downloads.
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
        return result;
    }

    // A null map removes the entry, while a null or empty key is ignored altogether.
    public static void registerCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (map != null)
                cacheMaps.put(key, map);
            else
                cacheMaps.remove(key);
        }
    }

    // Writes a flag under "notfound_" plus the name in a private preference file named after this
    // class; apply() writes it in the background.
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    // The saver only receives a file name, so the map is registered under that name first for it
    // to fetch. A request for the save already in flight is dropped, and the start time is taken
    // before the saver starts so changes made during the write stay unsaved.
    private void startSaving(String fileName, AudioCacheMap cacheMapToSave) {
        if (fileName != null && fileName.length() > 0 && cacheMapToSave != null && !fileName.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, cacheMapToSave);
            saverIntent.putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FILENAME", fileName);
            savingFileName = fileName;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    // Returns null for a null or empty key or when nothing has been registered yet.
    public static AudioCacheMap findCacheMap(String key) {
        return (key != null && key.length() > 0 && cacheMaps != null) ? cacheMaps.get(key) : null;
    }

    // Saves under the current cache name; while that name is empty, startSaving drops the request.
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentCacheName);
        }
    }

    // Always saves the current in-memory map, whatever name is given, so a save under another name
    // also registers the current map under that name.
    final void saveCache(String fileName) {
        startSaving(fileName, cacheMap);
    }

    // These item setters do nothing once cacheMap is null, as it is after onDestroy.
    public final void setItemProgress(String mediaUrl, int currentPos) {
        if (cacheMap != null)
            cacheMap.setItemProgress(mediaUrl, currentPos);
    }

    public final void setItemProgressStatus(String mediaUrl, int currentPos, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setItemProgressStatus(mediaUrl, currentPos, status);
    }

    public final void setItemStatus(String mediaUrl, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setItemStatus(mediaUrl, status);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    // Carries an empty FILE extra and no message, so listeners learn only that something failed.
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    // Puts the key in FILE and the readable text in ERROR_MESSAGE.
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    // The status travels as its enum name, so listeners turn it back with
    // CacheItem.Status.valueOf.
    private void broadcastStatusChange(String itemKey, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.STATUS", status.name());
        intent.putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FILE", itemKey);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FROM_URI", key);
        intent.putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FROM_URI", key);
        intent.putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    // Built once and reused, so text and progress set by earlier calls carry over; download()
    // resets the text to empty when it starts. The channel id must match the one created in
    // onCreate.
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // A change stamped after the last successful save's start time means the map differs from the
    // saved file.
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private void addPendingDownload(String itemName) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(itemName);
    }

    // False for a null name and whenever the set has been dropped to null.
    final boolean isPending(String itemName) {
        return pendingDownloads != null && itemName != null && pendingDownloads.contains(itemName);
    }

    // An unknown name gets a fresh empty map, registered under that name, plus a load; the
    // previous map is then dropped without merging, and the loader's LOADED later merges into the
    // new one. A known name reuses its map and merges the old one into it only when merge is true.
    final void setCurrentCache(String fileName, boolean merge) {
        AudioCacheMap newCacheMap = findCacheMap(fileName);
        if (newCacheMap == null) {
            // If not found, create a new cache and load the saved one into it
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(fileName, cacheMap);
            startLoading(fileName);
        }
        else {
            newCacheMap.delListener = mapListener;
            newCacheMap.statusListener = statusListener;
            if (merge && cacheMap != null && newCacheMap != cacheMap)
                newCacheMap.mergeFrom(cacheMap);
            cacheMap = newCacheMap;
        }
        currentCacheName = fileName;
    }

    // A request for the name already loading is dropped; the loader is started as a plain service,
    // and a matching deferred load is cleared since it is now running.
    final void startLoading(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loaderIntent);
            if (fileName.equals(pendingLoadFileName))
                pendingLoadFileName = "";
        }
    }

    // Each action is handled once, and START_NOT_STICKY keeps the system from restarting the
    // service on its own after it is killed.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCache.action.START")) {

        } else if (action.equals("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing name falls back to the current cache; with ONLY_IF_CHANGED set,
            // nothing is saved unless there are unsaved changes.
            String fileName = intent.getStringExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0)
                fileName = currentCacheName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(fileName);
        } else if (action.equals("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FILENAME");
            // An empty or missing name falls back to the current cache, and startLoading drops the
            // request if that name is already loading.
            if ((fileName == null || fileName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0)
                fileName = currentCacheName;
            startLoading(fileName);
        } else if (action.equals("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCache.action.DOWNLOAD")) {
            // A missing PendingIntent extra arrives as null and download() then adds no autoplay
            // intent to the downloader request.
            String url = intent.getStringExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FROM_URI");
            deleteCacheItem(key);
        }
        return START_NOT_STICKY;
    }

    // Empty string when there is no current map.
    public final String getCachePath() {
        return (cacheMap != null) ? cacheMap.getCachePath() : "";
    }

    // A URL already pending returns true without taking another foreground slot. Otherwise one
    // claim is taken at once, and every early exit releases it through stopForegroundNotification
    // with its result.
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isPending(url))
            return true;

        startForegroundNotification(getNotificationBuilder().setContentText("").build());

        if (cacheMap == null || url == null || url.length() == 0)
            return stopForegroundNotification(false);

        // A cached item whose file still exists is marked READY and reported as ALREADY_IN_CACHE;
        // if the file has gone, the item is downloaded again.
        if (!overwrite && cacheMap.isCached(url)) {
            // If result available locally, stop here
            String localPath = cacheMap.getItemPath(url);
            File file = new File(localPath);
            if (file.exists()) {
                cacheMap.setItemStatus(url, CacheItem.Status.READY);
                broadcastAlreadyInCache(url, localPath);
                return stopForegroundNotification(true);
            }
        }

        // Without network the call returns false and the item's status stays unchanged.
        if (!NetworkChecker.isAvailable())
            return stopForegroundNotification(false);

        // Initialize cache subfolder if required
        cacheMap.setItemStatus(url, CacheItem.Status.QUEUED);
        File file = new File(cacheMap.getCachePath());
        file.mkdirs();

        // Download
        String path = cacheMap.generateFileName(url);
        // The generated path is stored on the item before the downloader starts, so the intent
        // below and later lookups use the same path.
        cacheMap.setItemPath(url, path);

        // The request asks for audio via the Accept header, lists text/html as unacceptable, and
        // tags the download with the current cache name and a timestamp.
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FROM_URI", url);
        downloadIntent.putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.TO_PATH", cacheMap.getItemPath(url));
        downloadIntent.putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.AUTOPLAY", autoplay);
        downloadIntent.putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.AUDIO_CACHE_FILENAME", currentCacheName);
        downloadIntent.putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null)
            downloadIntent.putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.AUTOPLAY_INTENT", pendingIntent);
        downloadIntent.putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.OVERWRITE", false);
        ArrayList<String> list = new ArrayList<>();
        list.add("text/html");
        downloadIntent.putStringArrayListExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.UNACCEPTABLE_MIME_TYPES", list);
        startService(downloadIntent);

        // The URL becomes pending only once the downloader has been started; from here its finish
        // releases the claim taken above.
        addPendingDownload(url);

        return true;
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FROM_URI", key);
        intent.putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    // Download with no overwrite, no autoplay and no PendingIntent.
    public final boolean downloadWithDefaults(String key) {
        return download(key, false, false, null);
    }

    // Returns false when the key is not cached. The item stays in the map as READY and
    // unpersisted; when the file exists that happens in the callback after the background delete,
    // with a DELETED broadcast on success, and when it is already gone, at once and without any
    // broadcast.
    public final boolean deleteCacheItem(String key) {
        if (cacheMap == null || key == null || key.length() == 0 || !cacheMap.isCached(key))
            return false;

        String path = cacheMap.getItemPath(key);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            cacheMap.setItemPersisted(key, false);
                            cacheMap.setItemStatus(key, CacheItem.Status.READY);
                            broadcastDeleted(key, path);
                        }
                        else
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                });
                task.execute(path);
            }
            else {
                cacheMap.setItemPersisted(key, false);
                cacheMap.setItemStatus(key, CacheItem.Status.READY);
            }
        }
        return true;
    }

    // Falls back to CacheItem.empty() when there is no current map, so callers get an item back
    // instead of null.
    public final CacheItem getCacheItem(String key) {
        return (cacheMap != null) ? cacheMap.getCacheItem(key) : CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return cacheMap != null && cacheMap.hasItem(key);
    }

    public final boolean isCached(String key) {
        return cacheMap != null && cacheMap.isCached(key);
    }

    // These lookups return an empty string when there is no current map.
    public final String getItemPath(String key) {
        return (cacheMap != null) ? cacheMap.getItemPath(key) : "";
    }

    public final String getItemFileName(String key) {
        return (cacheMap != null) ? cacheMap.getItemFileName(key) : "";
    }

    public final void setItemPersisted(String key, boolean persisted) {
        if (cacheMap != null)
            cacheMap.setItemPersisted(key, persisted);
    }


    // Handles AudioCacheUpdater results for downloads that belonged to another cache. SAVED fires
    // any autoplay intent and always broadcasts DOWNLOADED, and releases a foreground slot only if
    // the key is still tracked; CANCELLED and ERROR release a tracked key's slot without
    // broadcasting anything.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.AUTOPLAY_INTENT");
                        try {
                            if (pendingIntent != null)
                                pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                    // The pending check guards the count, so a key already released by the
                    // downloader receiver is not counted twice.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(key, path);
                }
            }
            else if ("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled update only releases the tracked slot and, on the last one,
                    // saves if changed and leaves the foreground.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A failed update is handled the same way as a cancelled one: no broadcast,
                    // just the slot release.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
