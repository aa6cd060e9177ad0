package com.melrolio.HCSBBibleFreeApp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;
import com.melrolio.HCSBBibleFreeApp.stubs.Host;
import com.melrolio.HCSBBibleFreeApp.stubs.PodcastServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

/** Job 3: the expandable podcast Podcast35370 and its playlist manager (expand, save, load, refresh, cancel). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PlaylistExpansionTest {
    static final String EPISODES = "Episode 3: The Word became flesh|Episode 2: The Lord is my shepherd|"
            + "Episode 1: In the beginning|Live: Bible reading radio|";
    private Host host;

    @Before
    public void setUp() throws Exception {
        PodcastServer.start();
        PodcastServer.clearRequests();
        host = Host.install();
        newProcess();
    }

    @After
    public void tearDown() {
        close(host);
        PodcastServer.resetRoutes();
        PodcastServer.stop();
    }

    /**
     * As in a new app process: the support library's LocalBroadcastManager singleton (a static that
     * Robolectric keeps from test to test) no longer delivers to the receivers of earlier tests' screens.
     */
    static void newProcess() throws ReflectiveOperationException {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Closes the screens still open, as the user leaving them would. */
    static void close(Host host) {
        for (ActivityController<?> open; (open = host.topActivity()) != null; ) {
            open.pause().stop().destroy();
        }
        host.pump();
    }

    /** The titles of the rows the list shows, each followed by '|'. */
    static String rows(Host host, Activity screen) {
        host.advance(100);
        RecyclerView list = screen.findViewById(R.id.recycler);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.append(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText()).append('|');
        }
        return titles.toString();
    }

    static MenuItem refreshItem(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    static void pickRefresh(Activity screen) {
        assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0));
    }

    static int feedFetches() {
        return PodcastServer.requestCount("/feed.xml");
    }

    /** Reads the HTTP request on the socket and answers it with the body as XML. */
    static void answer(Socket socket, String body) throws IOException {
        BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
        while (!request.readLine().isEmpty()) {
            // request line and headers
        }
        socket.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: text/xml\r\n\r\n" + body).getBytes(UTF_8));
        socket.getOutputStream().flush();
    }

    @Test
    public void expandsTheFeedSavesItReloadsItFreshAndRefreshes() {
        ActivityController<Podcast35370> opened = host.launch(Podcast35370.class);
        host.pump();
        Activity screen = opened.get();
        assertEquals(EPISODES, rows(host, screen));
        assertEquals(1, feedFetches());
        assertFalse(refreshItem(screen).isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Podcast35370_PlaylistManager.readStatus(screen));
        assertTrue(new File(screen.getFilesDir(), "Podcast35370_playlist.json").isFile());
        Playlist expanded = Podcast35370_PlaylistManager.getLoadedPlaylist();
        AudioItem episode = expanded.getItem(1);
        assertEquals("http://127.0.0.1:8089/audio/episode2.mp3", episode.uri);
        assertEquals("A reading of Psalm 23.", episode.description);
        assertEquals("Mon, 09 Dec 2024 06:00:00 +0000", episode.pubDate);
        assertEquals("Stub Reader", episode.artist);
        assertEquals(60, episode.duration);
        assertTrue(episode.isDownloadable());
        assertTrue(expanded.getItem(3).source.isStream());
        opened.pause().stop().destroy();
        host.pump();

        // Reopened within the day: the saved JSON is loaded and the feed is not fetched.
        screen = host.launch(Podcast35370.class).get();
        host.pump();
        assertEquals(EPISODES, rows(host, screen));
        assertEquals(1, feedFetches());

        // Refresh: the spinner runs until the manager has expanded the feed again.
        pickRefresh(screen);
        assertTrue(refreshItem(screen).isActionViewExpanded());
        host.pump();
        assertEquals(2, feedFetches());
        assertFalse(refreshItem(screen).isActionViewExpanded());
        assertEquals(EPISODES, rows(host, screen));
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        Activity screen = host.launch(Podcast35370.class).get();
        host.pump();
        assertEquals(EPISODES, rows(host, screen));
        PodcastServer.stop();
        // In the stub server's place, a server that holds the feed back until the test answers.
        try (ServerSocket server = new ServerSocket()) {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(PodcastServer.HOST, PodcastServer.PORT));
            server.setSoTimeout(10_000);
            pickRefresh(screen);
            host.pump(100);
            try (Socket feed = server.accept()) {
                assertTrue(refreshItem(screen).isActionViewExpanded());
                screen.startService(new Intent(Podcast35370_PlaylistManager.ACTION_CANCEL, null, screen,
                        Podcast35370_PlaylistManager.class));
                host.pump(100);
                answer(feed, "<rss><channel><title>Late</title><item><title>Late episode</title>"
                        + "<enclosure url=\"http://127.0.0.1:8089/audio/late.mp3\"/></item></channel></rss>");
            }
        }
        host.pump();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast35370_PlaylistManager.readStatus(screen));
        assertEquals(EPISODES, rows(host, screen));
    }
}
