package com.melrolio.HCSBBibleFreeApp;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a Playlist with android.media.MediaPlayer. The screens bind it through a
 * ServiceBinder and send it PLAY, PAUSE, STOP, NEXT and PREVIOUS with startService.
 * <p>
 * A track comes from the audio cache when AudioCacheService has downloaded it, otherwise from its
 * url (streamed), its asset under the playlist's folder or its file on the device. The service
 * writes the index it plays and its state into the shared Playlist before it broadcasts
 * STATE_CHANGED, POSITION_CHANGED (every second while playing, and on seek, pause, stop and the end
 * of a track), NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR through LocalBroadcastManager.
 * <p>
 * The resume positions and cache statuses are stored by the screens, from these broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The states the screens show. The names travel as the STATE extra and are read back with
     * valueOf, so they must not be renamed.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String TAG = "AudioService";

    private static final String ACTION_PREFIX = "com.melrolio.HCSBBibleFreeApp.audio.action.";
    private static final String ACTION_START = ACTION_PREFIX + "START";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String BROADCAST_PREFIX = "com.melrolio.HCSBBibleFreeApp.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.melrolio.HCSBBibleFreeApp.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = EXTRA_PREFIX + "SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_CURRENT_ITEM = EXTRA_PREFIX + "CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /** The playlist managers put their extras under this prefix, not under their action prefix. */
    private static final String MANAGER_EXTRA_PREFIX = "com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.";

    private static final long POSITION_INTERVAL_MILLISECS = 1000;

    /**
     * The live instance, for the static hooks the playlist managers call on their worker thread
     * and for SetRingtoneService. Null when no AudioService exists.
     */
    private static volatile AudioService liveInstance;

    /**
     * Tells which kind of screen owns the playlist; the podcast screens use 2. It is echoed in
     * STATE_CHANGED.
     */
    public int playerType;
    /** The index in the playlist of the track loaded in the player, or -1. */
    public int currentIndex = -1;

    private Playlist playlist;
    /** The track in the player; it stays after a stop, so the screens still know which it was. */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /** The playlist whose playerState was written last. */
    private Playlist statePlaylist;
    /** When false, a prepared track waits in Paused instead of starting. */
    private boolean playWhenReady = true;

    private MediaPlayer player;
    private boolean prepared;
    /** The position to start from once the player is prepared, or -1. */
    private int startPosition = -1;
    /** The current track comes over the network (a stream, or a file that is not downloaded). */
    private boolean fromNetwork;
    /** The current track is played from a file the audio cache downloaded. */
    private boolean fromCache;

    private LocalBroadcastManager broadcaster;
    private Handler handler;

    /** Read by SetRingtoneService's worker thread through getCachedPath. */
    private volatile AudioCacheService audioCacheService;
    /** A bind to AudioCacheService is under way; a downloadable track waits for it. */
    private boolean cacheBinding;
    private boolean prepareWhenCacheBound;

    /**
     * A PLAY that could not be served yet: it waits for the playlist with pendingPlaylistId (any
     * playlist when null) to be handed over by setPlaylist or loaded by a playlist manager.
     */
    private boolean requestPending;
    private String pendingPlaylistId;
    private int pendingIndex;
    private int pendingSeek;
    private String pendingTitle;
    private BroadcastReceiver managerReceiver;

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing && player != null && prepared) {
                broadcastPosition(player.getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLISECS);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBinding = false;
            if (prepareWhenCacheBound) {
                prepareWhenCacheBound = false;
                prepareCurrent();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    // region Service overrides

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        liveInstance = this;
        // The cache service tells which tracks are downloaded and where their files are.
        Intent cacheIntent = new Intent("com.melrolio.HCSBBibleFreeApp.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        cacheBinding = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        if (liveInstance == this) {
            liveInstance = null;
        }
        clearRequest();
        handler.removeCallbacks(positionTicker);
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            state = PlaybackState.Stopped;
            publishState();
        }
        try {
            unbindService(cacheConnection);
        } catch (IllegalArgumentException e) {
            // The bind had failed, so there is nothing to unbind.
        }
        audioCacheService = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (action != null) {
            if (action.equals(ACTION_START)) {
                // Starting the service, with its player type, is all this action does.
                if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
                    playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
                }
            } else if (action.equals(ACTION_PLAY)) {
                handlePlay(intent);
            } else if (action.equals(ACTION_PAUSE)) {
                pause();
            } else if (action.equals(ACTION_STOP)) {
                stop();
            } else if (action.equals(ACTION_NEXT)) {
                skip(true);
            } else if (action.equals(ACTION_PREVIOUS)) {
                skip(false);
            }
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Binding only hands out the binder: a PLAY intent used to bind has already been started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    // endregion

    // region Static hooks

    /**
     * Called by a playlist manager on its worker thread for every playlist it loads. A PLAY that
     * waits for this playlist's id is played from it; any other playlist is ignored.
     */
    public static void onPlaylistLoaded(final Playlist loadedPlaylist) {
        final AudioService service = liveInstance;
        if (service != null && loadedPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.requestPending && loadedPlaylist.id.equals(service.pendingPlaylistId)) {
                        service.setPlaylist(loadedPlaylist);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager on its worker thread after an expansion, with the expanded
     * list. Like a loaded one, it serves a PLAY waiting for its id; otherwise the screens hand it
     * over with setPlaylist.
     */
    public static void onPlaylistExpanded(Playlist expandedPlaylist) {
        onPlaylistLoaded(expandedPlaylist);
    }

    /**
     * The file AudioCacheService has downloaded for this url, or null when it has none or no
     * AudioService exists. SetRingtoneService copies downloaded episodes from here.
     */
    static String getCachedPath(String uri) {
        AudioService service = liveInstance;
        return (service != null) ? service.findCachedFile(uri) : null;
    }

    // endregion

    // region Commands

    private void handlePlay(Intent intent) {
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // A negative SEEK_TO, like a missing one, means there is no position to resume from.
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A new PLAY replaces any request still waiting.
        clearRequest();

        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Sent after a download, perhaps long after the screen is gone: the playlist is loaded
            // again through its manager, which reports it to onPlaylistLoaded.
            requestPlaylist(intent, playlistId, index, seekTo);
        } else if (playlist == null) {
            // The screen sent PLAY before its bind completed; it hands over its playlist in
            // onServiceConnected.
            requestPending = true;
            pendingPlaylistId = null;
            pendingIndex = index;
            pendingSeek = seekTo;
        } else {
            play(index, seekTo);
        }
    }

    /**
     * Plays the track at index of the playlist. A track that is already loaded is resumed where
     * it is, and seekTo is then not applied; otherwise it is loaded and started at seekTo when
     * seekTo is 0 or more.
     */
    private void play(int index, int seekTo) {
        // No current track (-1) starts the list from its first track.
        if (index < 0) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        if (player != null && index == currentIndex && item.isSameItem(currentItem)) {
            if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                return;
            }
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                    startPositionUpdates();
                } else {
                    // Paused while it was still preparing: it starts once prepared.
                    setState(PlaybackState.Preparing);
                }
                return;
            }
        }
        startTrack(index, item, seekTo);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            if (player != null && prepared) {
                player.pause();
                broadcastPosition(player.getCurrentPosition());
            }
            handler.removeCallbacks(positionTicker);
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // The preparation goes on; onPrepared leaves the track paused.
            setState(PlaybackState.Paused);
        }
    }

    /**
     * The last position is broadcast before the player is released, so the screens keep it as
     * the resume point.
     */
    private void stop() {
        handler.removeCallbacks(positionTicker);
        if (player != null && prepared) {
            broadcastPosition(player.getCurrentPosition());
        }
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    /**
     * NEXT and PREVIOUS move the playlist's cursor the way the screens do when they skip on their
     * own. The track they reach is played when one was playing or preparing; otherwise it only
     * becomes the current track, stopped.
     */
    private void skip(boolean forward) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(currentIndex)) {
            playlist.setCurrentIndex(currentIndex);
        }
        boolean moved = forward ? playlist.advance(Playlist.AdvanceReason.MANUAL) : playlist.moveToPrevious();
        int index = playlist.getCurrentIndex();
        AudioItem item = playlist.getItem(index);
        if (!moved || item == null) {
            return;
        }
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            startTrack(index, item, -1);
        } else {
            handler.removeCallbacks(positionTicker);
            releasePlayer();
            currentIndex = index;
            currentItem = item;
            broadcastTrackChanged();
            broadcastNowPlayingText();
            setState(PlaybackState.Stopped);
        }
    }

    // endregion

    // region Playback

    private void startTrack(int index, AudioItem item, int seekTo) {
        handler.removeCallbacks(positionTicker);
        releasePlayer();
        currentIndex = index;
        currentItem = item;
        playlist.setCurrentIndex(index);
        startPosition = seekTo;
        fromNetwork = false;
        fromCache = false;
        broadcastTrackChanged();
        broadcastNowPlayingText();
        setState(PlaybackState.Preparing);
        prepareCurrent();
    }

    /**
     * Gives the player its source and prepares it asynchronously. A downloadable track waits for
     * the bind to AudioCacheService, so a downloaded file is never streamed by mistake.
     */
    private void prepareCurrent() {
        AudioItem item = currentItem;
        if (item == null || state == PlaybackState.Stopped) {
            return;
        }
        if (cacheBinding && audioCacheService == null && item.isDownloadable()) {
            prepareWhenCacheBound = true;
            return;
        }
        player = new MediaPlayer();
        prepared = false;
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        try {
            if (item.isAssetFile()) {
                AssetFileDescriptor descriptor = getAssets().openFd(item.assetPath((playlist != null) ? playlist.folder : null));
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else if (item.isLocalFile()) {
                player.setDataSource(AudioItem.localPath(item.uri));
            } else {
                String cachedPath = item.isDownloadable() ? findCachedFile(item.uri) : null;
                if (cachedPath != null) {
                    player.setDataSource(cachedPath);
                    fromCache = true;
                } else {
                    player.setDataSource(item.uri);
                    fromNetwork = true;
                }
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to play " + item.uri + ": " + e);
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        prepared = true;
        int position = startPosition;
        startPosition = -1;
        if (position > 0) {
            mediaPlayer.seekTo(position);
        } else {
            position = 0;
        }
        if (state == PlaybackState.Preparing) {
            if (playWhenReady) {
                mediaPlayer.start();
                setState(PlaybackState.Playing);
                broadcastPosition(position);
                startPositionUpdates();
            } else {
                setState(PlaybackState.Paused);
                broadcastPosition(position);
            }
        } else {
            // Paused while preparing: the track stays paused at its start position.
            broadcastPosition(position);
        }
    }

    /**
     * Position 0 is broadcast first, so the finished track's resume point starts it over next
     * time. Then the playlist decides, from its repeat mode, advance mode and play order, whether
     * and which track follows.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        handler.removeCallbacks(positionTicker);
        broadcastPosition(0);
        if (playlist != null && playlist.isValidIndex(currentIndex)) {
            playlist.setCurrentIndex(currentIndex);
            if (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
                int index = playlist.getCurrentIndex();
                AudioItem item = playlist.getItem(index);
                if (index == currentIndex && item != null && item.isSameItem(currentItem)) {
                    // The same track again (repeat one, or a one-track list repeated): the
                    // prepared player starts over.
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                    setState(PlaybackState.Playing);
                    startPositionUpdates();
                    return;
                }
                if (item != null) {
                    startTrack(index, item, -1);
                    return;
                }
            }
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player) {
            Log.w(TAG, "MediaPlayer error " + what + "/" + extra);
            fail();
        }
        // Handled here, so onCompletion is not called as well.
        return true;
    }

    /**
     * The track cannot be played: the player is dropped, the state goes to Stopped and ERROR
     * carries a message the screens show as the track title.
     */
    private void fail() {
        handler.removeCallbacks(positionTicker);
        releasePlayer();
        setState(PlaybackState.Stopped);
        String name = (currentItem != null) ? currentItem.toString() : "";
        broadcastError(getString(R.string.error_unable_to_play, name));
    }

    private void releasePlayer() {
        prepareWhenCacheBound = false;
        if (player != null) {
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.release();
            player = null;
        }
        prepared = false;
        startPosition = -1;
    }

    private void startPositionUpdates() {
        handler.removeCallbacks(positionTicker);
        handler.postDelayed(positionTicker, POSITION_INTERVAL_MILLISECS);
    }

    /**
     * The downloaded file for this url, when the cache has one that exists, else null.
     */
    private String findCachedFile(String uri) {
        AudioCacheService cache = audioCacheService;
        if (cache == null || !cache.isCached(uri)) {
            return null;
        }
        String path = cache.getPath(uri);
        return (path.length() > 0 && new File(path).isFile()) ? path : null;
    }

    // endregion

    // region Playlist and pending requests

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist without touching playback. The track in the player is looked up in
     * the new list, so currentIndex goes on pointing at it (-1 when the list lacks it). A PLAY
     * waiting for this playlist is then served.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist != playlist) {
            playlist = newPlaylist;
            if (playlist != null && currentItem != null) {
                currentIndex = indexOfCurrentItem(playlist);
            }
            publishState();
        }
        if (requestPending && playlist != null
                && (pendingPlaylistId == null || pendingPlaylistId.equals(playlist.id))) {
            int index = pendingIndex;
            int seekTo = pendingSeek;
            clearRequest();
            play(index, seekTo);
        }
    }

    private int indexOfCurrentItem(Playlist list) {
        int index = list.getCurrentIndex();
        if (currentItem.isSameItem(list.getItem(index))) {
            return index;
        }
        index = list.indexOf(currentItem);
        if (index == -1) {
            index = list.indexOfUri(currentItem.uri);
        }
        return index;
    }

    /**
     * Remembers the PLAY and sends the PLAYLIST_LOAD_INTENT it carries. The manager answers with
     * onPlaylistLoaded, or with a broadcast under its prefix when nothing could be loaded.
     */
    private void requestPlaylist(Intent intent, String playlistId, int index, int seekTo) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent == null) {
            broadcastError(getString(R.string.error_playlist_not_loaded));
            return;
        }
        requestPending = true;
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        pendingSeek = seekTo;
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (managerPrefix != null && managerPrefix.length() > 0) {
            listenToManager(managerPrefix);
        }
        if (pendingTitle != null) {
            broadcastNowPlayingText();
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            clearRequest();
            broadcastError(getString(R.string.error_playlist_not_loaded));
        }
    }

    /**
     * PLAYLIST_NOT_LOADED, or ERROR for a cancelled load, ends the waiting request. A STALE answer
     * belongs to another caller's load, since the service's load accepts a file of any age; an
     * ERROR naming another playlist id is not about this request either.
     */
    private void listenToManager(final String managerPrefix) {
        final String notLoaded = managerPrefix + "broadcast.PLAYLIST_NOT_LOADED";
        final String error = managerPrefix + "broadcast.ERROR";
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!requestPending) {
                    return;
                }
                String status = intent.getStringExtra(MANAGER_EXTRA_PREFIX + "STATUS");
                String id = intent.getStringExtra(MANAGER_EXTRA_PREFIX + "PLAYLIST_ID");
                boolean failed;
                if (notLoaded.equals(intent.getAction())) {
                    failed = !PlaylistStatus.STALE.name().equals(status);
                } else {
                    failed = PlaylistStatus.CANCELLED_LOADING.name().equals(status)
                            && (id == null || id.equals(pendingPlaylistId));
                }
                if (failed) {
                    clearRequest();
                    broadcastError(getString(R.string.error_playlist_not_loaded));
                }
            }
        };
        IntentFilter filter = new IntentFilter(notLoaded);
        filter.addAction(error);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.registerReceiver(managerReceiver, filter);
    }

    private void clearRequest() {
        requestPending = false;
        pendingPlaylistId = null;
        pendingIndex = -1;
        pendingSeek = -1;
        pendingTitle = null;
        if (managerReceiver != null) {
            broadcaster.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    // endregion

    // region State and broadcasts

    private void setState(PlaybackState newState) {
        state = newState;
        publishState();
        broadcastState();
    }

    /**
     * Writes the state into the playlist, where the list rows read it. It applies to the row at
     * the playlist's cursor, so a list whose cursor is not on the track in the player shows
     * Stopped. A playlist the service has let go is left Stopped.
     */
    private void publishState() {
        if (statePlaylist != null && statePlaylist != playlist) {
            statePlaylist.playerState = PlaybackState.Stopped;
        }
        statePlaylist = playlist;
        if (playlist != null) {
            boolean atCursor = currentIndex >= 0 && playlist.getCurrentIndex() == currentIndex;
            playlist.playerState = atCursor ? state : PlaybackState.Stopped;
        }
    }

    private void broadcastState() {
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        if (currentItem != null) {
            intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPosition(int position) {
        if (currentItem == null) {
            return;
        }
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        intent.putExtra(EXTRA_FILE, currentItem.uri);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastTrackChanged() {
        Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_TRACK_INDEX, currentIndex);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }

    // endregion

    // region Queries and settings used by the screens

    public PlaybackState getPlayerState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    /** Whether a track prepared by PLAY starts by itself. */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is preparing, playing or paused. */
    public boolean isTrackLoaded() {
        return state != PlaybackState.Stopped && currentItem != null;
    }

    /** The player is prepared, so getPosition and getDuration are live. */
    public boolean isReady() {
        return player != null && prepared;
    }

    public boolean isCurrentStreaming() {
        return isTrackLoaded() && fromNetwork;
    }

    public boolean isCurrentCached() {
        return isTrackLoaded() && fromCache;
    }

    /**
     * The track in the player, the one last stopped, or AudioItem.empty() when there was none,
     * which matches no item.
     */
    public AudioItem getCurrentItem() {
        return (currentItem != null) ? currentItem : AudioItem.empty();
    }

    /**
     * The title of the loaded track (its address when it has no title), the title a waiting
     * request carries, or R.string.no_track.
     */
    public String getNowPlayingText() {
        if (isTrackLoaded()) {
            return currentItem.toString();
        }
        if (requestPending && pendingTitle != null) {
            return pendingTitle;
        }
        return getString(R.string.no_track);
    }

    /** In milliseconds; -1 when no track is prepared. */
    public int getPosition() {
        return isReady() ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds; -1 when unknown. */
    public int getDuration() {
        return isReady() ? player.getDuration() : -1;
    }

    /**
     * Moves the loaded track to position (ms). Before the track is prepared, it becomes the
     * position to start from.
     */
    public void seekTo(int position) {
        if (isReady()) {
            player.seekTo(position);
            broadcastPosition(position);
        } else if (isTrackLoaded()) {
            startPosition = position;
        }
    }

    /** Applied to the playlist, which decides at the end of each track. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlayOrder getPlayOrder() {
        return (playlist != null) ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    // endregion
}
