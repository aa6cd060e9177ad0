/*
 * An IntentService that loads, expands and saves one shared playlist, handling LOAD, EXPAND and
 * SAVE intents one at a time on its worker thread. CANCEL is caught earlier, in onStartCommand on
 * the main thread, where it flags and cancels the active reader or builder and stops the service.
 * Each step records its status through setStatus into private SharedPreferences, so the static
 * readStatus and is...() queries work without a service instance. Results go out as local
 * broadcasts. The static currentPlaylist is what EXPAND and SAVE read, so it must first be set by
 * a LOAD or by setCurrentPlaylist.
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

public class Podcast35369_PlaylistManager extends IntentService
{
  /**
   * In-memory copy of the last persisted status; volatile because onDestroy on the main thread
   * reads it while the worker thread writes it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Reader or writer now in use, kept in a field so CANCEL and onDestroy can mark it CANCELLED
   * from the main thread.
   */
  private volatile Playlist.PlaylistFile playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * Set only by a CANCEL intent and never cleared, so once set, the rest of this instance's work
   * is reported as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  /**
   * Static, so it outlives each service instance and is shared with callers through
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  public Podcast35369_PlaylistManager()
  {
    super("Podcast35369_PlaylistManager");
  }

  static Intent createLoadIntent( final Context context, final String fileName )
  {
    final Intent intent = new Intent( "com.melrolio.HCSBBibleFreeApp.Podcast35369.PlaylistManager.action.LOAD", null, context, Podcast35369_PlaylistManager.class );
    intent.putExtra( "com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.FILENAME", fileName );
    // A maximum age of 0 turns off the age check in loadPlaylist; an intent without this extra
    // gets one day instead.
    intent.putExtra( "com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0 );

    return intent;
  }

  /**
   * Returns null when the file is missing, unreadable, cancelled, in error or too old. The status
   * records which of these happened, except on cancel, where the status is left unchanged.
   */
  private Playlist loadPlaylist( final String fileName, final long maxMillisecsSinceLastModified )
  {
    Playlist.PlaylistFile playlistFile;
    Playlist playlist = null;

    // Assigned to the field before reading so that a CANCEL arriving mid-read can reach it.
    playlistLoader = new Playlist.PlaylistFile();
    playlistFile = playlistLoader;

    if( playlistFile != null )
    {
      try
      {
        boolean proceedToLoadIt = true;
        // Taken before the read. A lastModified later than this gives a negative age, which counts
        // as too old whenever a maximum is set. Example: maximum 86,400,000 ms, file two days old
        // gives 172,800,000, so the status is STALE.
        final long now = System.currentTimeMillis();


        playlistFile.read( this, fileName );

        if( ! playlistFile.isCancelled() && ! playlistFile.isFailed() )
        {
          final long millisecsSinceLastModified = now - playlistFile.lastModified;

          // a non-positive maximum age means any age is accepted
          if( maxMillisecsSinceLastModified > 0 && ( millisecsSinceLastModified < 0 || millisecsSinceLastModified > maxMillisecsSinceLastModified ) )
            proceedToLoadIt = false;

          if( proceedToLoadIt )
          {
            playlist = playlistFile.toPlaylist( this );
            setStatus( PlaylistStatus.FRESH );
            // AudioService hears of the playlist before onHandleIntent sends the PLAYLIST_LOADED
            // broadcast.
            AudioService.onPlaylistLoaded( playlist );
          }
          else
            setStatus( PlaylistStatus.STALE );
        }
        else if( playlistFile.isFailed() )
          setStatus( PlaylistStatus.ERROR_LOADING );
      }
      catch( final FileNotFoundException fnf )
      {
        // FileNotFoundException must be caught before IOException, its superclass, or this branch
        // could not be reached.
        setStatus( PlaylistStatus.NOT_FOUND );
      }
      catch( final IOException ioe )
      {
        ioe.printStackTrace();
        setStatus( PlaylistStatus.ERROR_LOADING );
      }
    }

    return( playlist );
  }


  /**
   * Reads what saveStatus wrote under the same preferences name. Returns UNKNOWN when no STATUS
   * key exists. valueOf throws if the stored name matches no constant.
   */
  static PlaylistStatus readStatus( final ContextWrapper contextWrapper )
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    final SharedPreferences preferences = contextWrapper.getSharedPreferences( "com.melrolio.HCSBBibleFreeApp.Podcast35369.PlaylistManager", Context.MODE_PRIVATE );

    if( preferences != null )
    {
      if( preferences.contains( "STATUS" ) )
        result = PlaylistStatus.valueOf( preferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
    }

    return( result );
  }


  /**
   * Both the action and the broadcast strings start with this prefix; the extra keys use a
   * different one.
   */
  public static String getActionPrefix()
  {
    return( "com.melrolio.HCSBBibleFreeApp.Podcast35369.PlaylistManager." );
  }


  /**
   * Lets callers supply the playlist that EXPAND and SAVE read when no LOAD has run.
   */
  static void setCurrentPlaylist( final Playlist playlist )
  {
    currentPlaylist = playlist;
  }


  private void savePlaylist( final Playlist playlist, final String fileName )
  {
    // Labelled block: success leaves via break save. A null playlist, a null or empty name, or an
    // IOException falls through to ERROR_SAVING and an error broadcast.
    save:
    {
      if( playlist != null && fileName != null && ! "".equals( fileName ) )
      {
        // While the status is SAVING, onDestroy leaves the writer alone, so a write is not cut
        // short by teardown.
        setStatus( PlaylistStatus.SAVING );
        playlistLoader = new Playlist.PlaylistFile( playlist );
        if( playlistLoader == null )
          break save;

        try
        {
          playlistLoader.write( this, fileName );
          setStatus( PlaylistStatus.SAVED );
          broadcastPlaylistSaved( fileName );

          break save;
        }
        catch( final IOException ioe )
        {
          ioe.printStackTrace();
        }
      }

      setStatus( PlaylistStatus.ERROR_SAVING );
      broadcastError( fileName, null );
    }
  }

  /**
   * Keeps the field and the persisted value in step, so in-process checks and readStatus callers
   * see the same status.
   */
  private void setStatus( final PlaylistStatus status )
  {
    this.status = status;
    saveStatus( "STATUS", status );
  }


  private void broadcastPlaylistSaved( final String fileName )
  {
    final Intent intent = new Intent();

    intent.setAction( "com.melrolio.HCSBBibleFreeApp.Podcast35369.PlaylistManager.broadcast.PLAYLIST_SAVED" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.FILENAME", fileName );
    broadcaster.sendBroadcast( intent );
  }


  private void saveStatus( final String key, final PlaylistStatus status )
  {
    final SharedPreferences preferences = getSharedPreferences( "com.melrolio.HCSBBibleFreeApp.Podcast35369.PlaylistManager", Context.MODE_PRIVATE );

    if( preferences != null )
    {
      final SharedPreferences.Editor editor = preferences.edit();

      if( editor != null )
      {
        editor.putString( key, status.name() );
        // commit writes synchronously, so readStatus sees the new value as soon as this returns.
        editor.commit();
      }
    }
  }


  /**
   * The STATUS extra tells receivers which kind of failure or cancel happened; the file name and
   * playlist id are added only when known.
   */
  private void broadcastError( final String fileName, final String playlistId )
  {
    final Intent intent = new Intent();

    intent.setAction( "com.melrolio.HCSBBibleFreeApp.Podcast35369.PlaylistManager.broadcast.ERROR" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.STATUS", status.name() );
    if( fileName != null )
      intent.putExtra( "com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.FILENAME", fileName );
    if( playlistId != null )
      intent.putExtra( "com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.PLAYLIST_ID", playlistId );
    broadcaster.sendBroadcast( intent );
  }




  static Playlist getCurrentPlaylist()
  {
    return( currentPlaylist );
  }


  /**
   * These queries use only the persisted status, so they answer the same whether or not a service
   * instance is running.
   */
  static boolean isExpanding( final ContextWrapper contextWrapper )
  {
    return( readStatus( contextWrapper ) == PlaylistStatus.EXPANDING );
  }

  static boolean isLoadingOrExpanding( final ContextWrapper contextWrapper )
  {
    final PlaylistStatus status = readStatus( contextWrapper );
    return( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
  }


  static boolean isSavingOrExpanding( final ContextWrapper contextWrapper )
  {
    final PlaylistStatus status = readStatus( contextWrapper );
    return( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
  }


  @Override
  public void onCreate()
  {
    super.onCreate();
    // The broadcaster must exist before any handler sends; IntentService runs onCreate before it
    // delivers intents.
    broadcaster = LocalBroadcastManager.getInstance( this );
  }

  @Override
  public void onDestroy()
  {
    // A running save is allowed to finish. Any other read or write in progress is marked
    // CANCELLED, as is a pending or running expansion.
    if( status != PlaylistStatus.SAVING )
    {
      if( playlistLoader != null && ( playlistLoader.isReading() || playlistLoader.isWriting() ) )
        playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
    }

    if( playlistExpander != null && ( playlistExpander.isPending() || playlistExpander.isRunning() ) )
      playlistExpander.cancel();

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent( final Intent intent )
  {
    if( intent != null )
    {
      final String action = intent.getAction();

      if( "com.melrolio.HCSBBibleFreeApp.Podcast35369.PlaylistManager.action.LOAD".equals( action ) )
      {
        setStatus( PlaylistStatus.LOADING );

        final String playlistFileName = intent.getStringExtra( "com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.FILENAME" );
        // Defaults to one day when the intent lacks the extra; createLoadIntent always passes 0.
        final long maxMillisecsSinceLastModified = intent.getLongExtra( "com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS );

        // A missing or empty file name fails at once, without any read.
        if( playlistFileName == null || "".equals( playlistFileName ) )
        {
          setStatus( PlaylistStatus.ERROR_LOADING );
          broadcastError( playlistFileName, null );
        }
        else
        {
          final Playlist playlist = loadPlaylist( playlistFileName, maxMillisecsSinceLastModified );
          // Cancellation wins over the load result: even a playlist that loaded is reported as
          // CANCELLED_LOADING and is not made current.
          if( cancelled || ( playlistLoader != null && playlistLoader.isCancelled() ) || ( playlistExpander != null && playlistExpander.isCancelled() ) )
          {
            setStatus( PlaylistStatus.CANCELLED_LOADING );
            broadcastError( playlistFileName, null );
          }
          else
          {
            if( playlist != null )
            {
              if( playlist != null )
              {
                final Intent loadedIntent = new Intent();

                loadedIntent.setAction( "com.melrolio.HCSBBibleFreeApp.Podcast35369.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                // Made current before the broadcast, so receivers that call getCurrentPlaylist get
                // this playlist.
                currentPlaylist = playlist;
                loadedIntent.putExtra( "com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.FILENAME", playlistFileName);
                loadedIntent.putExtra( "com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcaster.sendBroadcast( loadedIntent );
              }
            }
            else
            {
              final Intent notLoadedIntent = new Intent();

              notLoadedIntent.setAction( "com.melrolio.HCSBBibleFreeApp.Podcast35369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
              notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
              // Carries why nothing loaded, for example NOT_FOUND, STALE or ERROR_LOADING.
              notLoadedIntent.putExtra( "com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.STATUS", status.name() );
              notLoadedIntent.putExtra( "com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.FILENAME", playlistFileName );
              broadcaster.sendBroadcast( notLoadedIntent );
            }
          }
        }
      }
      else if( "com.melrolio.HCSBBibleFreeApp.Podcast35369.PlaylistManager.action.EXPAND".equals( action ) )
      {
        setStatus( PlaylistStatus.EXPANDING );

        // EXPAND builds on whatever playlist is current; without one, it reports ERROR_EXPANDING.
        final Playlist initialPlaylist = currentPlaylist;

        if( initialPlaylist == null )
        {
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null, null );
        }
        else
        {
          Playlist playlistExpanded = null;
          final String initialPlaylistId = initialPlaylist.id;

          // All four resource ids must be supplied; the default 0 is not a valid resource id.
          final int assetResIdForFiles = intent.getIntExtra( "com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.FILES_RES_ID", 0 );
          final int assetResIdForTitles = intent.getIntExtra( "com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.TITLES_RES_ID", 0 );
          final int assetResIdForDescriptions = intent.getIntExtra( "com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
          final int assetResIdForTrackTypes = intent.getIntExtra( "com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
          final String playlistFileName = intent.getStringExtra( "com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.FILENAME" );
          boolean save = false;

          // A null name still passes this test, so a save can be requested and then fail in
          // savePlaylist with ERROR_SAVING.
          if( ! "".equals( playlistFileName ) )
            save = intent.getBooleanExtra( "com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

          if( cancelled )
          {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, initialPlaylist.id );
            return;
          }
          else
          {
            Resources resources = getResources();

            if( resources != null )
            {
              // The new playlist keeps the id and title of the current one, and the next lines
              // copy its other metadata, so only the tracks come from the resource arrays.
              playlistExpander = new Playlist.PlaylistBuilder( initialPlaylist.id, initialPlaylist.title );

              if( playlistExpander != null )
              {
                String[] files = resources.getStringArray( assetResIdForFiles );
                String[] titles = resources.getStringArray( assetResIdForTitles );
                String[] descriptions = resources.getStringArray( assetResIdForDescriptions );
                String[] trackTypes = resources.getStringArray( assetResIdForTrackTypes );
                final Playlist.PlaylistBuilder builder = playlistExpander;

                builder.description = initialPlaylist.description;
                builder.artworkUrl = initialPlaylist.artworkUrl;
                builder.author = initialPlaylist.author;
                builder.link = initialPlaylist.link;
                playlistExpanded = builder.addTracks( files, titles, descriptions, trackTypes ).build();
              }
            }
          }

          // A cancel during the build takes priority over a built result.
          if( playlistExpander != null && playlistExpander.isCancelled() )
          {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, initialPlaylistId );
          }
          else if( playlistExpanded != null )
          {
            setStatus( PlaylistStatus.EXPANDED );
            AudioService.onPlaylistExpanded( playlistExpanded );

            final Intent expandedIntent = new Intent();

            expandedIntent.setAction( "com.melrolio.HCSBBibleFreeApp.Podcast35369.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
            // Replaced before the broadcast, so receivers read the expanded playlist. The optional
            // save runs after it, so PLAYLIST_EXPANDED comes before PLAYLIST_SAVED.
            currentPlaylist = playlistExpanded;
            expandedIntent.putExtra( "com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.PLAYLIST_ID", playlistExpanded.id);
            broadcaster.sendBroadcast( expandedIntent );

            if( save )
              savePlaylist( playlistExpanded, playlistFileName );
          }
          else
          {
            setStatus( PlaylistStatus.ERROR_EXPANDING );
            broadcastError( null, initialPlaylistId );
          }
        }
      }
      else if( "com.melrolio.HCSBBibleFreeApp.Podcast35369.PlaylistManager.action.SAVE".equals( action ) )
      {
        // Saves whatever is current when the intent is handled; if nothing is, savePlaylist
        // reports ERROR_SAVING.
        setStatus( PlaylistStatus.SAVING );
        final Playlist playlist = currentPlaylist;
        final String playlistFileName = intent.getStringExtra( "com.melrolio.HCSBBibleFreeApp.PlaylistManager.extra.FILENAME" );

        savePlaylist( playlist, playlistFileName );
      }
      else if( "com.melrolio.HCSBBibleFreeApp.Podcast35369.PlaylistManager.action.CANCEL".equals( action ) )
      {
        // cancelling is only handled in onStartCommand().
      }
    }
  }

  @Override
  public int onStartCommand( final Intent intent, int flags, int startId )
  {
    if( intent != null )
    {
      final String action = intent.getAction();
      // This runs on the main thread before the intent joins the worker queue, so it can interrupt
      // work already in progress. The CANCEL intent still goes to super and reaches
      // onHandleIntent, which does nothing with it.
      if( "com.melrolio.HCSBBibleFreeApp.Podcast35369.PlaylistManager.action.CANCEL".equals( action ) )
      {
        cancelled = true;

        if( playlistLoader != null )
          playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;

        if( playlistExpander != null )
          playlistExpander.cancel();

        stopSelf();
      }
    }

    return( super.onStartCommand( intent, flags, startId ) );
  }

}
