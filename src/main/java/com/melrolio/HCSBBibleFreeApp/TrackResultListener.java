package com.melrolio.HCSBBibleFreeApp;

final class TrackResultListener implements RemoteInfoTask.Listener
{
  final Podcast35370 podcast;
  final AudioItem item;


  TrackResultListener( final Podcast35370 podcast, final AudioItem item )
  {
    this.podcast = podcast;
    this.item = item;
    return;
  }


  @Override
  public final void onTrackInfoLoaded( final TrackMetadata trackMetadata )
  {
    podcast.showTrackInfo( item, trackMetadata );
    return;
  }


  /**
   * Only error codes -3 and -1 (no status page) keep the stream url in lastBadHtml. Every other
   * failure code is ignored.
   */
  @Override
  public final void onFailure( final String streamUrl, final int error )
  {
    switch( error )
    {
      case -3:
      case -1:
      {
        podcast.lastBadHtml = streamUrl;
        break;
      }
    }

    return;
  }
}
