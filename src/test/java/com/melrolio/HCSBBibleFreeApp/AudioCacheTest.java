/*
 * Drives downloads through the list screens' context menus against the stub PodcastServer and
 * checks the results on disk, in the service and in the status broadcasts. setUp collects each
 * STATUS_CHANGE broadcast for EP1 in statuses, so a test can assert the order of states.
 * cachedFiles and onlyCachedFile look in the audio_cache folder under the external files
 * directory, and serverBytes reads the stub's resource to compare with a download.
 */
package com.melrolio.HCSBBibleFreeApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import com.melrolio.HCSBBibleFreeApp.CacheItem.CacheStatus;
import com.melrolio.HCSBBibleFreeApp.stubs.PodcastServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Downloading from a screen's context menu, and the cache surviving restarts. */
public class AudioCacheTest extends AppTestSupport {
    /**
     * Filled by the receiver in arrival order; a fresh list for each test instance.
     */
    private final List<String> statuses = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts for EP1 are kept, and the status extra is stored as its name
                // string.
                if (EP1.equals(intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FILE"))) {
                    statuses.add(intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.STATUS"));
                }
            }
        }, filter);
    }

    @Test
    public void downloadFromContextMenuThenDelete() throws Exception {
        Activity screen = open(Podcast35369.class, 3);
        pick(screen, 0, R.string.audio_context_menu_download);
        // Exactly three broadcasts, in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertEquals("Downloaded", rowStatus(screen, 0));
        File file = onlyCachedFile();
        // The cached file matches the stub's resource byte for byte.
        assertArrayEquals(serverBytes("audio/episode1.mp3"), Files.readAllBytes(file.toPath()));

        // Delete removes the file from disk and clears the row's status text.
        pick(screen, 0, R.string.audio_context_menu_delete);
        assertFalse(file.exists());
        assertEquals("", rowStatus(screen, 0));
    }

    /** On either screen, a downloaded episode stays downloaded while the device is offline. */
    @Test
    public void downloadStaysRecordedOffline() {
        // Each pass runs the same steps on one of the two list screens.
        for (Class<? extends Activity> screenClass : Arrays.asList(Podcast35369.class, Podcast35370.class)) {
            ActivityController<? extends Activity> screen = host.launch(screenClass);
            host.pump();
            String uri = ((EpisodeAdapter) list(screen.get()).getAdapter()).getItem(0).uri;
            pick(screen.get(), 0, R.string.audio_context_menu_download);
            // A null active network makes the device look offline to the resumed screen.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            // Back on screen, the cache sync runs again.
            screen.pause().stop().restart().start().resume();
            assertEquals("Downloaded", rowStatus(screen.get(), 0));
            // The service's item for the row's uri must still be marked downloaded, not only the
            // row text.
            assertTrue(host.service(AudioCacheService.class).getItem(uri).downloaded);
            // Both calls undo this pass's changes before the next screen is launched.
            host.setDeviceState();
            closeScreens();
        }
    }

    /**
     * An HTML answer ends in ERROR with no file and no playback; the next try plays the downloaded file,
     * the network source being unplayable.
     */
    @Test
    public void downloadAndPlayRefusesHtmlThenPlaysTheDownload() throws Exception {
        Activity screen = open(Podcast35369.class, 3);
        // The stub now answers episode 1's audio with an HTML page.
        PodcastServer.route("/audio/episode1.mp3", "page.html");
        pick(screen, 0, R.string.audio_context_menu_download_and_play);
        assertEquals("Error", rowStatus(screen, 0));
        assertEquals(0, cachedFiles().length);
        AudioService player = host.service(AudioService.class);
        // The player service may not exist yet; if it does, no track was loaded.
        assertTrue(player == null || !player.isTrackLoaded());

        PodcastServer.resetRoutes();
        // The network source is not playable: only the cached file can be.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EP1), new IOException("offline"));
        pick(screen, 0, R.string.audio_context_menu_download_and_play);
        assertEquals(1, cachedFiles().length);
        player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertTrue(player.isCurrentCached());
        assertFalse(player.isCurrentStreaming());
    }

    /**
     * The old shared audio_cache.dat is merged into the screen's own cache file and deleted; the
     * saver writes the download; after the services and the process end, the loader reads it back.
     */
    @Test
    public void cacheFileSurvivesRestartAndAbsorbsTheSharedFile() throws Exception {
        // Only progress 61000 for EP1 is written to the shared file, before any screen has
        // started.
        AudioCacheMap shared = new AudioCacheMap(0, null);
        shared.setProgress(EP1, 61000);
        shared.save(app.getFileStreamPath("audio_cache.dat"));
        ActivityController<Podcast35369> screen = host.launch(Podcast35369.class);
        host.pump();
        // Once the screen has started, the shared file is gone and its progress is in the service.
        assertFalse(app.getFileStreamPath("audio_cache.dat").exists());
        assertEquals(61000, host.service(AudioCacheService.class).getProgress(EP1));
        pick(screen.get(), 0, R.string.audio_context_menu_download);

        screen.pause().stop().destroy();
        app.stopService(new Intent(app, AudioService.class));
        app.stopService(new Intent(app, AudioCacheService.class));
        host.pump();
        // The cache service is confirmed gone before the maps are forgotten, so the next open has
        // no running state to reuse.
        assertNull(host.service(AudioCacheService.class));
        forgetCacheMaps();
        Activity again = open(Podcast35369.class, 3);
        assertEquals("Downloaded", rowStatus(again, 0));
        // 61000 from the shared file survived the merge, the save and the reload.
        assertEquals(61000, host.service(AudioCacheService.class).getProgress(EP1));
    }

    /**
     * The other screen makes its own cache file active before the download runs, so AudioCacheUpdater
     * records the download in the file it was started for.
     */
    @Test
    public void downloadEndingAfterTheScreenSwitchedIsRecordedInItsOwnFile() throws Exception {
        Activity first = open(Podcast35369.class, 3);
        choose(first, 0, R.string.audio_context_menu_download);
        host.launch(Podcast35370.class);
        host.pump();
        // The first screen's own file is read directly: it records the finished download with the
        // same path as the single cached file.
        AudioCacheMap saved = new AudioCacheMap(0, null);
        saved.load(app.getFileStreamPath("Podcast35369_cache.dat"));
        assertEquals(CacheStatus.DOWNLOADED, saved.getStatus(EP1));
        assertTrue(saved.hasFile(EP1));
        assertEquals(onlyCachedFile().getPath(), saved.getPath(EP1));
    }

    // ---------------------------------------------------------------------------------------

    File[] cachedFiles() {
        // listFiles gives null when the folder does not exist yet; that becomes an empty array so
        // the counts start at zero.
        File[] files = new File(app.getExternalFilesDir(null), "audio_cache").listFiles();
        return files == null ? new File[0] : files;
    }

    File onlyCachedFile() {
        File[] files = cachedFiles();
        // Fails with the listing in its message unless exactly one file is cached.
        assertEquals(Arrays.toString(files), 1, files.length);
        return files[0];
    }

    static byte[] serverBytes(String dataFile) throws Exception {
        // The stub's files are test resources under stubdata/; try-with-resources closes the
        // stream.
        try (InputStream in = AudioCacheTest.class.getClassLoader().getResourceAsStream("stubdata/" + dataFile)) {
            return in.readAllBytes();
        }
    }
}
