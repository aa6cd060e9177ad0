package com.melrolio.HCSBBibleFreeApp;

/**
 * The status of a live stream as its Shoutcast v1 server reports it on /7.html: current listeners,
 * stream status, peak listeners, max listeners, unique listeners, bitrate and song title.
 * empty() stands for "no metadata"; the screens compare with it by reference.
 */
final class TrackMetadata
{
  private static final TrackMetadata EMPTY = new TrackMetadata( 0, 0, 0, 0, 0, 0, "" );

  final int currentListeners;
  /** Non-zero when the stream is up. */
  final int status;
  final int peakListeners;
  final int maxListeners;
  final int uniqueListeners;
  /** In kbit/s. */
  final int bitrate;
  private final String songTitle;


  TrackMetadata( final int currentListeners, final int status, final int peakListeners,
                 final int maxListeners, final int uniqueListeners, final int bitrate,
                 final String songTitle )
  {
    this.currentListeners = currentListeners;
    this.status = status;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.songTitle = songTitle;
  }


  /** The one shared instance that means "no metadata". */
  static TrackMetadata empty()
  {
    return EMPTY;
  }


  /** The title of the song now playing; "" when the server names none, never null. */
  String getSongTitle()
  {
    return songTitle;
  }
}
