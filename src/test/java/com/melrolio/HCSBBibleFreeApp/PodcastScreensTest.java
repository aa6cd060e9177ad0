package com.melrolio.HCSBBibleFreeApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.melrolio.HCSBBibleFreeApp.stubs.Host;
import com.melrolio.HCSBBibleFreeApp.stubs.PodcastServer;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1, 2, 8 and 9: the podcast list screens. The static helpers serve the other screen tests too. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PodcastScreensTest {
    static final String EP3_URL = PodcastServer.BASE_URL + "/audio/episode3.mp3";
    private Host host;
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // shown dates are then the feed's
        host = freshHost();
    }

    @After
    public void tearDown() {
        PodcastServer.stop();
        TimeZone.setDefault(zone);
    }

    /**
     * Starts each test like a new app process: AudioCacheService parks cache maps in a static map,
     * which would otherwise carry one test's download states into the next.
     */
    static Host freshHost() throws Exception {
        for (String file : new String[] {"audio_cache.dat", "Podcast35369_cache.dat", "Podcast35370_cache.dat"}) {
            AudioCacheService.putCacheMap(file, null);
        }
        PodcastServer.start();
        PodcastServer.clearRequests();
        return Host.install();
    }

    /** Launches a list screen as the launcher does and waits (bounded) until it shows rows. */
    static <T extends Activity> T open(Host host, Class<T> screen, int rows) {
        T activity = host.launch(screen).get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < 100 && list.getChildCount() < rows; i++) {
            host.advance(100);
        }
        assertEquals(rows, list.getChildCount());
        return activity;
    }

    static View row(Activity list, int index) {
        return ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(index);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Picks an options menu item as the user does: it must be shown in the toolbar's menu. */
    static void pick(Activity activity, int id) {
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        android.view.Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        MenuItem item = menu.findItem(id);
        assertTrue(activity.getResources().getResourceEntryName(id) + " shown", item != null && item.isVisible());
        assertTrue(menu.performIdentifierAction(id, 0));
    }

    static boolean shown(Activity activity, int id) {
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
        return item != null && item.isVisible();
    }

    /** Long-presses the view and picks the context menu item with this title. */
    static void contextPick(View view, String title) {
        assertTrue(view.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(items.getItem(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no context menu item " + title);
    }

    /** Taps the row and starts the episode screen its intent names. */
    static Activity openEpisode(Host host, Activity list, int index) {
        row(list, index).performClick();
        host.pump();
        Activity episode = host.startNextActivity().get();
        host.pump();
        return episode;
    }

    private static String sharedText() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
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

    private static void assertTitles(Activity list, String... titles) {
        assertEquals(titles.length, ((RecyclerView) list.findViewById(R.id.recycler)).getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(list, i), R.id.row_title));
        }
    }

    /** Job 1: both screens show their title, their rows (title, status) and the transport bar. */
    @Test
    public void eachPodcastScreenShowsTitleRowsAndTransportBar() {
        Activity first = open(host, Podcast35369.class, 3);
        assertEquals("Podcast 1", ((Toolbar) first.findViewById(R.id.toolbar)).getTitle().toString());
        assertTitles(first, "Episode 1: In the beginning", "Live: Bible reading radio", "Episode 3: A short reading");
        assertTransportBar(first);
        contextPick(row(first, 0), "Download");
        host.pump();
        assertEquals("Downloaded", text(row(first, 0), R.id.row_status));
        assertEquals(View.GONE, row(first, 1).findViewById(R.id.row_status).getVisibility());

        Activity second = open(host, Podcast35370.class, 4);
        assertEquals("Podcast 2", ((Toolbar) second.findViewById(R.id.toolbar)).getTitle().toString());
        assertTitles(second, "Episode 3: The Word became flesh", "Episode 2: The Lord is my shepherd",
                "Episode 1: In the beginning", "Live: Bible reading radio");
        assertTransportBar(second);
    }

    /** Job 2: Podcast35369's playlist comes from its four arrays, with no feed and no playlist manager. */
    @Test
    public void nonExpandablePodcastIsBuiltFromItsArrays() {
        Activity list = open(host, Podcast35369.class, 3);
        assertTrue(PodcastServer.requests().isEmpty());
        assertNull(host.service(Podcast35369_PlaylistManager.class));
        assertTrue(!shown(list, R.id.refresh));

        Activity episode = openEpisode(host, list, 2);
        assertEquals("3 of 3", text(episode, R.id.track_text));
        assertEquals("A short reading that comes with the app.", text(episode, R.id.description_text));
        Playlist playlist = Podcast35369_PlaylistManager.getCurrentPlaylist();
        assertEquals(PodcastServer.BASE_URL + "/audio/episode1.mp3", playlist.getItem(0).uri);
        assertTrue(playlist.getItem(0).isDownloadable() && !playlist.getItem(0).source.isStream());
        assertTrue(playlist.getItem(1).source.isStream());
        assertTrue(playlist.getItem(2).isAssetFile());
    }

    /** Job 8: share from the context menu (the row's details) and the options menu (the playing track). */
    @Test
    public void shareSendsTheTrackAsText() {
        Activity list = open(host, Podcast35370.class, 4);
        contextPick(row(list, 0), "Share");
        assertEquals("Listening to Episode 3: The Word became flesh (Stub Reader, Dec 16, 2024) " + EP3_URL,
                sharedText());

        list.findViewById(R.id.play).performClick();
        host.pump();
        pick(list, R.id.share);
        assertEquals("Listening to Episode 3: The Word became flesh " + EP3_URL, sharedText());
    }

    /** Job 9: go to current track opens the episode screen on the playing track; hidden while none plays. */
    @Test
    public void goToCurrentTrackOpensThePlayingEpisode() {
        Activity list = open(host, Podcast35369.class, 3);
        assertTrue(!shown(list, R.id.goto_current_track));

        list.findViewById(R.id.play).performClick();
        host.pump();
        list.findViewById(R.id.next).performClick();
        host.pump();
        pick(list, R.id.goto_current_track);
        Activity episode = host.startNextActivity().get();
        host.pump();
        assertEquals(Podcast35369_Episode.class, episode.getClass());
        assertEquals("Live: Bible reading radio", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
    }
}
