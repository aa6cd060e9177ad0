package com.melrolio.HCSBBibleFreeApp;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of an audio file given by a url (http, https or file) or a file path. */
final class UrlInfoTask extends TrackInfoTask<String>
{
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
    return readTags( uri, uri );
  }


  @Override
  void setDataSource( final MediaMetadataRetriever retriever, final String uri )
  {
    if( uri.startsWith( "http://" ) || uri.startsWith( "https://" ) )
    {
      retriever.setDataSource( uri, new HashMap<String, String>() );
    }
    else
    {
      retriever.setDataSource( AudioItem.localPath( uri ) );
    }
  }
}
