/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline copy
 * through two bound services: AudioService plays audio, and AudioCacheService keeps cached files,
 * saved positions and a status for each file. onStart takes the playlist from the playlist
 * manager, binds both services and registers three local broadcast receivers; onStop saves the
 * cache, unbinds and unregisters, so the service references are null outside that span and are
 * checked before most uses. The connection callbacks reconcile this screen's playlist with the one
 * the audio service already holds. After that, showTrack, updateSeekBar and the menu updaters
 * redraw from the services' state. Clicks and menu items send intents or direct calls to the
 * services, and the receivers feed state, position, download progress and cache status back into
 * the same status text, seek bar and menu visibility.
 */
package com.melrolio.HCSBBibleFreeApp;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolio.HCSBBibleFreeApp.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast35370_Episode extends AndromoActivity {

    /**
     * Shared by every instance. While false, onCreateContextMenu offers no download or
     * download-and-play entries, and onPrepareOptionsMenu hides the download, cancel and delete
     * options.
     */
    private static boolean downloadEnabled = true;
    /**
     * Static, so one checker serves all instances; isParentReachable asks it with the "material"
     * key.
     */
    private final static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The visibility the blink runnable applies on its next tick. It flips on each tick, so the
     * time label alternates between visible and invisible.
     */
    private boolean blinkVisible;
    /**
     * Runs the delayed status restore that follows a deleted-file broadcast.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Refreshes the seek bar and current time label while the service is playing or paused. It
     * moves the bar only when the service's playlist is this one and the service's current index
     * equals trackIndex. It reposts itself with a 1000 ms delay only while the service reports
     * playing, so a pause or stop ends the loop until updateSeekBar posts it again.
     */
    private final Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlaylistActive = false;
                if (playlist != null) {
                    isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                }

                boolean isPlayingCurrent = isPlaylistActive && (audioService.currentIndex == trackIndex);
                if (isPlayingCurrent) {
                    int position = audioService.getPosition();
                    // A position of 0 or less puts the bar at the start and shows 0:00 instead of
                    // formatting the raw value.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Runs when bindService from onStart or startAudioService completes. It stores the service and
     * then settles which playlist the service keeps and which one this screen shows.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder hands the service over through serviceReference. If that reference is
            // already empty, nothing else runs and audioBound stays false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService != null) {
                audioBound = true;
                updateSeekBar();

                // This screen already has a playlist, so it decides which list the service ends up
                // holding.
                if (playlist != null) {
                    Playlist playlistFromService = audioService.getPlaylist();
                    // The service has no list, or an empty one, so it takes this one with player
                    // type 2. That is the same value playItem and onStart send as the PLAYER_TYPE
                    // extra.
                    if (playlistFromService == null || playlistFromService.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else {
                        // The service holds the same list, so the screen switches to the service's
                        // own object and reads current index and player state from it.
                        if (playlist.isSameAs(playlistFromService)) {
                            playlist = playlistFromService;
                        } else if (playlistFromService.playerState != AudioService.PlaybackState.Preparing
                                && playlistFromService.playerState != AudioService.PlaybackState.Playing
                                && playlistFromService.playerState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }

                    // The menu may have been prepared while audioService was still null, so its
                    // visibility is recomputed now.
                    supportInvalidateOptionsMenu();

                    if (audioService != null) {
                        // If the service is paused on the shown track and its current item
                        // matches, the time label stops blinking and stays steady.
                        if ((playlist.getCurrentIndex() == trackIndex) && (audioService.getPlayerState() == AudioService.PlaybackState.Paused)) {

                            AudioItem playlistItem = playlist.getCurrentItem();
                            if ((playlistItem != null) && (playlistItem.isSameItem(audioService.getCurrentItem()))) {
                                stopBlink();
                            }
                        }
                    }
                } else {
                    // This screen has no playlist of its own. It adopts the service's list only
                    // when the player type is 2 and the list's className equals this class name,
                    // or this class name contains classNameMatch. It then shows the list's current
                    // track.
                    Playlist playlistFromService = audioService.getPlaylist();
                    if (playlistFromService != null && playlistFromService.size() > 0) {
                        if (audioService.getPlayerType() == 2) {
                            String thisClassName = Podcast35370_Episode.this.getClass().getName();
                            if (thisClassName.equals(playlistFromService.className) || thisClassName.contains(playlistFromService.classNameMatch)) {
                                playlist = playlistFromService;
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing both fields makes the later null checks treat the service as absent until a
            // new bind succeeds.
            audioBound = false;
            audioService = null;
        }
    };
    private final ServiceConnection cacheConnection = new ServiceConnection() {

        // Called once the cache service is bound. It loads cache data, then redraws status, saved
        // position and menus for the shown item.
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // cacheBound is set before the null check, so onStop unbinds the connection even when
            // the reference came back empty.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            if (audioCacheService != null) {
                // The shared audio_cache.dat is merged before this podcast's cache file is
                // selected. onStart repeats the same two calls when the service is already bound.
                audioCacheService.loadAndMerge("audio_cache.dat");
                audioCacheService.selectCache(getCacheFileName());
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        updateCacheStatus(playlistItem.uri);
                        // When the service is positioned on this very track, its live position
                        // governs and the stored progress is not restored over it.
                        boolean isSamePlaylist = (audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex);
                        if (!isSamePlaylist) {
                            restoreProgress(playlistItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            audioCacheService = null;
        }
    };
    /**
     * These views are looked up lazily by the methods that use them. onStop clears statusText and
     * seekBar so they are found again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ProgressBar downloadProgress;
    private TextView blinkingText;
    private TextView totalTimeText;
    private TextView statusText;
    private SeekBar seekBar;
    private View buttonsView;
    /**
     * -1 means not resolved yet. onCreate resolves the artwork only in that case.
     */
    private int artResId = -1;
    /**
     * Set by the connection callbacks and cleared in onStop and onServiceDisconnected.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Index of the shown item in playlist; -1 until showTrack accepts an index.
     * onSaveInstanceState stores it under "Track" and onCreate reads it back.
     */
    private int trackIndex = -1;
    private Playlist playlist;
    /**
     * True from the bindService call until onStop. onStart checks it so it does not bind a second
     * time while a connection is still pending.
     */
    private boolean audioBinding;
    private boolean audioBound;
    /**
     * The cache service counterpart of audioBinding, reset in onStop together with cacheBound.
     */
    private boolean cacheBinding;
    private boolean cacheBound;
    /**
     * Menu items taken from onCreateOptionsMenu. They stay null until the menu exists, and the
     * updaters skip them until then.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean showShareItem = true;
    // Toggles the current time label so that it blinks.
    private BlinkScheduler blinkScheduler = new BlinkScheduler(new Runnable() {
        public final void run() {
            // The label is found lazily by setCurrentTimeText, so ticks before that lookup change
            // nothing.
            if (blinkingText != null) {
                blinkingText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Used by play clicks and by context item 15. It is read again from PodcastPreferences in
     * every onStart.
     */
    private PlayMode defaultPlayMode = PlayMode.STREAM;
    private FileDownloaderReceiver fileDownloadReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Background color from the last onToolbarSwatchReady that had a swatch.
     */
    private int swatchColor;
    /**
     * Color for the player icons and texts. applyToolbarColor keeps this value when it gets -1 and
     * the theme has no toolbar_theme attribute.
     */
    private int toolbarColor = 0xDFFFFFFF;
    /**
     * One listener instance per kind, so updatePlayPauseButtons can swap them on the buttons
     * container.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private AudioServiceReceiver audioReceiver;
    /**
     * Obtained in onCreate. The three receivers are registered and unregistered through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    private SeekBar getSeekBar() {
        // The first call finds and caches the view. Callers still test for null because the layout
        // may not contain it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    private CacheStatus resolveCacheStatus(String fileName, CacheStatus defaultStatus) {
        // A missing cache service counts as NONE, and NONE falls back to the caller's default. For
        // example, with the service unbound and a default of PLAYING, the result is PLAYING.
        CacheStatus status = (audioCacheService != null) ? audioCacheService.getStatus(fileName) : CacheStatus.NONE;
        if (status == CacheStatus.NONE) {
            status = defaultStatus;
        }

        return status;
    }

    private void applyToolbarColor(int toolbarTextColor) {
        // -1 asks for the text color of the theme's toolbar_theme style. Any other value is used
        // as given. A theme without that attribute leaves toolbarColor unchanged.
        if (toolbarTextColor == -1) {
            int stylePlayerToolbar = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (stylePlayerToolbar != 0) {
                toolbarTextColor = ThemeUtils.getColor(ThemeUtils.getThemeStyle(this, stylePlayerToolbar));
                toolbarColor = toolbarTextColor;
            }
        } else {
            toolbarColor = toolbarTextColor;
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with toolbarColor, so the
            // icons follow the toolbar text color.
            playImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(toolbarColor);
        }

        TextView statusTextTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextTextView != null) {
            statusTextTextView.setTextColor(toolbarColor);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(toolbarColor);
        }

        TextView trackTextTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextTextView != null) {
            trackTextTextView.setTextColor(toolbarColor);
        }

        TextView dateTextTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextTextView != null) {
            dateTextTextView.setTextColor(toolbarColor);
        }
    }

    private void startAudioService(Intent serviceIntent) {
        // The service is started as well as bound, so playback is not tied only to this screen's
        // binding. When it is already bound, onServiceConnected will not fire again, so the seek
        // bar is refreshed directly.
        startService(serviceIntent);
        if (!audioBound) {
            audioBinding = true;
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    private static void addMenuItem(ContextMenu menu, int itemId, int titleResId) {
        // An id that is already in the menu is not added twice. This covers the cases where
        // onCreateContextMenu reaches the same id from two conditions.
        MenuItem item = menu.findItem(itemId);
        if (item == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleResId);
        }
    }

    private void updateStatusText(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            // STOPPED and READY blank the status line. Every other status shows its label.
            if ((status == CacheStatus.STOPPED) || (status == CacheStatus.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    private void applyPlaybackState(AudioService.PlaybackState state) {
        // Applies a playback state reported in a broadcast. It uses the same mapping
        // updateStateFromService applies to a state read from the service. Playing, stopped and
        // preparing states make the time label blink, while a pause holds it steady.
        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlink();
            // The cache status is preferred when it has one. Otherwise the line falls back to
            // PLAYING, or to STOPPED in the Stopped branch.
            updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheStatus.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlink();
            updateStatusText(CacheStatus.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            // A stop clears the bar and shows 0:00 before the blinking starts again.
            resetProgress();
            startBlink();
            updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheStatus.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            startBlink();

            if (playlist != null) {
                AudioItem playlistItem = playlist.getItem(trackIndex);
                // "Buffering" appears only for a downloadable item that is not yet cached, because
                // a cached file is read locally.
                if ((playlistItem != null) && (playlistItem.isDownloadable())
                        && ((audioCacheService == null) || !audioCacheService.isCached(playlistItem.uri))) {
                    setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    private void playItem(PlayMode playMode) {
        // Starts the shown track by one of three routes. The first is an immediate PLAY intent for
        // local or stream items. The second covers downloadable items that are not cached: they
        // play if the cache service already has the file, stream in STREAM mode, or queue a
        // download in any other mode. Nothing happens without a playlist or with a trackIndex the
        // playlist rejects.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The playlist is handed to a bound service before the intent is sent, so the
                // TRACK_INDEX extra refers to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlayWhenReady(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                // Local files and stream sources need no cache decision and play right away.
                if (audioItem.isLocalFile() || (audioItem.source.isStream())) {
                    Intent playIntent = new Intent("com.melrolio.HCSBBibleFreeApp.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.PLAYER_TYPE", 2);
                    // The seek bar position is sent as the start point and also saved as this
                    // file's progress, so the screen can show it again later.
                    int seekPosition = getSeekProgress();
                    playIntent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(audioItem.uri, seekPosition);
                    }
                    updateStatusText(CacheStatus.PLAYING);
                    startAudioService(playIntent);
                } else if ((!audioItem.isCached()) && (audioItem.isDownloadable())) {
                    if (audioCacheService != null) {
                        boolean isCurrentlyCached = audioCacheService.isCached(audioItem.uri);
                        if (isCurrentlyCached) {
                            Intent playIntent = new Intent("com.melrolio.HCSBBibleFreeApp.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekProgress();
                            playIntent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(audioItem.uri, seekPosition);
                            // Stays STREAMING when the service is already streaming this same
                            // file; otherwise PLAYING.
                            CacheStatus status = ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isCurrentStreaming())) ? CacheStatus.STREAMING : CacheStatus.PLAYING;
                            updateStatusText(status);
                            startAudioService(playIntent);
                        } else {
                            // Not cached and in STREAM mode: playback starts at once. The status
                            // reads PLAYING only if the service already has this file cached.
                            if (playMode == PlayMode.STREAM) {
                                Intent playIntent = new Intent("com.melrolio.HCSBBibleFreeApp.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekProgress();
                                playIntent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(audioItem.uri, seekPosition);
                                CacheStatus status = ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isCurrentCached())) ? CacheStatus.PLAYING : CacheStatus.STREAMING;
                                updateStatusText(status);
                                startAudioService(playIntent);
                            } else {
                                // Any other mode queues a download, and only when canDownload
                                // allows it, the uri is non-empty and external storage is mounted.
                                // Each failed step shows its own toast, except canDownload and the
                                // uri check, which skip silently.
                                if (canDownload(audioItem.uri)) {
                                    String fileUri = audioItem.uri;
                                    if ((fileUri != null) && (fileUri.length() > 0)) {
                                        if (ConnectivityHelper.isExternalStorageMounted()) {
                                            audioCacheService.setProgress(audioItem.uri, getSeekProgress());
                                            if (!audioCacheService.download(fileUri, true)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Shows exactly one of play and pause. It also retargets the buttons container, so a tap
        // anywhere on it pauses while playing and plays otherwise.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private boolean canDownload(String fileUri) {
        // False without a cache service, and false while the file is queued, downloading, already
        // downloaded or playing. Other statuses, such as NONE, CANCELLED or ERROR, allow a new
        // download.
        if (audioCacheService == null) {
            return false;
        } else {
            CacheStatus status = audioCacheService.getStatus(fileUri);
            return ((status != CacheStatus.QUEUED) && (status != CacheStatus.DOWNLOADING) && (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING));
        }
    }

    private void showTrack(int index) {
        // Fills the screen for playlist item index and then redraws status, progress, duration,
        // menus and playback state. Nothing changes, trackIndex included, when the playlist is
        // null or has no item at index.
        String trackTitle;
        String artist = "";
        String date = "";
        String description;

        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                trackIndex = index;
                trackTitle = audioItem.title;
                description = audioItem.description;
                // A parsed pubDate is shown relative to now, abbreviated, at minute resolution. A
                // pubDate that cannot be parsed is shown as raw text.
                if (audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
                    Date parsedDate = DateParser.parse(audioItem.pubDate);
                    Date now = new Date();
                    if (parsedDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = audioItem.pubDate;
                    }
                }

                TextView titleTextView = (TextView) findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(trackTitle);
                }

                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                if (!(trackIndex == -1) && playlist != null) {
                    // The position is 1-based for display. trackIndex 2 in a 10-item playlist
                    // gives the x_of_y string with 3 and 10.
                    String progress = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());

                    if (trackTextView != null) {
                        trackTextView.setText(progress);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if ((date != null) && (date.length() > 0)) {
                    if (dateTextView != null) {
                        dateTextView.setText(date);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    // A null description is replaced by the no_description string. An empty one is
                    // shown as empty.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }

                    descriptionTextView.setText(description);
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // The download bar stays visible only while the file is DOWNLOADING. Every other
                // status hides it until the next progress broadcast.
                updateCacheStatus(audioItem.uri);
                boolean isDownloading = getCacheStatus(audioItem.uri) == CacheStatus.DOWNLOADING;
                if (!isDownloading) {
                    hideDownloadProgress();
                }

                // Saved progress is restored before the live state is read, so
                // updateStateFromService can override it. A Stopped state, for example, resets the
                // bar to 0:00.
                restoreProgress(audioItem.uri);

                if (audioItem.duration > 0) {
                    // The item's duration is multiplied by 1000 for the bar's maximum; a duration
                    // of 125 gives a max of 125000. A duration of 0 or less leaves the total text
                    // and the max unchanged.
                    setTotalTimeText(TimeFormatter.formatDuration(audioItem.duration));

                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                // Menus and playback state are refreshed after trackIndex changes, because each of
                // them compares against the new index.
                updateGotoMenuItem();
                updateMenuItems();
                updateStateFromService();

                getActivityTitleForAnalytics();

                String windowTitle = "Podcast (" + ArtworkResolver.getArtName(this, artResId) + ")";
            }
        }
    }

    private boolean isPlaylistActive() {
        // True when the service holds this same list, whichever track it is on.
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    private boolean isDownloading(String fileUri) {
        // Only the DOWNLOADING status counts. QUEUED is covered by isQueuedOrDownloading.
        if (audioCacheService == null) {
            return false;
        }

        CacheStatus status = audioCacheService.getStatus(fileUri);
        return (status == CacheStatus.DOWNLOADING);
    }

    private boolean isCurrentTrack() {
        // Compares the list's own current index with the shown one and does not need a bound
        // service.
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isQueuedOrDownloading(String fileUri) {
        if (audioCacheService == null) {
            return false;
        }

        CacheStatus status = audioCacheService.getStatus(fileUri);
        return ((status == CacheStatus.QUEUED)
                || (status == CacheStatus.DOWNLOADING));
    }

    private boolean isPlayingCurrent() {
        // Strictest check: bound, same list, and the service's current index is the shown track.
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (audioService.currentIndex == trackIndex));
    }

    private boolean isCurrentFile(String fileUri) {
        // Null and empty input are rejected, so the empty uri getCurrentFileUri returns when
        // nothing is shown never counts as a match.
        return ((fileUri != null) && (fileUri.length() > 0)) && (fileUri.equals(getCurrentFileUri()));
    }

    private CacheStatus getCacheStatus(String fileUri) {
        // Reports NONE while the cache service is unbound.
        if (audioCacheService != null) {
            return audioCacheService.getStatus(fileUri);
        } else {
            return CacheStatus.NONE;
        }
    }

    private void pausePlayback() {
        // Acts only when the service is on this exact track. The cache status is set to PAUSED
        // before the PAUSE intent goes to the service.
        boolean isPlayingCurrent = (audioService != null) && (playlist != null)
                && (playlist.isSameAs(audioService.getPlaylist())) && (audioService.currentIndex == trackIndex);
        if (isPlayingCurrent) {
            if (audioCacheService != null) audioCacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
            Intent pauseIntent = new Intent("com.melrolio.HCSBBibleFreeApp.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    private int getSeekProgress() {
        // Reads 0 when the layout has no seek bar, so playback then starts from the beginning.
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    private void setStatusText(String status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(status);
        }
    }

    private String getCurrentFileUri() {
        // Returns the shown item's uri, or an empty string when there is no playlist or no item at
        // trackIndex.
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }

        return "";
    }

    private void updateCacheStatus(String fileUri) {
        // Does nothing while the cache service is unbound, leaving the status line as it was.
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(fileUri);
            updateStatusText(status);
        }
    }

    private void hideDownloadProgress() {
        // The view is looked up once and cached, like the other lazy views.
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void restoreProgress(String fileUri) {
        // Only a stored position above 0 moves the bar. Otherwise the bar keeps whatever it showed
        // before.
        if (audioCacheService != null) {
            int seekPosition = audioCacheService.getProgress(fileUri);
            if ((seekPosition > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
            }
        }
    }

    private void updateGotoMenuItem() {
        // Visible only when the service is bound, a track is shown, the service holds this list
        // and the list's current track is a different one. The menu is invalidated only when the
        // visibility actually changes.
        if (goToCurrentTrackItem != null) {
            boolean currentlyVisible = goToCurrentTrackItem.isVisible();
            boolean shouldBeVisible = ((audioService != null) && (trackIndex != -1) && (isPlaylistActive()) && !isCurrentTrack());

            if (currentlyVisible != shouldBeVisible) {
                goToCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void updateMenuItems() {
        // Download is shown when the item is downloadable, not cached and canDownload allows it.
        // Cancel is shown when it is downloadable and currently DOWNLOADING, and delete when it is
        // downloadable and cached. The update flag collects any change so the menu is invalidated
        // once at the end.
        boolean update = false;

        if ((audioCacheService != null) && (playlist != null)) {
            String fileUri = getCurrentFileUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isDownloadable = (audioItem != null && audioItem.isDownloadable()) && !audioCacheService.isCached(fileUri);
            if (downloadItem != null) {
                boolean currentlyVisible = downloadItem.isVisible();
                boolean shouldBeVisible = isDownloadable && (canDownload(fileUri));
                if (currentlyVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    update = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean currentlyVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = isDownloadable && (isDownloading(fileUri));
                if (currentlyVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    update = true;
                }
            }

            if (deleteItem != null) {
                boolean currentlyVisible = deleteItem.isVisible();
                boolean shouldBeVisible = (audioItem != null && audioItem.isDownloadable()) && (audioCacheService.isCached(getCurrentFileUri()));
                if (currentlyVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    update = true;
                }
            }
        } else {
            // Without the cache service or a playlist, the three items are hidden.
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    update = true;
                }
            }

            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    update = true;
                }
            }

            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    update = true;
                }
            }
        }

        if (update) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTimeText(String text) {
        // This is also where the blinking label is first found, which startBlink depends on.
        if (blinkingText == null) {
            blinkingText = (TextView) findViewById(R.id.time_current);
        }

        if (blinkingText != null) {
            blinkingText.setText(text);
        }
    }

    private void updateStateFromService() {
        // Reads the current state directly from the service and maps it the same way
        // applyPlaybackState does. Without a service, nothing changes.
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getPlayerState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlink();
                updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheStatus.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlink();
                updateStatusText(CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlink();
                updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheStatus.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlink();

                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if ((playlistItem != null) && (playlistItem.isDownloadable())) {
                        boolean isCached = (audioCacheService != null) && (audioCacheService.isCached(playlistItem.uri));
                        if (!isCached) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    private void resetProgress() {
        // Looks up the seek bar directly instead of through getSeekBar. The label reset happens
        // even when the layout has no bar.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void updateSeekBar() {
        // The view is looked up on every call, because onStop nulls the field. The rest runs only
        // while the audio service is bound.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null) {
                boolean isPlaylistActive = ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
                boolean isPlayingCurrent = isPlaylistActive && (audioService.currentIndex == trackIndex);
                // The service is not ready or is on another track, so the bar shows this file's
                // saved progress from the cache, or 0 when none is stored.
                if (!audioService.isReady() || !isPlayingCurrent) {
                    AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;

                    if ((audioCacheService != null) && (audioItem != null)) {
                        int seekPosition = audioCacheService.getProgress(audioItem.uri);

                        if (seekPosition > 0) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                } else {
                    // The service is on this track, so the bar uses the service's duration as
                    // maximum and its live position. Durations of 0 or less show 0:00 as the
                    // total.
                    seekBar.setMax(audioService.getDuration());
                    String currentTime;
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }

                    setCurrentTimeText(currentTime);

                    String totalTime;
                    int duration = audioService.getDuration();
                    if (duration > 0) {
                        totalTime = TimeFormatter.formatTime(duration);
                    } else {
                        totalTime = "0:00";
                    }

                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second refresh; progressUpdater keeps reposting itself
                        // only while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Reacts only to user drags. A bound service is sought only when it is on this
                    // track, but the label and the saved progress are updated for the shown file
                    // either way.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                boolean isPlaylistActive = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
                                boolean isPlayingCurrent = isPlaylistActive && (audioService.currentIndex == trackIndex);
                                if (isPlayingCurrent) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.formatTime(progress));

                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(getCurrentFileUri(), progress);
                                }
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The pause button shows only when the service is playing this exact track.
                updatePlayPauseButtons(audioService.isPlaying() && isPlayingCurrent);
            }
        }
    }

    private void stopBlink() {
        // The label is made visible after stopping, so it never stays hidden on an invisible tick.
        if (blinkScheduler != null) {
            blinkScheduler.stop();
        }
        if (blinkingText != null) {
            blinkingText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        // Needs the label to have been found first. Otherwise no blinking starts and the label is
        // left as it is.
        if ((blinkScheduler != null) && (blinkingText != null)) {
            blinkScheduler.start();
            blinkingText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The reported title is the podcast title resource, the same one set on the toolbar in
        // onCreate.
        return getString(getTitleResId());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the screens that can act as this screen's parent.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // 17 is Stop: it is sent only while the service holds this list.
            case 17:
                if (isPlaylistActive()) {
                    intent = new Intent("com.melrolio.HCSBBibleFreeApp.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // 18 is Rewind: the service seeks to 0 and the saved progress of the list's current
            // item is cleared. The bar and label are reset only when that item is the shown track.
            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null) {
                            audioCacheService.setProgress(currentTrack.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isPlayingCurrent()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            // 11 is Download and play. A new notification id keys the PendingIntent, which is
            // passed along with the download so the track is played when it completes. When the
            // cache service is unbound, the same request goes out as a DOWNLOAD intent.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int notificationId = NotificationIdGenerator.next();
                        String notificationTitle = audioItem.title;
                        PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, trackIndex, notificationTitle, notificationId);

                        if (audioCacheService != null) {
                            audioCacheService.download(getCurrentFileUri(), false, true, autoPlayIntent);
                        } else {
                            intent = new Intent("com.melrolio.HCSBBibleFreeApp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.AUTOPLAY", true);
                            intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            // 12 is Download without autoplay, sent directly or as an intent, like item 11.
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("com.melrolio.HCSBBibleFreeApp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // 13 is Cancel download. It needs a bound cache service and otherwise does nothing.
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            // 14 always streams, while 15 uses the play mode from preferences.
            case 14:
                playItem(PlayMode.STREAM);
                break;
            case 15:
                playItem(defaultPlayMode);
                break;
            // 16 is Pause, sent only while the service is playing this exact track.
            case 16:
                if (isPlayingCurrent()) {
                    pausePlayback();
                }
                return true;
            // 19 is Delete: the cached copy is removed directly, or through a DELETE intent when
            // the service is unbound.
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    intent = new Intent("com.melrolio.HCSBBibleFreeApp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and the shown track, then loads the banner ad, routes volume keys
        // to the music stream and applies the theme's toolbar color.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(getTitleResId());

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.episode_controls);
            // With NO_ID, the inflated controls keep the id from the episode_controls layout
            // instead of taking the stub's id.
            musicControls.setInflatedId(ViewStub.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play, pause and the buttons container all open the same context menu on a long press.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // artResId is kept across later calls, so the artwork is resolved once.
        if (artResId == -1) {
            artResId = ArtworkResolver.getArtResId(this, getPodcastClassName());
        }

        // After recreation, the index saved under "Track" is shown again, provided a playlist is
        // already present.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }

        // When no track has been chosen yet, the TRACK_INDEX extra of the launching intent picks
        // one. The playlist is taken from the manager first.
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = getManagerPlaylist();
                showTrack(trackIndex);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyToolbarColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the long-press menu for the shown item. It adds only the header unless both the
        // cache service and a playlist are present.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((audioCacheService != null) && (playlist != null)) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            // Items that can play now are those that are not downloadable or are already cached.
            // They get play, pause and stop according to what the service is doing with this
            // track.
            if ((audioItem == null) || !audioItem.isDownloadable() || (audioCacheService.isCached(getCurrentFileUri()))) {
                if (audioService == null) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                } else {
                    if (!isPlayingCurrent() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isPlayingCurrent() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                // Items still to be downloaded get the download choices when allowed, and cancel
                // while the file is queued or downloading.
                if (downloadEnabled) {
                    if (canDownload(getCurrentFileUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                }

                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                String fileUri = getCurrentFileUri();
                boolean offerStream;
                if (audioCacheService != null) {
                    CacheStatus status = audioCacheService.getStatus(fileUri);
                    offerStream = (status != CacheStatus.STREAMING)
                            && (status != CacheStatus.DOWNLOADING)
                            && (status != CacheStatus.DOWNLOADED)
                            && (status != CacheStatus.PLAYING)
                            && (status != CacheStatus.PAUSED);
                } else {
                    offerStream = false;
                }

                if (offerStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isPlayingCurrent() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind only makes sense once the bar has moved past 0.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered whenever a cached copy exists, in either branch.
            if (audioCacheService.isCached(getCurrentFileUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu and keeps references to the items that the updaters and
        // onPrepareOptionsMenu toggle later.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When shared, the share item is pinned to the toolbar with the share icon; otherwise it
        // is removed from the menu.
        if (showShareItem) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner is requested again into the same layout as in onCreate.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist playlist = getManagerPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            // Cancel needs the bound cache service; delete and download fall back to intents to
            // AudioCacheService when it is unbound.
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                break;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    intent = new Intent("com.melrolio.HCSBBibleFreeApp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                break;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("com.melrolio.HCSBBibleFreeApp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            // Jumps to the track the playlist marks as current, or shows a toast when there is
            // none or no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            // Same rewind as context item 18: the service seeks to 0 and the current item's saved
            // progress is cleared. The bar resets only when that item is shown.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null) {
                            audioCacheService.setProgress(currentTrack.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isPlayingCurrent()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                break;
            case R.id.share:
                // Shares a "listening to" line. Without a playlist it names the screen title. With
                // a playlist, the text is the track title with an optional bracket of author,
                // category and date, followed by the uri.
                String shareText = "";
                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String trackTitle = audioItem.title;
                        String author = audioItem.artist;
                        String category = audioItem.album;
                        String pubDate = audioItem.pubDate;
                        boolean hasAuthor = (author != null) && (author.length() > 0);
                        boolean hasCategory = (category != null) && (category.length() > 0);
                        boolean hasDate = (pubDate != null) && (pubDate.length() > 0);
                        // With author "A", no category and a parseable date, the text becomes
                        // "Title (A, <short date>) " plus the uri. With only category "C", it
                        // becomes "Title (C) " plus the uri. An unparseable date is left out, but
                        // its bracket stays.
                        if (hasAuthor || hasCategory || hasDate) {
                            trackTitle += " (";

                            Date date;
                            if (hasAuthor) {
                                trackTitle += author;
                                if (hasCategory) {
                                    trackTitle += ", " + category;
                                }

                                if (hasDate) {
                                    date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasCategory) {
                                trackTitle += category;
                                if (hasDate) {
                                    date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                date = DateParser.parse(pubDate);
                                if (date != null) {
                                    trackTitle += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            trackTitle += ")";
                        }

                        trackTitle += " ";

                        shareText = trackTitle + audioItem.uri;
                    }

                    // With a playlist but no item at trackIndex, shareText is still empty, so the
                    // shared line has an empty title.
                    title = shareText;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(shareIntent);
                break;
            // Stop is sent only while the service holds this list.
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.melrolio.HCSBBibleFreeApp.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(sameList && (currentIndex != -1) && (currentIndex != trackIndex));
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        // Download-related options need downloading to be enabled, the cache service and a
        // playlist; otherwise all three are hidden.
        if ((downloadEnabled) && (audioCacheService != null) && (playlist != null)) {
            String fileUri = getCurrentFileUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isDownloadable = (audioItem != null && audioItem.isDownloadable()) && !audioCacheService.isCached(fileUri);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && (canDownload(fileUri)));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && (isQueuedOrDownloading(fileUri)));
            }
            if (deleteItem != null) {
                deleteItem.setVisible((audioItem != null && audioItem.isDownloadable()) && (audioCacheService.isCached(getCurrentFileUri())));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // trackIndex is saved under the key onCreate reads back.
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The manager's playlist is taken only when the screen has none, so a list adopted from
        // the service stays.
        if (playlist == null) {
            playlist = getManagerPlaylist();
        }

        if (playlist != null) {
            // A track chosen earlier is shown again; otherwise the TRACK_INDEX extra of the intent
            // picks one, and -1 shows nothing.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        defaultPlayMode = PodcastPreferences.readPlayMode(this);

        // The pending flag prevents a second bind while a connection from an earlier onStart is
        // still on its way.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent audioServiceIntent = new Intent("com.melrolio.HCSBBibleFreeApp.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioServiceIntent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.PLAYER_TYPE", 2);

            // The audio service is only bound here, not started; it is started only when playback
            // is requested through startAudioService.
            bindService(audioServiceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started and bound. BIND_IMPORTANT raises the bound service's
        // priority to that of this client.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent cacheServiceIntent = new Intent("com.melrolio.HCSBBibleFreeApp.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheServiceIntent);
            bindService(cacheServiceIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound) {
            if (audioCacheService != null) {
                audioCacheService.loadAndMerge("audio_cache.dat");
                audioCacheService.selectCache(getCacheFileName());
            }
        }

        // Each receiver is created and registered once. onStop unregisters it and sets it back to
        // null.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.melrolio.HCSBBibleFreeApp.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.melrolio.HCSBBibleFreeApp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.melrolio.HCSBBibleFreeApp.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.melrolio.HCSBBibleFreeApp.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.melrolio.HCSBBibleFreeApp.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (fileDownloadReceiver == null) {
            IntentFilter fileDownloadFilter = new IntentFilter("com.melrolio.HCSBBibleFreeApp.FileDownloader.broadcast.DOWNLOADED");
            fileDownloadFilter.addAction("com.melrolio.HCSBBibleFreeApp.FileDownloader.broadcast.PROGRESS");
            fileDownloadFilter.addAction("com.melrolio.HCSBBibleFreeApp.FileDownloader.broadcast.CANCELLED");
            fileDownloadFilter.addAction("com.melrolio.HCSBBibleFreeApp.FileDownloader.broadcast.ERROR");
            fileDownloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloadReceiver, fileDownloadFilter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
            }
        }

        // While the service is not yet bound, this only finds the seek bar. The full refresh comes
        // from onServiceConnected.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache is saved before the service is unbound, while the reference is still set.
        AudioCacheService.requestSave(this, audioCacheService);

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // These cached views are dropped so they are looked up again after a restart.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            swatchColor = swatch;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }

            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void setContentView() {
        // Layout used by the base activity for this screen.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * The podcast's own cache file, loaded after audio_cache.dat.
     */
    protected String getCacheFileName() {
        return "Podcast35370_cache.dat";
    }

    /**
     * The podcast's title, shown in the toolbar.
     */
    protected int getTitleResId() {
        return R.string.Podcast35370_activity_title;
    }

    /**
     * The playlist the list screen handed to its manager before opening this screen.
     */
    protected Playlist getManagerPlaylist() {
        return Podcast35370_PlaylistManager.getLoadedPlaylist();
    }

    /**
     * The list screen's PendingIntent that plays the track once its download completes.
     */
    protected PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return Podcast35370.createPlayPendingIntent(context, playlist, trackIndex, title, requestCode);
    }

    /**
     * Class name of the podcast's list screen, whose artwork this screen uses.
     */
    protected String getPodcastClassName() {
        return "com.melrolio.HCSBBibleFreeApp.Podcast35370";
    }

    final class PlayClickListener implements View.OnClickListener {
        /**
         * Plays the shown track in the preferred mode and asks for the analytics title.
         */
        public void onClick(View v) {
            playItem(defaultPlayMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        /**
         * Pauses only when the service is on this exact track.
         */
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Handles playback broadcasts from AudioService: state changes, position updates, track
     * changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melrolio.HCSBBibleFreeApp.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.STATE");
                int playerType = intent.getIntExtra("com.melrolio.HCSBBibleFreeApp.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.melrolio.HCSBBibleFreeApp.extra.CURRENT_ITEM");

                // A state counts for this screen only when it comes from player type 2, the list's
                // current index is the shown track and the reported item is that same item.
                boolean isPlaylistActive = (playerType == 2) && (playlist != null);
                boolean isPlayingCurrent = false;
                if ((isPlaylistActive) && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex)) {
                    isPlayingCurrent = currentItem.isSameItem(playlist.getCurrentItem());
                }

                if (isPlayingCurrent) {
                    // valueOf needs the exact constant name. A missing or unknown STATE extra
                    // throws instead of being ignored.
                    applyPlaybackState(AudioService.PlaybackState.valueOf(stateString));

                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                        updateGotoMenuItem();
                    }
                } else {
                    // A state for any other track or player resets the bar to 0:00, shows the play
                    // button and starts the blink.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            } else if ("com.melrolio.HCSBBibleFreeApp.broadcast.POSITION_CHANGED".equals(action)) {
                String fileUri = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FILE");
                // Positions for other files are ignored. A matching one moves the bar and is
                // stored as this file's progress.
                if (isCurrentFile(fileUri)) {
                    int position = intent.getIntExtra("com.melrolio.HCSBBibleFreeApp.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileUri, position);
                    }
                }
            } else if ("com.melrolio.HCSBBibleFreeApp.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.melrolio.HCSBBibleFreeApp.extra.TRACK_INDEX", -1);

                // The service moved to another track, and the screen follows it unless that track
                // is already shown.
                if (trackIndex != Podcast35370_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }
            } else if ("com.melrolio.HCSBBibleFreeApp.broadcast.ERROR".equals(action)) {
                // The error label is shown only while bound, whatever track the error concerns.
                if (audioService != null) {
                    updateStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles file download broadcasts for the shown file: progress, cancellation and errors.
     * Broadcasts for other uris and empty uris are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melrolio.HCSBBibleFreeApp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0)) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        long bytesReceived = intent.getLongExtra("com.melrolio.HCSBBibleFreeApp.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.melrolio.HCSBBibleFreeApp.extra.TOTAL_BYTES", 0);
                        // When the total size is known, the status shows the received and total
                        // sizes and the progress bar is updated. When it is unknown, only the
                        // received size is shown and the bar is left alone.
                        boolean reportKnownLength = totalBytes > 0;
                        String status;
                        if (reportKnownLength) {
                            String progressFormat = context.getString(R.string.downloading_x_of_y_bytesize);
                            status = TimeFormatter.formatDownloadProgress(context, bytesReceived, totalBytes, progressFormat);
                            setStatusText(status);
                            int progress = TimeFormatter.toProgressUnits(bytesReceived);
                            int max = TimeFormatter.toProgressUnits(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                // The bar hides itself once progress reaches max. For example,
                                // progress 40 of max 100 keeps it visible, and 100 of 100 hides
                                // it.
                                downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String progressFormat = context.getString(R.string.downloading_x_bytesize);
                            status = TimeFormatter.formatDownloadProgress(context, bytesReceived, progressFormat);
                            setStatusText(status);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.melrolio.HCSBBibleFreeApp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0)) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        updateStatusText(CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.melrolio.HCSBBibleFreeApp.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0)) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        // A non-empty error message from the broadcast is shown in place of the
                        // generic ERROR label.
                        String error = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.ERROR_MESSAGE");
                        if ((error != null) && (error.length() > 0)) {
                            setStatusText(context.getString(R.string.error_message, error));
                        } else {
                            updateStatusText(CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts about loading, downloading, completed downloads, deletion,
     * cancellation, errors and status changes. Each one affects the screen only when it concerns
     * the shown file or one of its two cache files.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FILENAME");
                if (cacheFileName != null) {
                    // A load of either the shared file or this podcast's cache file can change
                    // what is cached, so the menus are refreshed.
                    if ((cacheFileName.equals("audio_cache.dat")) || (cacheFileName.equals(getCacheFileName()))) {
                        updateMenuItems();
                    }
                }
            } else if ("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0)) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a file that was already in the cache are handled the
                // same way. The progress bar is hidden, the menus are refreshed and the status
                // shows DOWNLOADED.
                String fileUri = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0)) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        updateStatusText(CacheStatus.DOWNLOADED);

                        if ((audioCacheService != null) && (playlist != null)) {
                            // With the audio service bound, its current position is stored
                            // together with the DOWNLOADED status. Without it, position -1 means
                            // only the status is set.
                            int currentPosition = (audioService != null) ?
                                    audioService.getPosition() : -1;

                            if (currentPosition != -1) {
                                audioCacheService.setProgress(fileUri, currentPosition, CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fileUri, CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUri = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0)) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        // The "deleted" text stays for 4500 ms. After that, the status becomes
                        // playing or paused from the service, or the file's cache status, and the
                        // menus are refreshed.
                        setStatusText(context.getString(R.string.status_deleted));
                        if (uiHandler != null) {
                            uiHandler.postDelayed(new Runnable() {
                                                      public final void run() {
                                                          if (audioService != null) {
                                                              if (audioService.isPlaying()) {
                                                                  updateStatusText(CacheStatus.PLAYING);
                                                              } else if (audioService.isPaused()) {
                                                                  updateStatusText(CacheStatus.PAUSED);
                                                              } else if (audioCacheService != null) {
                                                                  updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                                              }
                                                          } else if (audioCacheService != null) {
                                                              updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                                          }

                                                          updateMenuItems();
                                                      }
                                                  }, 4500
                            );
                        }

                        Toast.makeText(Podcast35370_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0)) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        updateStatusText(CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0)) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        String error = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.ERROR_MESSAGE");
                        if ((error != null) && (error.length() > 0)) {
                            setStatusText(context.getString(R.string.error_message, error));
                        } else {
                            updateStatusText(CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This broadcast names the file in the FILE extra, not FROM_URI.
                String fileUri = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FILE");
                if ((fileUri != null) && (fileUri.length() > 0)) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        String statusString = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.STATUS");
                        if (statusString != null) {
                            // As with playback states, the STATUS extra must be an exact
                            // CacheStatus constant name, or valueOf throws.
                            CacheStatus status = CacheStatus.valueOf(statusString);

                            updateStatusText(status);

                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }
}
