/*
 * Checks SetRingtoneService, started with the extras the podcast screens put in for a track. For a
 * bundled asset item, it inserts a media store row flagged as a ringtone, copies the asset's bytes
 * into that row's storage, makes the row the default ringtone and broadcasts RINGTONE_SET. For a
 * remote episode that is not downloaded, it broadcasts ERROR and leaves the ringtone as it was.
 * The broadcasts are collected through LocalBroadcastManager and checked in order.
 */
package com.melrolio.HCSBBibleFreeApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

/** SetRingtoneService copies an item's audio, registers it and sets it as the ringtone. */
public class SetRingtoneServiceTest extends AppTestSupport {
    /**
     * The extra names and broadcast actions all share this prefix.
     */
    private static final String PREFIX = "com.melrolio.HCSBBibleFreeApp.SetRingtoneService.";

    /** Starts the service with the intent the podcast screens build for a track. */
    private void setAsRingtone(Activity screen, Playlist playlist, int index) {
        Intent intent = new Intent(screen, SetRingtoneService.class);
        // Passes the item itself and the playlist's folder, so the service can locate the audio.
        intent.putExtra(PREFIX + "AUDIO_ITEM", playlist.getItem(index));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", playlist.folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        screen.startService(intent);
        host.pump();
    }

    @Test
    public void assetItemBecomesTheDefaultRingtone() throws Exception {
        Activity screen = open(Podcast35369.class, 3);
        Playlist playlist = host.service(AudioService.class).getPlaylist();
        final List<String> broadcasts = new ArrayList<>();
        // Only RINGTONE_SET and ERROR are collected; the receiver records each action without the
        // prefix.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        // The device's media store: the row it gives the service's first new sound (id 1), and
        // the storage behind that row.
        ShadowContentResolver store = shadowOf(screen.getContentResolver());
        Uri row = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // Whatever the service writes to that row lands in this stream, so its bytes can be
        // compared with the asset's.
        store.registerOutputStream(row, stored);

        // Item 2 is the Podcast35369 track bundled in the assets.
        setAsRingtone(screen, playlist, 2);
        assertEquals("[RINGTONE_SET]", broadcasts.toString());
        assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        // The first insert is the row the service registered for the new ringtone.
        ContentValues registered = store.getInsertStatements().get(0).getContentValues();
        assertTrue(registered.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertFalse(registered.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        ByteArrayOutputStream asset = new ByteArrayOutputStream();
        // The asset path is the playlist folder joined with the item's URI.
        try (InputStream in = screen.getAssets().open(playlist.folder + "/" + playlist.getUri(2))) {
            in.transferTo(asset);
        }
        assertArrayEquals(asset.toByteArray(), stored.toByteArray());

        // A remote episode that is not downloaded cannot be copied: ERROR, and the ringtone stays.
        setAsRingtone(screen, playlist, 0);
        assertEquals("[RINGTONE_SET, ERROR]", broadcasts.toString());
        // The default ringtone is still the row set by the first call.
        assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }
}
