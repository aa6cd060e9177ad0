package com.melrolio.HCSBBibleFreeApp;

/** The tags read from an audio file. A tag the file does not have is "". */
final class TrackTagInfo
{
  final String artist;
  final String album;
  final String year;


  TrackTagInfo( final String artist, final String album, final String year )
  {
    this.artist = ( artist != null ? artist : "" );
    this.album = ( album != null ? album : "" );
    this.year = ( year != null ? year : "" );
  }
}
