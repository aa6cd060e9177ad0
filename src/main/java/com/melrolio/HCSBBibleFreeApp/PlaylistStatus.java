package com.melrolio.HCSBBibleFreeApp;

/**
 * What the playlist managers last did. The names are stored in shared preferences and sent in
 * broadcasts, so they must not be renamed.
 */
public enum PlaylistStatus
{
  /** Nothing stored yet. */
  UNKNOWN,
  LOADING,
  /** Loaded: the file was within the maximum age. */
  FRESH,
  /** Not loaded: the file was too old, or dated in the future. */
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
