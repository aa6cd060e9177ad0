package com.melrolio.HCSBBibleFreeApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;
import com.melrolio.HCSBBibleFreeApp.stubs.PodcastServer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info picked from an episode's context menu; RemoteInfoTask's /7.html parsing. */
public class TrackInfoTest extends AppTestSupport {

    private static final String STREAM = PodcastServer.BASE_URL + "/stream";
    private static final String EPISODE3 = PodcastServer.BASE_URL + "/audio/episode3.mp3";
    private static final String EPISODE2 = PodcastServer.BASE_URL + "/audio/episode2.mp3";

    @Test
    public void streamStatusFromSevenHtmlShowsOnBothScreens() {
        for (Class<? extends Activity> screen : List.of(Podcast35369.class, Podcast35370.class)) {
            Activity activity = launch(screen, STREAM);
            Dialog dialog = pickTrackInfo(activity, STREAM);
            assertEquals(screen.getSimpleName(), "Live: Bible reading radio\n\nStub Song Title",
                    text(dialog, R.id.title_text));
            String stats = text(dialog, R.id.shoutcast_text);
            assertTrue(stats, stats.contains("Stream status: online"));
            assertTrue(stats, stats.contains("Current listeners: 12 (unique: 25)"));
            assertTrue(stats, stats.contains("Peak listeners: 30"));
            assertTrue(stats, stats.contains("Max listeners: 100"));
            assertTrue(stats, stats.contains("Bitrate: 128 kbps"));
            dialog.dismiss();
        }
        assertEquals(2, PodcastServer.requestCount("/7.html"));
        assertEquals(0, PodcastServer.requestCount("/stream"));
    }

    @Test
    public void fileAndAssetTracksShowTitleDescriptionAndTags() {
        // The device's decoder: what the retriever reads from episode 3; episode 2 is unreadable.
        ShadowMediaMetadataRetriever.addMetadata(EPISODE3, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Reader");
        ShadowMediaMetadataRetriever.addMetadata(EPISODE3, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Gospels");
        ShadowMediaMetadataRetriever.addMetadata(EPISODE3, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(EPISODE2), new IllegalArgumentException());

        // A failed read: a toast, then the dialog with title and description only. (Robolectric's
        // showDialog prepares a managed dialog only when it creates it, so this lookup comes first.)
        Activity podcast = launch(Podcast35370.class, EPISODE3);
        Dialog dialog = pickTrackInfo(podcast, EPISODE2);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertEquals("Episode 2: The Lord is my shepherd", text(dialog, R.id.title_text));
        assertEquals("A reading of Psalm 23.", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        dialog.dismiss();

        dialog = pickTrackInfo(podcast, EPISODE3);
        assertEquals("Episode 3: The Word became flesh", text(dialog, R.id.title_text));
        assertEquals("A reading of John 1.", text(dialog, R.id.description_text));
        assertEquals("Stub Reader", text(dialog, R.id.artist_text));
        assertEquals("Gospels", text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

        // An asset packed with the app (Podcast35369).
        String asset = "episode3.mp3";
        Activity other = launch(Podcast35369.class, asset);
        dialog = pickTrackInfo(other, asset);
        assertEquals("Episode 3: A short reading", text(dialog, R.id.title_text));
        assertEquals("A short reading that comes with the app.", text(dialog, R.id.description_text));
    }

    @Test
    public void failedStreamLookupIsRememberedAndNotRetried() {
        PodcastServer.route("/7.html", "page.html");
        Podcast35370 podcast = (Podcast35370) launch(Podcast35370.class, STREAM);
        Dialog dialog = pickTrackInfo(podcast, STREAM);
        assertEquals("Live: Bible reading radio", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(STREAM, podcast.lastBadHtml);
        assertEquals(1, PodcastServer.requestCount("/7.html"));
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertFalse(podcast.showingTrackInfo);

        PodcastServer.resetRoutes(); // even a good page now is not asked for
        dialog = pickTrackInfo(podcast, STREAM);
        assertEquals("Live: Bible reading radio", text(dialog, R.id.title_text));
        assertEquals(1, PodcastServer.requestCount("/7.html"));
        dialog.dismiss();

        // Podcast35369 too: a good status page stores nothing, a failed lookup is not retried.
        Podcast35369 other = (Podcast35369) launch(Podcast35369.class, STREAM);
        pickTrackInfo(other, STREAM).dismiss();
        assertNull(other.lastBadHtml);
        PodcastServer.route("/7.html", "page.html");
        pickTrackInfo(other, STREAM).dismiss();
        assertEquals(STREAM, other.lastBadHtml);
        pickTrackInfo(other, STREAM);
        assertEquals(3, PodcastServer.requestCount("/7.html"));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        Podcast35369 podcast = (Podcast35369) launch(Podcast35369.class, STREAM);
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            choose(podcast, indexOf(podcast, STREAM), R.string.track_info_dialog_title);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            assertEquals(1, held.size());
            progress.cancel();
            host.pump();
            held.forEach(Runnable::run); // the worker gets its turn only now
            host.pump();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        assertEquals(0, PodcastServer.requestCount("/7.html"));
        assertNull(podcast.trackInfoTask);
        assertFalse(podcast.showingTrackInfo);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void remoteInfoTaskRejectsBadStatusPages() {
        PodcastServer.route("/7.html", "page.html"); // an HTML page that is not a status page
        Recorder notStatus = lookUp(STREAM);
        assertEquals(-1, notStatus.error);
        assertEquals(STREAM, notStatus.failedUri);
        assertSame(TrackMetadata.empty(), notStatus.metadata);

        PodcastServer.route("/7.html", null); // 404
        Recorder missing = lookUp(STREAM);
        assertEquals(-3, missing.error);
        assertSame(TrackMetadata.empty(), missing.metadata);

        assertEquals(-3, lookUp("not a url").error);
    }

    // ------------------------------------------------------------------------------------------

    private static final class Recorder implements TrackInfoTask.Listener {
        TrackMetadata metadata;
        String failedUri;
        int error;
        int loaded;

        @Override
        public void onTrackInfoLoaded(TrackMetadata metadata) {
            this.metadata = metadata;
            loaded++;
        }

        @Override
        public void onFailure(String uri, int error) {
            this.failedUri = uri;
            this.error = error;
        }
    }

    private Recorder lookUp(String streamUrl) {
        Recorder recorder = new Recorder();
        new RemoteInfoTask(recorder).execute(streamUrl);
        host.pump();
        assertEquals(1, recorder.loaded);
        return recorder;
    }

    /** Launches a screen as the launcher does and runs it until its list holds the track uri. */
    private Activity launch(Class<? extends Activity> screen, String uri) {
        Activity activity = host.launch(screen).get();
        host.advance(100);
        assertTrue(screen.getSimpleName() + " lists " + uri, indexOf(activity, uri) >= 0);
        return activity;
    }

    /** Picks track info in the row's context menu and runs the lookup; returns the track info dialog it shows. */
    private Dialog pickTrackInfo(Activity activity, String uri) {
        pick(activity, indexOf(activity, uri), R.string.track_info_dialog_title);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("track info dialog shows", dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog));
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
