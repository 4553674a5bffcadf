package com.evnevo.kumpulandoasehariharilengkapdansuara;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap and registers it under that name
 * (AudioCacheService.registerCacheMap). Reports LOADED, FILE_NOT_FOUND when there is no file, or
 * ERROR when it can't be read; each with FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fileName = intent.getStringExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FILENAME");
        String event = "FILE_NOT_FOUND";
        if (getFileStreamPath(fileName).exists()) {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try (InputStream in = openFileInput(fileName)) {
                map.readFrom(in);
                AudioCacheService.registerCacheMap(fileName, map);
                event = "LOADED";
            } catch (IOException e) {
                event = "ERROR";
            }
        }
        Intent result = new Intent("com.evnevo.kumpulandoasehariharilengkapdansuara.AudioCacheLoader.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.FILENAME", fileName);
        result.putExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.evnevo.kumpulandoasehariharilengkapdansuara.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
