/*
 * Checks the two podcast list screens as the user sees them: title, rows and the transport bar.
 * Podcast35369's playlist is built from its four resource arrays, with no server request, no
 * playlist manager and no refresh item. Sharing from the context menu and the options menu sends
 * different text. The go-to-current-track item appears only once a track plays.
 */
package com.melrolio.HCSBBibleFreeApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import com.melrolio.HCSBBibleFreeApp.stubs.PodcastServer;
import org.junit.Test;

/** The podcast list screens. */
public class PodcastScreensTest extends AppTestSupport {
    static final String EP3_URL = PodcastServer.BASE_URL + "/audio/episode3.mp3";

    private String sharedText() {
        // Each call takes the next started activity, so every share must be read back exactly
        // once, in order.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static void assertTransportBar(Activity activity) {
        for (int id : new int[] {R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next, R.id.seekbar,
                R.id.time_current, R.id.track_title}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    /** Both screens show their title, their rows (title; no status on a stream row) and the transport bar. */
    @Test
    public void eachPodcastScreenShowsTitleRowsAndTransportBar() {
        Activity first = open(Podcast35369.class, 3);
        assertEquals("Podcast 1", ((Toolbar) first.findViewById(R.id.toolbar)).getTitle().toString());
        // The middle row is the live stream; the third is a track bundled with the app.
        assertEquals("Episode 1: In the beginning|Live: Bible reading radio|Episode 3: A short reading|", rows(first));
        assertTransportBar(first);
        // Row 1 is the stream row, which shows no status.
        assertEquals(View.GONE, row(first, 1).findViewById(R.id.row_status).getVisibility());

        Activity second = open(Podcast35370.class, 4);
        assertEquals("Podcast 2", ((Toolbar) second.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(PlaylistExpansionTest.EPISODES, rows(second));
        assertTransportBar(second);
    }

    /** Podcast35369's playlist comes from its four arrays, with no feed and no playlist manager. */
    @Test
    public void nonExpandablePodcastIsBuiltFromItsArrays() {
        Activity list = open(Podcast35369.class, 3);
        assertTrue(PodcastServer.requests().isEmpty());
        // No Podcast35369_PlaylistManager service is created for a podcast that needs no
        // expansion.
        assertNull(host.service(Podcast35369_PlaylistManager.class));
        assertTrue(!shown(list, R.id.refresh));

        // Row 2 is the third track, hence "3 of 3".
        Activity episode = openEpisode(list, 2);
        assertEquals("3 of 3", text(episode, R.id.track_text));
        assertEquals("A short reading that comes with the app.", text(episode, R.id.description_text));
        Playlist playlist = Podcast35369_PlaylistManager.getCurrentPlaylist();
        assertEquals(PodcastServer.BASE_URL + "/audio/episode1.mp3", playlist.getItem(0).uri);
        assertTrue(playlist.getItem(0).isDownloadable() && !playlist.getItem(0).source.isStream());
        assertTrue(playlist.getItem(1).source.isStream());
        // Item 2 plays from the app's assets rather than from the server.
        assertTrue(playlist.getItem(2).isAssetFile());
    }

    /** Share from the context menu (the row's details) and the options menu (the playing track). */
    @Test
    public void shareSendsTheTrackAsText() {
        Activity list = open(Podcast35370.class, 4);
        pick(list, 0, R.string.audio_context_menu_share);
        // The context-menu text adds the artist and the formatted publication date; the
        // options-menu text below has only the title and URL.
        assertEquals("Listening to Episode 3: The Word became flesh (Stub Reader, Dec 16, 2024) " + EP3_URL,
                sharedText());

        // Play starts at the first row, so the options share sends Episode 3.
        list.findViewById(R.id.play).performClick();
        host.pump();
        menuPick(list, R.id.share);
        assertEquals("Listening to Episode 3: The Word became flesh " + EP3_URL, sharedText());
    }

    /** Go to current track opens the episode screen on the playing track; hidden while none plays. */
    @Test
    public void goToCurrentTrackOpensThePlayingEpisode() {
        Activity list = open(Podcast35369.class, 3);
        assertTrue(!shown(list, R.id.goto_current_track));

        list.findViewById(R.id.play).performClick();
        host.pump();
        // Next moves from track 1 to track 2, the live stream, which the episode screen then shows
        // as "2 of 3".
        list.findViewById(R.id.next).performClick();
        host.pump();
        menuPick(list, R.id.goto_current_track);
        Activity episode = host.startNextActivity().get();
        host.pump();
        assertEquals(Podcast35369_Episode.class, episode.getClass());
        assertEquals("Live: Bible reading radio", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
    }
}
