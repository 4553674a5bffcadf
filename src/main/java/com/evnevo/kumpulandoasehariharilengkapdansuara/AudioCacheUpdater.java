package com.evnevo.kumpulandoasehariharilengkapdansuara;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download that ended after its cache stopped being current. For SET_DOWNLOADED, marks
 * item KEY as downloaded and persisted with PATH in the cache AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the one in its file) and writes that cache's file, in the
 * foreground. Reports SAVED, or ERROR when the file can't be read or written, with the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...).
 */
public class AudioCacheUpdater extends Service {

    private static final int NOTIFICATION_ID = 3;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
        if ("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String fileName = intent.getStringExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.KEY");
            String event = "SAVED";
            try {
                AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    if (getFileStreamPath(fileName).exists()) {
                        try (InputStream in = openFileInput(fileName)) {
                            map.readFrom(in);
                        }
                    }
                }
                map.setItemPath(key, intent.getStringExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.PATH"));
                map.setItemPersisted(key, true);
                map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                    map.writeTo(out);
                }
            } catch (IOException e) {
                event = "ERROR";
            }
            Intent result = new Intent("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCacheUpdater.broadcast." + event);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
