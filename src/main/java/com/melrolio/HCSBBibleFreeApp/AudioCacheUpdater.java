package com.melrolio.HCSBBibleFreeApp;


import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.melrolio.HCSBBibleFreeApp.CacheItem.CacheStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, its file PATH) in the cache file AUDIO_CACHE_FILENAME, which
 * is not the active one: the item gets the path, the downloaded flag and status DOWNLOADED, and
 * the file is saved. A map parked under that name (AudioCacheService.getCacheMap) is the one
 * updated, so it does not later overwrite the change; otherwise the file is read, updated and
 * written back.
 *
 * Answers each start with one local broadcast carrying KEY: SAVED (also PATH, AUTOPLAY and
 * AUTOPLAY_INTENT, echoed from the start intent), or ERROR. It is started with
 * startForegroundService, so every start goes foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.melrolio.HCSBBibleFreeApp.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.melrolio.HCSBBibleFreeApp.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        boolean saved;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    map.load(getFileStreamPath(filename));
                } catch (FileNotFoundException e) {
                    // A cache file not written yet starts empty
                }
            }
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheStatus.DOWNLOADED);
            map.save(getFileStreamPath(filename));
            saved = true;
        } catch (IOException e) {
            saved = false;
        }
        Intent broadcast = new Intent(BROADCAST + (saved ? "SAVED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", key);
        broadcast.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", filename);
        if (saved) {
            broadcast.putExtra(EXTRA + "PATH", path);
            broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            if (intent.hasExtra(EXTRA + "AUTOPLAY_INTENT")) {
                broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
