package com.melrolio.HCSBBibleFreeApp;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of an audio file given by a url (http, https or file) or a file path. */
final class UrlInfoTask extends TrackInfoTask<String>
{
  /** The retriever could not read the file. */
  private static final int ERROR_UNREADABLE = -1;


  UrlInfoTask( final Listener listener )
  {
    super( listener );
  }


  UrlInfoTask( final Listener listener, final TrackTagCallback tagCallback )
  {
    super( listener, tagCallback );
  }


  @Override
  protected TrackMetadata doInBackground( final String... params )
  {
    final String uri = params[ 0 ];
    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      if( uri.startsWith( "http://" ) || uri.startsWith( "https://" ) )
      {
        retriever.setDataSource( uri, new HashMap<String, String>() );
      }
      else
      {
        retriever.setDataSource( AudioItem.localPath( uri ) );
      }
      return readTags( retriever );
    }
    catch( RuntimeException e )
    {
      return fail( uri, ERROR_UNREADABLE );
    }
    finally
    {
      release( retriever );
    }
  }
}
