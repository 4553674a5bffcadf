package com.evnevo.kumpulandoasehariharilengkapdansuara;

/**
 * One cached audio file: its key (the URL it comes from), the local path, whether the file is
 * kept, the playback progress and the download status.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String key;
    public String path = "";
    public boolean persisted;
    public int progress;
    public Status status = Status.READY;

    public CacheItem(String key) {
        this.key = key;
    }

    // Stands for an item that is not in the cache.
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
