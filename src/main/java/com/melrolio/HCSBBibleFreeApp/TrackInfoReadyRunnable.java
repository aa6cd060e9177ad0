/*
 * Runnable that opens track info dialog 2 for an item using only its title and description, with
 * the artist, album, year and shoutcast fields left blank.
 */
package com.melrolio.HCSBBibleFreeApp;

final class TrackInfoReadyRunnable implements Runnable
{
  final Podcast35370 podcast;
  final AudioItem item;


  TrackInfoReadyRunnable( final Podcast35370 podcast, final AudioItem item )
  {
    this.podcast = podcast;
    this.item = item;
    return;
  }


  @Override
  public final void run()
  {
    // dialog 3 is the progress dialog, dialog 2 the track info dialog
    podcast.removeDialog( 3 );
    podcast.resetTrackInfoState();
    // This prepares the dialog before the fields are set, while TrackInfoLoadedCallback sets the
    // fields first.
    podcast.prepareTrackInfoDialog();
    podcast.trackInfoTitle = item.title;
    podcast.trackInfoArtist = "";
    podcast.trackInfoAlbum = "";
    podcast.trackInfoYear = "";
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    podcast.updateTrackInfoViews();
    podcast.showingTrackInfo = true;
    podcast.showDialog( 2 );

    return;
  }
}
