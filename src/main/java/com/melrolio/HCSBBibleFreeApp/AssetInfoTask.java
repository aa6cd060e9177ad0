package com.melrolio.HCSBBibleFreeApp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file packed in the app's assets. The task closes the descriptor it is
 * given.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
  AssetInfoTask( final Listener listener )
  {
    super( listener );
  }


  AssetInfoTask( final Listener listener, final TrackTagCallback tagCallback )
  {
    super( listener, tagCallback );
  }


  @Override
  protected TrackMetadata doInBackground( final AssetFileDescriptor... params )
  {
    final AssetFileDescriptor file = params[ 0 ];
    try
    {
      // An asset has no uri of its own here.
      return readTags( file, null );
    }
    finally
    {
      try
      {
        file.close();
      }
      catch( IOException e )
      {
        // already closed
      }
    }
  }


  @Override
  void setDataSource( final MediaMetadataRetriever retriever, final AssetFileDescriptor file )
  {
    retriever.setDataSource( file.getFileDescriptor(), file.getStartOffset(), file.getLength() );
  }
}
