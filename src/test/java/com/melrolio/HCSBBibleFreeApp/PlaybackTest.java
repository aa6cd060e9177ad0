package com.melrolio.HCSBBibleFreeApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import com.melrolio.HCSBBibleFreeApp.AudioService.PlaybackState;
import com.melrolio.HCSBBibleFreeApp.stubs.Host;
import com.melrolio.HCSBBibleFreeApp.stubs.PodcastServer;
import java.io.IOException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Job 4: playing an episode from the podcast screen. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PlaybackTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        PodcastServer.start();
        host = Host.install();
    }

    @After
    public void tearDown() {
        PodcastServer.stop();
    }

    /** Long-presses the row and picks the context menu entry with this title. */
    static void pickFromRow(Host host, Activity screen, int row, int titleRes) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(list.getChildAt(row).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        String title = screen.getString(titleRes);
        for (int i = 0; i < items.getCount(); i++) {
            if (title.contentEquals(((MenuItem) items.getItem(i)).getTitle())) {
                shadowOf(menu).clickOnItem(i);
                host.advance(100);
                return;
            }
        }
        fail("no context menu entry " + title);
    }

    /** Rows whose playing mark shows, as a string of their indexes. */
    static String markedRows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        StringBuilder marked = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.row_playing_mark).getVisibility() == View.VISIBLE) {
                marked.append(i);
            }
        }
        return marked.toString();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.advance(100);
    }

    @Test
    public void playsAnEpisodeFromTheListAndTheTransportBarActsOnIt() {
        Activity screen = host.launch(Podcast35369.class).get();
        host.pump();
        AudioService service = host.service(AudioService.class);

        // Context menu Play on the asset episode (row 2).
        pickFromRow(host, screen, 2, R.string.audio_context_menu_play);
        assertEquals(PlaybackState.Playing, service.getPlayerState());
        assertEquals(2, service.currentIndex);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(PlaybackState.Playing, service.getPlaylist().playerState);
        assertEquals("2", markedRows(screen));
        host.advance(2000);
        int position = service.getPosition();
        assertTrue("position " + position, position >= 2000);

        click(screen, R.id.pause);
        assertEquals(PlaybackState.Paused, service.getPlayerState());
        position = service.getPosition();
        host.advance(1000);
        assertEquals(position, service.getPosition());
        assertEquals("2", markedRows(screen));

        click(screen, R.id.play);
        assertEquals(PlaybackState.Playing, service.getPlayerState());
        assertTrue(service.getPosition() >= position);

        click(screen, R.id.prev);
        assertEquals(1, service.currentIndex);
        assertEquals(PlaybackState.Playing, service.getPlayerState());
        assertTrue(service.isCurrentStreaming());
        assertEquals("1", markedRows(screen));

        click(screen, R.id.next);
        assertEquals(2, service.currentIndex);
        assertEquals("2", markedRows(screen));

        click(screen, R.id.stop);
        assertEquals(PlaybackState.Stopped, service.getPlayerState());
        assertEquals("", markedRows(screen));
    }

    @Test
    public void episodeScreenSavesThePositionThatPlayResumesAndRewindClears() {
        Activity list = host.launch(Podcast35369.class).get();
        host.pump();
        RecyclerView rows = list.findViewById(R.id.recycler);
        rows.getChildAt(0).performClick();
        host.pump();
        Activity episode = host.startNextActivity().get();
        host.pump();
        AudioService service = host.service(AudioService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = service.getPlaylist().getUri(0);

        click(episode, R.id.play);
        assertEquals(PlaybackState.Playing, service.getPlayerState());
        assertTrue(service.isCurrentStreaming());
        host.advance(3000);
        SeekBar bar = episode.findViewById(R.id.seekbar);
        assertTrue("bar " + bar.getProgress(), bar.getProgress() >= 3000);
        assertEquals("0:03", ((TextView) episode.findViewById(R.id.time_current)).getText().toString());

        // Stop keeps the last position as the resume point.
        shadowOf(episode).clickMenuItem(R.id.stop);
        host.pump();
        assertEquals(PlaybackState.Stopped, service.getPlayerState());
        int saved = cache.getProgress(uri);
        assertTrue("saved " + saved, saved >= 3000);
        episode.finish();
        host.pump();

        // Streaming it again from the list resumes there (SEEK_TO).
        pickFromRow(host, list, 0, R.string.audio_context_menu_stream);
        assertEquals(PlaybackState.Playing, service.getPlayerState());
        assertTrue(service.getPosition() >= saved);

        pickFromRow(host, list, 0, R.string.audio_context_menu_rewind);
        assertTrue(service.getPosition() < 500);
        assertEquals(0, cache.getProgress(uri));
    }

    @Test
    public void downloadedEpisodePlaysFromItsCachedFile() throws Exception {
        Activity screen = host.launch(Podcast35369.class).get();
        host.pump();
        AudioService service = host.service(AudioService.class);
        String uri = service.getPlaylist().getUri(0);
        pickFromRow(host, screen, 0, R.string.audio_context_menu_download);
        assertTrue(host.service(AudioCacheService.class).isCached(uri));
        // The network source is no longer playable: only the cached file can be.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("offline"));

        pickFromRow(host, screen, 0, R.string.audio_context_menu_play);
        assertEquals(PlaybackState.Playing, service.getPlayerState());
        assertTrue(service.isCurrentCached());
        assertFalse(service.isCurrentStreaming());
    }
}
