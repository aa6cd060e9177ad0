package com.melrolio.HCSBBibleFreeApp;


import android.content.Context;

/**
 * One audio cache entry, keyed by the audio URL in an AudioCacheMap. The map hands out copies,
 * so changing an item does not change the cache.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(0),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(0),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int labelId;

        CacheStatus(int labelId) {
            this.labelId = labelId;
        }

        /**
         * The text shown for this status; "" for NONE, READY and STOPPED.
         */
        public String getLabel(Context context) {
            return labelId != 0 ? context.getString(labelId) : "";
        }
    }

    public CacheStatus status = CacheStatus.NONE;
    /**
     * True while the downloaded file is kept in the cache.
     */
    public boolean downloaded;
    /**
     * The file's name relative to the cache directory, or an absolute path; "" when none.
     */
    public String fileName = "";
    /**
     * Saved playback position in ms, -1 when none.
     */
    public int progress = -1;

    CacheItem() {
    }

    CacheItem(CacheItem other) {
        status = other.status;
        downloaded = other.downloaded;
        fileName = other.fileName;
        progress = other.progress;
    }

    static CacheItem createEmpty() {
        return new CacheItem();
    }
}
