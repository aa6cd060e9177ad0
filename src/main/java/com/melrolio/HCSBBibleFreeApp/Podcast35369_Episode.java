package com.melrolio.HCSBBibleFreeApp;

import android.app.PendingIntent;
import android.content.Context;

/**
 * Episode screen of the first podcast (Podcast35369). It is Podcast35370_Episode with this
 * podcast's cache file, title, playlist, play PendingIntent and list screen.
 */
public class Podcast35369_Episode extends Podcast35370_Episode {

    @Override
    protected String getCacheFileName() {
        return "Podcast35369_cache.dat";
    }

    @Override
    protected int getTitleResId() {
        return R.string.Podcast35369_activity_title;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Podcast35369_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return Podcast35369.createPlayPendingIntent(context, playlist, trackIndex, title, requestCode);
    }

    @Override
    protected String getPodcastClassName() {
        return "com.melrolio.HCSBBibleFreeApp.Podcast35369";
    }
}
