package com.melrolio.HCSBBibleFreeApp;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * One track of a playlist: its address, the texts shown for it and where its audio comes from.
 * Travels in intents and saved instance state as a Parcelable.
 */
public class AudioItem implements Parcelable
{
  /** Where the audio of an item comes from. */
  public enum Source
  {
    /** A file on a server: it can be streamed or downloaded into the cache. */
    REMOTE,
    /** A live stream: it can only be streamed. */
    STREAM,
    /** A file packed in the app's assets, under the playlist's folder. */
    ASSET,
    /** A file already on the device. */
    LOCAL;

    public boolean isStream()
    {
      return this == STREAM;
    }
  }

  /** The item's address: a url, an asset path relative to the playlist folder, or a file path. */
  public String uri;
  public String title;
  public String description;
  /** The date as the feed gives it (RFC 822 for RSS), or null. */
  public String pubDate;
  public String artist;
  public String album;
  /** In seconds; 0 when unknown. */
  public int duration;
  /** Never null. */
  public Source source;

  public AudioItem( final String uri, final String title, final String description, final Source source )
  {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.source = source;
  }

  /** An empty item with no address. No item matches it, not even itself. */
  public static AudioItem empty()
  {
    return new AudioItem( "", null, null, Source.LOCAL );
  }

  /** A remote file that can be downloaded or streamed. */
  public boolean isDownloadable()
  {
    return source == Source.REMOTE && uri.length() > 0;
  }

  /** The audio is on the device already (an asset or a local file): nothing needs fetching. */
  public boolean isLocalFile()
  {
    return source == Source.LOCAL || source == Source.ASSET;
  }

  public boolean isAssetFile()
  {
    return source == Source.ASSET;
  }

  /** A local file that is present on the device. */
  public boolean isCached()
  {
    if( source != Source.LOCAL || uri.length() == 0 )
      return false;

    return new File( localPath( uri ) ).exists();
  }

  /** The path on the device of a file address: a "file:" url or a plain path. */
  static String localPath( final String uri )
  {
    return ( uri.startsWith( "file:" ) ? Uri.parse( uri ).getPath() : uri );
  }

  /** Where an asset item lies in the assets: under the playlist's folder when it has one. */
  String assetPath( final String folder )
  {
    return ( folder != null && folder.length() > 0 ? folder + "/" + uri : uri );
  }

  /**
   * True when both describe the same track: the same source and address, and the same title and
   * date. Items without an address match nothing.
   */
  public boolean isSameItem( final AudioItem other )
  {
    if( other == null || uri.length() == 0 )
      return false;

    return source == other.source && uri.equals( other.uri ) && equal( title, other.title ) && equal( pubDate, other.pubDate );
  }

  /** Null-safe form of isSameItem: false when either is null. */
  public static boolean areSameItems( final AudioItem a, final AudioItem b )
  {
    return a != null && a.isSameItem( b );
  }

  private static boolean equal( final String a, final String b )
  {
    return ( a == null ? b == null : a.equals( b ) );
  }

  /** Builds the source of a track from its type token (file, stream, asset) and its address. */
  static Source sourceFor( final String trackType, final String uri )
  {
    final String type = ( trackType != null ? trackType.trim().toLowerCase() : "" );

    if( "stream".equals( type ) )
      return Source.STREAM;
    if( "asset".equals( type ) )
      return Source.ASSET;

    // "file": a file on a server, unless the address is a path on the device
    if( uri.startsWith( "/" ) || uri.startsWith( "file:" ) )
      return Source.LOCAL;
    return Source.REMOTE;
  }

  @Override
  public String toString()
  {
    return ( title != null && title.length() > 0 ? title : uri );
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel( final Parcel out, final int flags )
  {
    out.writeString( uri );
    out.writeString( title );
    out.writeString( description );
    out.writeString( pubDate );
    out.writeString( artist );
    out.writeString( album );
    out.writeInt( duration );
    out.writeString( source.name() );
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
  {
    @Override
    public AudioItem createFromParcel( final Parcel in )
    {
      final String uri = in.readString();
      final String title = in.readString();
      final String description = in.readString();
      final String pubDate = in.readString();
      final String artist = in.readString();
      final String album = in.readString();
      final int duration = in.readInt();
      final AudioItem item = new AudioItem( uri, title, description, Source.valueOf( in.readString() ) );

      item.pubDate = pubDate;
      item.artist = artist;
      item.album = album;
      item.duration = duration;
      return item;
    }

    @Override
    public AudioItem[] newArray( final int size )
    {
      return new AudioItem[size];
    }
  };
}
