package com.evnevo.kumpulandoasehariharilengkapdansuara;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.findCacheMap) to the app's private
 * file of that name, in the foreground. Reports SAVED, ERROR when the file can't be written, or
 * CANCELLED when no map is registered under the name; each with FILENAME.
 */
public class AudioCacheSaver extends Service {

    private static final int NOTIFICATION_ID = 2;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
        String fileName = intent.getStringExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
        String event = "CANCELLED";
        if (map != null) {
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.writeTo(out);
                event = "SAVED";
            } catch (IOException e) {
                event = "ERROR";
            }
        }
        Intent result = new Intent("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCacheSaver.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
