/*
 * Checks the preferences screen opened from a podcast screen's menu, where the first list row
 * picks the play mode. Choosing the second option changes the row's summary and what
 * PodcastPreferences.readPlayMode returns; with nothing stored, it returns STREAM.
 */
package com.melrolio.HCSBBibleFreeApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The preferences screen, and PodcastPreferences.readPlayMode. */
public class PodcastPreferencesTest extends AppTestSupport {

    private static View playModeRow(Activity screen) {
        // The play-mode row is the first child of the preferences fragment's list.
        return ((PodcastPreferencesFragment) ((AppCompatActivity) screen).getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content)).getListView().getChildAt(0);
    }

    private static String summary(Activity screen) {
        return ((TextView) playModeRow(screen).findViewById(android.R.id.summary)).getText().toString();
    }

    /** Opened from a podcast screen's menu; choosing Download shows it and makes readPlayMode DOWNLOAD. */
    @Test
    public void choosingDownloadIsShownAndRead() throws Exception {
        menuPick(open(Podcast35369.class, 3), R.id.preferences);
        host.pump();
        // Starts the activity that the menu pick asked for, since it is not started on its own.
        Activity screen = host.startNextActivity().get();
        host.pump();
        assertEquals(PodcastPreferences.class, screen.getClass());
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertEquals("Preferences", toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());
        assertEquals("Stream", summary(screen));

        playModeRow(screen).performClick();
        host.pump();
        ListView choices = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 is the second choice, Download.
        choices.performItemClick(null, 1, 1);
        host.pump();
        assertEquals("Download before playing", summary(screen));
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.readPlayMode(screen));
    }

    /** Nothing stored reads as STREAM. */
    @Test
    public void readPlayModeDefaultsToStream() {
        assertEquals(PlayMode.STREAM, PodcastPreferences.readPlayMode(app));
    }
}
