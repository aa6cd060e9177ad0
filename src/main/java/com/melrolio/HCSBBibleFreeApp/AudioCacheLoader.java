package com.melrolio.HCSBBibleFreeApp;


import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files directory into a new AudioCacheMap.
 * Answers each start with one local broadcast carrying FILENAME (and MERGE_AND_DELETE as it came):
 * LOADED, FILE_NOT_FOUND or ERROR.
 *
 * A loaded map is registered with AudioCacheService.putCacheMap and LOADED is delivered in the
 * same main-thread step, so no other cache event can come between the two. A map already
 * registered under the name (the placeholder AudioCacheService made while waiting) is merged in
 * first, so its entries are kept.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.melrolio.HCSBBibleFreeApp.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.melrolio.HCSBBibleFreeApp.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.melrolio.HCSBBibleFreeApp.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            map.load(getFileStreamPath(filename));
        } catch (FileNotFoundException e) {
            broadcastManager.sendBroadcast(result("FILE_NOT_FOUND", filename, mergeAndDelete));
            return;
        } catch (IOException e) {
            broadcastManager.sendBroadcast(result("ERROR", filename, mergeAndDelete));
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioCacheMap placeholder = AudioCacheService.getCacheMap(filename);
                if (placeholder != null) {
                    map.mergeFrom(placeholder);
                }
                AudioCacheService.putCacheMap(filename, map);
                broadcastManager.sendBroadcastSync(result("LOADED", filename, mergeAndDelete));
            }
        });
    }

    private static Intent result(String name, String filename, boolean mergeAndDelete) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        return intent;
    }
}
