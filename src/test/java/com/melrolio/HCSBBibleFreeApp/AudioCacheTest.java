package com.melrolio.HCSBBibleFreeApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.melrolio.HCSBBibleFreeApp.CacheItem.CacheStatus;
import com.melrolio.HCSBBibleFreeApp.stubs.Host;
import com.melrolio.HCSBBibleFreeApp.stubs.PodcastServer;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 5 (download from a screen's context menu) and 6 (the cache survives restarts). */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    static final String EP1 = PodcastServer.BASE_URL + "/audio/episode1.mp3";
    static final String[] CACHE_FILES = {"audio_cache.dat", "Podcast35369_cache.dat", "Podcast35370_cache.dat"};

    private Host host;
    private Application app;
    private final List<String> statuses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        PodcastServer.start();
        host = Host.install();
        app = RuntimeEnvironment.getApplication();
        newProcess();
        IntentFilter filter = new IntentFilter("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (EP1.equals(intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FILE"))) {
                    statuses.add(intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.STATUS"));
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        PodcastServer.resetRoutes();
    }

    @Test
    public void downloadFromContextMenuThenDelete() throws Exception {
        Activity screen = host.launch(Podcast35369.class).get();
        host.pump();
        pick(screen, 0, "Download");
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertEquals("Downloaded", rowStatus(screen, 0));
        File file = onlyCachedFile();
        assertArrayEquals(serverBytes("audio/episode1.mp3"), Files.readAllBytes(file.toPath()));

        pick(screen, 0, "Delete download");
        waitFor(host, () -> !file.exists());
        assertEquals("", rowStatus(screen, 0));
    }

    /** An HTML answer ends in ERROR with no file and no playback; the next try plays the downloaded file. */
    @Test
    public void downloadAndPlayRefusesHtmlThenPlaysTheDownload() throws Exception {
        Activity screen = host.launch(Podcast35369.class).get();
        host.pump();
        PodcastServer.route("/audio/episode1.mp3", "page.html");
        pick(screen, 0, "Download and play");
        assertEquals("Error", rowStatus(screen, 0));
        assertEquals(0, cachedFiles().length);
        AudioService player = host.service(AudioService.class);
        assertTrue(player == null || !player.isTrackLoaded());

        PodcastServer.resetRoutes();
        pick(screen, 0, "Download and play");
        assertEquals(1, cachedFiles().length);
        player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertTrue(player.isCurrentCached());
    }

    /**
     * The old shared audio_cache.dat is merged into the screen's own cache file and deleted; the
     * saver writes the download; after the services and the process end, the loader reads it back.
     */
    @Test
    public void cacheFileSurvivesRestartAndAbsorbsTheSharedFile() throws Exception {
        AudioCacheMap shared = new AudioCacheMap(0, null);
        shared.setProgress(EP1, 61000);
        shared.save(app.getFileStreamPath("audio_cache.dat"));
        ActivityController<Podcast35369> screen = host.launch(Podcast35369.class);
        waitFor(host, () -> !app.getFileStreamPath("audio_cache.dat").exists());
        assertEquals(61000, host.service(AudioCacheService.class).getProgress(EP1));
        pick(screen.get(), 0, "Download");

        screen.pause().stop().destroy();
        app.stopService(new Intent(app, AudioService.class));
        app.stopService(new Intent(app, AudioCacheService.class));
        host.pump();
        assertNull(host.service(AudioCacheService.class));
        forgetCacheMaps();
        Activity again = host.launch(Podcast35369.class).get();
        host.pump();
        assertEquals("Downloaded", rowStatus(again, 0));
        assertEquals(61000, host.service(AudioCacheService.class).getProgress(EP1));
    }

    /**
     * The other screen makes its own cache file active before the download runs, so AudioCacheUpdater
     * records the download in the file it was started for.
     */
    @Test
    public void downloadEndingAfterTheScreenSwitchedIsRecordedInItsOwnFile() throws Exception {
        Activity first = host.launch(Podcast35369.class).get();
        host.pump();
        pickWithoutPump(first, 0, "Download");
        host.launch(Podcast35370.class);
        host.pump();
        AudioCacheMap saved = new AudioCacheMap(0, null);
        saved.load(app.getFileStreamPath("Podcast35369_cache.dat"));
        assertEquals(CacheStatus.DOWNLOADED, saved.getStatus(EP1));
        assertTrue(saved.hasFile(EP1));
        assertEquals(onlyCachedFile().getPath(), saved.getPath(EP1));
    }

    // ---------------------------------------------------------------------------------------

    /** Long-presses a row of the episode list and picks the context menu item with that title. */
    void pick(Activity screen, int row, String title) {
        pickWithoutPump(screen, row, title);
        host.pump();
    }

    void pickWithoutPump(Activity screen, int row, String title) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(list.getChildAt(row).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItem(i).toString());
            if (title.equals(titles.get(i))) {
                shadowOf(menu.getListView()).performItemClick(i);
                return;
            }
        }
        fail("no " + title + " in " + titles);
    }

    /** Pumps until the condition holds, for at most 10 s. */
    static void waitFor(Host host, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.pump(50);
        }
    }

    String rowStatus(Activity screen, int row) {
        host.advance(100);
        RecyclerView list = screen.findViewById(R.id.recycler);
        return ((TextView) list.getChildAt(row).findViewById(R.id.row_status)).getText().toString();
    }

    File[] cachedFiles() {
        File[] files = new File(app.getExternalFilesDir(null), "audio_cache").listFiles();
        return files == null ? new File[0] : files;
    }

    File onlyCachedFile() {
        File[] files = cachedFiles();
        assertEquals(Arrays.toString(files), 1, files.length);
        return files[0];
    }

    static byte[] serverBytes(String dataFile) throws Exception {
        try (InputStream in = AudioCacheTest.class.getClassLoader().getResourceAsStream("stubdata/" + dataFile)) {
            return in.readAllBytes();
        }
    }

    /**
     * A new process: the services of earlier tests stay registered with the static
     * LocalBroadcastManager, so a fresh one is made; the cache maps parked in AudioCacheService's
     * static field go too.
     */
    static void newProcess() throws ReflectiveOperationException {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        forgetCacheMaps();
    }

    /** The process ends: the cache maps parked in AudioCacheService's static field go with it. */
    static void forgetCacheMaps() {
        for (String name : CACHE_FILES) {
            AudioCacheService.putCacheMap(name, null);
        }
    }
}
