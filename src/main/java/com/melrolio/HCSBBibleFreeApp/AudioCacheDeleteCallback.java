package com.melrolio.HCSBBibleFreeApp;

/**
 * Callback for deleting a cache file merged into the active cache. It stores the service and path
 * but acts on neither.
 */
final class AudioCacheDeleteCallback implements FileDeleteTask.DeleteCallback {
    final AudioCacheService service;
    final String path;

    AudioCacheDeleteCallback(AudioCacheService service, final String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public void onResult(final boolean successful) {
        // The outcome of deleting the merged cache file is ignored
    }
}
