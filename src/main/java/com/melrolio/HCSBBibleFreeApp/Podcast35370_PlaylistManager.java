/*
 * Runs as a queued background service that loads a playlist file, expands the loaded playlist with
 * tracks read from string-array resources, and saves it back, reporting each outcome through local
 * broadcasts. Each request is an Intent action that onHandleIntent handles in turn on the worker
 * thread. ACTION_CANCEL is caught earlier, in onStartCommand on the main thread, where it sets
 * volatile flags that the running work checks. The current playlist lives in a static field shared
 * by every instance, so a load, or setLoadedPlaylist, must come before an expand or a save. Every
 * status change is also written to a private preferences file, so other components can poll it
 * through readStatus.
 */
package com.melrolio.HCSBBibleFreeApp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast35370_PlaylistManager extends IntentService
{
	private static final String PRODUCT_FLAVOR = "Podcast35370";
	/**
	 * Action and broadcast names include the flavor, unlike the extra keys built from
	 * EXTRA_PREFIX, which are the same across flavors.
	 */
	public static final String ACTION_PREFIX = 
			"com.melrolio.HCSBBibleFreeApp." + PRODUCT_FLAVOR + ".PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.melrolio.HCSBBibleFreeApp.PlaylistManager.";

	/**
	 * Playlist most recently loaded or expanded. It is static, so it outlives a single service
	 * instance, and it is what ACTION_EXPAND and ACTION_SAVE work on.
	 */
	private static Playlist loadedPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = 
			ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * Private preferences file that holds only the PREF_STATUS entry; its name includes the
	 * flavor, so each flavor keeps a separate status.
	 */
	public static final String PLAYLIST_MANAGER_PREF_FILE =
			"com.melrolio.HCSBBibleFreeApp." + PRODUCT_FLAVOR + ".PlaylistManager";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	
	/**
	 * These are volatile because onStartCommand and onDestroy read and change them on the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	public static final String PREF_STATUS = "STATUS";	
	
	/**
	 * In-memory copy of the last status set; setStatus keeps it in step with the stored
	 * preference, and the error and not-loaded broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Podcast35370_PlaylistManager()
	{
		super("Podcast35370_PlaylistManager");
	}
	
	/**
	 * Builds a load request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist, so any readable file is accepted; without this extra, onHandleIntent would use
	 * 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast35370_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the file into playlistFile, which is kept in the field so a cancel can reach it. It
	 * rejects the file as STALE when maxAge is positive and the file's age is negative or greater
	 * than maxAge; otherwise it converts the file, marks it FRESH and hands it to AudioService. It
	 * returns null for stale, missing, failed or cancelled reads, and a cancelled read leaves the
	 * status as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		playlistFile = new Playlist.PlaylistFile();
		if ( playlistFile == null ) {
			return null;
		}
		
		Playlist playlist = null;
		
		try {
			// The time is taken before reading, so age is measured from the start of the request.
			// For example, a maxAge of 86400000 (24 h) and a file modified 90000000 ms ago give
			// STALE; a timestamp in the future gives a negative age and is also STALE.
			long now = System.currentTimeMillis();
			
			playlistFile.read(this, filename);
			
			if ( !playlistFile.isCancelled() && !playlistFile.isFailed() ) {
				long age = now - playlistFile.lastModified;
				if ( maxAge > 0L && ( age < 0L || age > maxAge ) ) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = playlistFile.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} else if ( playlistFile.isFailed() ) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
			return playlist;
		} catch ( FileNotFoundException nfe ) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch ( IOException ioe ) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Reads the stored status so callers outside the service can check progress; it returns
	 * UNKNOWN when nothing has been stored yet. A stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREF_FILE, Context.MODE_PRIVATE);
		if ( prefs != null && prefs.contains(PREF_STATUS) ) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist to filename and broadcasts SAVED or an error; a null playlist or a null
	 * or empty filename is reported as ERROR_SAVING without touching storage.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ( playlist == null || 
				filename == null || 
				"".equals(filename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		playlistFile = new Playlist.PlaylistFile(playlist);
		if ( playlistFile == null ) {
			return;
		}
		
		try {
			playlistFile.write(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch ( IOException ioe ) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Every status change goes through here, so the field and the stored preference always agree.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatusPref(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Uses commit rather than apply, so the value is on disk before the method returns and a
	 * readStatus right after it sees the new value.
	 */
	private void writeStatusPref(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREF_FILE, Context.MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name so receivers can tell which stage failed; the filename and
	 * playlist id are added only when they are known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null ) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if ( playlistId != null ) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	/**
	 * These helpers read the stored status, not the instance field, so they work without a
	 * reference to a running service.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
				
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A file read or write in progress is marked cancelled unless a save is under way, and a
	 * running or pending expansion is cancelled, so work on the worker thread can stop once the
	 * service goes away.
	 */
	@Override
	public void onDestroy() 
	{
		if ( status != PlaylistStatus.SAVING && playlistFile != null &&  
				( playlistFile.isReading() || playlistFile.isWriting() ) ) {
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		
		if ( expander != null && ( expander.isRunning() || expander.isPending() ) ) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ( intent == null ) {
			return;
		}
		
		final String action = intent.getAction();
		
		if ( ACTION_LOAD.equals(action) ) {
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing max-age extra means 24 hours; createLoadIntent always sends 0 instead.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * DateUtils.HOUR_IN_MILLIS);
			
			if ( filename == null || 
					"".equals(filename) ) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				
				broadcastError(filename, null);
				return;
			}
				
			Playlist playlist = loadPlaylist(filename, maxAge);
			
			// A cancel can arrive from onStartCommand during the read, so cancellation is checked
			// after loadPlaylist and replaces whatever status the load set.
			if ( cancelled || 
					( playlistFile != null && playlistFile.isCancelled() ) || 
					( expander != null && expander.isCancelled() ) ) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				
				broadcastError(filename, null);
				return;
			}
			
			if ( playlist != null ) {
				if ( playlist != null ) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before broadcasting, so receivers that call
					// getLoadedPlaylist see the new one.
					Podcast35370_PlaylistManager.loadedPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			} else {
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Receivers learn the reason from EXTRA_STATUS, for example STALE or NOT_FOUND as
				// set by loadPlaylist.
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
			}
		} else if ( ACTION_EXPAND.equals(action) ) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expansion works on the playlist stored by an earlier load, expand or
			// setLoadedPlaylist; with none stored, it fails at once.
			Playlist playlist = loadedPlaylist;
			if ( playlist == null ) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				broadcastError(null, null);
				return;
			}
			
			String playlistId = playlist.id;
			// Resource ids default to 0, which getStringArray cannot resolve, so callers must send
			// all four.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// An empty filename turns off the follow-up save. A null one does not, and
			// savePlaylist then reports ERROR_SAVING.
			if ( "".equals(filename) ) {
				saveAfterExpanding = false;
			}
			
			Playlist expanded = null;
			Resources resources = null;
			String[] files = null;
			String[] titles = null;
			String[] descriptions = null;
			String[] trackTypes = null;

			if ( cancelled ) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				broadcastError(null, playlist.id);
				return;
			} else {
				resources = getResources();
				if ( resources != null ) {
					// The builder is kept in the field so onStartCommand or onDestroy can cancel
					// it while addTracks runs.
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					if ( expander != null ) {
						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);
						
						// Title, author, description and artwork come from the loaded playlist;
						// the tracks come only from the four resource arrays.
						expander.title = playlist.title;
						expander.author = playlist.author;
						
						expander.description = playlist.description;
						expander.artworkUrl = playlist.artworkUrl;
						
						expanded = expander.addTracks(
								files, 
								titles, 
								descriptions, 
								trackTypes)
								.build();
					}
				}
			}
		
			// A cancel during addTracks or build is reported as CANCELLED_EXPANDING instead of as
			// a result.
			if ( expander != null && expander.isCancelled() ) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				broadcastError(null, playlistId);
				return;
			}
			
			if ( expanded != null ) {
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(expanded);
					
				if ( expanded != null ) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the loaded one, so a later ACTION_SAVE writes
					// the expanded form.
					Podcast35370_PlaylistManager.loadedPlaylist = expanded;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}
				
				// Saving runs in the same request, after EXPANDED has been broadcast, and moves
				// the status on to SAVING and then to SAVED or ERROR_SAVING.
				if ( saveAfterExpanding ) {
					savePlaylist(expanded, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				broadcastError(null,playlistId);
			}
		} else if ( ACTION_SAVE.equals(action) ) {
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever playlist was last loaded or expanded; if there is none, savePlaylist
			// reports ERROR_SAVING.
			Playlist playlist = loadedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);
		} else if ( ACTION_CANCEL.equals(action) ) {
			// Cancellation is handled in onStartCommand().
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel can
	 * interrupt work already running in onHandleIntent. The cancel intent is still passed to super
	 * and queued, and onHandleIntent then does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ( intent != null ) {
			String action = intent.getAction();
		
			if ( ACTION_CANCEL.equals(action) ) {
				// The flag stays set for the life of this instance, so later loads and expansions
				// handled by it report themselves as cancelled.
				cancelled = true;
				
				if ( playlistFile != null ) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
