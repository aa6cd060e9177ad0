/*
 * Covers the rules under playlist expansion: how PlaylistBuilder turns feed items into tracks,
 * which broken feeds make build return null, and when a saved playlist file is expanded again
 * instead of loaded. It also covers how PlaylistFile writes, reads back and fails on a file that
 * is not a playlist. Small feeds are served from one-shot sockets on free ports, and expand builds
 * a two-entry playlist of a feed then the live stream.
 */
package com.melrolio.HCSBBibleFreeApp;

import static com.melrolio.HCSBBibleFreeApp.PlaylistExpansionTest.EPISODES;
import static com.melrolio.HCSBBibleFreeApp.PlaylistExpansionTest.refreshing;
import static org.junit.Assert.*;

import android.app.Activity;
import com.melrolio.HCSBBibleFreeApp.stubs.PodcastServer;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

/** Rules under the playlist expansion: Playlist, its builder's feed parsing, PlaylistFile. */
public class PlaylistRulesTest extends AppTestSupport {
    private static final String FEED = PodcastServer.BASE_URL + "/feed.xml";
    private static final String STREAM = PodcastServer.BASE_URL + "/stream";
    /**
     * One hour in milliseconds, the unit of the file ages set below.
     */
    private static final long HOUR = 3_600_000L;

    /** Serves the body once, to the next request on a free port, and returns its URL. */
    private static String serveOnce(String body) throws IOException {
        // Port 0 takes a free port, and the backlog of 1 fits the single request the server
        // answers.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(PodcastServer.HOST));
        Thread thread = new Thread(() -> {
            // The server socket closes together with the one connection, so each URL answers
            // exactly one request. The path in the returned URL is not checked by answer.
            try (ServerSocket closing = server; Socket socket = closing.accept()) {
                PlaylistExpansionTest.answer(socket, body);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // A daemon thread cannot keep the JVM running if no request ever arrives.
        thread.setDaemon(true);
        thread.start();
        return "http://" + PodcastServer.HOST + ":" + server.getLocalPort() + "/feed";
    }

    /** Expands a feed entry followed by the live stream entry. */
    private static Playlist expand(String feedUrl) {
        return new Playlist.PlaylistBuilder("podcast-id", "Podcast35370/podcast_playlist_2")
                .addTracks(new String[] {feedUrl, STREAM}, new String[] {"Feed", "Live"},
                        new String[] {"Entry", "Live radio"}, new String[] {"feed", "stream"})
                .build();
    }

    /**
     * One line per item with its fields joined by commas; a null field prints as "null", so an
     * expected string also fixes which fields stay unset.
     */
    private static String describe(Playlist playlist) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            text.append(item.uri).append(',').append(item.title).append(',').append(item.description).append(',')
                    .append(item.pubDate).append(',').append(item.artist).append(',').append(item.album).append(',')
                    .append(item.duration).append(',').append(item.source).append('\n');
        }
        return text.toString();
    }

    @Test
    public void onlyAFeedTrackTypeNeedsExpansion() {
        assertTrue(Playlist.needsExpansion(app, R.array.Podcast35370_track_types, R.array.Podcast35370_track_files));
        assertFalse(Playlist.needsExpansion(app, R.array.Podcast35369_track_types, R.array.Podcast35369_track_files));
    }

    @Test
    public void feedItemsWithAnEnclosureBecomeTracksAndBrokenFeedsBuildNothing() throws IOException {
        Playlist playlist = expand(serveOnce("<?xml version=\"1.0\"?>\n"
                + "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Readings</title>"
                + "<item><title>One</title><itunes:summary>Summary one</itunes:summary><category>Psalms</category>"
                + "<itunes:duration>1:30</itunes:duration><enclosure url=\"http://h/one.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Text only</title><description>No audio</description></item>"
                + "<item><title>Two</title><itunes:duration>45</itunes:duration><enclosure url=\"http://h/two.mp3\"/></item>"
                + "</channel></rss>"));
        // The "Text only" item has no enclosure and is dropped. itunes:summary becomes the
        // description and category the album. Duration "1:30" is read as 1×60+30 = 90 and "45" as
        // 45. The stream entry after the feed keeps its given title and description, with duration
        // 0.
        assertEquals("http://h/one.mp3,One,Summary one,null,null,Psalms,90,REMOTE\n"
                + "http://h/two.mp3,Two,null,null,null,null,45,REMOTE\n"
                + STREAM + ",Live,Live radio,null,null,null,0,STREAM\n", describe(playlist));
        assertEquals("podcast-id", playlist.id);
        // The id comes from the builder and the title from the feed's channel.
        assertEquals("Readings", playlist.title);

        // Opening and closing a socket yields a local port with nothing listening, for the refused
        // case.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName(PodcastServer.HOST));
        closed.close();
        String[] broken = {
            PodcastServer.BASE_URL + "/missing.xml", // 404
            PodcastServer.BASE_URL + "/page.html", // a web page, no RSS channel
            serveOnce("<rss><channel><item><title>Cut off"), // the connection ends inside the document
            "http://" + PodcastServer.HOST + ":" + closed.getLocalPort() + "/feed", // refused
        };
        for (String url : broken) {
            // The URL is the assertion message, so a failure names the broken case.
            assertNull(url, expand(url));
        }
    }

    @Test
    public void aBrokenFeedOnRefreshEndsTheSpinnerAndKeepsTheRows() {
        Activity screen = open(Podcast35370.class, 4);
        assertEquals(EPISODES, rows(screen));
        // The feed path now serves a web page, so the refresh finds no RSS channel.
        PodcastServer.route("/feed.xml", "page.html");
        menuPick(screen, R.id.refresh);
        assertTrue(refreshing(screen));
        host.pump();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast35370_PlaylistManager.readStatus(screen));
        assertFalse(refreshing(screen));
        // The failed expansion leaves the rows already shown in place.
        assertEquals(EPISODES, rows(screen));
    }

    @Test
    public void aSavedFileOlderThanADayOrDatedInTheFutureIsExpandedAgain() {
        File saved = new File(app.getFilesDir(), "Podcast35370_playlist.json");
        // 25 hours is more than a day old; minus one hour dates the file an hour in the future.
        long[] ages = {25 * HOUR, -HOUR};
        // Each pass launches, which must fetch (1, then 2), and then backdates the saved file. The
        // second launch fetches because of the 25-hour age, and the open below fetches a third
        // time because of the future date.
        for (int i = 0; i < ages.length; i++) {
            host.launch(Podcast35370.class);
            host.pump();
            closeScreens();
            assertEquals(i + 1, PodcastServer.requestCount("/feed.xml"));
            assertTrue(saved.setLastModified(System.currentTimeMillis() - ages[i]));
        }
        Activity screen = open(Podcast35370.class, 4);
        assertEquals(3, PodcastServer.requestCount("/feed.xml"));
        assertEquals(EPISODES, rows(screen));
    }

    /**
     * A saved file that is no playlist, loaded as AudioService's reload does, ends in ERROR_LOADING,
     * so the screen opened next does not wait for that load but expands the feed.
     */
    @Test
    public void aLoadOfAFileThatIsNoPlaylistEndsInError() throws IOException {
        try (FileWriter writer = new FileWriter(new File(app.getFilesDir(), "Podcast35370_playlist.json"))) {
            // Cut off after the first key, so the file is not valid JSON.
            writer.write("{\"id\": ");
        }
        app.startService(Podcast35370_PlaylistManager.createLoadIntent(app, "Podcast35370_playlist.json"));
        host.pump();
        assertEquals(PlaylistStatus.ERROR_LOADING, Podcast35370_PlaylistManager.readStatus(app));
        // The next screen expands the feed rather than waiting on the failed load.
        assertEquals(EPISODES, rows(open(Podcast35370.class, 4)));
    }

    @Test
    public void aWrittenPlaylistReadsBackAsTheSamePlaylist() throws IOException {
        Playlist original = expand(FEED);
        // A field the feed leaves null is set, so the round trip also checks that it is written.
        original.getItem(0).album = "Gospels";
        new Playlist.PlaylistFile(original).write(app, "test_playlist.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(app, "test_playlist.json");
        assertFalse(file.isFailed());
        Playlist reloaded = file.toPlaylist(app);
        assertEquals(describe(original), describe(reloaded));
        assertEquals(4, reloaded.size());

        assertTrue(reloaded.isSameAs(original));
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Podcast35369/podcast_playlist_1";
        Playlist other = builder.setResources(app, R.array.Podcast35369_track_files,
                R.array.Podcast35369_track_titles, R.array.Podcast35369_track_descriptions,
                R.array.Podcast35369_track_types).build();
        // A playlist built from Podcast35369's arrays under another name is not the same as the
        // original.
        assertFalse(other.isSameAs(original));

        // Asking for the index one past the end gives null rather than throwing.
        assertNull(reloaded.getItem(reloaded.size()));

        try (FileWriter writer = new FileWriter(new File(app.getFilesDir(), "test_playlist.json"))) {
            writer.write("{\"id\": ");
        }
        Playlist.PlaylistFile bad = new Playlist.PlaylistFile();
        bad.read(app, "test_playlist.json");
        assertTrue(bad.isFailed());
    }
}
