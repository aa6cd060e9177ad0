/*
 * Runs a podcast episode list screen: it builds a playlist from resource arrays or gets one from
 * the playlist manager service, shows it in a RecyclerView through EpisodeAdapter, and drives
 * playback by sending intents to AudioService while bound to it. A second binding, to
 * AudioCacheService, supplies download status, saved positions and cached files, which the rows
 * and the context menus read. onStart binds both services and registers four local broadcast
 * receivers; onStop saves, cancels the sync task, unbinds and unregisters, so the receivers and
 * service fields are live only between those two calls. The playlist field is replaced when the
 * manager reports a load or expansion, and CacheSyncTask reconciles cache records with that list
 * and the player in the background.
 */
package com.melrolio.HCSBBibleFreeApp;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as its own click, episode-click and episode-context listener, so EpisodeAdapter forwards
 * row taps to onEpisodeClick and row long-press menus to onCreateEpisodeContextMenu. Context menu
 * items carry the action as their group id and the row position as their item id, and
 * onContextItemSelected splits the two apart again. Two managed dialogs are used: id 3 is the
 * "getting track info" progress dialog and id 2 is the track info dialog itself.
 */
public class Podcast35370 extends AndromoActivity implements View.OnClickListener, EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.EpisodeContextListener {
    /**
     * Whether the user can download the podcast.
     */
    private static boolean downloadEnabled = true;

    /**
     * Checks whether the parent activity is reachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The artwork resource id of this podcast screen, or -1 if there is none.
     */
    int artResId = -1;
    /**
     * RequestCode passed with permissions request.
     */
    private int pendingRequestCode = -1;
    /**
     * Item id passed with permissions request.
     */
    private int pendingItemId = -1;
    /**
     * Local broadcast manager for communications between receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The play mode read from the podcast preferences.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Toast reused for repeat mode messages.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int primaryTextColor = -536870913;
    /**
     * If true, the user can set any item on the playlist as the device's ringtone.
     */
    private boolean ringtoneAllowed = false;
    /**
     * If true, the user can set any item on the playlist as the device's notification sound.
     */
    private boolean notificationAllowed = false;
    /**
     * If true, the user can set any item on the playlist as the device's alarm sound.
     */
    private boolean alarmAllowed = false;
    /**
     * Whether the "Share" option appears in the item context menus.
     */
    private boolean shareEnabled = true;
    /**
     * Whether the "Share" action appears in the options menu.
     */
    private boolean shareOptionVisible = true;
    /**
     * The {@link AudioService} object which is automatically bound and unbound.
     */
    private AudioService audioService;
    /**
     * The {@link BroadcastReceiver} that is registered with the local broadcast manager for messages from the audio service.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The {@link ServiceConnection} that to bind to the audio service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is read from its
            // serviceReference; the result is tested for null below before any playlist work
            // touches it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // Set before the playlist work, so that playTrack, which may be called further down,
            // sees the binding and does not call bindService a second time.
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist currentServicePlaylist = audioService.getPlaylist();
                // A service holding no list, or an empty one, takes this screen's list, gets
                // player type 2 and is told to play as soon as a track is ready.
                if (currentServicePlaylist == null || currentServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlayWhenReady(true);
                } else if (playlist.isSameAs(currentServicePlaylist)) {
                    // The service's own instance replaces the local one, so the current index and
                    // player state that the service updates are the very ones this screen and its
                    // adapter read. A list owned by another screen falls through both branches
                    // untouched.
                    playlist = currentServicePlaylist;
                    audioService.playerType = 2;
                    audioService.setPlayWhenReady(true);
                    EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentServicePlaylist);
                    }
                }
                // Synchronize list checkmarks with service-managed state
                if (cacheSyncTask != null) {
                    // Any running sync is cancelled first so that at most one task writes cache
                    // statuses; a fresh task object is created because an AsyncTask instance can
                    // be executed only once.
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // Brings the seek bar and the blinking time up to date right after binding when
                // this list is already playing, without waiting for the next STATE_CHANGED
                // broadcast.
                if (audioService.isPlaying() && isPlayingThisPlaylist()) {
                    showPlaybackState(AudioService.PlaybackState.Playing.name());
                }
                // A track index passed in the launch intent as AutoPlayTrack wins over
                // startPlayOnResume. Both flags are cleared after one use, so a later rebind from
                // onStart or playTrack does not start playback a second time.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlayOnResume = false;
                } else if (startPlayOnResume) {
                    playTrack(0);
                    startPlayOnResume = false;
                }
            }
            // Redraws the options menu so onPrepareOptionsMenu can decide whether "go to current
            // track" is visible, now that the service and its list are known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };
    /**
     * Used to avoid redundant bind and unbind.
     */
    private boolean serviceBound = false;
    /**
     * Used to avoid redundant bind attempts.
     */
    private boolean serviceBindRequested = false;
    /**
     * If set, this is the index into the playlist of a track that should be started as soon as the media service is available.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * If set, the first track starts playing as soon as the audio service is available.
     */
    private boolean startPlayOnResume;
    /**
     * Set in onRetainCustomNonConfigurationInstance() and cleared in onPause().
     */
    private boolean retainingInstance;
    /**
     * The {@link BroadcastReceiver} that is registered with the local broadcast manager for messages from the audio cache service.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * The {@link ServiceConnection} that to bind to the audio cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache service is reached the same way as the audio service, through the
            // ServiceBinder's serviceReference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The shared cache file is merged in first and this screen's own cache file is
            // selected after it; onStart repeats the same pair of calls when the binding is still
            // live at start.
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.selectCache("Podcast35370_cache.dat");
            // Play-when-ready is set only when the audio service is already playing this activity's
            // list. A list owned by another screen is not touched.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                // play-when-ready is set only in the guarded case described above.
                audioService.setPlayWhenReady(true);
            }
            // Hands the cache to the adapter so the rows can read download and play state from it;
            // refreshList does the same when it rebuilds the list later.
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            // Synchronize list checkmarks with service-managed state
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            // Restarts the sync now that cache records are available; the task reads the cache
            // service field once when it starts running.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The adapter's cache reference is cleared so rows stop reading from a service that is
            // gone; the audioCacheService field itself is left for onStop to clear.
            cacheServiceBound = false;
            cacheItemListener = null;
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    /**
     * Handling for the text view blink.
     */
    private boolean blinkVisible = false;
    /**
     * Handling for the text view blink.
     */
    private BlinkScheduler blinkTimer = new BlinkScheduler(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the pending visibility and then flips it, so the time text
            // alternates between shown and hidden on every scheduled run. The null test covers
            // ticks that arrive before setTimeText has first looked the view up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * The task loading the metadata for the track info dialog.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The handler used to post updates to the UI.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation read in onCreate(), or -1.
     */
    private int rotation = -1;
    /**
     * If true, the playlist is expanded by the playlist manager service and can be refreshed.
     */
    private boolean playlistExpandable;
    /**
     * The item whose track info is being retrieved.
     */
    private AudioItem pendingTrackInfoItem;
    /**
     * Indicates whether the track info dialog is showing, so it can be opened on orientation change.
     */
    boolean showingTrackInfo;
    /**
     * Tracks whether the refresh menu item action should show a progress animation when it appears.
     */
    private boolean refreshInProgress;
    /**
     * True if a refresh action should be shown. If false, the refresh item is removed from the menu.
     */
    private boolean needRefreshAction;
    /**
     * The menu item for playlist refresh, used to show a progress animation while the refresh runs.
     */
    private MenuItem refreshMenuItem;
    /**
     * Metadata for the track info dialog if it is showing.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the description ScrollView in the track info dialog.
     * onSaveInstanceState reads it from the live view, onCreate restores it,
     * prepareTrackInfoDialog resets it to 0 for a new item, and updateTrackInfoViews scrolls to
     * it.
     */
    int trackInfoScrollY;
    /**
     * The view used for the track info dialog that is shown when the user touches the track's
     * menu "Track Info..." option.
     */
    private View trackInfoView;
    /**
     * The playlist being played.
     */
    private Playlist playlist;
    /**
     * The listener used to propagate individual audio item cache state change messages.
     */
    private CacheFilter cacheItemListener;
    /**
     * The task used to synchronize the user-managed playlist with the cache service's records.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The {@link AudioCacheService} object which is automatically bound and unbound.
     */
    private AudioCacheService audioCacheService;
    /**
     * The {@link BroadcastReceiver} that is registered with the local broadcast manager for messages from the playlist manager service.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The {@link BroadcastReceiver} that is registered with the local broadcast manager for messages from the SetRingtoneService.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Indicates whether the cache service is bound so it can be used by all the methods.
     */
    private boolean cacheServiceBound;
    /**
     * Used to avoid redundant cache service start attempts.
     */
    private boolean cacheStartRequested;
    /**
     * The seekbar element for the audio progress.
     */
    private SeekBar seekBar;
    /**
     * The dark toolbar swatch color.
     */
    private int toolbarSwatch;
    /**
     * The track title TextView.
     */
    private TextView trackTitleView;
    /**
     * The TextView containing the elapsed time of the track.
     */
    private TextView currentTimeView;
    /**
     * The RecyclerView for the podcast list.
     */
    protected RecyclerView recyclerView;
    /**
     * Recycler view layout manager used also for saving and restoring the scroll position.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The current status, used during activity re-starts.
     */
    private String statusText;
    /*
     * Runnable to update the progress bar as audio plays.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the service instead of waiting for broadcasts. A position of -1 means the
            // service has none, and the time then reads 0:00. The runnable reposts itself every
            // 1000 ms only while the service reports playing, so the loop ends on its own after a
            // pause or stop and is started again by showPlaybackState when Playing is seen.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent for later delivery to AudioService. PendingIntents that differ only in
     * their extras are matched as the same, so callers pass a distinct requestCode;
     * download-and-play uses a fresh notification id, which keeps one track's play intent from
     * replacing another's.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist fromPlaylist, int trackItemIndex, String title, int requestCode) {
        Intent playIntent = buildPlayIntent(context, fromPlaylist, trackItemIndex, title);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    private static Intent buildPlayIntent(Context context, Playlist fromPlaylist, int trackItemIndex, String title) {
        // Player type 2 is the same value this screen writes to audioService.playerType wherever
        // it hands a list to the service.
        Intent playIntent = new Intent("com.melrolio.HCSBBibleFreeApp.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.TRACK_INDEX", trackItemIndex);
        playIntent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.PLAYER_TYPE", 2);
        // The playlist id is added only when a list is given, and TITLE only when it is non-empty,
        // so a receiver finds those extras missing rather than null or blank.
        if (fromPlaylist != null) {
            playIntent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.PLAYLIST_ID", fromPlaylist.id);
        }
        playIntent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.PLAYLIST_MANAGER_PREFIX", Podcast35370_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.TITLE", title);
        }
        // A second PendingIntent, for the playlist manager's LOAD of the saved JSON file, rides
        // along as an extra; its request code comes from NotificationIdGenerator so it gets its
        // own identity among earlier ones.
        Intent playlistLoadIntent = Podcast35370_PlaylistManager.createLoadIntent(context, "Podcast35370_playlist.json");
        PendingIntent pendingPlaylistLoadIntent = PendingIntent.getService(context, NotificationIdGenerator.next(), playlistLoadIntent, 0);
        playIntent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistLoadIntent);
        return playIntent;
    }

    /**
     * Builds a displayable string listing the track title, album, artist, date and URI if available.
     *
     * @param item the audio item to describe
     * @return a formatted string describing the item
     */
    private String describeItem(AudioItem item) {
        // Builds "title (album, artist, date) uri", keeping only the parts present and joining
        // them with ", ". Example: title "Ep 1", no album, artist "Host", no date and uri
        // "ep1.mp3" give "Ep 1 (Host) ep1.mp3". Without a title the text is the uri alone, or
        // empty when the uri is missing too. The result is then placed into the listening_to
        // resource string.
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.pubDate;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                s = title;
                // The parenthesis is opened only if at least one of album, artist or date is
                // present, so a title with none of them goes straight to the uri.
                if (hasAlbum || hasArtist || hasDate) {
                    s = title + " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist) {
                            s += ", " + artist;
                        }
                        if (hasDate) {
                            // pubDate is parsed by DateParser and then shown by DateUtils as an
                            // abbreviated date in the device's locale and format.
                            Date releaseDate = DateParser.parse(date);
                            s += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        s += artist;
                        if (hasDate) {
                            Date releaseDate = DateParser.parse(date);
                            s += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        Date releaseDate = DateParser.parse(date);
                        s += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    s += ")";
                }
                if (s.length() > 0) {
                    s += " ";
                }
                s += item.uri;
            } else {
                // No title: only the uri describes the item, and an empty or missing uri leaves
                // the text empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Requests permission to write external storage, if necessary, then sets the sound.
     */
    private void requestRingtonePermission(int requestCode, int menuItemId) {
        // The code and item id are stored first because the answer can arrive later, in
        // onRequestPermissionsResult or in the dialog listener below, and both read them from
        // these fields.
        pendingRequestCode = requestCode;
        pendingItemId = menuItemId;
        // WRITE_EXTERNAL_STORAGE must be held before SetRingtoneService is started; when it is
        // missing, nothing is set here and the sound is set only after the user grants it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user first sees an
            // explanation. OK forwards to the real permission request, while Cancel, any other
            // button or dismissing the dialog drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field pendingRequestCode is read here because the listener
                                // runs later, after this method has returned.
                                ActivityCompat.requestPermissions(Podcast35370.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: request codes 1, 2 and 3 map to ringtone, notification and
            // alarm, the same numbers as the context menu group ids, and the pending state is
            // cleared at once. Any other code sets nothing but still clears it.
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(menuItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(menuItemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Requests load of the existing playlist from internal storage, if the saved playlist is not
     * out-of-date.
     *
     * @param maxAgeMillis the maximum age of the playlist in milliseconds
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        // The manager accepts the saved file only if it is younger than maxAgeMillis. onCreate
        // passes DateUtils.DAY_IN_MILLIS (one day) for a normal start and 0 when a track
        // info dialog is being restored.
        Intent intent = new Intent("com.melrolio.HCSBBibleFreeApp.Podcast35370.PlaylistManager.action.LOAD", null, this, Podcast35370_PlaylistManager.class);
        intent.putExtra("com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.FILENAME", "Podcast35370_playlist.json");
        intent.putExtra("com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The outcome comes back through PlaylistManagerReceiver: PLAYLIST_LOADED installs the
        // saved list, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
        startService(intent);
    }

    /**
     * Shows the track info dialog for the given item and its metadata.
     *
     * @param item     the audio item
     * @param metadata the loaded metadata
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The lookup state is cleared at once on the calling thread. The dialog work is posted
        // through the handler created with this activity, so the dialogs are removed and shown on
        // that thread whichever thread calls this method.
        resetTrackInfoState();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog (id 3) is removed before the info dialog (id 2) is
                    // filled and shown, so only one of them is on screen. removeDialog also
                    // discards it, so the next showDialog(3) builds a fresh one.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    prepareTrackInfoDialog();
                    // showingTrackInfo must be true before showDialog(2), since onPrepareDialog
                    // fills the views only when it is set.
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the track info lookup: no task runs and no item waits for its info.
     */
    void resetTrackInfoState() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Prepares the track info dialog for a new item: it opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        // Resetting to 0 matters because updateTrackInfoViews scrolls the description to this
        // value; an offset left from a restored dialog would otherwise carry over to the new item.
        trackInfoScrollY = 0;
    }

    /**
     * Fills the track info dialog fields from the item and its metadata.
     *
     * @param item     the audio item
     * @param metadata the loaded metadata
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        // metadata is compared with != against TrackMetadata.empty(), a reference comparison, so
        // only that returned instance or null counts as no metadata here.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a non-empty song title the dialog title becomes the item title, a blank line,
            // then the song title; with an empty one it is just the item title.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // Five lines from string resources: online or offline chosen by status != 0, current
            // and unique listeners, peak listeners, maximum listeners and bitrate, joined by the
            // platform line separator.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked, so updateTrackInfoViews hides those three rows; only
        // the title, the stream block and the description can appear for a freshly loaded item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Returns true if metadata should be loaded for the given URI.
     *
     * @param fromUri the URI of the audio content
     * @return true if the metadata should be loaded, otherwise false
     */
    private boolean hasNewHtml(String fromUri) {
        // True for any non-null uri other than lastBadHtml; a null uri yields false, and so does a
        // uri equal to lastBadHtml.
        if (fromUri != null && !fromUri.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * The uri that hasNewHtml compares against: a stream item whose uri equals it skips the remote
     * lookup and shows empty metadata. It survives restarts through the LastBad7Html bundle key.
     */
    volatile String lastBadHtml;

    /**
     * Asks the user to allow writing system settings.
     */
    private void requestWriteSettingsPermission(final int requestCode, int itemId) {
        // No check runs here: callers reach this only after canWriteSettings() returned false. The
        // pending code and item id wait for onActivityResult with request code 50, which resumes
        // with requestRingtonePermission once the setting is granted.
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the system write-settings page for this app
                        // directly instead of the general list.
                        intent.setData(Uri.parse("package:com.melrolio.HCSBBibleFreeApp"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The mode is applied in three places: the bound service, the local playlist and a
        // SharedPreferences file, so each is updated even when the service or the list is missing
        // at the time.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // commit() writes synchronously on the calling thread; REPEAT_MODE holds the enum name,
        // for example "ALL_TRACKS".
        SharedPreferences prefs = getSharedPreferences("com.melrolio.HCSBBibleFreeApp.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // One Toast is kept and only its text is replaced, so quick taps on the repeat indicator
        // update a single message. A null or empty message, as the options menu passes, shows
        // nothing.
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Shows a confirmation dialog.
     *
     * @param message         the dialog message
     * @param listener        the result listener
     * @param cancelListener  the cancel listener
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by its which argument;
        // back or an outside touch goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sets the title of the track.
     *
     * @param trackTitle the new track title
     */
    private void setTrackTitle(String trackTitle) {
        // statusText is kept even when the view is missing, so onSaveInstanceState can save it and
        // onCreate can put it back after a restart.
        statusText = trackTitle;
        // The view is looked up once and cached; playTrack and onStop clear the cache so the next
        // call finds the current view again.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Plays the given track.
     *
     * @param trackIndex the index into the playlist of the track to play
     */
    private void playTrack(int trackIndex) {
        // The index is set on the local list first, even when nothing else happens below because
        // the item or the service is missing.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        // The item is read from the adapter; playback starts only when it is non-null and the
        // service is bound.
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            // The service gets this list, player type 2 and play-when-ready before the PLAY intent
            // is sent, so the intent's track index refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlayWhenReady(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // A saved position of 0 or more from the cache is sent as SEEK_TO so the track
                // resumes where it was left; a negative value sends no SEEK_TO.
                int resumePosition = audioCacheService.getProgress(item.uri);
                if (resumePosition >= 0) {
                    playIntent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.SEEK_TO", resumePosition);
                }
            }
            // startService keeps the service running after this activity unbinds in onStop.
            startService(playIntent);
            trackTitleView = null;
            // If the binding is gone, the same intent is used to bind again, and
            // serviceBindRequested stops onStart from starting a second bind.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sets the item at the given position to be the user's ringtone, notification or alarm sound.
     *
     * @param itemId               the {@link AudioItem} id
     * @param ringtoneSoundOrAlarm the ringtone type (ringtone, sound or alarm)
     */
    private void setAsRingtoneOrSound(int itemId, int ringtoneSoundOrAlarm) {
        // Checks run in order: external storage mounted, a playlist present, a valid index with an
        // item, then live streams are refused and, for a ringtone only, devices without telephony.
        // Each failure shows its own toast; only an item passing all of them is sent to
        // SetRingtoneService, whose answer is registered for as a RINGTONE_SET or ERROR broadcast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem src = null;
                if (playlist.isValidIndex(itemId)) {
                    src = playlist.getItem(itemId);
                }
                if (src != null) {
                    if (src.source.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneSoundOrAlarm)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneSoundOrAlarm == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.melrolio.HCSBBibleFreeApp.SetRingtoneService.AUDIO_ITEM", src);
                        setRingtoneIntent.putExtra("com.melrolio.HCSBBibleFreeApp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.melrolio.HCSBBibleFreeApp.SetRingtoneService.RINGTONE_TYPE", ringtoneSoundOrAlarm);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneSoundOrAlarm)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns a string describing the given ringtone type.
     *
     * @param ringtoneSoundOrAlarm the ringtone setting
     * @return one of "ringtone", "notification sound" or "alarm sound"
     * @throws IllegalArgumentException if the type is invalid
     */
    private String getRingtoneTypeLabel(int ringtoneSoundOrAlarm) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException, so callers must pass one of them.
        String label;
        switch (ringtoneSoundOrAlarm) {
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneSoundOrAlarm);
        }
        return label;
    }

    /**
     * Returns the name for analytics event tracking.
     *
     * @return the event name
     */
    private static String getEventName() {
        // Yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Expands the playlist.
     */
    private void expandPlaylist() {
        // Hands the manager a new playlist built without resources but with this screen's name,
        // manual advance, the current play order, repeat off and the episode class, through the
        // static setLoadedPlaylist, before the service is started, so these settings are in place
        // when the EXPAND request runs.
        Intent expandIntent = new Intent("com.melrolio.HCSBBibleFreeApp.Podcast35370.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast35370_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast35370/podcast_playlist_2";
        builder.advanceMode = Playlist.AdvanceType.MANUAL;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.episodeClassName = "com.melrolio.HCSBBibleFreeApp.Podcast35370_Episode";
        Podcast35370_PlaylistManager.setLoadedPlaylist(builder.build());
        // The four resource arrays are the same ones onCreate uses to build the list directly; the
        // file name is the same one requestPlaylistLoad and savePlaylist use, and
        // SAVE_AFTER_EXPANDING is set.
        expandIntent.putExtra("com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast35370_track_files);
        expandIntent.putExtra("com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast35370_track_titles);
        expandIntent.putExtra("com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast35370_track_descriptions);
        expandIntent.putExtra("com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast35370_track_types);
        expandIntent.putExtra("com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.FILENAME", "Podcast35370_playlist.json");
        expandIntent.putExtra("com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The refresh action shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // arrives in PlaylistManagerReceiver, or until onStop stops it.
        startRefreshAnimation();
    }

    /**
     * Updates the list from the current playlist.
     */
    private void refreshList() {
        // Nothing is done before onCreate has found the recycler view.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with a cache that may still be null; later calls swap the
        // playlist in and pass the cache only when bound, so a null cache never replaces one
        // already set on this path.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast35370));
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        // Scrolls back to the row saved under listIndex, or to the top when none was saved.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                // Worked case: the service is paused on this same list and autoPlayTrackIndex is
                // 3; the test below fails, track 3 is not started, and the index still goes back
                // to -1.
                Playlist currentServicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSameAs(currentServicePlaylist);
                // Playback starts only when the service is stopped, or paused on a different list.
                // The flags are cleared either way, so a pending autoplay fires at most once.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                startPlayOnResume = false;
            } else if (startPlayOnResume) {
                // startPlayOnResume follows the same rule as the autoplay index, using track 0.
                Playlist currentServicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSameAs(currentServicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                startPlayOnResume = false;
            }
        }
    }

    /**
     * Returns the shuffle mode to use for refreshing or expanding the track list, based on
     * the current user settings in effect.
     *
     * @return the {@link Playlist.PlayOrder}
     */
    private Playlist.PlayOrder getShuffleMode() {
        // mode is non-null from its first assignment, so this returns SEQUENTIAL and the playlist
        // and service orders are passed over; expandPlaylist, onCreate and the playlist receivers
        // therefore all set sequential order.
        Playlist.PlayOrder mode = Playlist.PlayOrder.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playOrder;
            } else if (audioService != null) {
                mode = audioService.getPlayOrder();
            } else {
                mode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Restores the scroll position if a previous state is saved in the activity's preferences.
     */
    private void restoreScrollPosition() {
        // getPreferences is private to this activity class, so the saved index is kept apart from
        // other screens; a missing key gives 0, the top of the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Sets the elapsed time text.
     *
     * @param s the formatted time to set in the text view
     */
    private void setTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Shows the service's state in the transport bar as the episode screen does: the time blinks
     * unless paused, the seek bar follows the playing track on the service's duration and goes
     * back to 0 once stopped.
     *
     * @param state the name of the service's AudioService.PlaybackState
     */
    private void showPlaybackState(String state) {
        // The seek bar is looked up lazily because onStop clears the field.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        // Paused stops the blink and leaves the time visible; every other state, Stopped included,
        // keeps the time blinking.
        if (AudioService.PlaybackState.Paused.name().equals(state)) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        } else {
            blinkTimer.start();
        }
        // Playing sets the bar's range to the service's duration and starts the once-a-second
        // progressUpdater. Both callers have checked isPlayingThisPlaylist(), so audioService is
        // non-null here.
        if (seekBar != null && AudioService.PlaybackState.Playing.name().equals(state)) {
            seekBar.setMax(audioService.getDuration());
            seekBar.post(progressUpdater);
        } else if (seekBar != null && AudioService.PlaybackState.Stopped.name().equals(state)) {
            seekBar.setProgress(0);
            setTimeText("0:00");
        }
    }

    /**
     * Saves the current scroll position in a "listIndex" shared preference.
     */
    private void saveScrollPosition() {
        // Stores the first fully visible row; RecyclerView.NO_POSITION (-1), as with an empty
        // list, is stored as 0. The list's player state name and current index go into the same
        // preferences, all in one commit.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Determines if this list's playlist is playing.
     *
     * @return true if this list's playlist is playing, otherwise false
     */
    private boolean isPlayingThisPlaylist() {
        // True when the service holds a list isSameAs this one, whether it is playing, paused or
        // stopped; the audio receiver and the prev and next buttons use it to decide whether the
        // service acts on this screen's list.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Returns true if writing settings to the device is allowed.
     *
     * @return true if writing settings to the device is allowed
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        // From Android 6.0 (API 23) writing system settings needs a grant that
        // Settings.System.canWrite reports; earlier versions need none, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Determines if this device has phone activity, which determines whether or not it can
     * set a ringtone.
     *
     * @return true if this device can make and receive calls
     */
    private boolean hasPhoneService() {
        boolean hasPhone;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only a reported phone type of PHONE_TYPE_NONE counts as no phone; a missing
        // TelephonyManager is taken as having one, so a ringtone request then goes ahead.
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        } else {
            hasPhone = true;
        }
        return hasPhone;
    }

    /**
     * Determines if the user's external storage is available.
     *
     * @return true if the user's external storage is available
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only, removed or unmounted storage returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts the refresh animation.
     */
    private void startRefreshAnimation() {
        // expandActionView shows the refresh item's action view and the flag is cleared; without a
        // menu yet, the flag makes onCreateOptionsMenu start it as soon as the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // We don't have the menu yet so start animation after it's ready
            refreshInProgress = true;
        }
    }

    /**
     * Stops the refresh animation.
     */
    private void stopRefreshAnimation() {
        // The flag is cleared even without a menu item, so a start that was waiting for the menu
        // is dropped too.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Saves the playlist to file.
     */
    private void savePlaylist() {
        // The list reaches the manager through the static setLoadedPlaylist, set before
        // startService so it is in place when the SAVE request runs. The answer comes back as
        // PLAYLIST_SAVED, on which the receiver does nothing.
        Intent intent = new Intent("com.melrolio.HCSBBibleFreeApp.Podcast35370.PlaylistManager.action.SAVE", null, this, Podcast35370_PlaylistManager.class);
        intent.putExtra("com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.FILENAME", "Podcast35370_playlist.json");
        Podcast35370_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onEpisodeClick(int pos) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (pos < 0) {
            return;
        }
        final Intent intent = new Intent(this, Podcast35370_Episode.class);
        // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an episode screen already in the
        // task instead of stacking another one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", pos);
        // The episode screen gets this list instance through the manager's static slot, alongside
        // the TRACK_INDEX extra.
        Podcast35370_PlaylistManager.setLoadedPlaylist(playlist);
        // The launch is handed to AdLoader.showInterstitial with an AdIntentListener holding the
        // intent, instead of calling startActivity here.
        AdLoader.showInterstitial(this, new AdIntentListener(this, intent));
    }

    @Override
    public void onCreateEpisodeContextMenu(ContextMenu menu, int pos) {
        // No list or an invalid position leaves the menu empty, without even a header.
        if (playlist == null || !playlist.isValidIndex(pos)) {
            return;
        }
        AudioItem item = playlist.getItem(pos);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        boolean isThisItem;
        AudioService.PlaybackState playerState;
        // Without a bound cache service only Share can be added, since every other option depends
        // on cache status or a saved position.
        if (audioCacheService != null) {
            // Remote, downloadable items not yet cached get the download and stream options;
            // local, cached or non-downloadable items get the plain play controls in the else
            // branch.
            boolean canDownloadAndPlay = item != null
                    && item.isDownloadable()
                    && !item.isLocalFile()
                    && !audioCacheService.isCached(item.uri);
            if (canDownloadAndPlay) {
                if (downloadEnabled) {
                    boolean downloadOptionVisible = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                        // Download options are hidden while the item is queued, downloading,
                        // downloaded or playing, and "download and play" is also hidden while
                        // streaming. Example: status NONE shows "Download and play", "Download"
                        // and "Stream"; status STREAMING shows only "Download".
                        downloadOptionVisible = status != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (downloadOptionVisible) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, pos, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, pos, 0, R.string.audio_context_menu_download);
                    }
                }
                boolean cancelOptionVisible = false;
                if (audioCacheService != null) {
                    // Cancel appears only while DOWNLOADING, not while QUEUED.
                    cancelOptionVisible = audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                }
                if (cancelOptionVisible) {
                    menu.add(13, pos, 0, R.string.audio_context_menu_cancel_download);
                }
                boolean streamOptionVisible = false;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                    streamOptionVisible = status != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                }
                if (streamOptionVisible) {
                    menu.add(14, pos, 0, R.string.audio_context_menu_stream);
                }
                // Pause, stop and a rewind of the live position apply only when the service holds
                // this list and this row is its current item; any other row can rewind only a
                // saved position above 0.
                isThisItem = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentItem(pos);
                if (isThisItem && audioService.isPlaying()) {
                    menu.add(16, pos, 0, R.string.audio_context_menu_pause);
                }
                if (isThisItem && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, pos, 0, R.string.audio_context_menu_stop);
                    int trackPosition = audioService != null ? audioService.getPosition() : 0;
                    if (trackPosition > 0) {
                        menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    int resumePosition = audioCacheService.getProgress(item.uri);
                    if (resumePosition > 0) {
                        menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                isThisItem = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentItem(pos);
                // This branch reads the list's playerState field: Play is offered unless this row
                // is current and Playing, Pause also while Preparing, and Stop in any state but
                // Stopped.
                playerState = playlist.playerState;
                if (!isThisItem || playerState != AudioService.PlaybackState.Playing) {
                    menu.add(15, pos, 0, R.string.audio_context_menu_play);
                }
                if (isThisItem) {
                    if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, pos, 0, R.string.audio_context_menu_pause);
                    }
                    if (playerState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, pos, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    int resumePosition = audioCacheService.getProgress(item.uri);
                    if (resumePosition > 0) {
                        menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
                    }
                }
                // Delete appears only when the cache already holds the file.
                if (item != null && audioCacheService.isCached(item.uri)) {
                    menu.add(19, pos, 0, R.string.audio_context_menu_delete);
                }
            }
            // Track Info is added in both branches once the cache service is bound.
            menu.add(6, pos, 0, R.string.track_info_dialog_title);
        }
        // Share depends only on shareEnabled and is added even when the cache service is not
        // bound.
        if (shareEnabled) {
            menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast35370_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If the user granted it and a request is still pending, the flow continues to the storage
        // permission step; otherwise the pending request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemId != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingItemId);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play restarts from the list's current index, or 0 without a list, and hands this
                // list to the service even when it was holding another screen's list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go to the service whatever list it holds.
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, previous and next go through the service so
                // playback follows; otherwise only the local current index moves and the rows are
                // redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                    Playlist.PlayOrder shuffleMode = Playlist.PlayOrder.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.PlayOrder shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from
                // the list's mode; with no list it starts from OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set by onCreateEpisodeContextMenu; -1 marks items not
        // built there, which go to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent;
        switch (groupId) {
            case 1:
                // Groups 1 to 3 set a ringtone, notification or alarm sound, each only if allowed;
                // the write-settings grant is obtained first, then the storage permission, and
                // then the sound is set.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 15:
                // Play, like Stream below, goes through playTrack, which also resumes at the saved
                // position.
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only on the current row of the list the service holds; a row
                // that is no longer current when the item is chosen is left alone.
                if (audioService != null && playlist != null
                        && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentItem(trackIndex))) {
                    audioService.playerType = 2;
                    audioService.setPlayWhenReady(true);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentItem(trackIndex))) {
                    audioService.playerType = 2;
                    audioService.setPlayWhenReady(true);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                // On the current track of this list the service seeks to 0 and the saved position
                // is cleared; on any other row only the saved position is cleared, which needs the
                // cache service. Rows are redrawn only when something was reset.
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentItem(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setPlayWhenReady(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 4:
                // Uses the same description as the options menu Share uses for the current item;
                // an empty description is replaced by the artwork name inside the listening_to
                // text.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem pendingItem = playlist.getItem(trackIndex);
                        if (pendingItem != null) {
                            String message = describeItem(pendingItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ArtworkResolver.getArtName(this, artResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        intent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 14:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 11:
                // Only downloadable, non-stream items qualify. A new notification id doubles as
                // the PendingIntent request code so each download carries its own play intent; the
                // bound cache service receives it directly, otherwise a DOWNLOAD intent with the
                // AUTOPLAY extras starts the service.
                if (playlist != null) {
                    AudioItem pendingItem = playlist.getItem(trackIndex);
                    if (pendingItem != null && pendingItem.isDownloadable() && !pendingItem.source.isStream()) {
                        int notificationId = NotificationIdGenerator.next();
                        PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, trackIndex, pendingItem.title, notificationId);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(pendingItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.melrolio.HCSBBibleFreeApp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI", pendingItem.uri);
                                intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.AUTOPLAY", true);
                                intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Plain download: the same checks, no play intent, and AUTOPLAY false when sent by
                // intent.
                if (playlist != null) {
                    AudioItem pendingItem = playlist.getItem(trackIndex);
                    if (pendingItem != null && pendingItem.isDownloadable() && !pendingItem.source.isStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.melrolio.HCSBBibleFreeApp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI", pendingItem.uri);
                            intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(pendingItem.uri, false);
                        }
                    }
                }
                break;
            case 13:
                // Cancel needs the bound service; there is no intent path as there is for download
                // and delete.
                if (playlist != null && audioCacheService != null) {
                    AudioItem pendingItem = playlist.getItem(trackIndex);
                    if (pendingItem != null) {
                        audioCacheService.cancelDownload(pendingItem.uri);
                    }
                }
                break;
            case 19:
                // Delete goes straight to the bound service, or through a DELETE intent that
                // starts it when unbound.
                if (playlist != null) {
                    AudioItem pendingItem = playlist.getItem(trackIndex);
                    if (pendingItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.melrolio.HCSBBibleFreeApp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI", pendingItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(pendingItem.uri);
                        }
                    }
                }
                break;
            case 6:
                // The item is stored in pendingTrackInfoItem before showDialog(3), because
                // onPrepareDialog reads it from there to start the lookup.
                if (playlist != null) {
                    AudioItem pendingItem = playlist.getItem(trackIndex);
                    if (pendingItem != null) {
                        pendingTrackInfoItem = pendingItem;
                        showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager is fetched here, before onStart registers receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast35370_activity_title);
        // Bind to views
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // artResId is resolved once; -1 marks it as not yet looked up.
        if (artResId == -1) {
            artResId = ArtworkResolver.getArtResId(this);
        }
        // Recover saved state, if any
        boolean trackInfoStopped = false;
        // Restores what onSaveInstanceState wrote, under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was cut off by the restart; trackInfoStopped
            // then changes the maximum age passed to requestPlaylistLoad below.
            if (pendingTrackInfoItem != null) {
                trackInfoStopped = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The status text goes back into the title view only when one was saved.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack from the launch intent, -1 when absent, is played once both the
            // service and the list are ready, in onServiceConnected or refreshList.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        startPlayOnResume = false;
        // With the playlist manager idle, the screen chooses between loading a saved or expanded
        // list and building one from resources; while the manager is busy, the screen waits for
        // its broadcast instead of starting a second job.
        if (!Podcast35370_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Podcast35370_track_types, R.array.Podcast35370_track_files);
            if (playlistExpandable) {
                // Refresh metadata from source in case tracks have changed but don't need to
                // download more often than once a day
                needRefreshAction = true;
                boolean shouldLoadUpToDateCache = !(showingTrackInfo || trackInfoStopped);
                // 0 is passed while a track info dialog is being restored.
                long maxAge = shouldLoadUpToDateCache ? DateUtils.DAY_IN_MILLIS : 0L;
                requestPlaylistLoad(maxAge);
            } else {
                // Build the playlist directly from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A list that needs no expansion is built synchronously from the four resource
                // arrays and shown at once, without the manager.
                builder.name = "Podcast35370/podcast_playlist_2";
                builder = builder.setResources(this,
                        R.array.Podcast35370_track_files,
                        R.array.Podcast35370_track_titles,
                        R.array.Podcast35370_track_descriptions,
                        R.array.Podcast35370_track_types);
                builder.advanceMode = Playlist.AdvanceType.MANUAL;
                builder.playOrder = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.episodeClassName = "com.melrolio.HCSBBibleFreeApp.Podcast35370_Episode";
                playlist = builder.build();
                refreshList();
            }
        } else { // The service is loading or expanding. Wait until it is done
            // On a fresh start the expandable flag is computed here; after a restart it was
            // already restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Podcast35370_track_types, R.array.Podcast35370_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only a running expansion shows the refresh animation; a plain load does not.
            if (Podcast35370_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Set up ad
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the indeterminate progress shown while track info loads, dialog 2 the track
        // info itself; other ids go to the superclass.
        Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup, clears its state and
                        // removes the dialog, so a later request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            resetTrackInfoState();
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                // The inflated view is kept in trackInfoView because updateTrackInfoViews and
                // onSaveInstanceState look up its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // OK and cancel both clear showingTrackInfo, so the views are not refilled
                        // and the scroll is not saved once the dialog is closed.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // A visible Share action is pinned to the toolbar with its icon; otherwise it is removed
        // from the menu.
        if (shareOptionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // The refresh item is kept only for lists that can be refreshed; its reference lets
            // start and stopRefreshAnimation reach it, and a start requested before the menu
            // existed is applied now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any running track info lookup and drops the pending item and the service
        // reference held by this activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Playlist.RepeatMode repeatMode;
        boolean handled;
        String toastMessage = null;
        switch (itemId) {
            case R.id.share:
                String message = "";
                // Prefers what the service reports: its now-playing text unless empty or equal to
                // the no_track string, then its current item's uri. Without a loaded track it
                // describes the current item of this list, and as a last resort uses the artwork
                // name.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ArtworkResolver.getArtName(this, artResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                boolean hasCurrentTrack = false;
                int trackIndex = -1;
                // Opens the episode screen only when the service holds this list and it has a
                // current index; the same test sets the item's visibility in onPrepareOptionsMenu.
                if (playlist != null && audioService != null) {
                    hasCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
                    trackIndex = playlist.getCurrentIndex();
                }
                if (hasCurrentTrack && trackIndex != -1) {
                    Intent intent = new Intent(this, Podcast35370_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIndex);
                    Podcast35370_PlaylistManager.setLoadedPlaylist(playlist);
                    startActivity(intent);
                    handled = true;
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.preferences:
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion so refreshList can return to it
                // when the new list arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    // Repeat choices from this menu pass a null message, so no toast is shown.
                    setRepeatMode(repeatMode, toastMessage);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, toastMessage);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, toastMessage);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                Playlist.PlayOrder shuffleMode = Playlist.PlayOrder.SHUFFLE;
                // The shuffle items report unhandled, so they reach the superclass.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Anything not handled above goes to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The scroll position is saved on every pause, so it survives leaving the screen as well
        // as a restart.
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                // Reads the item stored by the Track Info menu or restored from the bundle; with
                // none, removal of the progress dialog is posted rather than done while it is
                // being prepared.
                final AudioItem pendingItem = pendingTrackInfoItem;
                if (pendingItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                } else if (pendingItem.source.isStream()) {
                    // Stream items: a uri other than lastBadHtml starts a remote lookup, while one
                    // matching it shows the dialog at once with empty metadata.
                    if (hasNewHtml(pendingItem.uri)) {
                        pendingTrackInfoItem = pendingItem;
                        // Load remote content
                        TrackInfoTask.Listener callback = new TrackResultListener(this, pendingItem);
                        trackInfoTask = new RemoteInfoTask(callback);
                        ((RemoteInfoTask) trackInfoTask).execute(pendingItem.uri);
                    } else {
                        showTrackInfo(pendingItem, TrackMetadata.empty());
                    }
                } else {
                    // Load local content
                    pendingTrackInfoItem = pendingItem;
                    // Local items: the callback shows the dialog once the tags are read and posts
                    // TrackInfoFailedRunnable through the handler on failure.
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(TrackMetadata metadata) {
                            showTrackInfo(pendingItem, metadata);
                        }

                        @Override
                        public void onFailure(String uri, int error) {
                            handler.post(new TrackInfoFailedRunnable(Podcast35370.this));
                        }
                    };
                    TrackTagCallback tagCallback = new TrackInfoLoadedCallback(this, pendingItem);
                    // Asset files are opened under the playlist folder: folder "audio" and uri
                    // "ep1.mp3" give "audio/ep1.mp3", while a null or empty folder leaves
                    // "ep1.mp3". If opening fails, the lookup state is cleared and
                    // TrackInfoReadyRunnable is posted instead.
                    if (pendingItem.isAssetFile()) {
                        trackInfoTask = new AssetInfoTask(callback, tagCallback);
                        try {
                            String uri = pendingItem.uri;
                            String folder = playlist.folder;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            AssetFileDescriptor file = getAssets().openFd(assetPath);
                            ((AssetInfoTask) trackInfoTask).execute(file);
                        } catch (IOException e) {
                            e.printStackTrace();
                            resetTrackInfoState();
                            if (handler != null) {
                                handler.post(new TrackInfoReadyRunnable(this, pendingItem));
                            }
                        }
                    } else {
                        // Assume local file
                        trackInfoTask = new UrlInfoTask(callback, tagCallback);
                        ((UrlInfoTask) trackInfoTask).execute(pendingItem.uri);
                    }
                }
                break;
            case 2:
                // The info dialog is refilled from the trackInfo fields on each showing, including
                // the one the activity makes for a managed dialog after a restart.
                if (showingTrackInfo) {
                    updateTrackInfoViews();
                }
                break;
        }
    }

    /**
     * Applies the trackInfo* fields to the track info dialog's view, if it has been built.
     */
    void updateTrackInfoViews() {
                // Each of the artist, album, year, stream and description sections shows its
                // heading, divider and text only when its field is non-empty, and hides all three
                // otherwise. The title is always set, using the track_has_no_title string when
                // empty.
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out;
                            // trackInfoScrollY is 0 for a new item and the saved offset after a
                            // restart.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (goToCurrentTrackItem != null) {
            // Same test as the goto_current_track action: the service must hold this list and the
            // list must have a current index.
            boolean hasCurrentTrack = false;
            int trackIndex = -1;
            if (playlist != null && audioService != null) {
                hasCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
                trackIndex = playlist.getCurrentIndex();
            }
            goToCurrentTrackItem.setVisible(hasCurrentTrack && trackIndex != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the storage requests from requestRingtonePermission; the sound is set
        // only if the first result is a grant, using the stored pendingItemId. The pending state
        // is cleared after every result, including denials and codes passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only lists that can be refreshed are touched: EXPANDED status asks for a new expansion,
        // SAVED reloads the saved file with a one-day limit, and other statuses do nothing.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast35370_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Keys must match those onCreate reads; the pending item is stored only while a lookup is
        // in progress.
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog; when the dialog is closed the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The play mode is read again on each start, so a change made in PodcastPreferences takes
        // effect on return.
        playMode = PodcastPreferences.readPlayMode(this);
        // serviceBindRequested stops a second bind while the first is waiting for its connection
        // callback; onStop clears both flags after unbinding.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent sIntent = new Intent("com.melrolio.HCSBBibleFreeApp.audio.action.START", null, this, AudioService.class);
            sIntent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.PLAYER_TYPE", 2);
            bindService(sIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT asks the system to treat it as important to this screen while bound.
        if (!cacheServiceBound && !cacheStartRequested) {
            cacheStartRequested = true;
            Intent cacheIntent = new Intent("com.melrolio.HCSBBibleFreeApp.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.selectCache("Podcast35370_cache.dat");
        }
        // Broadcast receiver for cache service
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.DELETED");
            filter.addAction("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.LOADED");
            filter.addAction("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        // Broadcast receiver for audio service
        if (audioServiceReceiver == null) {
            // Audio service broadcasts are registered here but acted on in AudioServiceReceiver
            // only for this screen's list.
            IntentFilter filter = new IntentFilter("com.melrolio.HCSBBibleFreeApp.broadcast.STATE_CHANGED");
            filter.addAction("com.melrolio.HCSBBibleFreeApp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melrolio.HCSBBibleFreeApp.broadcast.POSITION_CHANGED");
            filter.addAction("com.melrolio.HCSBBibleFreeApp.broadcast.TRACK_CHANGED");
            filter.addAction("com.melrolio.HCSBBibleFreeApp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrolio.HCSBBibleFreeApp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melrolio.HCSBBibleFreeApp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Load, expansion, save and error results from this screen's playlist manager all
            // arrive through this receiver.
            IntentFilter filter = new IntentFilter("com.melrolio.HCSBBibleFreeApp.Podcast35370.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melrolio.HCSBBibleFreeApp.Podcast35370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melrolio.HCSBBibleFreeApp.Podcast35370.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melrolio.HCSBBibleFreeApp.Podcast35370.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melrolio.HCSBBibleFreeApp.Podcast35370.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A list that can be refreshed is saved unless the manager is already saving or expanding
        // it.
        if (playlistExpandable && !Podcast35370_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            // Clearing both flags lets the next onStart bind again.
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The adapter drops its cache reference before the service is unbound.
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }
        // requestSave() is called before unbindService, while audioCacheService still refers to the
        // bound service; it may be null here when the service was never bound.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            // cacheStartRequested is reset so the next onStart starts and binds the cache service
            // again.
            cacheStartRequested = false;
            audioCacheService = null;
        }
        // Unregister receivers
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so setTrackTitle and showPlaybackState look them up again after
        // the restart; stopping the animation also clears refreshInProgress.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int darkColor, int lightColor) {
        if (darkColor != -1) { // Else keep existing toolbar color
            toolbarSwatch = darkColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Broadcast receiver for the results of a set ringtone operation.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melrolio.HCSBBibleFreeApp.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.melrolio.HCSBBibleFreeApp.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Broadcast receiver for the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any status change redraws the whole list.
            if ("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast is shown only for a uri found in this list.
                String fromUri = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    int trackIndex = playlist.indexOfUri(fromUri);
                    if (trackIndex != -1) {
                        Toast.makeText(Podcast35370.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FILENAME");
                // Only the two cache files loaded in onStart and onServiceConnected trigger a new
                // sync. The earlier task is cancelled, so onStop's cancel reaches the only one left.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast35370_cache.dat"))) {
                    // Synchronize the list in case the checkmarks are out of date
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors with a message are shown as a toast; a null or empty message is
                // dropped.
                String message = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast35370.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Broadcast receiver for the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) { // Ignore messages that are not for this list's playlist
                return;
            }
            // STATE_CHANGED updates the transport bar and redraws the rows so they reflect the new
            // state.
            if ("com.melrolio.HCSBBibleFreeApp.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.STATE");
                int playerType = intent.getIntExtra("com.melrolio.HCSBBibleFreeApp.extra.PLAYER_TYPE", 0);
                showPlaybackState(state);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melrolio.HCSBBibleFreeApp.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and time only once showPlaybackState has found the
                // seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.melrolio.HCSBBibleFreeApp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.melrolio.HCSBBibleFreeApp.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title and is kept as statusText.
                String message = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Broadcast receiver that receives broadcast from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melrolio.HCSBBibleFreeApp.Podcast35370.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // resumePlayback is decided against the old list, before playlist is replaced:
                // true when the service holds no list or one isSameAs the old list.
                boolean resumePlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast35370_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat is reset to OFF and the play order taken from getShuffleMode,
                    // overriding what the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    // playlist already points to the loaded list here, and
                    // setLoadedPlaylistOnService compares the service's list with that field.
                    setLoadedPlaylistOnService(playlist);
                    refreshList();
                    savePlaylist();
                    if (resumePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.melrolio.HCSBBibleFreeApp.Podcast35370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // PLAYLIST_NOT_LOADED falls back to a full expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.melrolio.HCSBBibleFreeApp.Podcast35370.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED without the extra save; the refresh animation
                // stops whether or not a list was delivered.
                boolean resumePlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast35370_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    setLoadedPlaylistOnService(playlist);
                    refreshList();
                    if (resumePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("com.melrolio.HCSBBibleFreeApp.Podcast35370.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do for this message
            } else if ("com.melrolio.HCSBBibleFreeApp.Podcast35370.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra is parsed with valueOf, so it must name a PlaylistStatus
                    // constant; only ERROR_EXPANDING is acted on, by stopping the refresh
                    // animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }

        private void setLoadedPlaylistOnService(Playlist loadedPlaylist) {
            // Carry the current track and player state over to the loaded playlist
            if (audioService != null && loadedPlaylist != null) {
                // Without a list on the service, the loaded list is handed over as is.
                Playlist currentServicePlaylist = audioService.getPlaylist();
                if (currentServicePlaylist != null) {
                    Playlist.refreshState();
                    if (!currentServicePlaylist.sameAs(playlist)) {
                        int index = -1;
                        // If the service holds another screen's list, nothing changes and the
                        // service keeps that list.
                        if (!currentServicePlaylist.isSameAs(loadedPlaylist)) {
                            return;
                        } else {
                            index = currentServicePlaylist.getCurrentIndex();
                            // The service list's current index is kept when its item is the one
                            // the service is playing; otherwise the playing item is searched in
                            // the loaded list, by item and then by uri. Example: service at index
                            // 4 but playing "b.mp3", found at index 5 of the loaded list, so 5
                            // becomes current. An index isValidIndex rejects leaves the loaded
                            // list's own current index.
                            if (index == -1 || !AudioItem.areSameItems(currentServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                                // Find currently playing item in loaded playlist
                                AudioItem playingItem = audioService.getCurrentItem();
                                if (playingItem != null) {
                                    index = loadedPlaylist.indexOf(playingItem);
                                    if (index == -1) {
                                        index = loadedPlaylist.indexOfUri(playingItem.uri);
                                    }
                                } else {
                                    index = -1;
                                }
                            }
                        }
                        if (loadedPlaylist.isValidIndex(index)) {
                            loadedPlaylist.setCurrentIndex(index);
                        }
                    }
                    // Reached when the service's list is identical to or the same as the loaded
                    // one; the player state is copied so the loaded list shows what the service is
                    // doing.
                    loadedPlaylist.playerState = audioService.getPlayerState();
                }
                // The loaded list then becomes the service's list, with player type 2.
                audioService.setPlaylist(loadedPlaylist);
                audioService.playerType = 2;
            }
        }
    }

    /**
     * Runs in the background and reconciles cache records with the playlist and the audio service.
     * It reads playlist and audioService from the activity while they can change on the main
     * thread, and audioCacheService once, since onStop clears it; onStop cancels it before
     * unbinding, and the loops stop at the next item once cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Boolean, Boolean> {
        @Override
        protected Boolean doInBackground(Void[] dummy) {
            boolean changed = false;
            // The service field is copied into a local once, so onStop clearing it does not null
            // it in the middle of the loop.
            final AudioCacheService audioCacheService = Podcast35370.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                // Connectivity is checked once per run; queued downloads restart only when online
                // at that moment.
                boolean online = ConnectivityHelper.isOnline();
                if (audioService != null) {
                    boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // With the service on another list, isCurrentItem is still computed, but every
                    // later use of it is combined with isPlayingThisPlaylist.
                    AudioItem currentServiceItem = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentServiceItem);
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // Rules for tracked items: an entry flagged downloaded loses the flag
                                // unless its file exists. An unflagged DOWNLOADED entry gets the flag
                                // if its file exists, or status NONE if it does not. Each change
                                // sets changed so the list is redrawn.
                                if (cacheItem.downloaded) {
                                    boolean hasFile = false;
                                    if (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File localFile = new File(audioCacheService.getLocalPath(cacheItem.fileName));
                                        hasFile = localFile.exists();
                                    }
                                    if (!hasFile) {
                                        audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean hasFile = false;
                                    if (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File localFile = new File(audioCacheService.getLocalPath(cacheItem.fileName));
                                        hasFile = localFile.exists();
                                    }
                                    if (hasFile) {
                                        audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // QUEUED items are passed to download again; streams and
                                // non-downloadable items stay queued.
                                if (online && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    // Restart queued downloads
                                    if (item.isDownloadable() && !item.source.isStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                    // Reset a "playing" or "streaming" status of items that are not playing
                                    if (!isPlayingThisPlaylist || !isCurrentItem) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's record is set from the live player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; any other state leaves
                            // the record as it is.
                            if (isPlayingThisPlaylist && isCurrentItem) { // See if current item is playing
                                CacheItem.CacheStatus newStatus;
                                if (audioService.isPlaying()) {
                                    newStatus = audioService.isCurrentStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                } else if (audioService.isPaused()) {
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                } else {
                                    newStatus = null;
                                }
                                if (newStatus != null) {
                                    audioCacheService.setStatus(uri, newStatus);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only file presence is checked; play statuses are
                    // left as they are.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean hasFile = audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(audioCacheService.getLocalPath(cacheItem.fileName)).exists();
                                    if (!hasFile) {
                                        audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean hasFile = false;
                                    if (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File localFile = new File(audioCacheService.getLocalPath(cacheItem.fileName));
                                        hasFile = localFile.exists();
                                    }
                                    if (hasFile) {
                                        audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Invalidate the list if the statuses changed
            if (!isCancelled() && changed) {
                // A cancelled run never redraws, so a task replaced by a newer one leaves the
                // redraw to its successor.
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
