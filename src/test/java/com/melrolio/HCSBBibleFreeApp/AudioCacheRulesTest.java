/*
 * Checks the rules beneath downloading: how AudioCacheMap.mergeFrom combines two maps item by
 * item, how save and load round-trip the cache file and reset an interrupted download, and how
 * AudioCacheService's queue handles cancellation and its foreground state. The third test drives
 * the real service against SlowServer, a local socket server that sends bytes slowly until
 * released. waitFor pumps the app until an asynchronous status arrives, and assertItem checks four
 * CacheItem fields together.
 */
package com.melrolio.HCSBBibleFreeApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import com.melrolio.HCSBBibleFreeApp.CacheItem.CacheStatus;
import com.melrolio.HCSBBibleFreeApp.stubs.PodcastServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.robolectric.shadows.ShadowService;

/** Rules under downloads and the cache file: AudioCacheMap merge and file, FileDownloader cancel, the service's count. */
public class AudioCacheRulesTest extends AppTestSupport {

    @Test
    public void mergeLetsTheOtherMapWinOnlyWithWhatItHolds() {
        // loaded plays the map read from disk: a finished item a, an item b in ERROR, and an item
        // kept that live never touches.
        AudioCacheMap loaded = new AudioCacheMap(0, null);
        loaded.setStatus("a", CacheStatus.DOWNLOADED);
        loaded.setDownloaded("a", true);
        loaded.setPath("a", "/files/a.mp3");
        loaded.setProgress("a", 5000);
        loaded.setStatus("b", CacheStatus.ERROR);
        loaded.setProgress("kept", 7);
        // live plays the in-memory map: its a holds only progress -1 with NONE, its b a new
        // progress with QUEUED, and new exists only here.
        AudioCacheMap live = new AudioCacheMap(0, null);
        live.setProgress("a", -1, CacheStatus.NONE);
        live.setProgress("b", 3000, CacheStatus.QUEUED);
        live.setStatus("new", CacheStatus.PAUSED);

        // Traced: a keeps DOWNLOADED, true, its path and 5000, so live's NONE and -1 do not
        // overwrite them; b takes QUEUED and 3000 from live; new is copied in; kept keeps its 7.
        loaded.mergeFrom(live);
        assertItem(loaded, "a", CacheStatus.DOWNLOADED, true, "/files/a.mp3", 5000);
        assertItem(loaded, "b", CacheStatus.QUEUED, false, "", 3000);
        assertItem(loaded, "new", CacheStatus.PAUSED, false, "", -1);
        assertItem(loaded, "kept", CacheStatus.NONE, false, "", 7);

        // Once live has set downloaded to false and a path for a, the second merge takes both,
        // while status and progress stay as loaded had them.
        live.setDownloaded("a", false);
        live.setPath("a", "/files/other.mp3");
        loaded.mergeFrom(live);
        assertItem(loaded, "a", CacheStatus.DOWNLOADED, false, "/files/other.mp3", 5000);
    }

    @Test
    public void cacheFileRoundTrip() throws Exception {
        AudioCacheMap map = new AudioCacheMap(0, null);
        map.setStatus("a", CacheStatus.DOWNLOADED);
        map.setDownloaded("a", true);
        map.setPath("a", "/files/a.mp3");
        map.setProgress("a", 5000);
        map.setProgress("b", 12, CacheStatus.DOWNLOADING);
        // getFileStreamPath points into the app's private files directory, where the screens' own
        // cache files are also read in the other tests.
        File file = app.getFileStreamPath("round.dat");
        map.save(file);

        AudioCacheMap read = new AudioCacheMap(0, null);
        read.load(file);
        assertItem(read, "a", CacheStatus.DOWNLOADED, true, "/files/a.mp3", 5000);
        // No download outlives its process: a stored DOWNLOADING comes back QUEUED, to be started again.
        assertItem(read, "b", CacheStatus.QUEUED, false, "", 12);

        // Loading a file that does not exist throws FileNotFoundException; the AssertionError is
        // reached only if load returns normally.
        try {
            read.load(app.getFileStreamPath("missing.dat"));
            throw new AssertionError("missing file read");
        } catch (FileNotFoundException expected) {
        }
    }

    /**
     * Downloads run one at a time: a slow one (a) runs while episode 1 (from its episode screen)
     * and another slow one (b) wait. Cancel reaches the queued and the running download; the
     * service stays in the foreground until the last download ends, a repeated request counting
     * once, and a request for a cached file not at all.
     */
    @Test
    public void cancelReachesQueuedAndRunningAndForegroundLastsUntilTheLastDownloadEnds() throws Exception {
        // try-with-resources closes the server socket at the end, which makes accept throw and
        // ends the acceptor thread.
        try (SlowServer slow = new SlowServer()) {
            Activity screen = open(Podcast35369.class, 3);
            AudioCacheService cache = host.service(AudioCacheService.class);
            ShadowService foreground = shadowOf(cache);
            String a = slow.url("a");
            String b = slow.url("b");
            // a is requested twice; the second call also returns true.
            assertTrue(cache.download(a, false));
            assertTrue(cache.download(a, false));
            // The slow server holds back a's body, so a reaches DOWNLOADING and stays there.
            waitFor(() -> cache.getStatus(a) == CacheStatus.DOWNLOADING);
            assertFalse(foreground.isForegroundStopped());
            assertEquals("audio/*", slow.accept);

            // Row 0 opens EP1's episode screen, whose Download item queues EP1 behind the running
            // a.
            row(screen, 0).performClick();
            host.pump(200);
            Activity episode = host.startNextActivity().get();
            host.pump(200);
            menuPick(episode, R.id.download);
            host.pump(200);
            assertTrue(cache.download(b, false));
            assertEquals(CacheStatus.QUEUED, cache.getStatus(EP1));
            // Cancel on the episode screen reaches the queued EP1, then cancelDownload reaches the
            // running a, after which the queue starts b.
            menuPick(episode, R.id.cancel_download);
            host.pump(200);
            cache.cancelDownload(a);
            waitFor(() -> cache.getStatus(b) == CacheStatus.DOWNLOADING);
            assertEquals(CacheStatus.CANCELLED, cache.getStatus(a));
            assertEquals(CacheStatus.CANCELLED, cache.getStatus(EP1));
            assertEquals("Cancelled", text(episode, R.id.status_text));
            assertTrue(shown(episode, R.id.download));
            // b is still running, so the service stays in the foreground.
            assertFalse(foreground.isForegroundStopped());

            // The path matches what serve parsed from b's request line; released, the rest of b's
            // bytes go out without the 20 ms pauses.
            slow.release("/b.mp3");
            host.pump();
            assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(b));
            assertTrue(foreground.isForegroundStopped());
            // A request for what is already cached starts no download, so no foreground either.
            assertTrue(cache.download(b, false));
            assertTrue(foreground.isForegroundStopped());
            // Only b's file is in the cache folder, and its length equals SIZE, so the whole body
            // was kept.
            File[] files = new File(cache.getAudioCacheDir()).listFiles();
            assertEquals(1, files.length);
            assertEquals(SlowServer.SIZE, files[0].length());
            // The stub server saw no request for episode 1, so cancelling it while queued stopped
            // it before it started.
            assertEquals(0, PodcastServer.requestCount("/audio/episode1.mp3"));
        }
    }

    // ---------------------------------------------------------------------------------------

    /** Runs the app until the condition holds (a download that the slow server holds back), for at most 10 s. */
    void waitFor(BooleanSupplier condition) {
        // The 10 s wall-clock limit fails the test with "timed out" rather than looping forever
        // when the status never comes; each pass calls host.pump(50).
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.pump(50);
        }
    }

    static void assertItem(AudioCacheMap map, String key, CacheStatus status, boolean downloaded, String file, int progress) {
        CacheItem item = map.getItem(key);
        assertEquals(key, status, item.status);
        assertEquals(key, downloaded, item.downloaded);
        assertEquals(key, file, item.fileName);
        assertEquals(key, progress, item.progress);
    }

    /**
     * A test-local HTTP server that sends its audio a byte at a time until released, so a download
     * stays running for as long as the test needs.
     */
    static final class SlowServer implements AutoCloseable {
        /**
         * Body length in bytes, sent one byte per write; with a 20 ms pause per unreleased byte a
         * body takes about 82 s, longer than waitFor's 10 s limit.
         */
        static final int SIZE = 4096;
        /**
         * Port 0 picks a free port, bound to loopback with a backlog of 50; url reads the chosen
         * port back.
         */
        final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        /**
         * Written by the test thread and read by serving threads, so it is a concurrent set.
         */
        final Set<String> released = ConcurrentHashMap.newKeySet();
        /**
         * volatile so the test thread sees the header value stored by a serving thread.
         */
        volatile String accept;

        SlowServer() throws IOException {
            // Each accepted connection gets its own daemon thread, so several downloads can be
            // held at once; close makes accept throw and ends the loop.
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        Socket client = socket.accept();
                        Thread serving = new Thread(() -> serve(client));
                        serving.setDaemon(true);
                        serving.start();
                    }
                } catch (IOException closed) {
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
        }

        String url(String name) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/" + name + ".mp3";
        }

        void release(String path) {
            released.add(path);
        }

        private void serve(Socket client) {
            try (Socket s = client) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                // The request line's second token is the path, e.g. "GET /b.mp3 HTTP/1.1" gives
                // /b.mp3, which release must be given.
                String path = in.readLine().split(" ")[1];
                // Headers are read up to the blank line; only Accept is kept, 7 being the length
                // of "accept:".
                for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                    if (line.toLowerCase().startsWith("accept:")) {
                        accept = line.substring(7).trim();
                    }
                }
                OutputStream out = s.getOutputStream();
                // Content-Length gives the client the full size in advance; Connection: close ends
                // the exchange after one body.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: " + SIZE
                        + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                for (int sent = 0; sent < SIZE; sent++) {
                    // Each byte is the counter's low 8 bits, so the body is 0 to 255 repeated 16
                    // times; flush pushes each byte out at once, so the client sees steady
                    // progress.
                    out.write(sent & 0xff);
                    out.flush();
                    // The release check runs on every byte, so a release in mid-body speeds up the
                    // remainder at once.
                    if (!released.contains(path)) {
                        Thread.sleep(20);
                    }
                }
            } catch (IOException | InterruptedException | RuntimeException gone) {
            }
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
