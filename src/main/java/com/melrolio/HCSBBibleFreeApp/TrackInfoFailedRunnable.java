/*
 * Runnable that, when track info cannot be fetched, closes the podcast's dialog 3 and shows a long
 * toast saying the info is unavailable.
 */
package com.melrolio.HCSBBibleFreeApp;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
  final Podcast35370 podcast;


  TrackInfoFailedRunnable( final Podcast35370 podcast )
  {
    this.podcast = podcast;
    return;
  }


  @Override
  public final void run()
  {
    // dialog 3 is the progress dialog
    podcast.removeDialog( 3 );
    Toast.makeText( podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();

    return;
  }
}
