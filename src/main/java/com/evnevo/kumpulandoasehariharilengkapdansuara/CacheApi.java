package com.evnevo.kumpulandoasehariharilengkapdansuara;

/**
 * The audio cache as AudioCacheService offers it. ItemStatusListener hears each change of an
 * item's status.
 */
public interface CacheApi {

    interface ItemStatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
