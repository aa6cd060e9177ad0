package com.melrolio.HCSBBibleFreeApp;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets an item's audio as the default ringtone, notification sound or alarm sound. The audio (an
 * asset, a file on the device, or a file the audio cache has downloaded) is copied to the public
 * Ringtones, Notifications or Alarms directory of external storage, registered in MediaStore with
 * the matching flag and then set with RingtoneManager. The outcome is broadcast locally as
 * RINGTONE_SET or ERROR.
 * <p>
 * The callers have already checked that external storage is mounted, that the permissions are
 * granted and that the item is not a live stream. The work blocks, so it runs on the
 * IntentService worker thread.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";

    private static final String PREFIX = "com.melrolio.HCSBBibleFreeApp.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            setRingtone(item, folder, type);
            broadcast(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set the sound: " + e);
            broadcast(BROADCAST_ERROR);
        }
    }

    private void setRingtone(AudioItem item, String folder, int type) throws IOException {
        String directoryName = directoryForType(type);
        String fileName = AudioCacheMap.lastSegmentOf(item.uri);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeFor(fileName));
        if (item.artist != null) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, (type & RingtoneManager.TYPE_RINGTONE) != 0);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, (type & RingtoneManager.TYPE_NOTIFICATION) != 0);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, (type & RingtoneManager.TYPE_ALARM) != 0);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        InputStream in = openAudio(item, folder);
        Uri soundUri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                soundUri = copyToMediaStore(in, directoryName, fileName, values);
            } else {
                soundUri = copyToPublicDirectory(in, directoryName, fileName, values);
            }
        } finally {
            in.close();
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
    }

    /**
     * Android 10 and later: MediaStore places the file under the directory and the audio is
     * written through the row's uri. The row stays pending, hidden from other apps, until the
     * copy is complete.
     */
    private Uri copyToMediaStore(InputStream in, String directoryName, String fileName, ContentValues values) throws IOException {
        ContentResolver resolver = getContentResolver();
        String relativePath = directoryName + "/";
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (soundUri == null) {
            throw new IOException("MediaStore refused " + relativePath + fileName);
        }
        OutputStream out = resolver.openOutputStream(soundUri, "w");
        if (out == null) {
            throw new IOException("cannot write " + soundUri);
        }
        try {
            copy(in, out);
        } finally {
            out.close();
        }
        ContentValues done = new ContentValues();
        done.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(soundUri, done, null, null);
        return soundUri;
    }

    /**
     * Before Android 10: the file is copied into the public directory of external storage and
     * registered by its path.
     */
    private Uri copyToPublicDirectory(InputStream in, String directoryName, String fileName, ContentValues values) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(directoryName);
        if (directory == null) {
            throw new IOException("no external storage");
        }
        //noinspection ResultOfMethodCallIgnored
        directory.mkdirs();
        File destination = new File(directory, fileName);
        OutputStream out = new FileOutputStream(destination);
        try {
            copy(in, out);
        } finally {
            out.close();
        }

        String path = destination.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.SIZE, destination.length());
        ContentResolver resolver = getContentResolver();
        Uri soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (soundUri == null) {
            throw new IOException("MediaStore refused " + path);
        }
        return soundUri;
    }

    /**
     * An asset is read at folder/uri when the playlist has a folder, else at the bare uri. A
     * remote file can only be used once the audio cache has downloaded it.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAssetFile()) {
            return getAssets().open(item.assetPath(folder));
        }
        if (item.isLocalFile()) {
            return new FileInputStream(AudioItem.localPath(item.uri));
        }
        String cachedPath = AudioService.getCachedPath(item.uri);
        if (cachedPath == null) {
            throw new IOException("not downloaded: " + item.uri);
        }
        return new FileInputStream(cachedPath);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    private static String directoryForType(int type) {
        if ((type & RingtoneManager.TYPE_RINGTONE) != 0) {
            return Environment.DIRECTORY_RINGTONES;
        }
        if ((type & RingtoneManager.TYPE_NOTIFICATION) != 0) {
            return Environment.DIRECTORY_NOTIFICATIONS;
        }
        return Environment.DIRECTORY_ALARMS;
    }

    private static String mimeTypeFor(String fileName) {
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType != null ? mimeType : "audio/mpeg";
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
