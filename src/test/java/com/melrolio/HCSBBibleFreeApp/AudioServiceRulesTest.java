package com.melrolio.HCSBBibleFreeApp;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import com.melrolio.HCSBBibleFreeApp.AudioService.PlaybackState;
import com.melrolio.HCSBBibleFreeApp.stubs.Host;
import java.io.IOException;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService's rules: end of a track, reloading a playlist by id, an unplayable source. */
public class AudioServiceRulesTest extends AppTestSupport {

    /** Moves the playing track to half a second before its end and lets it finish. */
    private void finishTrack(AudioService service) {
        service.seekTo(Host.MEDIA_DURATION_MS - 500);
        host.advance(1000);
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        Activity screen = open(Podcast35369.class, 3);
        AudioService service = host.service(AudioService.class);

        // OFF with manual advance: the last track ends and playback stops on it.
        pick(screen, 2, R.string.audio_context_menu_play);
        finishTrack(service);
        assertEquals(PlaybackState.Stopped, service.getPlayerState());
        assertEquals(2, service.currentIndex);

        // ONE_TRACK: the track starts over.
        menuPick(screen, R.id.repeat_mode_single);
        pick(screen, 2, R.string.audio_context_menu_play);
        finishTrack(service);
        assertEquals(PlaybackState.Playing, service.getPlayerState());
        assertEquals(2, service.currentIndex);
        assertTrue(service.getPosition() < 1000);

        // ALL_TRACKS: past the last track the list wraps to the first.
        menuPick(screen, R.id.repeat_mode_all);
        finishTrack(service);
        assertEquals(PlaybackState.Playing, service.getPlayerState());
        assertEquals(0, service.currentIndex);
        assertEquals("0", markedRows(screen));
    }

    /** On either list screen, each tap on the repeat indicator moves on: one track, all tracks, off. */
    @Test
    public void repeatIndicatorCyclesThroughTheModes() {
        for (Class<? extends Activity> screenClass : Arrays.asList(Podcast35369.class, Podcast35370.class)) {
            Activity screen = open(screenClass, screenClass == Podcast35369.class ? 3 : 4);
            View indicator = new View(screen);
            indicator.setId(R.id.indicator_repeat);
            for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {
                    Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
                ((View.OnClickListener) screen).onClick(indicator);
                assertEquals(mode, host.service(AudioService.class).getPlaylist().repeatMode);
            }
            closeScreens();
        }
    }

    @Test
    public void playForAnotherPlaylistReloadsItThroughItsManager() throws Exception {
        ActivityController<Podcast35370> controller = host.launch(Podcast35370.class);
        host.pump();
        Playlist expanded = host.service(AudioService.class).getPlaylist();
        assertTrue(expanded.size() > 2);
        // The screen goes away, and with it the service it had only bound.
        controller.pause().stop().destroy();
        host.pump();
        assertNull(host.service(AudioService.class));

        // The play intent a finished download sends names the playlist by id.
        Podcast35370.createPlayPendingIntent(app, expanded, 1, "t", 1).send();
        host.advance(100);
        AudioService service = host.service(AudioService.class);
        assertEquals(PlaybackState.Playing, service.getPlayerState());
        assertNotSame(expanded, service.getPlaylist());
        assertEquals(expanded.id, service.getPlaylist().id);
        assertEquals(1, service.currentIndex);
        assertEquals(expanded.getUri(1), service.getCurrentItem().uri);
    }

    @Test
    public void unplayableSourceEndsInErrorShownAsTheTrackTitle() {
        Activity screen = open(Podcast35369.class, 3);
        AudioService service = host.service(AudioService.class);
        Playlist playlist = service.getPlaylist();
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(1)), new IOException("no decoder"));

        pick(screen, 1, R.string.audio_context_menu_play);
        assertEquals(PlaybackState.Stopped, service.getPlayerState());
        assertEquals("", markedRows(screen));
        TextView title = screen.findViewById(R.id.track_title);
        assertEquals(screen.getString(R.string.error_unable_to_play, playlist.getItem(1).title), title.getText().toString());
    }
}
