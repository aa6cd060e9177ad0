/*
 * Checks the episode screen opened from the first row of the Podcast35370 list: the fields it
 * shows, its Download and Delete menu items against the stub server, and its Rewind and Stop items
 * acting on AudioService. setUp opens a fresh list and episode screen before each test and keeps
 * the episode screen in episode.
 */
package com.melrolio.HCSBBibleFreeApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.melrolio.HCSBBibleFreeApp.stubs.PodcastServer;
import org.junit.Before;
import org.junit.Test;

/** The episode screen opened from a row, and its options menu. */
public class EpisodeScreenTest extends AppTestSupport {
    private Activity episode;

    @Before
    public void setUp() {
        episode = openEpisode(open(Podcast35370.class, 4), 0);
    }

    /** A row tap shows its track; Download fetches it, Delete removes it again. */
    @Test
    public void episodeScreenShowsTheTrackAndDownloadsAndDeletesIt() {
        assertEquals(Podcast35370_Episode.class, episode.getClass());
        assertEquals("Episode 3: The Word became flesh", text(episode, R.id.title_text));
        assertEquals("1 of 4", text(episode, R.id.track_text));
        assertEquals("Dec 16, 2024", text(episode, R.id.date_text));
        assertEquals("A reading of John 1.", text(episode, R.id.description_text));
        assertEquals("", text(episode, R.id.status_text));

        menuPick(episode, R.id.download);
        host.pump();
        assertEquals("Downloaded", text(episode, R.id.status_text));
        // The stub server got exactly one request for the episode's audio.
        assertEquals(1, PodcastServer.requestCount("/audio/episode3.mp3"));
        // Once the episode is downloaded, Download is hidden.
        assertTrue(!shown(episode, R.id.download));

        menuPick(episode, R.id.delete);
        host.pump();
        assertEquals("Deleted", text(episode, R.id.status_text));
        // After Delete the menu offers Download again and hides Delete.
        assertTrue(shown(episode, R.id.download) && !shown(episode, R.id.delete));
    }

    /** Rewind goes back to the start; Stop stops the player. (Cancel: AudioCacheRulesTest.) */
    @Test
    public void rewindAndStopAct() {
        episode.findViewById(R.id.play).performClick();
        host.advance(3000);
        AudioService service = host.service(AudioService.class);
        // After 3000 ms of advance the position is at least 2000, leaving room for start-up.
        assertTrue(service.getPosition() >= 2000);
        menuPick(episode, R.id.rewind);
        host.pump();
        assertTrue(service.getPosition() < 1000);
        // Rewind also resets the time label to 0:00.
        assertEquals("0:00", text(episode, R.id.time_current));

        menuPick(episode, R.id.stop);
        host.pump();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlayerState());
    }
}
