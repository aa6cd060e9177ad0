package com.melrolio.HCSBBibleFreeApp;


/**
 * Read access to the audio cache as the episode lists need it: the saved playback position and
 * the cache status of one key (the audio URL). AudioCacheService implements it.
 */
public interface CacheFilter {

    /**
     * Saved playback position in ms, or -1 when none is stored.
     */
    int getProgress(String key);

    /**
     * NONE when the key is unknown.
     */
    CacheItem.CacheStatus getStatus(String key);

    /**
     * Told of every status change of a key in an AudioCacheMap.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
