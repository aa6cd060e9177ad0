/*
 * Shows a podcast's episodes in a list and lets the user play, stream, download, cancel, delete,
 * rewind, share, inspect or set an episode as a ringtone. Each onStart binds an audio playback
 * service and an audio cache service and registers four local broadcast receivers, and each onStop
 * undoes all of it. The playlist is built from resource arrays in onCreate unless it needs
 * expansion. In that case the playlist manager service loads or expands it and hands the result
 * back through a static holder plus a broadcast, which replaces the field, syncs it with the
 * playback service and rebinds the adapter. After either service connects, a background
 * CacheSyncTask checks every entry's cache record against the files on disk and the service's
 * player, then redraws the list. Track info is fetched by preparing a progress dialog that starts
 * a lookup task; its callback fills the trackInfo fields and opens the info dialog.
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
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the transport buttons and as both EpisodeAdapter listeners, so
 * row taps arrive in onEpisodeClick and row long-presses in onCreateEpisodeContextMenu. The
 * selected context entry then comes back through onContextItemSelected.
 */
public class Podcast35369
	extends AndromoActivity
	implements View.OnClickListener,
			   EpisodeAdapter.EpisodeClickListener,
			   EpisodeAdapter.EpisodeContextListener
	{
	/**
	 * Registered with LocalBroadcastManager in onStart and removed in onStop, so it hears cache
	 * events only while the screen is started. Local broadcasts are delivered on the main thread,
	 * so it can touch the RecyclerView directly.
	 */
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
		{
		public AudioCacheServiceReceiver()
			{
			}

		@Override
		public void onReceive(Context context, Intent intent)
			{
			final String INTENT_ACTION = intent.getAction();
			// A status change carries no row, so every visible row is redrawn to pick up the new
			// cache state from the adapter's cache reference.
			if ("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.STATUS_CHANGE".equals(INTENT_ACTION))
				{
				RecyclerView.Adapter ADAPTER = recyclerView.getAdapter();
				if (ADAPTER != null)
					{
					ADAPTER.notifyDataSetChanged();
					}
				}
			else
				{
				// Both actions identify the affected episode by the FROM_URI extra. A missing or
				// empty URI is ignored.
				if ("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.DOWNLOADED".equals(INTENT_ACTION) || "com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.ALREADY_IN_CACHE".equals(INTENT_ACTION))
					{
					final String FROM_URI = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI");
					if (FROM_URI != null && FROM_URI.length() > 0)
						{
						if (playlist != null)
							{
							playlist.indexOfUri(FROM_URI);
							}
						}
					}
				else if ("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.DELETED".equals(INTENT_ACTION))
					{
					final String FROM_URI = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI");
					if (FROM_URI != null && FROM_URI.length() > 0)
						{
						if (playlist != null)
							{
							// The toast appears only when the deleted URI belongs to this playlist
							// (index not -1), so deleting a file that another playlist uses stays
							// silent here.
							final int INDEX = playlist.indexOfUri(FROM_URI);
							if (INDEX != -1)
								{
								Toast.makeText(Podcast35369.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				else if ("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.LOADED".equals(INTENT_ACTION))
					{
					final String FILENAME = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.FILENAME");
					if (FILENAME != null)
						{
						// Only the shared cache file and this podcast's own cache file matter, the
						// two that onStart and onServiceConnected load and select. Reloading
						// either can change records, so a new sync pass runs before the list
						// redraws.
						if (FILENAME.equals(SHARED_CACHE_FILE) || FILENAME.equals(CACHE_FILE))
							{
							startCacheSync();

							RecyclerView.Adapter ADAPTER = recyclerView.getAdapter();
							if (ADAPTER != null)
								{
								ADAPTER.notifyDataSetChanged();
								}
							}
						}
					}
				else if ("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.CANCELLED".equals(INTENT_ACTION))
					{
					}
				else if ("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.ERROR".equals(INTENT_ACTION))
					{
					// An error toast is shown only for a non-empty message. Errors without text
					// are dropped.
					final String ERROR_MESSAGE = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.ERROR_MESSAGE");
					if (ERROR_MESSAGE != null && ERROR_MESSAGE.length() > 0)
						{
						Toast.makeText(Podcast35369.this, ERROR_MESSAGE, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}

	/**
	 * Like the cache receiver it lives from onStart to onStop. Every broadcast is ignored unless
	 * the service is playing this screen's playlist, so playback from another screen never moves
	 * this seek bar or status line.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
		{
		public AudioServiceReceiver()
			{
			}

		@Override
		public void onReceive(Context context, Intent intent)
			{
			final String INTENT_ACTION = intent.getAction();
			// isPlaylistActive also proves audioService is non-null, which showPlaybackState
			// relies on when it reads the duration.
			if (!isPlaylistActive())
				{
				return;
				}

			if ("com.melrolio.HCSBBibleFreeApp.broadcast.STATE_CHANGED".equals(INTENT_ACTION))
				{
				final String STATE = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.STATE");
				intent.getIntExtra("com.melrolio.HCSBBibleFreeApp.extra.PLAYER_TYPE", 0);
				// STATE holds a PlaybackState name, matched by string in showPlaybackState. The
				// rows are then redrawn so the playing row's indicator follows.
				showPlaybackState(STATE);

				RecyclerView.Adapter ADAPTER = recyclerView.getAdapter();
				if (ADAPTER != null)
					{
					ADAPTER.notifyDataSetChanged();
					}
				}
			else if ("com.melrolio.HCSBBibleFreeApp.broadcast.POSITION_CHANGED".equals(INTENT_ACTION))
				{
				// seekBar is null until showPlaybackState first looks it up and again after
				// onStop, so positions that arrive before then are dropped. A missing position
				// extra reads as 0, shown as the formatted zero time.
				if (seekBar != null)
					{
					final int SEEK_POSITION = intent.getIntExtra("com.melrolio.HCSBBibleFreeApp.extra.SEEK_POSITION", 0);
					seekBar.setProgress(SEEK_POSITION);
					showCurrentTime(TimeFormatter.formatTime(SEEK_POSITION));
					}
				}
			else if ("com.melrolio.HCSBBibleFreeApp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(INTENT_ACTION))
				{
				}
			else if ("com.melrolio.HCSBBibleFreeApp.broadcast.ERROR".equals(INTENT_ACTION))
				{
				// The message replaces the track title text and is kept in statusText, so
				// onSaveInstanceState carries it into a recreated activity.
				final String ERROR_MESSAGE = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.extra.ERROR_MESSAGE");
				if (ERROR_MESSAGE != null)
					{
					showStatusText(ERROR_MESSAGE);
					}
				}
			}
		}

	/**
	 * Runs on a background thread and brings each playlist entry's cache record in line with the
	 * file system and with the playback service. It returns true when any record was rewritten.
	 * startCacheSync cancels the previous pass before starting one, and the loops check
	 * isCancelled per entry, so a cancelled pass stops after its current row. Changes it already
	 * wrote stay in place.
	 */
	final class CacheSyncTask
		extends AsyncTask<Void, Void, Boolean>
		{
		public CacheSyncTask()
			{
			}

		@Override
		protected Boolean doInBackground(Void ... voids)
			{
			// Set by any setDownloaded or setStatus call below and returned to onPostExecute,
			// which redraws the list only when it is true.
			boolean cacheChanged = false;

			Playlist currentPlaylist = Podcast35369.this.playlist;
			// Read once: onStop clears the field on the main thread while this pass may still run.
			final AudioCacheService audioCacheService = Podcast35369.this.audioCacheService;

			if (currentPlaylist != null && audioCacheService != null)
				{
				// Connectivity is read once per pass, so queued downloads in one pass are all
				// started or all skipped together.
				final boolean NETWORK_CONNECTED = ConnectivityHelper.isOnline();

				// With a bound player the pass also corrects playing and paused states. The else
				// branch further down only checks files on disk.
				if (audioService != null)
					{
					final boolean IS_CURRENT_PLAYLIST = playlist.isSameAs(audioService.getPlaylist());

					// When the service is on another playlist, AudioItem.empty() is compared
					// instead of a real item. The IS_CURRENT_PLAYLIST tests below then keep any
					// row from being marked as playing.
					AudioItem activeItem = (IS_CURRENT_PLAYLIST ? audioService.getCurrentItem() : AudioItem.empty());

					final int SIZE = playlist.size();

					// The loop stops at the first check after cancellation. Rows that were not
					// reached keep their old records until the next pass.
					for (int i = 0; i < SIZE && !isCancelled(); ++i)
						{
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null)
							{
							final String URL = audioItem.uri;

							final boolean ACTIVE_ITEM = audioItem.isSameItem(activeItem);

							if (audioCacheService.hasItem(URL))
								{
								CacheItem item = audioCacheService.getItem(URL);

								// A keep-offline flag survives only while the cached file still
								// exists on disk. Otherwise it is dropped.
								if (item.downloaded)
									{
									if (!fileExists(audioCacheService, item.fileName))
										{
										audioCacheService.setDownloaded(URL, false);
										cacheChanged = true;
										}
									}
								else if (item.status == CacheItem.CacheStatus.DOWNLOADED)
									{
									if (fileExists(audioCacheService, item.fileName))
										{
										audioCacheService.setDownloaded(URL, true);
										}
									else
										{
										audioCacheService.setStatus(URL, CacheItem.CacheStatus.NONE);
										}
									cacheChanged = true;
									}

								final CacheItem.CacheStatus STATUS = item.status;

								// Queued entries are retried only when online, and only for
								// downloadable sources that are not streams, with the same false
								// argument as the plain Download menu entry.
								if (NETWORK_CONNECTED && STATUS == CacheItem.CacheStatus.QUEUED)
									{
									if (audioItem.isDownloadable() && !audioItem.source.isStream())
										{
										audioCacheService.download(audioItem.uri, false);
										}
									}
								else if (STATUS == CacheItem.CacheStatus.PLAYING || STATUS == CacheItem.CacheStatus.STREAMING)
									{
									if (!IS_CURRENT_PLAYLIST || !ACTIVE_ITEM)
										{
										audioCacheService.setStatus(URL, CacheItem.CacheStatus.STOPPED);
										cacheChanged = true;
										}
									}
								}

							// This runs whether or not hasItem found a record. The active row
							// becomes STREAMING or PLAYING according to the service, or PAUSED. A
							// row that is neither playing nor paused is not touched.
							if (IS_CURRENT_PLAYLIST && ACTIVE_ITEM)
								{
								if (audioService.isPlaying())
									{
									final CacheItem.CacheStatus STATUS = (audioService.isCurrentStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
									audioCacheService.setStatus(URL, STATUS);
									cacheChanged = true;
									}
								else if (audioService.isPaused())
									{
									audioCacheService.setStatus(URL, CacheItem.CacheStatus.PAUSED);
									cacheChanged = true;
									}
								}
							}
						}
					}
				else
					{
					// With no playback service bound, only the disk checks run. Playing, streaming
					// and paused statuses are left as they are until a pass runs with the service.
					final int SIZE = playlist.size();

					for (int i = 0; i < SIZE && !isCancelled(); ++i)
						{
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null)
							{
							final String URL = audioItem.uri;

							if (audioCacheService.hasItem(URL))
								{
								CacheItem item = audioCacheService.getItem(URL);

								if (item.downloaded)
									{
									if (!fileExists(audioCacheService, item.fileName))
										{
										audioCacheService.setDownloaded(URL, false);
										cacheChanged = true;
										}
									}
								else if (item.status == CacheItem.CacheStatus.DOWNLOADED)
									{
									if (fileExists(audioCacheService, item.fileName))
										{
										audioCacheService.setDownloaded(URL, true);
										}
									else
										{
										audioCacheService.setStatus(URL, CacheItem.CacheStatus.NONE);
										}
									cacheChanged = true;
									}
								}
							}
						}
					}
				}

			// False means no record was changed, which spares onPostExecute a full redraw.
			return cacheChanged;
			}

		@Override
		protected void onPostExecute(Boolean cacheChanged)
			{
			// A cancelled pass, from onStop or from a newer startCacheSync, leaves the list alone.
			// So does a pass that changed nothing.
			if (!isCancelled() && cacheChanged && recyclerView != null)
				{
				// setStatus() does not notify the adapter, so refresh the list here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					{
					adapter.notifyDataSetChanged();
					}
				}
			}

		@Override
		protected void onCancelled()
			{
			}

		}

	/**
	 * Receives the results of the LOAD, EXPAND and SAVE requests sent by requestPlaylistLoad,
	 * refreshPlaylist and savePlaylist. Each success case swaps in the playlist that the manager
	 * left in its static holder.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
		{
		public PlaylistManagerReceiver()
			{
			}

		@Override
		public void onReceive(Context context, Intent intent)
			{
			final String INTENT_ACTION = intent.getAction();
			if ("com.melrolio.HCSBBibleFreeApp.Podcast35369.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(INTENT_ACTION))
				{
				// Computed before playlist is replaced, because isSameAs() has to compare against
				// the old playlist. A service with no playlist at all also counts, so it gets the
				// freshly loaded one.
				final boolean WAS_PLAYING_THIS_PLAYLIST = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				// Read before the swap so the new playlist gets the same order that getPlayOrder
				// reports for the old one.
				final Playlist.PlayOrder CURRENT_PLAY_ORDER = getPlayOrder();

				// The playlist comes through the manager's static holder, not through the intent.
				// A null result leaves the current list and adapter as they are.
				Playlist newPlaylist = Podcast35369_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
					{
					playlist = newPlaylist;
					// Same repeat mode and play order as the playlist onCreate builds, so both
					// sources behave alike.
					playlist.repeatMode = Playlist.RepeatMode.OFF;
					playlist.playOrder = CURRENT_PLAY_ORDER;

					// Done before updateAdapter, so the first redraw already shows the service's
					// current index and player state on the new instance.
					synchronizePlaylist(playlist);

					updateAdapter();
					savePlaylist();

					// The service is moved to the new instance only when it was on the old one or
					// had none, so playback of another podcast is left alone.
					if (WAS_PLAYING_THIS_PLAYLIST)
						{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						}

					supportInvalidateOptionsMenu();
					}
				}
			else if ("com.melrolio.HCSBBibleFreeApp.Podcast35369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(INTENT_ACTION))
				{
				// No saved playlist could be used, so the playlist is expanded from scratch.
				// refreshPlaylist also starts the refresh spinner.
				refreshPlaylist();
				}
			else if ("com.melrolio.HCSBBibleFreeApp.Podcast35369.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(INTENT_ACTION))
				{
				// Same swap as PLAYLIST_LOADED but without savePlaylist, because refreshPlaylist
				// already asked the manager to save after expanding.
				final boolean WAS_PLAYING_THIS_PLAYLIST = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				final Playlist.PlayOrder CURRENT_PLAY_ORDER = getPlayOrder();

				Playlist newPlaylist = Podcast35369_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
					{
					playlist = newPlaylist;
					playlist.repeatMode = Playlist.RepeatMode.OFF;
					playlist.playOrder = CURRENT_PLAY_ORDER;

					synchronizePlaylist(playlist);

					updateAdapter();

					if (WAS_PLAYING_THIS_PLAYLIST)
						{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						}

					supportInvalidateOptionsMenu();
					}

				// Stops the spinner whether or not a playlist came back, so an empty result still
				// ends the refresh animation.
				stopRefreshAnimation();
				}
			else if ("com.melrolio.HCSBBibleFreeApp.Podcast35369.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(INTENT_ACTION))
				{
				}
			else if ("com.melrolio.HCSBBibleFreeApp.Podcast35369.PlaylistManager.broadcast.ERROR".equals(INTENT_ACTION))
				{
				final String STATUS_EXTRA = intent.getStringExtra("com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.STATUS");
				if (STATUS_EXTRA != null)
					{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING changes the UI, by ending the
					// spinner that refreshPlaylist started.
					PlaylistStatus status = PlaylistStatus.valueOf(STATUS_EXTRA);
					switch (status)
						{
						case ERROR_EXPANDING: {
								stopRefreshAnimation();
								break;
								}

						default:
							break;
						}
					}
				}
			}
		}

	/**
	 * Registered in onStart for the two ringtone service actions and removed in onStop.
	 */
	public class SetRingtoneReceiver
		extends BroadcastReceiver
		{
		public SetRingtoneReceiver()
			{
			}

		@Override
		public void onReceive(Context context, Intent intent)
			{
			final String INTENT_ACTION = intent.getAction();
			if (!"com.melrolio.HCSBBibleFreeApp.SetRingtoneService.RINGTONE_SET".equals(INTENT_ACTION))
				{
				"com.melrolio.HCSBBibleFreeApp.SetRingtoneService.ERROR".equals(INTENT_ACTION);
				}
			}
		}

	/**
	 * Request codes keep play PendingIntents apart. Two intents that differ only in extras count
	 * as equal, and with flags 0 an equal PendingIntent that already exists is returned unchanged.
	 * So each caller passes a fresh code from NotificationIdGenerator.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
		{
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
		}

	/**
	 * Builds a PLAY intent aimed at AudioService that carries everything needed to start a track.
	 * It holds the track index, the player type, this playlist's id when one exists, the manager's
	 * action prefix, an optional title and a second PendingIntent.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
		{
		Intent intent = new Intent("com.melrolio.HCSBBibleFreeApp.audio.action.PLAY", null, context, AudioService.class);

		intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.PLAYER_TYPE", 2);

		if (playlist != null)
			{
			intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.PLAYLIST_ID", playlist.id);
			}

		intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.PLAYLIST_MANAGER_PREFIX", Podcast35369_PlaylistManager.getActionPrefix());
		// The title extra is left out when the title is null or empty.
		if (title != null && !title.isEmpty())
			{
			intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.TITLE", title);
			}

		// A load request for PLAYLIST_FILE is wrapped in its own service PendingIntent, under
		// another fresh request code, and handed to the player inside the play intent.
		Intent loadIntent = Podcast35369_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);

		intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, NotificationIdGenerator.next(), loadIntent, 0));

		return intent;
		}

	/**
	 * Static, so it applies to every instance. When false the context menu hides Download and
	 * Download-and-play, but Stream and Cancel stay.
	 */
	private static boolean downloadOptionEnabled = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The list currently shown. The playlist manager broadcasts replace it, and onServiceConnected
	 * replaces it with the service's instance. CacheSyncTask reads it from its background thread.
	 */
	private Playlist playlist;
	private CacheFilter cacheStatusFilter;
	/**
	 * The only sync pass this screen tracks. startCacheSync cancels it before replacing it, and
	 * onStop cancels and clears it.
	 */
	private CacheSyncTask cacheSyncTask;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set in CacheServiceConnection.onServiceConnected and cleared in onStop. Every use outside
	 * the cache sync task checks it for null and falls back to starting AudioCacheService with an
	 * intent.
	 */
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Set in AudioServiceConnection.onServiceConnected and cleared in onDestroy. Code that needs
	 * the player checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Looked up lazily by showStatusText and showPlaybackState. onStop clears both and playItemAt
	 * clears the title view, so the next use looks them up again.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;

	/**
	 * Reset to false in onCreate and cleared again once updateAdapter or onServiceConnected acts
	 * on it. When true, track 0 starts playing as soon as both the playlist and the service are
	 * ready.
	 */
	private boolean startPlaybackOnLoad;
	/**
	 * True when the resource track types need the playlist manager to expand them. It decides
	 * between building the list in onCreate and loading it, and whether onStop and onRestart talk
	 * to the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when a refresh animation is requested before the refresh menu item exists.
	 * onCreateOptionsMenu starts the spinner later and the flag is cleared.
	 */
	private boolean startRefreshAnimationWhenReady;
	/**
	 * Keeps the refresh entry in the options menu. It is set only for expandable playlists and is
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	private boolean configRetained;
	/**
	 * Each bound flag has a bindRequested partner covering the time between bindService and
	 * onServiceConnected. onStart binds only when both are false, and onStop clears both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheBound;
	private boolean cacheBindRequested;

	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Holds the last stream URL whose remote lookup failed with error -3 or -1. isNewBadHtml
	 * compares against it so that URL is not fetched again. It is saved in the instance state.
	 */
	volatile String lastBadHtml;

	boolean showingTrackInfo;

	private boolean ringtoneAllowed = false;

	private boolean notificationAllowed = false;

	private boolean alarmAllowed = false;

	private MenuItem refreshMenuItem;

	private boolean shareEnabled = true;

	private boolean shareActionEnabled = true;

	private TextView currentTimeView;

	/**
	 * The episode whose info is being looked up. Non-null while the progress dialog's task runs.
	 * Saved as a Parcelable so onCreate knows a lookup was in progress.
	 */
	AudioItem pendingTrackItem;

	TrackInfoTask trackInfoTask;

	private boolean blinkOn = false;

	/**
	 * Values shown by the track-info dialog. They are filled by showTrackInfoDialog, read by
	 * onPrepareDialog and saved in onSaveInstanceState so a recreated dialog shows the same text.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Last text passed to showStatusText. onCreate shows it again after recreation.
	 */
	private String statusText;

	private static final String STATUS_TEXT = "StatusText";

	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String START_REFRESH_ANIMATION_WHEN_READY = "StartProgressWhenActionReady";

	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";

	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * Context menu group ids. Every entry's item id is the track index, and onContextItemSelected
	 * switches on the group to pick the action.
	 */
	private static final int SET_AS_RINGTONE_GROUP_ID = 1;
	private static final int SET_AS_NOTIFICATION_SOUND_GROUP_ID = 2;
	private static final int SET_AS_ALARM_SOUND_GROUP_ID = 3;
	private static final int SHARE_CONTEXT_MENU_GROUP_ID = 4;
	private static final int SHOW_TRACK_INFO_GROUP_ID = 6;
	private static final int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
	private static final int DOWNLOAD_GROUP_ID = 12;
	private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
	private static final int STREAM_GROUP_ID = 14;
	private static final int PLAY_GROUP_ID = 15;
	private static final int PAUSE_GROUP_ID = 16;
	private static final int STOP_GROUP_ID = 17;
	private static final int REWIND_GROUP_ID = 18;
	private static final int DELETE_GROUP_ID = 19;

	/**
	 * The shared cache file is merged in first and this podcast's file is selected next, in both
	 * onStart and onServiceConnected. PLAYLIST_FILE is where the manager loads and saves the
	 * expanded playlist.
	 */
	private static final String SHARED_CACHE_FILE = "audio_cache.dat";
	private static final String CACHE_FILE = "Podcast35369_cache.dat";
	private static final String PLAYLIST_FILE = "Podcast35369_playlist.json";

	/**
	 * -1 means not yet resolved. onCreate asks ArtworkResolver once, and the value names the
	 * fallback shared when an episode gives no text.
	 */
	int defaultArtResId = -1;

	/**
	 * Request code and track index of a ringtone request that is waiting for the write-settings or
	 * storage permission. Both are -1 when nothing is pending, and every ending of the permission
	 * flow resets them.
	 */
	private int pendingPermissionGroup = -1;
	private int pendingPermissionItem = -1;

	private int toolbarSwatch;

	private Toast toast = null;

	private int primaryColor = -536870913;
	private int primaryTextColor = -536870913;

	/** Identifier for the requestCode parameter when we request file save permission for set ringtone. */
	private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;

	/** Identifier for the requestCode parameter when we request file save permission for set notification sound. */
	private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;

	/** Identifier for the requestCode parameter when we request file save permission for set alarm sound. */
	private static final int ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;

	/** Identifier for the requestCode parameter when we request WRITE_SETTINGS permission. */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

	/**
	 * Marks that the framework is keeping state across a configuration change. Since this runs
	 * after onPause, the flag stays true until the next onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
		{
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
		}

	/**
	 * Rebuilds saved UI state, decides where the playlist comes from and loads the banner ad.
	 * Services and receivers are bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		// Kept for onStart and onStop, which register and unregister all four receivers through
		// it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		final int TITLE_RES_ID = R.string.Podcast35369_activity_title;

		setToolbarTitle(TITLE_RES_ID);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once per instance because the field starts at -1.
		if (defaultArtResId == -1)
			{
			defaultArtResId = ArtworkResolver.getArtResId(this);
			}

		boolean gettingTrackInfo = false;

		// Only a recreated activity has a bundle. Its presence also keeps onCreate from
		// recomputing the expansion flags while the manager is busy.
		if (savedInstanceState != null)
			{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

			// A saved pending item means a lookup was running when the activity was destroyed.
			// That forces a zero maximum age on the load request below.
			pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			gettingTrackInfo = (pendingTrackItem != null);

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			// A saved status text is shown again at once, so an error message outlives rotation.
			if (statusText != null)
				{
				showStatusText(statusText);
				}

			startRefreshAnimationWhenReady = savedInstanceState.getBoolean(START_REFRESH_ANIMATION_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
			}

		Intent intent = getIntent();
		if (intent != null)
			{
			// A track index to play once both the playlist and the service are ready, or -1 for
			// none. updateAdapter or onServiceConnected consumes it and resets it to -1.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
			}

		startPlaybackOnLoad = false;

		// While the manager is loading or expanding, its broadcast will supply the playlist, so
		// nothing is built here.
		if (!Podcast35369_PlaylistManager.isLoadingOrExpanding(this))
			{
			// Decided from the track-type and file resource arrays, and also used to show the
			// refresh menu entry.
			playlistExpandable = Playlist.needsExpansion(this, R.array.Podcast35369_track_types, R.array.Podcast35369_track_files);

			if (playlistExpandable)
				{
				needRefreshAction = true;

				// The load request carries a maximum age of 0 while a track-info dialog is open or
				// being fetched, and LOAD_REQUEST_INTERVAL otherwise. That interval is 24 ×
				// 3,600,000 = 86,400,000 ms.
				requestPlaylistLoad(showingTrackInfo || gettingTrackInfo ? 0 : LOAD_REQUEST_INTERVAL);
				}
			else
				{
				// Built synchronously from the four resource arrays under the same name that
				// refreshPlaylist uses, and shown at once through updateAdapter.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Podcast35369/podcast_playlist_1";

				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.setResources(this, R.array.Podcast35369_track_files, R.array.Podcast35369_track_titles, R.array.Podcast35369_track_descriptions, R.array.Podcast35369_track_types);

				resourceBuilder.advanceMode = Playlist.AdvanceType.MANUAL;

				final Playlist.PlayOrder CURRENT_PLAY_ORDER = getPlayOrder();

				resourceBuilder.playOrder = CURRENT_PLAY_ORDER;

				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;

				resourceBuilder.episodeClassName = Podcast35369_Episode.class.getName();

				playlist = resourceBuilder.build();

				updateAdapter();
				}
			}
		else
			{
			// Expansion flags are computed only on a fresh start. A recreated activity keeps the
			// values restored from its bundle.
			if (savedInstanceState == null)
				{
				playlistExpandable = Playlist.needsExpansion(this, R.array.Podcast35369_track_types, R.array.Podcast35369_track_files);

				needRefreshAction = playlistExpandable;
				}

			// The spinner is restarted because PLAYLIST_EXPANDED or ERROR_EXPANDING will stop it.
			// If the menu item does not exist yet, the request waits for onCreateOptionsMenu.
			if (Podcast35369_PlaylistManager.isExpanding(this))
				{
				startRefreshAnimation();
				}
			}

		// Volume keys adjust the music stream while this screen is in front, even when nothing is
		// playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);

		// The rotation is recorded when the display is available, leaving lastRotation at -1
		// otherwise.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			{
			lastRotation = display.getRotation();
			}
		}

	/**
	 * Builds the two managed dialogs once. Their contents are filled in onPrepareDialog each time
	 * showDialog runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
		{
		Dialog dialog;

		switch (id)
			{
			case DIALOG_TRACK_INFO: {
					LayoutInflater inflater = LayoutInflater.from(this);
					// The inflated view is kept so onPrepareDialog can fill it and
					// onSaveInstanceState can read its scroll position.
					trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

					AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
							{
							showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
						@Override
						public void onCancel(DialogInterface dialog)
							{
							showingTrackInfo = false;
							}
						});

					dialog = builder.create();
					break;
					}

			// Indeterminate progress shown while the lookup task runs. onPrepareDialog starts that
			// task, not this builder.
			case DIALOG_PROGRESS: {
					ProgressDialog progress = new ProgressDialog(this);
					dialog = progress;
					progress.setMessage(getString(R.string.getting_track_info));
					progress.setIndeterminate(true);
					// Cancelling stops the running lookup and forgets the pending item.
					// removeDialog drops the managed instance so the next request builds it fresh.
					progress.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
						@Override
						public void onCancel(DialogInterface dialog)
							{
							if (trackInfoTask != null)
								{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackItem = null;
								removeDialog(DIALOG_PROGRESS);
								}
							}

						});

					break;
					}

			default:
				dialog = super.onCreateDialog(id);
				break;
			}

		return dialog;
		}

	/**
	 * Inflates the options menu, then trims it to the current state and keeps a reference to the
	 * refresh item for the animation helpers.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		// With sharing as an action, the share entry is pinned to the toolbar with its icon.
		// Otherwise it is removed from the menu.
		if (shareActionEnabled)
			{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
				{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
					{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
		else
			{
			menu.removeItem(R.id.share);
			}

		// The refresh entry exists only for expandable playlists. A spinner request that arrived
		// before the menu existed is carried out now.
		if (needRefreshAction)
			{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startRefreshAnimationWhenReady)
				{
				startRefreshAnimation();
				}
			}
		else
			{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
			}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
		}

	@Override
	public void onDelayedAdLoad()
		{
		super.onDelayedAdLoad();

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		}

	/**
	 * Cancels any lookup so its callback cannot post a dialog into a finished activity. Unbinding
	 * already happened in onStop, so only the service reference is dropped here.
	 */
	@Override
	public void onDestroy()
		{
		if (trackInfoTask != null)
			{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
			}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		boolean handled = false;

		switch (item.getItemId())
			{
			// Works only when the service is playing this playlist and has a current index.
			// Otherwise a toast says there is no current track.
			case R.id.goto_current_track: {
					if (playlist != null && audioService != null)
						{
						final boolean IS_ACTIVE = playlist.isSameAs(audioService.getPlaylist());
						final int TRACK_INDEX = playlist.getCurrentIndex();

						if (IS_ACTIVE && TRACK_INDEX != -1)
							{
							Intent intent = new Intent(this, Podcast35369_Episode.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("TRACK_INDEX", TRACK_INDEX);

							// The episode screen gets the playlist through the manager's static
							// holder. The intent carries only the index.
							Podcast35369_PlaylistManager.setCurrentPlaylist(playlist);
							startActivity(intent);

							handled = true;

							break;
							}
						}

					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

					handled = true;

					break;
					}

			// Saves the list position and player state before the playlist is rebuilt, so
			// restoreListPosition can scroll back afterwards.
			case R.id.refresh: {
					savePlaybackState();

					refreshPlaylist();
					}

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;

				break;

			case R.id.preferences: {
					Intent prefsIntent = new Intent(this, PodcastPreferences.class);

					startActivity(prefsIntent);
					}

				handled = true;

				break;

			// Builds the share text in three steps. Example: now-playing text "Ep 5" and URI "u"
			// give listening_to formatted with "Ep 5", then " u".
			case R.id.share: {
					String text = "";

					if (audioService != null && audioService.isTrackLoaded())
						{
						String trackInfo = audioService.getNowPlayingText();
						// Now-playing text is used only when it is non-empty and differs from the
						// no_track string.
						if (trackInfo != null && trackInfo.length() > 0 && !trackInfo.equals(getString(R.string.no_track)))
							{
							text = getString(R.string.listening_to, trackInfo);
							}

						// Without a loaded track the current playlist item is described instead.
						// If there is neither, the listening_to text with the default art name is
						// used.
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
							{
							if (text.length() > 0)
								{
								text += " ";
								}
							text += audioItem.uri;
							}
						}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
						{
						text = describeTrack(playlist.getCurrentItem());
						}

					if (text.length() == 0)
						{
						text = getString(R.string.listening_to, ArtworkResolver.getArtName(this, defaultArtResId));
						}

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					startActivity(shareIntent);
					}

				handled = true;

				break;

			// The three repeat entries pass a null message to setRepeatMode, so choosing from the
			// menu shows no toast.
			case R.id.repeat_mode_off: {
					if (playlist != null)
						{
						final Playlist.RepeatMode REPEAT_MODE = Playlist.RepeatMode.OFF;

						setRepeatMode(REPEAT_MODE, null);

						handled = true;
						}
					}

				break;

			case R.id.repeat_mode_all: {
					if (playlist != null)
						{
						final Playlist.RepeatMode REPEAT_MODE = Playlist.RepeatMode.ALL_TRACKS;

						setRepeatMode(REPEAT_MODE, null);

						handled = true;
						}
					}

				break;

			case R.id.repeat_mode_single: {
					if (playlist != null)
						{
						final Playlist.RepeatMode REPEAT_MODE = Playlist.RepeatMode.ONE_TRACK;

						setRepeatMode(REPEAT_MODE, null);

						handled = true;
						}
					}

				break;

			case R.id.shuffle_mode_off: {
					final Playlist.PlayOrder PLAY_ORDER = Playlist.PlayOrder.SEQUENTIAL;
					}

				break;

			case R.id.shuffle_mode_on: {
					final Playlist.PlayOrder PLAY_ORDER = Playlist.PlayOrder.SHUFFLE;
					}

				break;

			// The stop action is asked from the service and sent to the service's own class, so
			// the intent matches whatever service instance is bound.
			case R.id.stop: {
					if (audioService != null)
						{
						final Intent STOP_INTENT = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

						startService(STOP_INTENT);
						}
					}

				handled = true;

				break;

			default:
				break;
			}

		return handled || super.onOptionsItemSelected(item);
		}

	@Override
	public boolean onContextItemSelected(MenuItem item)
		{
		// onCreateEpisodeContextMenu stores the track index as the item id. The group id then
		// picks the action.
		final int TRACK_INDEX = item.getItemId();
		if (TRACK_INDEX != -1)
			{
			switch (item.getGroupId())
				{
				// Ringtone, notification and alarm follow the same path: write-settings permission
				// first, then storage. Example: on Android 6 without write access, tapping
				// notification sound on row 7 runs requestWriteSettingsPermission(2, 7). When the
				// user returns, onActivityResult runs requestStoragePermissionForRingtone(2, 7),
				// and once granted setRingtoneFromItem(7, TYPE_NOTIFICATION) runs.
				case SET_AS_RINGTONE_GROUP_ID: {
						if (ringtoneAllowed)
							{
							if (canWriteSettings())
								{
								requestStoragePermissionForRingtone(RINGTONE_PERMISSION_REQUEST_CODE, TRACK_INDEX);
								}
							else
								{
								requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, TRACK_INDEX);
								}
							}

						break;
						}

				case SET_AS_NOTIFICATION_SOUND_GROUP_ID: {
						if (notificationAllowed)
							{
							if (canWriteSettings())
								{
								requestStoragePermissionForRingtone(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, TRACK_INDEX);
								}
							else
								{
								requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, TRACK_INDEX);
								}
							}

						break;
						}

				case SET_AS_ALARM_SOUND_GROUP_ID: {
						if (alarmAllowed)
							{
							if (canWriteSettings())
								{
								requestStoragePermissionForRingtone(ALARM_SOUND_PERMISSION_REQUEST_CODE, TRACK_INDEX);
								}
							else
								{
								requestWriteSettingsPermission(ALARM_SOUND_PERMISSION_REQUEST_CODE, TRACK_INDEX);
								}
							}

						break;
						}

				// Only records the item and shows the progress dialog. onPrepareDialog then starts
				// the matching lookup task.
				case SHOW_TRACK_INFO_GROUP_ID: {
						if (playlist != null)
							{
							AudioItem audioItem = playlist.getItem(TRACK_INDEX);
							if (audioItem != null)
								{
								pendingTrackItem = audioItem;

								showDialog(DIALOG_PROGRESS);
								}
							}

						break;
						}

				case SHARE_CONTEXT_MENU_GROUP_ID: {
						if (shareEnabled)
							{
							Intent shareIntent = null;
							if (playlist != null)
								{
								AudioItem audioItem = playlist.getItem(TRACK_INDEX);
								if (audioItem != null)
									{
									String text = describeTrack(audioItem);
									if (text.length() == 0)
										{
										text = getString(R.string.listening_to, ArtworkResolver.getArtName(this, defaultArtResId));
										}

									shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, text);
									}
								else
									{
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
									}
								}
							else
								{
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}

							if (shareIntent != null)
								{
								startActivity(shareIntent);
								}
							}

						break;
						}

				// Only for downloadable sources that are not streams. The bound cache service is
				// called directly, otherwise a DOWNLOAD intent with the same data starts it.
				case DOWNLOAD_AND_PLAY_GROUP_ID: {
						if (playlist != null)
							{
							AudioItem audioItem = playlist.getItem(TRACK_INDEX);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isStream())
								{
								// A fresh id from NotificationIdGenerator is used as the request
								// code, so each download-and-play gets its own PendingIntent
								// instead of reusing an earlier one.
								final int NOTIFICATION_ID = NotificationIdGenerator.next();

								PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, TRACK_INDEX, audioItem.title, NOTIFICATION_ID);
								if (autoPlayIntent != null)
									{
									if (audioCacheService != null)
										{
										audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
										}
									else
										{
										final Intent DOWNLOAD_INTENT = new Intent("com.melrolio.HCSBBibleFreeApp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										DOWNLOAD_INTENT.putExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI", audioItem.uri);
										DOWNLOAD_INTENT.putExtra("com.melrolio.HCSBBibleFreeApp.extra.AUTOPLAY", true);
										DOWNLOAD_INTENT.putExtra("com.melrolio.HCSBBibleFreeApp.extra.AUTOPLAY_INTENT", autoPlayIntent);
										startService(DOWNLOAD_INTENT);
										}

									getEventName();
									getActivityTitleForAnalytics();
									}
								else
									{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									}
								}
							}

						break;
						}

				// Same as download-and-play but without a play intent. The unbound path sends
				// AUTOPLAY false.
				case DOWNLOAD_GROUP_ID: {
						if (playlist != null)
							{
							AudioItem audioItem = playlist.getItem(TRACK_INDEX);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isStream())
								{
								if (audioCacheService != null)
									{
									audioCacheService.download(audioItem.uri, false);
									}
								else
									{
									final Intent DOWNLOAD_INTENT = new Intent("com.melrolio.HCSBBibleFreeApp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									DOWNLOAD_INTENT.putExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI", audioItem.uri);
									DOWNLOAD_INTENT.putExtra("com.melrolio.HCSBBibleFreeApp.extra.AUTOPLAY", false);
									startService(DOWNLOAD_INTENT);
									}
								}
							}

						break;
						}

				// Cancelling needs a bound cache service. With none, the entry does nothing.
				case CANCEL_DOWNLOAD_GROUP_ID: {
						if (playlist != null && audioCacheService != null)
							{
							AudioItem audioItem = playlist.getItem(TRACK_INDEX);
							if (audioItem != null)
								{
								audioCacheService.cancelDownload(audioItem.uri);
								}
							}

						break;
						}

				// Stream and Play both go through playItemAt, which sets the current index and
				// starts the service with any saved resume position.
				case STREAM_GROUP_ID:
				case PLAY_GROUP_ID: {
						playItemAt(TRACK_INDEX);

						getEventName();
						getActivityTitleForAnalytics();

						break;
						}

				// Pause acts only when the row is the service's current item in this playlist.
				// Otherwise the entry does nothing.
				case PAUSE_GROUP_ID: {
						if (audioService != null && playlist != null)
							{
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentItem(TRACK_INDEX))
								{
								audioService.playerType = 2;
								audioService.setPlayWhenReady(true);

								final Intent PAUSE_INTENT = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

								startService(PAUSE_INTENT);
								}
							}

						break;
						}

				case STOP_GROUP_ID: {
						if (audioService != null && playlist != null)
							{
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentItem(TRACK_INDEX))
								{
								audioService.playerType = 2;
								audioService.setPlayWhenReady(true);

								final Intent STOP_INTENT = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

								startService(STOP_INTENT);
								}
							}

						break;
						}

				// Rewinds by one of two routes. The row the service is playing is sought to 0 and
				// its saved progress cleared. Any other row only has its saved progress cleared,
				// which needs the cache service.
				case REWIND_GROUP_ID: {
						if (audioService != null && playlist != null)
							{
							boolean rewound = false;

							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentItem(TRACK_INDEX))
								{
								audioService.playerType = 2;
								audioService.setPlayWhenReady(true);

								audioService.seekTo(0);

								if (audioCacheService != null)
									{
									final String URL = playlist.getUri(TRACK_INDEX);
									audioCacheService.setProgress(URL, 0);
									}

								rewound = true;
								}
							else if (audioCacheService != null)
								{
								// No seek is needed here. Clearing the stored progress makes the
								// next play start at 0, because playItemAt reads it as the resume
								// point.
								final String URL = playlist.getUri(TRACK_INDEX);
								audioCacheService.setProgress(URL, 0);
								rewound = true;
								}

							// The rows are redrawn so the rewound episode's progress shows zero.
							if (rewound)
								{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
									{
									adapter.notifyDataSetChanged();
									}
								}
							}

						break;
						}

				// Deletes the cached file directly or through a DELETE intent. The cache service
				// then reports back with the DELETED broadcast, which shows a toast.
				case DELETE_GROUP_ID: {
						if (playlist != null)
							{
							AudioItem audioItem = playlist.getItem(TRACK_INDEX);
							if (audioItem != null)
								{
								if (audioCacheService != null)
									{
									audioCacheService.deleteCachedFile(audioItem.uri);
									}
								else
									{
									Intent intent = new Intent("com.melrolio.HCSBBibleFreeApp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.FROM_URI", audioItem.uri);
									startService(intent);
									}
								}
							}

						break;
						}

				default:
					return super.onContextItemSelected(item);
				}

			return true;
			}

		return super.onContextItemSelected(item);
		}

	/**
	 * Writes the list position and player state on every pause, so a later updateAdapter can
	 * scroll back even after the process is killed.
	 */
	@Override
	public void onPause()
		{
		super.onPause();

		savePlaybackState();

		configRetained = false;
		}

	@Override
	public void onResume()
		{
		super.onResume();
		}

	@Override
	public void onBackPressed()
		{
		super.onBackPressed();
		}

	/**
	 * Only expandable playlists react. A finished expansion (EXPANDED) is refreshed again, and a
	 * saved playlist (SAVED) is reloaded with the 24-hour maximum age. Other statuses change
	 * nothing.
	 */
	@Override
	protected void onRestart()
		{
		super.onRestart();

		if (playlistExpandable)
			{
			AdLoader.onActivityRestart();

			PlaylistStatus status = Podcast35369_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				{
				refreshPlaylist();
				}
			else if (status == PlaylistStatus.SAVED)
				{
				requestPlaylistLoad(LOAD_REQUEST_INTERVAL);
				}
			}
		}

	/**
	 * Binds both services and registers the receivers. onStop undoes every step, so the screen
	 * gets service callbacks and broadcasts only while started.
	 */
	@Override
	public void onStart()
		{
		super.onStart();

		playMode = PodcastPreferences.readPlayMode(this);

		// serviceBindRequested covers the gap between bindService and onServiceConnected, so a
		// second onStart cannot bind twice.
		if (!serviceBound && !serviceBindRequested)
			{
			serviceBindRequested = true;

			Intent intent = new Intent("com.melrolio.HCSBBibleFreeApp.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.melrolio.HCSBBibleFreeApp.extra.PLAYER_TYPE", 2);

			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}

		// The cache service is started as well as bound, so unbinding in onStop does not destroy
		// it while it still has work. BIND_IMPORTANT raises its priority while bound.
		if (!cacheBound && !cacheBindRequested)
			{
			cacheBindRequested = true;

			Intent intent = new Intent("com.melrolio.HCSBBibleFreeApp.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);

			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			}
		else if (cacheBound && audioCacheService != null)
			{
			// When the cache is still bound, the cache files are reloaded the way
			// onServiceConnected would.
			audioCacheService.loadAndMerge(SHARED_CACHE_FILE);
			audioCacheService.selectCache(CACHE_FILE);
			}

		// Each receiver field is null after onStop, so every start registers a fresh receiver
		// exactly once.
		if (cacheReceiver == null)
			{
			IntentFilter intentFilter = new IntentFilter("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.melrolio.HCSBBibleFreeApp.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				{
				localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
				}
			}

		if (audioServiceReceiver == null)
			{
			IntentFilter intentFilter = new IntentFilter("com.melrolio.HCSBBibleFreeApp.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.melrolio.HCSBBibleFreeApp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.melrolio.HCSBBibleFreeApp.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.melrolio.HCSBBibleFreeApp.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.melrolio.HCSBBibleFreeApp.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
				}
			}

		if (ringtoneReceiver == null)
			{
			IntentFilter intentFilter = new IntentFilter("com.melrolio.HCSBBibleFreeApp.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.melrolio.HCSBBibleFreeApp.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				{
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
				}
			}

		if (playlistReceiver == null)
			{
			IntentFilter intentFilter = new IntentFilter("com.melrolio.HCSBBibleFreeApp.Podcast35369.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.melrolio.HCSBBibleFreeApp.Podcast35369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.melrolio.HCSBBibleFreeApp.Podcast35369.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.melrolio.HCSBBibleFreeApp.Podcast35369.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.melrolio.HCSBBibleFreeApp.Podcast35369.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				{
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
				}
			}
		}

	/**
	 * Saves, cancels and releases in a set order. Cache and audio references are dropped before
	 * the activity becomes invisible.
	 */
	@Override
	public void onStop()
		{
		super.onStop();

		// The playlist is saved only when the manager is not already saving or expanding, so this
		// save does not overlap a running one.
		if (playlistExpandable && !Podcast35369_PlaylistManager.isSavingOrExpanding(this))
			{
			savePlaylist();
			}

		if (cacheSyncTask != null)
			{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
			}

		if (serviceBound)
			{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
			}

		// The adapter loses its cache reference before the cache service is unbound, so a redraw
		// after this point cannot read a dead service.
		EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
		if (adapter != null)
			{
			adapter.setCache(null);
			}

		// Runs while audioCacheService still holds the bound instance, because it is set to null
		// just below.
		AudioCacheService.requestSave(this, audioCacheService);

		if (cacheBound)
			{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
			}

		if (cacheReceiver != null)
			{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
			}

		if (audioServiceReceiver != null)
			{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
			}

		if (ringtoneReceiver != null)
			{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
			}

		if (playlistReceiver != null)
			{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
			}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
		}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
		{
		// A swatch of -1 is ignored and the previous toolbar colour is kept.
		if (swatchColor != -1)
			{
			toolbarSwatch = swatchColor;
			}
		}

	@Override
	protected void onUserLeaveHint()
		{
		}

	/**
	 * Writes the first fully visible row, the player state name and the current track index to
	 * this activity's private preferences, using a synchronous commit.
	 */
	private void savePlaybackState()
		{
		if (layoutManager != null)
			{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION comes back when no row is fully visible, for example with an empty list.
			// The saved index then becomes 0.
			if (position == RecyclerView.NO_POSITION)
				{
				position = 0;
				}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
				{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
					{
					editor.putInt("listIndex", position);

					if (playlist != null)
						{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
						}

					editor.commit();
					}
				}
			}
		}

	/**
	 * Scrolls to the saved row or row 0. updateAdapter calls this after every playlist change.
	 */
	private void restoreListPosition()
		{
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
			{
			int position = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				{
				layoutManager.scrollToPosition(position);
				}
			}
		}

	/**
	 * Saves the track-info state and refresh flags that onCreate reads back. The pending item is
	 * written only when a lookup is in progress.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
		{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null)
			{
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
			}

		savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);

		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		// The live scroll offset is read from the dialog only while it is showing. Otherwise the
		// stored value is kept.
		if (showingTrackInfo && trackInfoView != null)
			{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
				{
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}

		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		savedInstanceState.putBoolean(START_REFRESH_ANIMATION_WHEN_READY, startRefreshAnimationWhenReady);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);

		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		savedInstanceState.putString(STATUS_TEXT, statusText);
		}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
		{
		super.onRestoreInstanceState(savedInstanceState);
		}

	/**
	 * Fills the track-info dialog from the trackInfo fields each time it is shown, and starts the
	 * lookup each time the progress dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
		{
		super.onPrepareDialog(id, dialog);

		switch (id)
			{
			case DIALOG_TRACK_INFO: {
					// Each optional section (artist, album, year, stream stats, description) shows
					// its heading, divider and text only when its value is non-empty, and hides
					// all three otherwise.
					if (showingTrackInfo && trackInfoView != null)
						{
						TextView textView;

						textView = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (textView != null)
							{
							// A missing or empty title shows the track_has_no_title string.
							textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
							}

						View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
						View artistLineView = trackInfoView.findViewById(R.id.artist_line);
						TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
							{
							if (artistHeadingView != null)
								{
								artistHeadingView.setVisibility(View.VISIBLE);
								}
							if (artistLineView != null)
								{
								artistLineView.setVisibility(View.VISIBLE);
								}
							if (artistTextView != null)
								{
								artistTextView.setText(trackInfoArtist);
								artistTextView.setVisibility(View.VISIBLE);
								}
							}
						else
							{
							if (artistHeadingView != null)
								{
								artistHeadingView.setVisibility(View.GONE);
								}
							if (artistLineView != null)
								{
								artistLineView.setVisibility(View.GONE);
								}
							if (artistTextView != null)
								{
								artistTextView.setVisibility(View.GONE);
								}
							}

						View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
						View albumLineView = trackInfoView.findViewById(R.id.album_line);
						TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
							{
							if (albumHeadingView != null)
								{
								albumHeadingView.setVisibility(View.VISIBLE);
								}
							if (albumLineView != null)
								{
								albumLineView.setVisibility(View.VISIBLE);
								}
							if (albumTextView != null)
								{
								albumTextView.setText(trackInfoAlbum);
								albumTextView.setVisibility(View.VISIBLE);
								}
							}
						else
							{
							if (albumHeadingView != null)
								{
								albumHeadingView.setVisibility(View.GONE);
								}
							if (albumLineView != null)
								{
								albumLineView.setVisibility(View.GONE);
								}
							if (albumTextView != null)
								{
								albumTextView.setVisibility(View.GONE);
								}
							}

						View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
						View yearLineView = trackInfoView.findViewById(R.id.year_line);
						TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0)
							{
							if (yearHeadingView != null)
								{
								yearHeadingView.setVisibility(View.VISIBLE);
								}
							if (yearLineView != null)
								{
								yearLineView.setVisibility(View.VISIBLE);
								}
							if (yearTextView != null)
								{
								yearTextView.setText(trackInfoYear);
								yearTextView.setVisibility(View.VISIBLE);
								}
							}
						else
							{
							if (yearHeadingView != null)
								{
								yearHeadingView.setVisibility(View.GONE);
								}
							if (yearLineView != null)
								{
								yearLineView.setVisibility(View.GONE);
								}
							if (yearTextView != null)
								{
								yearTextView.setVisibility(View.GONE);
								}
							}

						View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
							{
							if (shoutcastHeadingView != null)
								{
								shoutcastHeadingView.setVisibility(View.VISIBLE);
								}
							if (shoutcastLineView != null)
								{
								shoutcastLineView.setVisibility(View.VISIBLE);
								}
							if (shoutcastTextView != null)
								{
								shoutcastTextView.setText(trackInfoShoutcast);
								shoutcastTextView.setVisibility(View.VISIBLE);
								}
							}
						else
							{
							if (shoutcastHeadingView != null)
								{
								shoutcastHeadingView.setVisibility(View.GONE);
								}
							if (shoutcastLineView != null)
								{
								shoutcastLineView.setVisibility(View.GONE);
								}
							if (shoutcastTextView != null)
								{
								shoutcastTextView.setVisibility(View.GONE);
								}
							}

						View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0)
							{
							if (descriptionHeadingView != null)
								{
								descriptionHeadingView.setVisibility(View.VISIBLE);
								}
							if (descriptionLineView != null)
								{
								descriptionLineView.setVisibility(View.VISIBLE);
								}
							if (descriptionTextView != null)
								{
								descriptionTextView.setText(trackInfoDescription);
								descriptionTextView.setVisibility(View.VISIBLE);

								final ScrollView SCROLLVIEW = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (SCROLLVIEW != null)
									{
									// Posting waits until the new text is laid out. Scrolling
									// earlier would be limited by the old content height and could
									// land short of trackInfoScrollY.
									SCROLLVIEW.post(new Runnable()
										{
										@Override
										public void run()
											{
											SCROLLVIEW.scrollTo(0, trackInfoScrollY);
											}
										});
									}
								}
							}
						else
							{
							if (descriptionHeadingView != null)
								{
								descriptionHeadingView.setVisibility(View.GONE);
								}
							if (descriptionLineView != null)
								{
								descriptionLineView.setVisibility(View.GONE);
								}
							if (descriptionTextView != null)
								{
								descriptionTextView.setVisibility(View.GONE);
								}
							}
						}
					break;
					}

			// Chooses a lookup by source. Streams use RemoteInfoTask, asset files AssetInfoTask,
			// and other sources UrlInfoTask. Every path ends in showTrackInfoDialog.
			case DIALOG_PROGRESS: {
					final AudioItem audioItem = pendingTrackItem;

					if (audioItem != null)
						{
						if (audioItem.source.isStream())
							{
							final String STREAM_URL = audioItem.uri;

							// A stream whose URL matches lastBadHtml skips the network and opens
							// the dialog with empty metadata.
							if (isNewBadHtml(STREAM_URL))
								{
								pendingTrackItem = audioItem;

								TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
									{
									@Override
									public void onTrackInfoLoaded(TrackMetadata metadata)
										{
										showTrackInfoDialog(audioItem, metadata);
										}

									// Only error codes -3 and -1 keep the url in lastBadHtml, so the
									// next lookup of this stream skips the network.
									@Override
									public void onFailure(String streamUrl, int error)
										{
										if (error == -3 || error == -1)
											{
											lastBadHtml = streamUrl;
											}
										}
									};

								RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
								trackInfoTask = remoteInfoTask;
								remoteInfoTask.execute(new String[] {STREAM_URL});
								}
							else
								{
								showTrackInfoDialog(audioItem, TrackMetadata.empty());
								}
							}
						else
							{
							pendingTrackItem = audioItem;

							TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
								{
								@Override
								public void onTrackInfoLoaded(TrackMetadata metadata)
									{
									showTrackInfoDialog(audioItem, metadata);
									}
								};

							// Only the asset path has to open a file descriptor here. The other
							// tasks receive their URL directly.
							if (audioItem.isAssetFile())
								{
								AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
								trackInfoTask = assetInfoTask;

								try
									{
									String assetFile = audioItem.uri;

									final String ASSETS_FOLDER = playlist.folder;

									// Example: folder "audio" and URI "ep1.mp3" open
									// "audio/ep1.mp3". A null or empty folder opens the URI as
									// given.
									if (ASSETS_FOLDER != null && !"".equals(ASSETS_FOLDER))
										{
										assetFile = ASSETS_FOLDER + "/" + assetFile;
										}

									AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetFile);

									assetInfoTask.execute(new AssetFileDescriptor[] {assetFileDescriptor});
									}
								catch(IOException ioe)
									{
									// If the asset cannot be opened, the lookup is dropped and the
									// dialog shows empty metadata, so the progress dialog still
									// closes.
									ioe.printStackTrace();

									trackInfoTask = null;
									pendingTrackItem = null;

									if (mainHandler != null)
										{
										mainHandler.post(new Runnable()
											{
											@Override
											public void run()
												{
												showTrackInfoDialog(audioItem, TrackMetadata.empty());
												}
											});
										}
									}
								}
							else
								{
								UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
								trackInfoTask = urlInfoTask;
								urlInfoTask.execute(new String[] {audioItem.uri});
								}
							}
						}
					else
						{
						// Without a pending item, for example after a cancel, the progress dialog
						// is removed. The removal is posted so it runs after the current
						// showDialog call returns.
						if (mainHandler != null)
							{
							mainHandler.post(new Runnable()
								{
								@Override
								public void run()
									{
									removeDialog(DIALOG_PROGRESS);
									}
								});
							}
						}
					break;
					}

			}
		}

	/**
	 * Shows the go-to-current-track entry with the same test the handler uses: the service is on
	 * this playlist and has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
		{
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
			{
			boolean visible = false;
			if (playlist != null && audioService != null)
				{
				final boolean IS_ACTIVE = playlist.isSameAs(audioService.getPlaylist());
				final int TRACK_INDEX = playlist.getCurrentIndex();
				if (IS_ACTIVE && TRACK_INDEX != -1)
					{
					visible = true;
					}
				}
			item.setVisible(visible);
			}

		return super.onPrepareOptionsMenu(menu);
		}

	/**
	 * Builds share text from an episode's title, artist, album and date, then the URI. Example:
	 * title "Ep 1", artist "X", album "Y", URI "u" give "Ep 1 (X, Y) u". With no title only the
	 * URI is used, and with neither the text is empty. Every result is wrapped in the listening_to
	 * string.
	 */
	private String describeTrack(AudioItem audioItem)
		{
		String description = "";

		if (audioItem != null)
			{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
				{
				final String ARTIST = audioItem.artist, ALBUM = audioItem.album, DATE = audioItem.pubDate;

				final boolean HAS_ARTIST = (ARTIST != null && ARTIST.length() > 0);
				final boolean HAS_ALBUM = (ALBUM != null && ALBUM.length() > 0);
				final boolean HAS_DATE = (DATE != null && DATE.length() > 0);

				// The parenthesised part appears only when at least one detail exists. Details are
				// joined with ", " in the order artist, album, date.
				if (HAS_ARTIST || HAS_ALBUM || HAS_DATE)
					{
					String details = title + " (";

					if (HAS_ARTIST)
						{
						details += ARTIST;

						if (HAS_ALBUM)
							{
							details += ", " + ALBUM;
							}

						if (HAS_DATE)
							{
							Date date = DateParser.parse(DATE);

							details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					else if (HAS_ALBUM)
						{
						details += ALBUM;

						if (HAS_DATE)
							{
							Date date = DateParser.parse(DATE);

							details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					else if (HAS_DATE)
						{
						Date date = DateParser.parse(DATE);

						details += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}

					title = details + ")";
					}

				// The URI is appended after a space, so shared text still identifies the episode
				// when the title is ambiguous.
				description = (title.length() > 0 ? title + " " : title) + audioItem.uri;
				}
			else
				{
				String url = audioItem.uri;
				if (url != null && url.length() > 0)
					{
					description = audioItem.uri;
					}
				}
			}

		return getString(R.string.listening_to, description);
		}

	/**
	 * Records the pending request, then acts at once if storage permission is already granted.
	 * Otherwise it asks the system, first showing the rationale when required. The answer arrives
	 * in onRequestPermissionsResult under the same request code.
	 */
	private void requestStoragePermissionForRingtone(final int requestCode, final int trackIndex)
		{
		pendingPermissionGroup = requestCode;
		pendingPermissionItem = trackIndex;

		// Without the permission this method does not set anything. onRequestPermissionsResult
		// finishes the job using pendingPermissionItem.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
					{
					@Override
					public void onClick(DialogInterface dlg, int which)
						{
						switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								// User wants to grant the permission
								ActivityCompat.requestPermissions(Podcast35369.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionGroup = -1;
								pendingPermissionItem = -1;
								break;
							}
						}
					};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
					{
					@Override
					public void onCancel(DialogInterface dlg)
						{
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
						}
					};

				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
				}
			else
				{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				}

			// Callback handles setting ringtone.
			}
		else
			{
			// The request code maps to a RingtoneManager type: 1 ringtone, 2 notification, 3
			// alarm. Any other code does nothing, and the pending state is cleared either way.
			switch (requestCode)
				{
				case RINGTONE_PERMISSION_REQUEST_CODE: {
						setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
						break;
						}

				case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE: {
						setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
						break;
						}

				case ALARM_SOUND_PERMISSION_REQUEST_CODE: {
						setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
						break;
						}

				default:
					break;
				}

			pendingPermissionGroup = -1;
			pendingPermissionItem = -1;
			}
		}

	/**
	 * Checks in order for mounted storage, a playlist, a valid index, a non-stream source and, for
	 * ringtones, telephony. The first failure shows a toast and stops. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setRingtoneFromItem(int trackIndex, int ringtoneType)
		{
		if (isExternalStorageMounted())
			{
			if (playlist != null)
				{
				AudioItem audioItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
				if (audioItem != null)
					{
					if (audioItem.source.isStream())
						{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
						}

					// Only ringtones need telephony. Notification and alarm sounds are allowed on
					// devices without a phone.
					if (!isCellularDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
						}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.melrolio.HCSBBibleFreeApp.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.melrolio.HCSBBibleFreeApp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.melrolio.HCSBBibleFreeApp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
					}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
				}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
			}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}

	/**
	 * Maps the three RingtoneManager types to their display strings for the toasts. Any other type
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
		{
		int resId;

		if (ringtoneType != RingtoneManager.TYPE_ALARM)
			{
			switch (ringtoneType)
				{
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;

				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;

				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
				}
			}
		else
			{
			resId = R.string.alarm_sound;
			}

		return getString(resId);
		}

	/**
	 * Only the first grant result is checked. A denial or an empty result array falls through
	 * without action.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
		switch (requestCode)
			{
			case RINGTONE_PERMISSION_REQUEST_CODE: {
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
						{
						setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
						}

					break;
					}

			case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE: {
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
						{
						setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
						}

					break;
					}

			case ALARM_SOUND_PERMISSION_REQUEST_CODE: {
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
						{
						setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
						}

					break;
					}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}

		// The pending request is cleared after every result, whether granted or not, so a late
		// dialog callback cannot reuse it.
		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
		}

	/**
	 * The result code from the system settings screen is ignored. canWriteSettings is checked
	 * again instead, and the storage step follows only when a request is still pending.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE)
			{
			if (canWriteSettings())
				{
				if (pendingPermissionGroup != -1 && pendingPermissionItem != -1)
					{
					requestStoragePermissionForRingtone(pendingPermissionGroup, pendingPermissionItem);
					}
				}
			else
				{
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
				}
			}

		super.onActivityResult(requestCode, resultCode, data);
		}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
		{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
		}

	/**
	 * False for a null URL and for the URL that last failed, so neither is fetched remotely.
	 */
	private boolean isNewBadHtml(String url)
		{
		return (url != null && !url.equals(lastBadHtml));
		}

	/**
	 * Stores the pending request and asks the user to open the system write-settings screen. The
	 * return comes through onActivityResult with WRITE_SETTINGS_PERMISSION_REQUEST_CODE.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
		{
		pendingPermissionGroup = requestCode;
		pendingPermissionItem = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
			@Override
			public void onClick(DialogInterface dlg, int which)
				{
				switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						// User wants to grant the permission
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The data URI names this app's package, so the settings screen opens on
						// its own entry.
						intent.setData(Uri.parse("package:com.melrolio.HCSBBibleFreeApp"));
						startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
						break;
					}
				}
			};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
			@Override
			public void onCancel(DialogInterface dlg)
				{
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
				}
			};

		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
		}

	/**
	 * Connection for the cache service. It wires the service into the adapter and starts the first
	 * sync pass once bound.
	 */
	private class CacheServiceConnection
		implements ServiceConnection
		{
		public CacheServiceConnection()
			{
			}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
			{
			// The binder is expected to be a ServiceBinder whose serviceReference holds the
			// service.
			audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;

			// The shared cache is merged in before this podcast's cache is selected, the same
			// order onStart uses.
			audioCacheService.loadAndMerge(SHARED_CACHE_FILE);
			audioCacheService.selectCache(CACHE_FILE);

			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
				{
				audioService.setPlayWhenReady(true);
				}

			// The adapter may not exist yet when the playlist is still loading. updateAdapter
			// passes the cache on when it creates or updates the adapter.
			EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
			if (adapter != null)
				{
				adapter.setCache(audioCacheService);
				}

			startCacheSync();
			}

		/**
		 * Called when the cache service crashes or its process is terminated.
		 * This does not remove the ServiceConnection itself.
		 */
		@Override
		public void onServiceDisconnected(ComponentName name)
			{
			// The adapter loses its cache so rows stop reading records from the crashed service
			// until it reconnects.
			cacheBound = false;
			cacheStatusFilter = null;

			EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
			if (adapter != null)
				{
				adapter.setCache(null);
				}
			}
		}

	/**
	 * Connection for the playback service. It reconciles the screen's playlist with the service's
	 * and then runs any pending auto-play.
	 */
	private class AudioServiceConnection
		implements ServiceConnection
		{
		public AudioServiceConnection()
			{
			}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
			{
			// serviceBound replaces the pending bind request. onStop uses it to decide whether to
			// unbind.
			audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			if (playlist != null && audioService != null)
				{
				Playlist activePlaylist = audioService.getPlaylist();
				// A service with a non-empty playlist keeps it. If it is the same playlist, the
				// screen adopts the service's instance so its current index and player state match
				// what is playing. A different playlist is left alone.
				if (activePlaylist != null && activePlaylist.size() != 0)
					{
					if (playlist.isSameAs(activePlaylist))
						{
						playlist = activePlaylist;
						audioService.playerType = 2;
						audioService.setPlayWhenReady(true);

						EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
						if (adapter != null)
							{
							adapter.setPlaylist(activePlaylist);
							}
						}
					}
				else
					{
					// A service with no playlist, or an empty one, is given this screen's
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setPlayWhenReady(true);
					}

				startCacheSync();

				if (audioService.isPlaying() && isPlaylistActive())
					{
					showPlaybackState(AudioService.PlaybackState.Playing.name());
					}

				// An AutoPlayTrack index from the launch intent wins over startPlaybackOnLoad.
				// Either is used once and then reset.
				if (autoPlayTrack >= 0)
					{
					playItemAt(autoPlayTrack);

					autoPlayTrack = -1;
					startPlaybackOnLoad = false;
					}
				else if (startPlaybackOnLoad)
					{
					playItemAt(0);

					startPlaybackOnLoad = false;
					}
				}

			supportInvalidateOptionsMenu();
			}

		/**
		 * Called when the audio service crashes or its process is terminated.
		 * This does not remove the ServiceConnection itself.
		 */
		@Override
		public void onServiceDisconnected(ComponentName name)
			{
			// Only serviceBound is cleared. The reference and the bind request stay as they are
			// until onStop.
			serviceBound = false;
			}
		}

	/**
	 * Handles the transport buttons by sending the service its own actions. The prev and next
	 * buttons fall back to moving the playlist's cursor when the service is on another playlist.
	 */
	@Override
	public void onClick(View view)
		{
		if (view != null)
			{
			final int VIEW_ID = view.getId();

			// Play hands this playlist to the service and plays its current index, or index 0 when
			// there is no playlist.
			if (VIEW_ID == R.id.play)
				{
				if (audioService != null)
					{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					final Intent PLAY_INTENT = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					final int TRACK_INDEX = (playlist != null ? playlist.getCurrentIndex() : 0);
					PLAY_INTENT.putExtra("com.melrolio.HCSBBibleFreeApp.extra.TRACK_INDEX", TRACK_INDEX);
					PLAY_INTENT.putExtra("com.melrolio.HCSBBibleFreeApp.extra.PLAYER_TYPE", 2);

					startService(PLAY_INTENT);

					getEventName();
					getActivityTitleForAnalytics();
					}
				}
			else if (VIEW_ID == R.id.pause)
				{
				if (audioService != null)
					{
					final Intent PAUSE_INTENT = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(PAUSE_INTENT);
					}
				}
			else if (VIEW_ID == R.id.stop)
				{
				if (audioService != null)
					{
					final Intent STOP_INTENT = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(STOP_INTENT);
					}
				}
			else if (VIEW_ID == R.id.prev)
				{
				// Previous and next go to the service only when it is playing this playlist.
				// Otherwise the local playlist cursor moves and the list is redrawn.
				if (isPlaylistActive())
					{
					final Intent PREVIOUS_INTENT = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

					startService(PREVIOUS_INTENT);
					}
				else if (playlist != null)
					{
					playlist.moveToPrevious();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						{
						adapter.notifyDataSetChanged();
						}
					}
				else
					{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			else if (VIEW_ID == R.id.next)
				{
				if (isPlaylistActive())
					{
					final Intent NEXT_INTENT = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

					startService(NEXT_INTENT);
					}
				else if (playlist != null)
					{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						{
						adapter.notifyDataSetChanged();
						}
					}
				else
					{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			else if (VIEW_ID == R.id.indicator_shuffle)
				{
				if (getPlayOrder() == Playlist.PlayOrder.SEQUENTIAL)
					{
					final Playlist.PlayOrder PLAY_ORDER = Playlist.PlayOrder.SHUFFLE;

					getString(R.string.audio_shuffle_is_on);
					}
				else
					{
					final Playlist.PlayOrder PLAY_ORDER = Playlist.PlayOrder.SEQUENTIAL;

					getString(R.string.audio_shuffle_is_off);
					}
				}
			else if (VIEW_ID == R.id.indicator_repeat)
				{
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing
				// a toast for the new mode. A missing playlist counts as OFF.
				final Playlist.RepeatMode CURRENT_REPEAT_MODE = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);

				switch (CURRENT_REPEAT_MODE)
					{
					case OFF: {
							final Playlist.RepeatMode REPEAT_MODE = Playlist.RepeatMode.ONE_TRACK;
							setRepeatMode(REPEAT_MODE, getString(R.string.repeating_current_song));
							}

						break;

					case ONE_TRACK: {
							final Playlist.RepeatMode REPEAT_MODE = Playlist.RepeatMode.ALL_TRACKS;
							setRepeatMode(REPEAT_MODE, getString(R.string.repeating_all_songs));
							}

						break;

					case ALL_TRACKS: {
							final Playlist.RepeatMode REPEAT_MODE = Playlist.RepeatMode.OFF;
							setRepeatMode(REPEAT_MODE, getString(R.string.repeat_is_off));
							}

						break;

					default:
						break;
					}
				}
			}
		}

	/**
	 * Negative indexes are ignored. The playlist goes through the manager's static holder, and the
	 * episode intent is handed to AdIntentListener together with the interstitial ad.
	 */
	@Override
	public void onEpisodeClick(int index)
		{
		if (index >= 0)
			{
			final Intent intent = new Intent(this, Podcast35369_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);

			Podcast35369_PlaylistManager.setCurrentPlaylist(playlist);

			AdLoader.showInterstitial(this, new AdIntentListener(this, intent));
			}
		}

	/**
	 * Builds the long-press menu. Every entry's item id is trackIndex and its group is the action,
	 * the pairing onContextItemSelected relies on. Invalid indexes and a missing playlist give an
	 * empty menu.
	 */
	@Override
	public void onCreateEpisodeContextMenu(ContextMenu menu, int trackIndex)
		{
		if (playlist != null && playlist.isValidIndex(trackIndex))
			{
			final AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
				{
				menu.setHeaderTitle(audioItem.title);
				}
			else
				{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

			// Only Share appears without the cache service, because every other entry needs cache
			// status.
			if (audioCacheService != null)
				{
				// Remote downloadable episodes that are not cached get the download and stream
				// entries. Local, cached or non-downloadable episodes use the else branch with
				// Play and Delete.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocalFile() && !audioCacheService.isCached(audioItem.uri))
					{
					if (downloadOptionEnabled)
						{
						final String URL = audioItem.uri;
						CacheItem.CacheStatus currentStatus;
						// Download is offered unless the status is QUEUED, DOWNLOADING, DOWNLOADED
						// or PLAYING. Example: a STREAMING episode may still be downloaded, but
						// Download-and-play is hidden.
						boolean canDownload = (audioCacheService != null && (currentStatus = audioCacheService.getStatus(URL)) != CacheItem.CacheStatus.QUEUED && currentStatus != CacheItem.CacheStatus.DOWNLOADING && currentStatus != CacheItem.CacheStatus.DOWNLOADED && currentStatus != CacheItem.CacheStatus.PLAYING);

						if (canDownload)
							{
							if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING)
								{
								menu.add(DOWNLOAD_AND_PLAY_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_download_and_play);
								}
							menu.add(DOWNLOAD_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_download);
							}
						}

					final String URL = audioItem.uri;
					// Cancel appears only while the status is DOWNLOADING.
					boolean isDownloading = (audioCacheService != null && audioCacheService.getStatus(URL) == CacheItem.CacheStatus.DOWNLOADING);
					if (isDownloading)
						{
						menu.add(CANCEL_DOWNLOAD_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_cancel_download);
						}

					CacheItem.CacheStatus currentStatus;
					// Stream is offered unless the status is STREAMING, DOWNLOADING, DOWNLOADED or
					// PLAYING.
					boolean canStream = (audioCacheService != null && (currentStatus = audioCacheService.getStatus(URL)) != CacheItem.CacheStatus.STREAMING && currentStatus != CacheItem.CacheStatus.DOWNLOADING && currentStatus != CacheItem.CacheStatus.DOWNLOADED && currentStatus != CacheItem.CacheStatus.PLAYING);
					if (canStream)
						{
						menu.add(STREAM_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_stream);
						}

					// Pause, stop and rewind depend on whether the service is playing this
					// playlist and this row is its current item.
					boolean isThisService = (audioService != null && playlist.isSameAs(audioService.getPlaylist()));
					boolean isThisItem = (isThisService && playlist.isCurrentItem(trackIndex));

					if (isThisItem && audioService.isPlaying())
						{
						menu.add(PAUSE_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_pause);
						}

					// Stop appears for a playing or paused row, plus Rewind when its position is
					// past 0. Other rows get Rewind only when saved progress is above 0.
					if (isThisItem && (audioService.isPlaying() || audioService.isPaused()))
						{
						menu.add(STOP_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							{
							menu.add(REWIND_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_rewind);
							}
						}
					else if (audioCacheService.getProgress(audioItem.uri) > 0)
						{
						// Saved progress comes from the cache record. playItemAt uses the same
						// value as the resume point.
						menu.add(REWIND_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
				else
					{
					// In this branch the row's state comes from the playlist's stored playerState,
					// not from a live query of the service.
					boolean isThisService = (audioService != null && playlist.isSameAs(audioService.getPlaylist()));

					boolean isThisItem = (isThisService && playlist.isCurrentItem(trackIndex));

					// Play is hidden only for the current row while it is playing. Pause shows
					// while playing or preparing, and Stop whenever the state is not Stopped.
					AudioService.PlaybackState playerState = playlist.playerState;

					if (!isThisItem || playerState != AudioService.PlaybackState.Playing)
						{
						menu.add(PLAY_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_play);
						}

					if (isThisItem)
						{
						if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing)
							{
							menu.add(PAUSE_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_pause);
							}

						if (playerState != AudioService.PlaybackState.Stopped)
							{
							menu.add(STOP_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_stop);
							}

						if (audioService != null && audioService.getPosition() > 0)
							{
							menu.add(REWIND_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_rewind);
							}
						}
					else if (audioCacheService.getProgress(audioItem.uri) > 0)
						{
						menu.add(REWIND_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_rewind);
						}

					// Delete is offered only for episodes whose file is in the cache.
					if (audioItem != null && audioCacheService.isCached(audioItem.uri))
						{
						menu.add(DELETE_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_delete);
						}
					}
				// Track info is added inside the cache-bound block, after every playback entry.
				menu.add(SHOW_TRACK_INFO_GROUP_ID, trackIndex, 0, R.string.track_info_dialog_title);
				}

			// Share is added last and is also shown when the cache service is not bound.
			if (shareEnabled)
				{
				menu.add(SHARE_CONTEXT_MENU_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}

	/**
	 * Before Android 6 (M) settings writes need no runtime grant, so the result is always true
	 * there.
	 */
	private boolean canWriteSettings()
		{
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
			canWriteSettings = Settings.System.canWrite(this);
			}

		return canWriteSettings;
		}

	/**
	 * A missing TelephonyManager counts as cellular. Only a phone type of PHONE_TYPE_NONE blocks
	 * setting a ringtone.
	 */
	private boolean isCellularDevice()
		{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

	/**
	 * Only the MEDIA_MOUNTED state counts. Read-only or absent storage blocks setting a ringtone.
	 */
	private static boolean isExternalStorageMounted()
		{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		}

	@Override
	protected String getActivityTypeForAnalytics()
		{
		return "Podcast";
		}

	@Override
	protected String getActivityTitleForAnalytics()
		{
		return getString(R.string.Podcast35369_activity_title);
		}

	/**
	 * Gives "podcast_event".
	 */
	private static String getEventName()
		{
		return "Podcast".toLowerCase() + "_event";
		}

	@Override
	protected boolean isDetailActivity()
		{
		return false;
		}

	@Override
	protected boolean isToolbarEnabled()
		{
		return true;
		}

	@Override
	public String[] getParentClassNamesArray()
		{
		return getResources().getStringArray(R.array.activity_000_classes);
		}

	@Override
	protected boolean isParentReachable()
		{
		return parentChecker.isReachable(this, "material");
		}

	@Override
	protected void setContentView()
		{
		setContentView(R.layout.audio_main);
		}

	@Override
	protected boolean getHandleCustomWindowColor()
		{
		return false;
		}

	/**
	 * Equals 86,400,000 ms. It is the maximum age for load requests from onCreate and onRestart.
	 */
	private static final long LOAD_REQUEST_INTERVAL = 24 * DateUtils.HOUR_IN_MILLIS;
	private int lastRotation = -1;

	private int autoPlayTrack = -1;
	/**
	 * Created with the activity on the main thread, so posted runnables, including those from
	 * lookup callbacks, run on the main thread.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Asks the manager to load PLAYLIST_FILE with the given maximum age. The answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void requestPlaylistLoad(long maxAgeMillis)
		{
		Intent intent = new Intent("com.melrolio.HCSBBibleFreeApp.Podcast35369.PlaylistManager.action.LOAD", null, this, Podcast35369_PlaylistManager.class);
		intent.putExtra("com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
		}

	/**
	 * Starts a full expansion of the playlist from its resource arrays. The manager answers with
	 * PLAYLIST_EXPANDED or an ERROR broadcast, and both stop the spinner.
	 */
	private void refreshPlaylist()
		{
		Intent intent = new Intent("com.melrolio.HCSBBibleFreeApp.Podcast35369.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast35369_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Podcast35369/podcast_playlist_1";
		playlistBuilder.advanceMode = Playlist.AdvanceType.MANUAL;
		playlistBuilder.playOrder = getPlayOrder();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.episodeClassName = Podcast35369_Episode.class.getName();
		// An empty playlist carrying the name, order, repeat mode and episode class is placed in
		// the holder first, so the expanded result takes those settings from it.
		Podcast35369_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast35369_track_files);
		intent.putExtra("com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast35369_track_titles);
		intent.putExtra("com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast35369_track_descriptions);
		intent.putExtra("com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast35369_track_types);
		intent.putExtra("com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// Asks the manager to save the expanded result itself, which is why the EXPANDED handler
		// does not call savePlaylist.
		intent.putExtra("com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
		}

	/**
	 * The playlist goes through the static holder before the SAVE request, because the intent
	 * carries only the file name.
	 */
	private void savePlaylist()
		{
		Intent intent = new Intent("com.melrolio.HCSBBibleFreeApp.Podcast35369.PlaylistManager.action.SAVE", null, this, Podcast35369_PlaylistManager.class);
		intent.putExtra("com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Podcast35369_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
		}

	/**
	 * Creates the adapter on first use and afterwards swaps in the current playlist. Then it
	 * restores the scroll position and starts any pending auto-play.
	 */
	private void updateAdapter()
		{
		if (recyclerView == null)
			{
			return;
			}

		// The first adapter gets the cache service as it is now, possibly null. Later calls pass
		// the cache only when it is bound, so an attached cache is never replaced by null here.
		if (recyclerView.getAdapter() == null)
			{
			recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast35369));
			}
		else
			{
			EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
			if (adapter != null)
				{
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
					{
					adapter.setCache(audioCacheService);
					}
				}
			}

		restoreListPosition();

		// Auto-play runs only when both the playlist and the service exist. Otherwise the request
		// stays for onServiceConnected.
		if (playlist != null && audioService != null)
			{
			if (autoPlayTrack >= 0)
				{
				final boolean IS_ACTIVE = playlist.isSameAs(audioService.getPlaylist());
				// Reads as stopped, or paused on another playlist. Example: paused on this
				// playlist starts nothing, so the user's paused episode is not replaced.
				if (audioService.isStopped() || audioService.isPaused() && !IS_ACTIVE)
					{
					playItemAt(autoPlayTrack);
					}
				autoPlayTrack = -1;
				}
			else
				{
				if (!startPlaybackOnLoad)
					{
					// Nothing is pending, so the method ends here.
					return;
					}

				final boolean IS_ACTIVE = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !IS_ACTIVE)
					{
					playItemAt(0);
					}
				}

			startPlaybackOnLoad = false;
			}
		}

	/**
	 * Callers take this order for playlists they build or load here, which gives every playlist
	 * created by this screen the same order.
	 */
	private Playlist.PlayOrder getPlayOrder()
		{
		Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
		if (playOrder == null)
			{
			if (playlist != null)
				{
				playOrder = playlist.playOrder;
				}
			else if (audioService != null)
				{
				playOrder = audioService.getPlayOrder();
				}
			else
				{
				playOrder = Playlist.PlayOrder.SEQUENTIAL;
				}
			}
		return playOrder;
		}

	/**
	 * Applies the repeat mode to the service and to the playlist, saves its name under REPEAT_MODE
	 * in a named preferences file and, when a message is given, shows it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
		{
		if (audioService != null)
			{
			audioService.setRepeatMode(repeatMode);
			}

		if (playlist != null)
			{
			playlist.repeatMode = repeatMode;
			}

		SharedPreferences preferences = getSharedPreferences("com.melrolio.HCSBBibleFreeApp.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null)
			{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
				{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
				}
			}

		if (message != null && message.length() > 0)
			{
			// One toast is created and reused, so quick taps on the repeat button replace the text
			// instead of stacking toasts.
			if (toast == null)
				{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

			if (toast != null)
				{
				toast.setText(message);
				toast.show();
				}
			}
		}

	/** Carries the audio service's current track and player state over to a newly loaded playlist. */
	private void synchronizePlaylist(Playlist newPlaylist)
		{
		// Without a service or a new playlist nothing is synced. Without an old playlist only the
		// service is switched to the new one.
		if (audioService != null && newPlaylist != null)
			{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
				{
				Playlist.refreshState();

				// When the service's playlist is not the screen's current one but matches the new
				// one, the current item is located in the new list. A service on an unrelated
				// playlist returns early and is left alone.
				if (!oldPlaylist.sameAs(playlist))
					{
					if (!oldPlaylist.isSameAs(newPlaylist))
						{
						return;
						}

					// The old index is kept if it still points at the service's current item.
					// Otherwise the item is found in the new list by identity, then by URI, and -1
					// is used when it is absent.
					int position = oldPlaylist.getCurrentIndex();
					if (position == -1 || !AudioItem.areSameItems(oldPlaylist.getItem(position), audioService.getCurrentItem()))
						{
						final AudioItem CURRENT_ITEM = audioService.getCurrentItem();
						if (CURRENT_ITEM != null)
							{
							position = newPlaylist.indexOf(CURRENT_ITEM);
							if (position == -1)
								{
								position = newPlaylist.indexOfUri(CURRENT_ITEM.uri);
								}
							}
						else
							{
							position = -1;
							}
						}

					// Example: the service is on an item that moved from index 4 to index 5.
					// indexOf gives 5 and the new list's current index becomes 5. An index of -1
					// leaves it unchanged.
					if (newPlaylist.isValidIndex(position))
						{
						newPlaylist.setCurrentIndex(position);
						}
					}

				// The player state is copied in every case that reaches here, so rows show playing
				// or paused correctly after the swap.
				newPlaylist.playerState = audioService.getPlayerState();
				}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
			}
		}

	/**
	 * Called when either service connects and when a cache file finishes loading, so each of these
	 * events triggers a fresh reconciliation.
	 */
	private void startCacheSync()
		{
		// The pass before is cancelled, so onStop's cancel reaches the only one left.
		if (cacheSyncTask != null)
			{
			cacheSyncTask.cancel(true);
			}
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null)
			{
			cacheSyncTask.execute();
			}
		}

	/**
	 * False when there is no service or the path is null or empty. Otherwise the cache service
	 * maps the stored file name to a local path that is checked on disk.
	 */
	private boolean fileExists(AudioCacheService audioCacheService, String path)
		{
		return (audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getLocalPath(path)).exists());
		}

	private void startRefreshAnimation()
		{
		boolean startWhenReady;
		// Without the menu item, startRefreshAnimationWhenReady stays true so onCreateOptionsMenu
		// starts the spinner once the item exists.
		if (refreshMenuItem != null)
			{
			// Expanding the refresh item's action view shows the animation until
			// stopRefreshAnimation collapses it.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
			}
		else
			{
			startWhenReady = true;
			}
		startRefreshAnimationWhenReady = startWhenReady;
		}

	/**
	 * Also clears the pending flag, so a later onCreateOptionsMenu does not restart a spinner that
	 * has already been stopped.
	 */
	private void stopRefreshAnimation()
		{
		if (refreshMenuItem != null)
			{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}
		startRefreshAnimationWhenReady = false;
		}

	/**
	 * May be called from a lookup callback. Task and pending item are cleared at once, and the
	 * dialog work is posted to the main thread.
	 */
	private void showTrackInfoDialog(final AudioItem audioItem, final TrackMetadata metadata)
		{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (mainHandler != null)
			{
			mainHandler.post(new Runnable()
				{
				@Override
				public void run()
					{
					removeDialog(DIALOG_PROGRESS);

					String shoutcast;

					// Non-null metadata other than TrackMetadata.empty(), compared with !=, adds
					// the song title and stream statistics. Otherwise only the episode title is
					// shown.
					if (metadata != null && metadata != TrackMetadata.empty())
						{
						String separator = System.getProperty("line.separator");

						// Example: episode title "Ep 1" and song title "Song" give "Ep 1", two
						// line separators, then "Song". An empty song title leaves just "Ep 1".
						trackInfoTitle = (metadata.getSongTitle().length() > 0 ? audioItem.title + separator + separator + metadata.getSongTitle() : audioItem.title);
						// A non-zero status shows the online string, zero the offline one. Four
						// more lines give current and unique listeners, peak listeners, maximum
						// listeners and bitrate.
						shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator + getString(R.string.metadata_bitrate, metadata.bitrate);
						}
					else
						{
						trackInfoTitle = audioItem.title;
						shoutcast = "";
						}

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are emptied so onPrepareDialog hides those sections
					// for this lookup.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					// A new dialog opens at the top. onSaveInstanceState overwrites this value
					// while the dialog is showing.
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(audioItem.uri);
					}
				});
			}
		}

	/**
	 * Remembers the text for onSaveInstanceState and looks up the title view again whenever the
	 * cached reference was cleared.
	 */
	private void showStatusText(String text)
		{
		statusText = text;
		if (trackTitleView == null)
			{
			trackTitleView = (TextView)findViewById(R.id.track_title);
			}
		if (trackTitleView != null)
			{
			trackTitleView.setText(text);
			}
		}

	/**
	 * The view is looked up lazily and the text is ignored while the layout has no time view.
	 */
	private void showCurrentTime(String text)
		{
		if (currentTimeView == null)
			{
			currentTimeView = (TextView)findViewById(R.id.time_current);
			}
		if (currentTimeView != null)
			{
			currentTimeView.setText(text);
			}
		}

	/**
	 * Shows the service's state in the transport bar as the episode screen does: the time blinks
	 * unless paused, the seek bar follows the playing track on the service's duration and goes
	 * back to 0 once stopped.
	 */
	private void showPlaybackState(String state)
		{
		if (seekBar == null)
			{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
			}

		// A paused player shows a steady, visible time. Every other state starts the blink.
		if (AudioService.PlaybackState.Paused.name().equals(state))
			{
			blinkScheduler.stop();
			if (currentTimeView != null)
				{
				currentTimeView.setVisibility(View.VISIBLE);
				}
			}
		else
			{
			blinkScheduler.start();
			}

		// Callers reach this only with a bound service, so reading the duration is guarded.
		// progressUpdater then follows the position once a second.
		if (seekBar != null && AudioService.PlaybackState.Playing.name().equals(state))
			{
			seekBar.setMax(audioService.getDuration());
			seekBar.post(progressUpdater);
			}
		else if (seekBar != null && AudioService.PlaybackState.Stopped.name().equals(state))
			{
			seekBar.setProgress(0);
			showCurrentTime("0:00");
			}
		}

	/**
	 * True only when both service and playlist exist and the service's playlist isSameAs this one.
	 * Receivers and transport buttons use it as their gate.
	 */
	private boolean isPlaylistActive()
		{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
		}

	/**
	 * Sets the current index even without a service, then starts playback when both the adapter
	 * row and the service exist.
	 */
	private void playItemAt(final int index)
		{
		if (playlist != null)
			{
			playlist.setCurrentIndex(index);
			}

		EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
		// The row comes from the adapter's playlist, so an index beyond it gives null and no play
		// intent is sent.
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);
		if (item != null && audioService != null)
			{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlayWhenReady(true);

			final Intent PLAY_INTENT = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			PLAY_INTENT.putExtra("com.melrolio.HCSBBibleFreeApp.extra.TRACK_INDEX", index);

			if (audioCacheService != null)
				{
				// A saved position of 0 or more is sent as SEEK_TO. Example: 90,000 ms resumes at
				// 1:30.
				final int SEEK_POSITION_MSECS = audioCacheService.getProgress(item.uri);
				if (SEEK_POSITION_MSECS >= 0)
					{
					PLAY_INTENT.putExtra("com.melrolio.HCSBBibleFreeApp.extra.SEEK_TO", SEEK_POSITION_MSECS);
					}
				}

			startService(PLAY_INTENT);

			// The title view is cleared so the next showStatusText looks it up again.
			trackTitleView = null;

			// A play request while unbound also binds, with the play intent, so the service
			// connects and its callbacks reach this screen.
			if (!serviceBound)
				{
				serviceBindRequested = true;

				bindService(PLAY_INTENT, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}

	/**
	 * Updates the seek bar and time text from the service's position and reposts itself every 1000
	 * ms while the service is playing. A paused or stopped player ends the loop until the next
	 * Playing state posts it again.
	 */
	private Runnable progressUpdater = new Runnable()
		{
		@Override
		public void run()
			{
			if (audioService != null)
				{
				if (seekBar != null)
					{
					int seekPosition = audioService.getPosition();
					// A position of -1 is written to the bar as it is and shown as "0:00".
					if (seekPosition != -1)
						{
						seekBar.setProgress(seekPosition);
						showCurrentTime(TimeFormatter.formatTime(seekPosition));
						}
					else
						{
						seekBar.setProgress(seekPosition);
						showCurrentTime("0:00");
						}

					if (audioService.isPlaying())
						{
						seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}
		};

	/**
	 * The same connection object must go to bindService and unbindService. A field created once
	 * per activity meets that need.
	 */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection();

	/**
	 * Each tick shows or hides the time view and then flips blinkOn, so the time is visible on
	 * every other tick. showPlaybackState stops it on pause and leaves the view visible.
	 */
	private BlinkScheduler blinkScheduler = new BlinkScheduler(new Runnable()
		{
		@Override
		public void run()
			{
			if (currentTimeView != null)
				{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
				}
			}
		});

	/**
	 * Kept as a single instance, like the audio connection, so onStop can unbind the exact object
	 * that onStart bound.
	 */
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection();
	}
