package com.melrolio.HCSBBibleFreeApp;


import android.content.Context;
import android.net.Uri;
import android.support.v4.util.AtomicFile;

import com.melrolio.HCSBBibleFreeApp.CacheItem.CacheStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache of one cache file: per key (the audio URL) its status, downloaded flag, file
 * and saved playback position. All methods are synchronized on the map, because the screens'
 * sync tasks and the saver use it off the main thread. Null or empty keys are ignored.
 *
 * When more keys than the capacity are stored, the least recently used entry is dropped and its
 * downloaded file deleted; deleteListener hears of it. statusListener hears of every status
 * change. Both listeners are called outside the lock.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDeleted(String key, String path, boolean successful);
    }

    /**
     * Sentinel for "no map"; nothing is stored in it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Cache files are written by the saver and the updater and read by the loader; this keeps
     * them from touching the same file at once.
     */
    private static final Object FILE_LOCK = new Object();

    volatile DeleteListener deleteListener;
    volatile CacheFilter.StatusListener statusListener;

    private final int capacity;
    /**
     * In access order, so the first entry is the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * A capacity of 0 or less means no limit.
     */
    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    // region status

    synchronized CacheStatus getStatus(String key) {
        CacheItem item = find(key);
        return item != null ? item.status : CacheStatus.NONE;
    }

    void setStatus(String key, CacheStatus status) {
        if (!isKey(key) || status == null) {
            return;
        }
        boolean changed;
        List<CacheItem> evicted = new ArrayList<>();
        List<String> evictedKeys = new ArrayList<>();
        synchronized (this) {
            CacheItem item = obtain(key, evictedKeys, evicted);
            changed = item.status != status;
            item.status = status;
        }
        handleEvicted(evictedKeys, evicted);
        if (changed) {
            notifyStatus(key, status);
        }
    }

    // endregion

    // region saved position

    synchronized int getProgress(String key) {
        CacheItem item = find(key);
        return item != null ? item.progress : -1;
    }

    void setProgress(String key, int progress) {
        setProgress(key, progress, null);
    }

    void setProgress(String key, int progress, CacheStatus status) {
        if (!isKey(key)) {
            return;
        }
        boolean changed = false;
        List<CacheItem> evicted = new ArrayList<>();
        List<String> evictedKeys = new ArrayList<>();
        synchronized (this) {
            CacheItem item = obtain(key, evictedKeys, evicted);
            item.progress = progress;
            if (status != null) {
                changed = item.status != status;
                item.status = status;
            }
        }
        handleEvicted(evictedKeys, evicted);
        if (changed) {
            notifyStatus(key, status);
        }
    }

    // endregion

    // region downloaded flag and paths

    void setDownloaded(String key, boolean downloaded) {
        if (!isKey(key)) {
            return;
        }
        List<CacheItem> evicted = new ArrayList<>();
        List<String> evictedKeys = new ArrayList<>();
        synchronized (this) {
            obtain(key, evictedKeys, evicted).downloaded = downloaded;
        }
        handleEvicted(evictedKeys, evicted);
    }

    /**
     * The downloaded flag alone; the file itself is not looked at.
     */
    synchronized boolean hasFile(String key) {
        CacheItem item = find(key);
        return item != null && item.downloaded;
    }

    /**
     * The directory downloads go to, created if missing: "audio_cache" in the app's external
     * files directory, or in its internal files directory when external storage is not
     * available. "" before AudioCacheService has given ConnectivityHelper its context.
     */
    String getCacheDir() {
        Context context = ConnectivityHelper.appContext;
        if (context == null) {
            return "";
        }
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        File dir = new File(root, "audio_cache");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir.getPath();
    }

    /**
     * The path a download of this key is written to: in the cache directory, named by a hash of
     * the key (unique per key) followed by the URL's last path segment.
     */
    String getTempPath(String key) {
        String name = hashOf(key) + "_" + lastSegmentOf(key);
        String dir = getCacheDir();
        return dir.length() > 0 ? new File(dir, name).getPath() : name;
    }

    /**
     * A path inside the cache directory is stored by its name only, any other path as given.
     */
    void setPath(String key, String path) {
        if (!isKey(key)) {
            return;
        }
        String fileName = path != null ? path : "";
        if (fileName.length() > 0) {
            String dir = getCacheDir();
            File parent = new File(fileName).getParentFile();
            if (dir.length() > 0 && parent != null && parent.getPath().equals(dir)) {
                fileName = new File(fileName).getName();
            }
        }
        List<CacheItem> evicted = new ArrayList<>();
        List<String> evictedKeys = new ArrayList<>();
        synchronized (this) {
            obtain(key, evictedKeys, evicted).fileName = fileName;
        }
        handleEvicted(evictedKeys, evicted);
    }

    /**
     * The full path of the key's file, "" when it has none.
     */
    String getPath(String key) {
        return resolve(getFileName(key));
    }

    /**
     * The key's file as stored: a name in the cache directory or an absolute path; "" when none.
     */
    synchronized String getFileName(String key) {
        CacheItem item = find(key);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    // endregion

    // region entries

    synchronized boolean contains(String key) {
        return isKey(key) && items.containsKey(key);
    }

    /**
     * A copy of the key's entry, or an empty item; never null.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = find(key);
        return item != null ? new CacheItem(item) : CacheItem.createEmpty();
    }

    /**
     * Copies other's entries into this map. Where both hold a key, what other has set wins: its
     * status unless NONE, its file and flag when it has either, its position when it has one.
     * No listener is told.
     */
    void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> source = other.snapshot();
        List<CacheItem> evicted = new ArrayList<>();
        List<String> evictedKeys = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : source.entrySet()) {
                CacheItem from = entry.getValue();
                CacheItem item = items.get(entry.getKey());
                if (item == null) {
                    items.put(entry.getKey(), from);
                    evictIfFull(entry.getKey(), evictedKeys, evicted);
                    continue;
                }
                if (from.status != CacheStatus.NONE) {
                    item.status = from.status;
                }
                if (from.downloaded || (from.fileName != null && from.fileName.length() > 0)) {
                    item.downloaded = from.downloaded;
                    item.fileName = from.fileName;
                }
                if (from.progress >= 0) {
                    item.progress = from.progress;
                }
            }
        }
        handleEvicted(evictedKeys, evicted);
    }

    // endregion

    // region cache file

    /**
     * Writes a snapshot of the map to the file, replacing it as a whole.
     */
    void save(File file) throws IOException {
        Map<String, CacheItem> snapshot = snapshot();
        synchronized (FILE_LOCK) {
            AtomicFile atomicFile = new AtomicFile(file);
            FileOutputStream stream = atomicFile.startWrite();
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
                out.writeInt(snapshot.size());
                for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.status.name());
                    out.writeBoolean(item.downloaded);
                    out.writeUTF(item.fileName != null ? item.fileName : "");
                    out.writeInt(item.progress);
                }
                out.flush();
                atomicFile.finishWrite(stream);
            } catch (IOException | RuntimeException e) {
                atomicFile.failWrite(stream);
                throw e;
            }
        }
    }

    /**
     * Adds the file's entries to this map. A download cannot outlive the process that ran it, so
     * a stored DOWNLOADING is read as QUEUED, which the screens' sync starts again.
     *
     * @throws FileNotFoundException when there is no such file
     * @throws IOException           when it cannot be read
     */
    void load(File file) throws IOException {
        Map<String, CacheItem> loaded = new LinkedHashMap<>();
        synchronized (FILE_LOCK) {
            FileInputStream stream = new AtomicFile(file).openRead();
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    String key = in.readUTF();
                    CacheItem item = new CacheItem();
                    try {
                        item.status = CacheStatus.valueOf(in.readUTF());
                    } catch (IllegalArgumentException e) {
                        item.status = CacheStatus.NONE;
                    }
                    if (item.status == CacheStatus.DOWNLOADING) {
                        item.status = CacheStatus.QUEUED;
                    }
                    item.downloaded = in.readBoolean();
                    item.fileName = in.readUTF();
                    item.progress = in.readInt();
                    if (isKey(key)) {
                        loaded.put(key, item);
                    }
                }
            } finally {
                stream.close();
            }
        }
        List<CacheItem> evicted = new ArrayList<>();
        List<String> evictedKeys = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : loaded.entrySet()) {
                items.put(entry.getKey(), entry.getValue());
                evictIfFull(entry.getKey(), evictedKeys, evicted);
            }
        }
        handleEvicted(evictedKeys, evicted);
    }

    // endregion

    // region internals

    private static boolean isKey(String key) {
        return key != null && key.length() > 0;
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return copy;
    }

    /**
     * Caller holds the lock.
     */
    private CacheItem find(String key) {
        return isKey(key) ? items.get(key) : null;
    }

    /**
     * Returns the key's entry, adding an empty one if missing. Caller holds the lock.
     */
    private CacheItem obtain(String key, List<String> evictedKeys, List<CacheItem> evicted) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            evictIfFull(key, evictedKeys, evicted);
        }
        return item;
    }

    /**
     * Drops least recently used entries while over capacity, sparing the key just added and
     * downloads in progress. Caller holds the lock.
     */
    private void evictIfFull(String keep, List<String> evictedKeys, List<CacheItem> evicted) {
        if (capacity <= 0) {
            return;
        }
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            CacheStatus status = entry.getValue().status;
            if (entry.getKey().equals(keep) || status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                continue;
            }
            evictedKeys.add(entry.getKey());
            evicted.add(entry.getValue());
            iterator.remove();
        }
    }

    /**
     * Deletes the files of dropped entries that had one and reports each.
     */
    private void handleEvicted(List<String> evictedKeys, List<CacheItem> evicted) {
        for (int i = 0; i < evicted.size(); i++) {
            CacheItem item = evicted.get(i);
            String path = resolve(item.fileName);
            if (!item.downloaded || path.length() == 0) {
                continue;
            }
            File file = new File(path);
            boolean successful = !file.exists() || file.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(evictedKeys.get(i), path, successful);
            }
        }
    }

    private void notifyStatus(String key, CacheStatus status) {
        CacheFilter.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    String resolve(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return "";
        }
        if (new File(fileName).isAbsolute()) {
            return fileName;
        }
        String dir = getCacheDir();
        return dir.length() > 0 ? new File(dir, fileName).getPath() : fileName;
    }

    private static String hashOf(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = digest.digest((key != null ? key : "").getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                hex.append(String.format("%02x", bytes[i] & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            return Integer.toHexString(key != null ? key.hashCode() : 0);
        }
    }

    /**
     * The last path segment of the address, without query or fragment, with every character other
     * than letters, digits, '.', '-' and '_' replaced, and cut to its last 64 characters. For
     * example "http://host/a b.mp3?x=1" gives "a_b.mp3"; "audio" when nothing is left.
     * SetRingtoneService names its copies with it too.
     */
    static String lastSegmentOf(String key) {
        String segment = key != null ? Uri.parse(key).getLastPathSegment() : null;
        if (segment == null) {
            segment = "";
        }
        segment = segment.replaceAll("[^A-Za-z0-9._-]", "_");
        if (segment.length() > 64) {
            segment = segment.substring(segment.length() - 64);
        }
        return segment.length() > 0 ? segment : "audio";
    }

    // endregion
}
