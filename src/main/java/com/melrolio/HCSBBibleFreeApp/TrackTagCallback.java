package com.melrolio.HCSBBibleFreeApp;

/**
 * Receives the tags AssetInfoTask or UrlInfoTask read from a file, on the main thread, in place of
 * TrackInfoTask.Listener.onTrackInfoLoaded. A failed read goes to the task's Listener instead.
 */
interface TrackTagCallback
{
  void onTrackTags( TrackTagInfo trackTagInfo );
}
