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
  /** The retriever could not read the asset. */
  private static final int ERROR_UNREADABLE = -1;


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
    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      retriever.setDataSource( file.getFileDescriptor(), file.getStartOffset(), file.getLength() );
      return readTags( retriever );
    }
    catch( RuntimeException e )
    {
      // An asset has no uri of its own here.
      return fail( null, ERROR_UNREADABLE );
    }
    finally
    {
      release( retriever );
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
}
