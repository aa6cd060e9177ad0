/*
 * Checks the expandable podcast screen against the stub podcast server. Opening it fetches and
 * expands the feed once, saves the playlist as JSON and shows the rows; reopening within the day
 * loads that file without a fetch. The refresh item keeps its action view expanded until a new
 * expansion ends. EPISODES, refreshing and answer are shared with PlaylistRulesTest. The cancel
 * test binds a raw socket to the stub's host and port, so the feed request stays open while the
 * cancel intent is sent.
 */
package com.melrolio.HCSBBibleFreeApp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import com.melrolio.HCSBBibleFreeApp.stubs.PodcastServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The expandable podcast Podcast35370 and its playlist manager (expand, save, load, refresh, cancel). */
public class PlaylistExpansionTest extends AppTestSupport {
    /**
     * Row titles in list order as rows() joins them: the three feed episodes, newest first, then
     * the live stream, which is index 3 in the playlist.
     */
    static final String EPISODES = "Episode 3: The Word became flesh|Episode 2: The Lord is my shepherd|"
            + "Episode 1: In the beginning|Live: Bible reading radio|";

    /**
     * The refresh item's expanded action view is what the screen shows as its spinner, so this
     * reads whether an expansion is running.
     */
    static boolean refreshing(Activity screen) {
        return menu(screen).findItem(R.id.refresh).isActionViewExpanded();
    }

    /** Reads the HTTP request on the socket and answers it with the body as XML. */
    static void answer(Socket socket, String body) throws IOException {
        BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
        // Consumes the request line and headers up to the blank line that ends them, so the reply
        // is written only after the whole request has arrived.
        while (!request.readLine().isEmpty()) {
            // request line and headers
        }
        // HTTP/1.0 with no Content-Length, so the body ends only when the caller closes the
        // socket.
        socket.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: text/xml\r\n\r\n" + body).getBytes(UTF_8));
        socket.getOutputStream().flush();
    }

    @Test
    public void expandsTheFeedSavesItReloadsItFreshAndRefreshes() {
        ActivityController<Podcast35370> opened = host.launch(Podcast35370.class);
        // Runs the pending work of the launch, including the feed fetch and expansion, before
        // anything is checked.
        host.pump();
        Activity screen = opened.get();
        assertEquals(EPISODES, rows(screen));
        assertEquals(1, PodcastServer.requestCount("/feed.xml"));
        assertFalse(refreshing(screen));
        assertEquals(PlaylistStatus.SAVED, Podcast35370_PlaylistManager.readStatus(screen));
        assertTrue(new File(screen.getFilesDir(), "Podcast35370_playlist.json").isFile());
        Playlist expanded = Podcast35370_PlaylistManager.getLoadedPlaylist();
        // Index 1 is the second row, "Episode 2"; its fields come from the feed item.
        AudioItem episode = expanded.getItem(1);
        assertEquals("http://127.0.0.1:8089/audio/episode2.mp3", episode.uri);
        assertEquals("A reading of Psalm 23.", episode.description);
        assertEquals("Mon, 09 Dec 2024 06:00:00 +0000", episode.pubDate);
        assertEquals("Stub Reader", episode.artist);
        assertEquals(60, episode.duration);
        assertTrue(episode.isDownloadable());
        assertTrue(expanded.getItem(3).source.isStream());
        // Takes the screen all the way to destroyed, so the next open starts from the saved file
        // rather than the running screen.
        opened.pause().stop().destroy();
        host.pump();

        // Reopened within the day: the saved JSON is loaded and the feed is not fetched.
        screen = open(Podcast35370.class, 4);
        assertEquals(EPISODES, rows(screen));
        assertEquals(1, PodcastServer.requestCount("/feed.xml"));

        // Refresh: the spinner runs until the manager has expanded the feed again.
        menuPick(screen, R.id.refresh);
        // The spinner shows as soon as the item is picked, before any pending work runs.
        assertTrue(refreshing(screen));
        host.pump();
        assertEquals(2, PodcastServer.requestCount("/feed.xml"));
        assertFalse(refreshing(screen));
        assertEquals(EPISODES, rows(screen));
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        Activity screen = open(Podcast35370.class, 4);
        assertEquals(EPISODES, rows(screen));
        PodcastServer.stop();
        // In the stub server's place, a server that holds the feed back until the test answers.
        try (ServerSocket server = new ServerSocket()) {
            // Lets the bind succeed on the port the stub server has just released.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(PodcastServer.HOST, PodcastServer.PORT));
            // accept gives up after 10 seconds, so the test fails instead of hanging if the
            // refresh never connects.
            server.setSoTimeout(10_000);
            menuPick(screen, R.id.refresh);
            host.pump(100);
            try (Socket feed = server.accept()) {
                assertTrue(refreshing(screen));
                // Sent while the feed request is held open, so the cancel arrives during the
                // expansion.
                screen.startService(new Intent(Podcast35370_PlaylistManager.ACTION_CANCEL, null, screen,
                        Podcast35370_PlaylistManager.class));
                host.pump(100);
                // The late feed is served only after the cancel; the rows checked below show its
                // "Late episode" never replaces the list.
                answer(feed, "<rss><channel><title>Late</title><item><title>Late episode</title>"
                        + "<enclosure url=\"http://127.0.0.1:8089/audio/late.mp3\"/></item></channel></rss>");
            }
        }
        host.pump();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast35370_PlaylistManager.readStatus(screen));
        assertEquals(EPISODES, rows(screen));
    }
}
