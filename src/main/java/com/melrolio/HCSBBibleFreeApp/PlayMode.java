package com.melrolio.HCSBBibleFreeApp;

/**
 * How an episode is played when the user taps play: streamed from its url, or downloaded into the
 * audio cache first and played from there. PodcastPreferences.readPlayMode reads it by name from
 * the "DEFAULT_PLAY_MODE" preference, so the constant names are stored values and must not be
 * renamed.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
