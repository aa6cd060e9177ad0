package com.melrolio.HCSBBibleFreeApp;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up what can be shown about a track in the background and reports it to its Listener on the
 * main thread, from onPostExecute: a cancelled task reports nothing.
 * <p>
 * Every lookup that runs to the end calls onTrackInfoLoaded once. When it failed, onFailure comes
 * first and onTrackInfoLoaded gets TrackMetadata.empty(), so a listener that ignores failures
 * still closes its progress dialog. A file task given a TrackTagCallback reports a successful
 * lookup to that callback, with the tags, instead of calling onTrackInfoLoaded.
 *
 * @param <P> what the lookup starts from: a stream url, an asset or a file
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata>
{
  interface Listener
  {
    /** The lookup ended; metadata is TrackMetadata.empty() when there is none. */
    void onTrackInfoLoaded( TrackMetadata metadata );

    /**
     * The lookup for uri failed with the given error code (each task names its codes). Called just
     * before onTrackInfoLoaded( TrackMetadata.empty() ).
     */
    default void onFailure( final String uri, final int error )
    {
    }
  }

  /** The retriever could not read the file. */
  private static final int ERROR_UNREADABLE = -1;

  private final Listener listener;
  private final TrackTagCallback tagCallback;
  // Written in doInBackground and read in onPostExecute: AsyncTask orders the two.
  private TrackTagInfo tags;
  private String failedUri;
  private int error;


  TrackInfoTask( final Listener listener )
  {
    this( listener, null );
  }


  TrackInfoTask( final Listener listener, final TrackTagCallback tagCallback )
  {
    this.listener = listener;
    this.tagCallback = tagCallback;
  }


  /** Marks the lookup for uri as failed with error; returns the result doInBackground gives. */
  final TrackMetadata fail( final String uri, final int error )
  {
    this.failedUri = uri;
    this.error = error;
    return TrackMetadata.empty();
  }


  /**
   * Keeps the artist, album and year of the file that setDataSource gives a retriever; a file the
   * retriever cannot read fails for uri with ERROR_UNREADABLE. A file has no stream status, so the
   * metadata is TrackMetadata.empty().
   */
  final TrackMetadata readTags( final P source, final String uri )
  {
    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      setDataSource( retriever, source );
      tags = new TrackTagInfo( retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ARTIST ),
                               retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ALBUM ),
                               retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_YEAR ) );
      return TrackMetadata.empty();
    }
    catch( RuntimeException e )
    {
      return fail( uri, ERROR_UNREADABLE );
    }
    finally
    {
      try
      {
        retriever.release();
      }
      catch( IOException | RuntimeException e )
      {
        // nothing left to free
      }
    }
  }


  /** Gives the retriever the file that source names; the tasks that call readTags override it. */
  void setDataSource( final MediaMetadataRetriever retriever, final P source )
  {
    throw new UnsupportedOperationException( "no file to read" );
  }


  @Override
  protected void onPostExecute( final TrackMetadata metadata )
  {
    if( error != 0 )
    {
      listener.onFailure( failedUri, error );
      listener.onTrackInfoLoaded( TrackMetadata.empty() );
    }
    else if( tagCallback != null )
    {
      tagCallback.onTrackTags( tags );
    }
    else
    {
      listener.onTrackInfoLoaded( metadata );
    }
  }
}
