/*
 * Callback that receives track tags, fills the podcast's track info fields from the item and the
 * tags, refreshes the views, then swaps the progress dialog for the track info dialog. Title and
 * description always come from the item. Only artist, album and year come from the tags.
 */
package com.melrolio.HCSBBibleFreeApp;

final class TrackInfoLoadedCallback implements TrackTagCallback
{
  final Podcast35370 podcast;
  final AudioItem item;


  TrackInfoLoadedCallback( final Podcast35370 podcast, final AudioItem item )
  {
    this.podcast = podcast;
    this.item = item;
    return;
  }


  @Override
  public final void onTrackTags( final TrackTagInfo trackTagInfo )
  {
    // dialog 3 is the progress dialog, dialog 2 the track info dialog
    podcast.removeDialog( 3 );
    podcast.resetTrackInfoState();
    podcast.trackInfoTitle = item.title;

    // Without tags, artist, album and year are set to empty strings rather than left at their old
    // values, so the dialog shows blanks.
    if( trackTagInfo != null )
    {
      podcast.trackInfoArtist = trackTagInfo.artist;
      podcast.trackInfoAlbum = trackTagInfo.album;
      podcast.trackInfoYear = trackTagInfo.year;
    }
    else
    {
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
    }

    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    podcast.updateTrackInfoViews();
    podcast.showingTrackInfo = true;
    // The dialog is prepared after the fields and views are set, and shown last.
    podcast.prepareTrackInfoDialog();
    podcast.showDialog( 2 );

    return;
  }
}
