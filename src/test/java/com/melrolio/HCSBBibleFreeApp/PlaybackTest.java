/*
 * Drives AudioService through the list and episode screens and checks both the service's state and
 * what the screens show. click presses a view and then advances the app by 100 ms; assertBar
 * checks a list screen's seek bar against the service's duration, and its time label. The tests
 * cover the transport buttons on both list screens, the resume point that Stop saves in
 * AudioCacheService and Rewind clears, and playing a stream when binding to the cache service is
 * refused.
 */
package com.melrolio.HCSBBibleFreeApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.SeekBar;
import android.widget.TextView;
import com.melrolio.HCSBBibleFreeApp.AudioService.PlaybackState;
import org.junit.Test;

/** Playing an episode from the podcast screen. */
public class PlaybackTest extends AppTestSupport {

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.advance(100);
    }

    @Test
    public void playsAnEpisodeFromTheListAndTheTransportBarActsOnIt() {
        Activity screen = open(Podcast35369.class, 3);
        AudioService service = host.service(AudioService.class);

        // Context menu Play on the asset episode (row 2).
        pick(screen, 2, R.string.audio_context_menu_play);
        // The service and its playlist agree on index 2 and the Playing state.
        assertEquals(PlaybackState.Playing, service.getPlayerState());
        assertEquals(2, service.currentIndex);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(PlaybackState.Playing, service.getPlaylist().playerState);
        assertEquals("2", markedRows(screen));
        host.advance(3000);
        int position = service.getPosition();
        assertTrue("position " + position, position >= 3000);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertBar(screen, service, 3000, "0:03");

        click(screen, R.id.pause);
        assertEquals(PlaybackState.Paused, service.getPlayerState());
        position = service.getPosition();
        int shown = bar.getProgress();
        host.advance(1000);
        // While paused, 1000 ms of advance moves neither the position, the bar nor the time label.
        assertEquals(position, service.getPosition());
        assertEquals("2", markedRows(screen));
        assertEquals(shown, bar.getProgress());
        assertEquals("0:03", text(screen, R.id.time_current));

        click(screen, R.id.play);
        assertEquals(PlaybackState.Playing, service.getPlayerState());
        assertTrue(service.getPosition() >= position);

        click(screen, R.id.prev);
        assertEquals(1, service.currentIndex);
        assertEquals(PlaybackState.Playing, service.getPlayerState());
        // Row 1 plays from the network rather than from the cache.
        assertTrue(service.isCurrentStreaming());
        assertEquals("1", markedRows(screen));

        click(screen, R.id.next);
        assertEquals(2, service.currentIndex);
        assertEquals("2", markedRows(screen));

        click(screen, R.id.stop);
        assertEquals(PlaybackState.Stopped, service.getPlayerState());
        assertEquals("", markedRows(screen));
        // Stop clears the row mark and sets the bar back to 0.
        assertEquals(0, bar.getProgress());

        // The other list screen's bar follows its playback the same way.
        closeScreens();
        Activity other = open(Podcast35370.class, 4);
        // The second list screen's Stream item starts row 0, whose bar is checked the same way.
        pick(other, 0, R.string.audio_context_menu_stream);
        host.advance(3000);
        assertBar(other, service, 3000, "0:03");
        click(other, R.id.pause);
        shown = ((SeekBar) other.findViewById(R.id.seekbar)).getProgress();
        host.advance(1000);
        assertBar(other, service, shown, "0:03");
        click(other, R.id.stop);
        assertEquals(0, ((SeekBar) other.findViewById(R.id.seekbar)).getProgress());
    }

    /** The list screen's seek bar shows at least this position on the track's duration, and its time this text. */
    private static void assertBar(Activity screen, AudioService service, int atLeast, String time) {
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertTrue("bar " + bar.getProgress(), bar.getProgress() >= atLeast);
        // The bar's maximum is the track duration, so its progress is in milliseconds.
        assertEquals(service.getDuration(), bar.getMax());
        assertEquals(time, text(screen, R.id.time_current));
    }

    @Test
    public void episodeScreenSavesThePositionThatPlayResumesAndRewindClears() {
        Activity list = open(Podcast35369.class, 3);
        Activity episode = openEpisode(list, 0);
        AudioService service = host.service(AudioService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = service.getPlaylist().getUri(0);

        click(episode, R.id.play);
        assertEquals(PlaybackState.Playing, service.getPlayerState());
        assertTrue(service.isCurrentStreaming());
        host.advance(3000);
        SeekBar bar = episode.findViewById(R.id.seekbar);
        assertTrue("bar " + bar.getProgress(), bar.getProgress() >= 3000);
        assertEquals("0:03", ((TextView) episode.findViewById(R.id.time_current)).getText().toString());

        // Stop keeps the last position as the resume point.
        menuPick(episode, R.id.stop);
        host.pump();
        assertEquals(PlaybackState.Stopped, service.getPlayerState());
        // Stop saved at least the 3000 ms reached as the cache service's progress for this uri.
        int saved = cache.getProgress(uri);
        assertTrue("saved " + saved, saved >= 3000);
        episode.finish();
        host.pump();

        // Streaming it again from the list resumes there (SEEK_TO).
        pick(list, 0, R.string.audio_context_menu_stream);
        assertEquals(PlaybackState.Playing, service.getPlayerState());
        // Streaming again starts at or after the saved position.
        assertTrue(service.getPosition() >= saved);

        pick(list, 0, R.string.audio_context_menu_rewind);
        assertTrue(service.getPosition() < 500);
        // Rewind moves the position to under 500 ms and sets the saved progress to 0.
        assertEquals(0, cache.getProgress(uri));
    }

    /** Play on the episode screen of the live stream before the screen has reached the cache service. */
    @Test
    public void episodeScreenPlaysAStreamBeforeItsCacheServiceConnects() {
        Activity list = open(Podcast35369.class, 3);
        // Binding by the cache service's START action now fails, so the episode screen opened next
        // never reaches the cache service.
        shadowOf(app).declareActionUnbindable("com.melrolio.HCSBBibleFreeApp.AudioCache.action.START");
        Activity episode = openEpisode(list, 1);
        click(episode, R.id.play);
        assertEquals(PlaybackState.Playing, host.service(AudioService.class).getPlayerState());
        assertTrue(host.service(AudioService.class).isCurrentStreaming());
    }
}
