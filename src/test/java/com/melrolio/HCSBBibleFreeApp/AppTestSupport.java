package com.melrolio.HCSBBibleFreeApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.melrolio.HCSBBibleFreeApp.stubs.Host;
import com.melrolio.HCSBBibleFreeApp.stubs.PodcastServer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the app tests share: each test runs as in a new app process with the stub server, acts on the
 * screens as the user does (a row's context menu, the options menu) and reads what they show.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    static final String EP1 = PodcastServer.BASE_URL + "/audio/episode1.mp3";
    Host host;
    Application app;
    private TimeZone zone;

    @Before
    public void newProcess() throws Exception {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // shown dates are then the feed's
        PodcastServer.start();
        PodcastServer.resetRoutes();
        PodcastServer.clearRequests();
        host = Host.install();
        app = RuntimeEnvironment.getApplication();
        // Statics Robolectric keeps from test to test: the support library's LocalBroadcastManager
        // (it would still deliver to earlier tests' receivers) and the cache maps AudioCacheService parks.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        forgetCacheMaps();
    }

    @After
    public void endProcess() {
        closeScreens();
        PodcastServer.resetRoutes();
        PodcastServer.stop();
        TimeZone.setDefault(zone);
    }

    /** Closes the screens still open, as the user leaving them would. */
    void closeScreens() {
        for (ActivityController<?> open; (open = host.topActivity()) != null; ) {
            open.pause().stop().destroy();
        }
        host.pump();
    }

    /** The process ends: the cache maps parked in AudioCacheService's static field go with it. */
    static void forgetCacheMaps() {
        for (String file : new String[] {"audio_cache.dat", "Podcast35369_cache.dat", "Podcast35370_cache.dat"}) {
            AudioCacheService.putCacheMap(file, null);
        }
    }

    /** Launches a list screen as the launcher does and runs it until it shows this many rows. */
    <T extends Activity> T open(Class<T> screen, int rows) {
        T activity = host.launch(screen).get();
        host.advance(100);
        assertEquals(rows, list(activity).getChildCount());
        return activity;
    }

    /** Taps the row and starts the episode screen its intent names. */
    Activity openEpisode(Activity list, int index) {
        row(list, index).performClick();
        host.pump();
        Activity episode = host.startNextActivity().get();
        host.pump();
        return episode;
    }

    /** Long-presses the row and picks the entry with this title in its context menu, then runs the app. */
    void pick(Activity screen, int row, int titleRes) {
        choose(screen, row, titleRes);
        host.advance(100);
    }

    /** {@link #pick} without running the app: what the pick started has not run yet. */
    void choose(Activity screen, int row, int titleRes) {
        assertTrue(row(screen, row).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItem(i).toString());
        }
        String title = screen.getString(titleRes);
        assertTrue("no " + title + " in " + titles, titles.contains(title));
        shadowOf(menu).clickOnItem(titles.indexOf(title));
    }

    /** Picks an options menu item as the user does (it must be shown); the caller runs the app. */
    static void menuPick(Activity activity, int id) {
        assertTrue(activity.getResources().getResourceEntryName(id) + " shown", shown(activity, id));
        assertTrue(menu(activity).performIdentifierAction(id, 0));
    }

    static boolean shown(Activity activity, int id) {
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem item = menu(activity).findItem(id);
        return item != null && item.isVisible();
    }

    static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.recycler);
    }

    static View row(Activity screen, int index) {
        return list(screen).getChildAt(index);
    }

    /** The index of the list's row for this track uri, or -1. */
    static int indexOf(Activity screen, String uri) {
        EpisodeAdapter adapter = (EpisodeAdapter) list(screen).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) != null && uri.equals(adapter.getItem(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The titles of the rows the list shows, each followed by '|'. */
    String rows(Activity screen) {
        host.advance(100);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list(screen).getChildCount(); i++) {
            titles.append(text(row(screen, i), R.id.row_title)).append('|');
        }
        return titles.toString();
    }

    String rowStatus(Activity screen, int row) {
        host.advance(100);
        return text(row(screen, row), R.id.row_status);
    }

    /** Rows whose playing mark shows, as a string of their indexes. */
    static String markedRows(Activity screen) {
        StringBuilder marked = new StringBuilder();
        for (int i = 0; i < list(screen).getChildCount(); i++) {
            if (row(screen, i).findViewById(R.id.row_playing_mark).getVisibility() == View.VISIBLE) {
                marked.append(i);
            }
        }
        return marked.toString();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }
}
