/*
 * Keeps an in-memory map of cached audio items for one named cache file at a time, and drives the
 * downloader, saver, loader and updater services through start intents, with their replies coming
 * back as local broadcasts that four inner receivers handle. Each download that starts puts the
 * service in the foreground and raises activeDownloads; each DOWNLOADED, CANCELLED or ERROR reply
 * for a pending key lowers it, and at zero the service saves the map if it changed and leaves the
 * foreground. Maps for each cache file name are parked in a static registry, so switching files
 * saves the current map under its name and then reuses or loads the map for the new name. Status
 * changes stamp lastChangeTime and are rebroadcast to the app, and lastSaveTime is stamped when
 * the saver reports SAVED, so comparing the two decides whether a save is due. onCreate sets the
 * broadcast manager and registers the receivers, so it must run before anything that broadcasts.
 */
package com.melrolio.HCSBBibleFreeApp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.melrolio.HCSBBibleFreeApp.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheFilter by passing getProgress and getStatus to the current map. Every accessor
 * falls back to a neutral value (-1, NONE, "", false or an empty item) when cacheMap is null,
 * which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements CacheFilter {

    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates, and
     * exposed through defaultCacheSize().
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * The map for currentFile. switchCache and merge-and-delete loads replace it, and onDestroy
     * sets it to null, which is why every public method checks it first.
     */
    private AudioCacheMap cacheMap;
    /**
     * Registry of maps keyed by cache file name, created lazily as a ConcurrentHashMap by
     * putCacheMap. Because it is static it outlives a service instance, so switchCache can reuse a
     * map when a file is selected again.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file the current map belongs to. It starts as "", so the first selectCache
     * switches with a merge, and it is sent with each download as AUDIO_CACHE_FILENAME so replies
     * can be matched to this file.
     */
    private String currentFile = "";
    /**
     * A file to load once the running save ends. The saver receiver loads it on SAVED, CANCELLED
     * or ERROR, and loadFile clears it whenever it starts loading that same name.
     */
    private String pendingFile = "";
    /**
     * Name of the file whose load is in flight. loadFile will not start a second load for the same
     * name, and loader replies clear it. It starts null and is set to "" when the loader receiver
     * is registered.
     */
    private String loadingFile;
    /**
     * Name of the file being saved. startSaver skips a repeat save for the same name, and saver
     * replies act only when their FILENAME equals this value.
     */
    private String savingFile;
    /**
     * Set when the saver reports SAVED for savingFile and compared with lastChangeTime by
     * hasChangedSinceSave.
     */
    private long lastSaveTime;
    /**
     * Stamped on every status change and on each successful load, which marks the map as needing a
     * save.
     */
    private long lastChangeTime;
    /**
     * Keys of downloads in flight. It is created on the first add and set back to null when
     * emptied, so isPending checks it for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Each download() call that starts the downloader adds one here. Each terminal result removes
     * one, and the service leaves the foreground when it reaches zero.
     */
    private int activeDownloads;
    /**
     * The four receivers are created and registered once in onCreate, then unregistered and set to
     * null in onDestroy. The null checks keep each one from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate and used to update the download notification while a download is in
     * progress.
     */
    private NotificationManager notificationManager;
    /**
     * Created on first use and then reused, so that each progress update changes the same
     * notification instead of building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Local broadcast manager set in onCreate. All results this service sends go out through it,
     * as do the replies it receives from the worker services.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * If non-null, this listener is called for each status change after the STATUS_CHANGE
     * broadcast has been sent.
     */
    private StatusListener externalStatusListener;

    /**
     * The listeners are built here, before onCreate runs. The map created here gets the delete
     * listener straight away, but it gets the status listener only when onCreate attaches it.
     */
    public AudioCacheService() {
        // A successful delete broadcasts DELETED with the key and path. A failed delete broadcasts
        // ERROR with a formatted message, using the key as FILE.
        deleteListener = new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleted(final String key, final String path, final boolean successful) {
                if (successful) {
                    broadcastDeleted(key, path);
                } else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        };
        cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        // Stamps lastChangeTime so that the next saveIfChanged writes the map, then broadcasts
        // STATUS_CHANGE with the status name and the key. The broadcast relies on
        // broadcastManager, which onCreate sets.
        statusListener = new CacheFilter.StatusListener() {
            @Override
            public void onStatusChanged(final String key, final CacheStatus status) {
                lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.STATUS", status.name());
                intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.FILE", key);
                broadcastManager.sendBroadcast(intent);
                if (externalStatusListener != null) {
                    externalStatusListener.onStatusChanged(key, status);
                }
            }
        };
    }

    private AudioCacheMap.DeleteListener deleteListener;
    private StatusListener statusListener;

    /**
     * Lets other classes build maps of the same size without creating a service.
     */
    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Returns -1 when no map is held, so callers can tell "no map" apart from a real progress
     * value.
     */
    @Override
    public final int getProgress(String key) {
        if (cacheMap != null) {
            return cacheMap.getProgress(key);
        }
        return -1;
    }

    /**
     * Does nothing when no map is held. The overload below also sets a status.
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setProgress(String key, int progress, CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress, status);
        }
    }

    @Override
    public final CacheStatus getStatus(String key) {
        if (cacheMap != null) {
            return cacheMap.getStatus(key);
        }
        return CacheStatus.NONE;
    }

    public final void setStatus(String key, CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Returns "" when no map is held. Otherwise the map supplies the directory where download()
     * creates files.
     */
    public final String getAudioCacheDir() {
        if (cacheMap != null) {
            return cacheMap.getCacheDir();
        }
        return "";
    }

    /**
     * Resolves a CacheItem's fileName: null or "" gives "", an absolute path is returned as it
     * is, any other name is taken in the cache directory. "" when no map is held. Called from
     * the screens' background sync.
     */
    public final String getLocalPath(String fileName) {
        return cacheMap != null ? cacheMap.resolve(fileName) : "";
    }

    /**
     * Only updates the map entry. No file is touched here.
     */
    public final void setDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * Same as the full form with overwrite false and no autoplay intent.
     */
    public final boolean download(
            String key,
            boolean autoplay) {
        return download(key, false, autoplay, null);
    }

    /**
     * Returns true when the file is already cached on disk, when the key is already pending, or
     * when a download was started. It returns false when there is no map, when the key is null or
     * empty, or when the device is offline and the file is not cached. For example, a key whose
     * entry has a file that still exists gives READY and ALREADY_IN_CACHE and returns true, and no
     * network is used.
     */
    public final boolean download(
            String key,
            boolean overwrite,
            boolean autoplay,
            PendingIntent autoplayIntent) {
        // Checked first so that a repeated request for a key in flight neither starts a second
        // download nor counts it twice in activeDownloads.
        if (isPending(key)) {
            return true;
        }
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                // The shortcut applies only when the entry's file still exists on disk. If the
                // file is missing, the code falls through to a fresh download.
                if (!overwrite && cacheMap.hasFile(key)) {
                    String path = cacheMap.getPath(key);
                    if (new File(path).exists()) {
                        cacheMap.setStatus(key, CacheStatus.READY);
                        broadcastAlreadyInCache(key, path);
                        return true;
                    }
                }
                // When offline, nothing is queued and no status changes, so the method falls
                // through and returns false.
                if (ConnectivityHelper.isOnline()) {
                    // Goes foreground with a blank progress notification only for a download that
                    // starts, whose result releases it. PROGRESS broadcasts later fill in the file
                    // name and bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    showForegroundNotification(notification);
                    // QUEUED is set before the downloader starts, because cancelDownload acts only
                    // on QUEUED or DOWNLOADING. This lets a cancel that arrives right away still
                    // reach the downloader.
                    cacheMap.setStatus(key, CacheStatus.QUEUED);
                    // mkdirs returns false when the directory already exists, so its result is not
                    // checked.
                    File cacheDir = new File(cacheMap.getCacheDir());
                    //noinspection ResultOfMethodCallIgnored
                    cacheDir.mkdirs();
                    // The entry's path is changed to the temp path before the intent is built, so
                    // TO_PATH, which is read back through getPath, names the temp file the
                    // downloader writes to.
                    String tempPath = cacheMap.getTempPath(key);
                    cacheMap.setPath(key, tempPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI", key);
                    intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.TO_PATH", cacheMap.getPath(key));
                    intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.AUTOPLAY", autoplay);
                    // The cache file name travels with the download, so the reply can be matched
                    // to this file even if another cache has been selected in the meantime.
                    intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.AUTOPLAY_INTENT", autoplayIntent);
                    // The downloader is always told not to overwrite. The overwrite argument only
                    // decides whether the cached-file shortcut above is skipped.
                    intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.OVERWRITE", false);
                    // Replies of type text/html are listed as unacceptable, so the downloader is
                    // not asked to save an HTML page as audio.
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra("com.melrolio.HCSBBibleFreeApp.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    startService(intent);
                    // The key is marked pending after the downloader starts. Together with the
                    // activeDownloads increment in showForegroundNotification, this is what the
                    // terminal replies undo.
                    addPending(key);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING entry is cancelled. The status changes later, when the
     * downloader's CANCELLED reply arrives, not here.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                CacheStatus status = cacheMap.getStatus(key);
                if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                    Intent intent = new Intent("com.melrolio.HCSBBibleFreeApp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI", key);
                    intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true once the key's entry has a file, even when its path is empty or the file is
     * already gone. It returns false when there is no map, the key is empty, the device is
     * offline, or the entry has no file. The delete itself runs in the background and reports
     * through the callback.
     */
    public final boolean deleteCachedFile(String key) {
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                if (ConnectivityHelper.isOnline()) {
                    if (cacheMap.hasFile(key)) {
                        final String path = cacheMap.getPath(key);
                        if (path != null && path.length() > 0) {
                            if (new File(path).exists()) {
                                // The map is kept for the callback: onDestroy may drop the field
                                // before the delete ends, and the map stays parked in cacheMaps.
                                final AudioCacheMap map = cacheMap;
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(final boolean successful) {
                                        if (successful) {
                                            map.setDownloaded(key, false);
                                            map.setStatus(key, CacheStatus.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(path);
                            } else {
                                cacheMap.setDownloaded(key, false);
                                cacheMap.setStatus(key, CacheStatus.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns a fresh empty item rather than null when no map is held.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.createEmpty();
    }

    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    /**
     * Asks only the map. Unlike download(), it does not check whether the file still exists on
     * disk.
     */
    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.hasFile(key);
        }
        return false;
    }

    /**
     * The name must be non-null, and an empty name is ignored. Selecting the current name does
     * nothing. The first selection switches with a merge, so entries gathered before any file was
     * chosen carry over. A later selection parks and saves the current map under its name, then
     * switches without a merge. With no map held, it switches straight away without saving.
     */
    public final void selectCache(String file) {
        if (file.length() > 0) {
            if (cacheMap != null) {
                if (file.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(file, true);
                    return;
                }
                // The outgoing map is parked under its own name so that selecting that file again
                // reuses it instead of reloading it.
                putCacheMap(currentFile, cacheMap);
                saveFile(currentFile);
            }
            switchCache(file, false);
        }
    }

    /**
     * Returns "" when no map is held.
     */
    public final String getPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    public final String getFileName(String key) {
        if (cacheMap != null) {
            return cacheMap.getFileName(key);
        }
        return "";
    }

    /**
     * Because a set backs it, adding a key that is already pending leaves a single entry.
     */
    private void addPending(final String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * A reply is handled when its AUDIO_CACHE_FILENAME equals currentFile, or when the current map
     * holds its key. DOWNLOADING and DOWNLOADED update the item status, PROGRESS updates the
     * notification, and CANCELLED and ERROR set the status. For a pending key, DOWNLOADED,
     * CANCELLED and ERROR each release one count of activeDownloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.AUDIO_CACHE_FILENAME");
            // False when the reply has no file name or names a different cache file.
            boolean receivedThisFile = filename != null && filename.equals(currentFile);
            if ("com.melrolio.HCSBBibleFreeApp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // The key is added to pending even if this instance did not start the
                    // download, so isPending holds for it until a terminal reply arrives.
                    if (receivedThisFile || cacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheStatus.DOWNLOADING);
                        addPending(key);
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.DOWNLOADING");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI", key);
                        resultIntent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                }
            }
            // Records the file as downloaded and sets DOWNLOADED, then fires the autoplay intent
            // if one was requested. A PendingIntent that was cancelled is ignored.
            if ("com.melrolio.HCSBBibleFreeApp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (receivedThisFile || cacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.TO_PATH");
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.melrolio.HCSBBibleFreeApp.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.melrolio.HCSBBibleFreeApp.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Read before the key is removed below, because removing it would make
                        // isPending false.
                        boolean pending = receivedThisFile || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Lowers the count once per finished download and clamps it at zero. When
                        // the count reaches zero, the map is saved if it changed, and
                        // stopForeground(true) also removes the notification.
                        if (pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is handed to the updater, together
                    // with all the reply's extras, so that file records it. This happens even when
                    // the current map also holds the key.
                    if (!receivedThisFile) {
                        // The download belongs to another cache file; let the updater record it there
                        String path = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()
                                && key != null && !key.isEmpty()
                                && path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.melrolio.HCSBBibleFreeApp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.KEY", key);
                            updateIntent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                return;
            }
            // Shows the file's last path segment and the byte counts in the notification. For
            // example, TO_PATH "/cache/Gen_1.mp3" shows "Gen_1.mp3". A path with no separator is
            // shown as it is.
            if ("com.melrolio.HCSBBibleFreeApp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (receivedThisFile || cacheMap.contains(key)) {
                        long progress = intent.getLongExtra("com.melrolio.HCSBBibleFreeApp.extra.PROGRESS_BYTES", 0L);
                        long completion = intent.getLongExtra("com.melrolio.HCSBBibleFreeApp.extra.TOTAL_BYTES", 0L);
                        String path = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.TO_PATH");
                        String displayName = "";
                        if (path != null) {
                            int lastIndex = path.lastIndexOf('/');
                            if (lastIndex < 0) {
                                lastIndex = path.lastIndexOf('\\');
                            }
                            displayName = lastIndex >= 0 ? path.substring(lastIndex + 1) : path;
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) completion, (int) progress, false)
                                .build();
                        // Uses the same id as the foreground notification, so this updates that
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            // Sets CANCELLED, then releases one download count when the reply belongs to this file
            // or the key is pending.
            if ("com.melrolio.HCSBBibleFreeApp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (receivedThisFile || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheStatus.CANCELLED);
                        if (receivedThisFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            // Sets ERROR and broadcasts the downloader's message, or a generic error when there is
            // none, then releases one count as CANCELLED does.
            if ("com.melrolio.HCSBBibleFreeApp.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (receivedThisFile || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheStatus.ERROR);
                        String message = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(key, message);
                        } else {
                            broadcastError();
                        }
                        if (receivedThisFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each reply acts only when its FILENAME equals savingFile. SAVED stamps lastSaveTime and is
     * rebroadcast, CANCELLED and ERROR are rebroadcast as such, and all three clear savingFile and
     * start any pendingFile load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.melrolio.HCSBBibleFreeApp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.SAVED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(resultIntent);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // loadFile clears pendingFile itself when the names match, so the
                        // assignment that follows only repeats that.
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }
            if ("com.melrolio.HCSBBibleFreeApp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }
            if ("com.melrolio.HCSBBibleFreeApp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Tells the app where the finished file for the key was written.
     */
    final void broadcastDownloaded(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI", key);
        intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by the delete listener and by deleteCachedFile after a successful delete.
     */
    final void broadcastDeleted(final String key, final String path) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.DELETED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI", key);
        resultIntent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Sent by download() when it finds the file already on disk, instead of starting a download.
     */
    private void broadcastAlreadyInCache(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI", key);
        intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE, used when no key or message is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The download key is sent as FILE.
     */
    final void broadcastErrorMessage(final String key, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a save or load for the named cache file was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load of the current file and after a merge-and-delete load.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles loader replies. A normal LOADED for currentFile adopts the loaded map. A
     * merge-and-delete LOADED folds the current map into the one that was loaded and deletes the
     * source file. FILE_NOT_FOUND and ERROR clear loadingFile, except for merge-and-delete
     * requests, which loadAndMerge does not track.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.melrolio.HCSBBibleFreeApp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.melrolio.HCSBBibleFreeApp.extra.MERGE_AND_DELETE", false);
                    // Only a name other than currentFile is merged. If the registry holds no map
                    // under that name, nothing changes and LOADED is not broadcast.
                    if (mergeAndDelete) {
                        if (filename != null && filename.length() > 0) {
                            if (!filename.equals(currentFile)) {
                                AudioCacheMap map = getCacheMap(filename);
                                if (map != null) {
                                    if (map != null) {
                                        map.deleteListener = deleteListener;
                                        map.statusListener = statusListener;
                                        if (map != cacheMap && cacheMap != null) {
                                            // The current entries are merged into the loaded map,
                                            // and that map then becomes the current one, parked
                                            // under currentFile.
                                            map.mergeFrom(cacheMap);
                                        }
                                        cacheMap = map;
                                        putCacheMap(currentFile, cacheMap);
                                    }
                                    // The source file is looked up in the app's private files
                                    // directory and deleted in the background. The callback
                                    // ignores the outcome.
                                    File file = getFileStreamPath(filename);
                                    String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        new FileDeleteTask(new AudioCacheDeleteCallback(AudioCacheService.this, path)).execute(path);
                                    }
                                    // Recording the name as not found makes later loadAndMerge
                                    // calls skip it, so a file is merged only once.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (filename != null && filename.length() > 0) {
                                        if (cacheMaps != null) {
                                            // The registry entry under the old name is dropped,
                                            // since its contents now live under currentFile.
                                            cacheMaps.remove(filename);
                                        }
                                    }
                                    lastChangeTime = System.currentTimeMillis();
                                    broadcastLoaded(filename);
                                }
                            }
                        }
                        return;
                    }
                    // A LOADED for a name other than the current file is ignored, and loadingFile
                    // keeps its value. For the current file, switchCache with merge picks up the
                    // registry's map for that name and, if it is a different object from cacheMap,
                    // merges the in-memory entries into it.
                    if (filename.equals(currentFile)) {
                        switchCache(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
                return;
            }
            // Only a cancel for the file being loaded is passed on.
            if ("com.melrolio.HCSBBibleFreeApp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
                return;
            }
            // For merge-and-delete, a missing file is simply recorded so it is not requested
            // again. Otherwise, a miss for the file being loaded is reported as a generic error.
            if ("com.melrolio.HCSBBibleFreeApp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.melrolio.HCSBBibleFreeApp.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
                return;
            }
            // Errors from merge-and-delete loads are dropped. Errors for the file being loaded are
            // reported.
            if ("com.melrolio.HCSBBibleFreeApp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.melrolio.HCSBBibleFreeApp.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the updater, which records downloads that belong to another cache file.
     * SAVED fires any autoplay intent and broadcasts DOWNLOADED, and for a pending key SAVED,
     * CANCELLED and ERROR each release one download count as the downloader replies do.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.melrolio.HCSBBibleFreeApp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.melrolio.HCSBBibleFreeApp.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.melrolio.HCSBBibleFreeApp.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast whether or not the key is pending. Only the release
                    // of the count depends on it.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            if ("com.melrolio.HCSBBibleFreeApp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.melrolio.HCSBBibleFreeApp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call counts one more active download. Calling startForeground again with the same id
     * replaces the notification that is showing.
     */
    private void showForegroundNotification(final Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. The
     * notification is ongoing, alerts only once, and hides its timestamp.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * With a live service, it saves straight away if anything changed. Otherwise it starts the
     * service with SAVE_CACHE and ONLY_IF_CHANGED set.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent saveIntent = new Intent("com.melrolio.HCSBBibleFreeApp.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.ONLY_IF_CHANGED", true);
            context.startService(saveIntent);
        }
    }

    /**
     * A null or empty name is ignored, and a null map removes that name's entry. The registry is
     * created on first use.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Stored in the "AudioCacheService" preferences as "notfound_" plus the name. apply() writes
     * in the background, and loadAndMerge reads the flag.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns null for an empty name, when the registry has not been created, or when the name has
     * no entry.
     */
    public static AudioCacheMap getCacheMap(final String key) {
        if (key != null && key.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(key);
            }
        }
        return null;
    }

    /**
     * If the registry has no map for the name, a new empty map is made current and registered, and
     * a load is started. Its entries arrive when the loader replies LOADED. Otherwise the stored
     * map is reused, and its listeners are attached again because onDestroy clears them on the map
     * it holds.
     */
    private void switchCache(final String newKey, boolean merge) {
        AudioCacheMap map = getCacheMap(newKey);
        if (map == null) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(newKey, cacheMap);
            loadFile(newKey);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // A merge copies entries from the outgoing map into the incoming one. Merging a map
            // into itself is avoided.
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set after the load is started. The LOADED reply is matched against this name.
        currentFile = newKey;
    }

    /**
     * Saves under currentFile. When no file has been selected the name is "", so startSaver does
     * nothing.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFile, cacheMap);
        }
    }

    private void saveFile(String key) {
        startSaver(key, cacheMap);
    }

    /**
     * A save for the same name already in flight is skipped. A save for a different name replaces
     * savingFile, so replies from the earlier save no longer match. The map is registered under
     * the name before the saver starts, because the saver is given only the name.
     */
    private void startSaver(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0 && cache != null) {
            if (!key.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(key, cache);
                intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.FILENAME", key);
                savingFile = key;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * A load for the name already in flight is skipped. An empty or null name is ignored.
     */
    final void loadFile(String key) {
        if (key != null && key.length() > 0) {
            if (!key.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.FILENAME", key);
                loadingFile = key;
                startService(intent);
                if (key.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * The name must be non-null. Names recorded as not found are skipped, as is the current name.
     * The request is not tracked in loadingFile, so repeated calls each start the loader, and the
     * reply is handled by the merge branch of the loader receiver.
     */
    public final void loadAndMerge(String key) {
        if (key.length() > 0) {
            boolean previouslyNotFound = false;
            if (key.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    previouslyNotFound = sharedPreferences.getBoolean("notfound_" + key, false);
                }
            }
            if (!previouslyNotFound) {
                if (!key.equals(currentFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.FILENAME", key);
                    intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * For example, a change at 5000 ms after a save at 4000 ms gives true. A save stamped after
     * the last change gives false.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null
                && key != null
                && pendingDownloads.contains(key);
    }

    // region Service overrides

    @Override
    public void onCreate() {
        // The broadcast manager must be set before any status listener or receiver fires. On
        // Android O and later, the download channel is created with low importance, no badge, no
        // lights or vibration, and is hidden on the lock screen.
        super.onCreate();
        ConnectivityHelper.setContext(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel chan = new NotificationChannel("audio_cache",
                    channelName, NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }
        // A map that is missing or is the shared EMPTY instance is replaced with a fresh one, so
        // the listener below is not attached to the shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.melrolio.HCSBBibleFreeApp.FileDownloader.broadcast.DOWNLOADED");
            receiverFilter.addAction("com.melrolio.HCSBBibleFreeApp.FileDownloader.broadcast.DOWNLOADING");
            receiverFilter.addAction("com.melrolio.HCSBBibleFreeApp.FileDownloader.broadcast.PROGRESS");
            receiverFilter.addAction("com.melrolio.HCSBBibleFreeApp.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("com.melrolio.HCSBBibleFreeApp.FileDownloader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.melrolio.HCSBBibleFreeApp.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.melrolio.HCSBBibleFreeApp.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.melrolio.HCSBBibleFreeApp.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Any save state left from an earlier instance is cleared once the saver receiver
                // is live.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.melrolio.HCSBBibleFreeApp.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.melrolio.HCSBBibleFreeApp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.melrolio.HCSBBibleFreeApp.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.melrolio.HCSBBibleFreeApp.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrolio.HCSBBibleFreeApp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.melrolio.HCSBBibleFreeApp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.melrolio.HCSBBibleFreeApp.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so the save started below reports to no receiver
        // in this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Writes any unsaved changes. The map also stays in the registry under currentFile for the
        // next instance.
        saveIfChanged();
        if (cacheMap != null) {
            // Detaching the listeners stops the parked map from calling into this destroyed
            // service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Each start intent must carry an action. An unknown action is ignored.
        String action = intent.getAction();
        if (action.equals("com.melrolio.HCSBBibleFreeApp.AudioCache.action.START")) {
            // Starting the service is all this action does
        } else if (action.equals("com.melrolio.HCSBBibleFreeApp.AudioCache.action.SAVE_CACHE")) {
            // Falls back to currentFile when no name is given. If both are empty, startSaver
            // ignores the request. With ONLY_IF_CHANGED, the save runs only when a change is newer
            // than the last save.
            String file = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FILENAME");
            if (file == null || file.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    file = currentFile;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.melrolio.HCSBBibleFreeApp.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveFile(file);
            }
        } else if (action.equals("com.melrolio.HCSBBibleFreeApp.AudioCache.action.LOAD_CACHE")) {
            // Falls back to currentFile. loadFile ignores an empty name and a repeat of the load
            // already in flight.
            String file = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FILENAME");
            if (file == null || file.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    file = currentFile;
                }
            }
            loadFile(file);
        } else if (action.equals("com.melrolio.HCSBBibleFreeApp.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (action.equals("com.melrolio.HCSBBibleFreeApp.AudioCache.action.DOWNLOAD")) {
            // Reads the same options as download() and passes the result of that call nowhere.
            String key = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.melrolio.HCSBBibleFreeApp.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.melrolio.HCSBBibleFreeApp.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.melrolio.HCSBBibleFreeApp.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.melrolio.HCSBBibleFreeApp.AudioCache.action.DELETE")) {
            // The return value is dropped. Results reach the app through the DELETED and ERROR
            // broadcasts.
            String key = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI");
            deleteCachedFile(key);
        }
        // The system does not recreate the service after killing it unless a new start request
        // arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new binder built around this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // endregion
}
