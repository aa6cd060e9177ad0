package com.melrolio.HCSBBibleFreeApp;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of AudioItems with a cursor (the current index) and the player state. The
 * screens, the adapter and AudioService share one instance, so the cursor and the state are
 * volatile. The items never change once built: a refresh builds a new Playlist with the same id.
 */
public class Playlist
{
  public enum RepeatMode
  {
    OFF, ONE_TRACK, ALL_TRACKS
  }

  public enum PlayOrder
  {
    SEQUENTIAL, SHUFFLE
  }

  /** How the list moves on: MANUAL means a finished track does not start the next one by itself. */
  public enum AdvanceType
  {
    MANUAL
  }

  /** Why advance() is called: the user asked (MANUAL), or the current track finished (COMPLETED). */
  public enum AdvanceReason
  {
    MANUAL, COMPLETED
  }

  /** Track-type token of an entry that names an RSS feed, to be fetched and expanded. */
  private static final String TYPE_FEED = "feed";

  private static final Random random = new Random();

  /** Stable over reloads and refreshes: it is taken from the builder's name. */
  public final String id;
  /** Like "Podcast35370/podcast_playlist_2". */
  public String name;
  public String title;
  /** Asset items are looked up under this folder of the assets; null or "" for the bare url. */
  public String folder;
  /** The episode screen that shows this list, and a part of the names of the screens that may adopt it. */
  public String className;
  public String classNameMatch;
  public String description;
  public String author;
  public String link;
  public String artworkUrl;
  public volatile RepeatMode repeatMode = RepeatMode.OFF;
  public volatile PlayOrder playOrder = PlayOrder.SEQUENTIAL;
  public volatile AdvanceType advanceMode = AdvanceType.MANUAL;
  /** Written by AudioService; never null. */
  public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

  private final List<AudioItem> items;
  private volatile int currentIndex = -1;

  private Playlist( final String id, final List<AudioItem> items )
  {
    this.id = ( id != null ? id : "" );
    this.items = Collections.unmodifiableList( new ArrayList<AudioItem>( items ) );
  }

  /**
   * True when a track type names a feed whose address is given: the tracks are then known only
   * after the feed is fetched, which the playlist manager does. Reads only the two arrays.
   */
  public static boolean needsExpansion( final Context context, final int trackTypesResId, final int trackFilesResId )
  {
    final Resources resources = context.getResources();
    final String[] types = resources.getStringArray( trackTypesResId );
    final String[] files = resources.getStringArray( trackFilesResId );

    for( int i = 0; i < types.length && i < files.length; i++ )
    {
      if( isFeed( types[i] ) && files[i] != null && files[i].trim().length() > 0 )
        return true;
    }
    return false;
  }

  private static boolean isFeed( final String trackType )
  {
    return trackType != null && TYPE_FEED.equalsIgnoreCase( trackType.trim() );
  }

  /**
   * The playlist holds no shared state beyond each instance, so there is nothing to refresh; the
   * callers call it before comparing the service's playlist with a new one.
   */
  public static void refreshState()
  {
  }

  public int size()
  {
    return items.size();
  }

  public boolean isValidIndex( final int index )
  {
    return index >= 0 && index < items.size();
  }

  /** Null for -1 or any index outside the list. */
  public AudioItem getItem( final int index )
  {
    return ( isValidIndex( index ) ? items.get( index ) : null );
  }

  /** The url (or asset path) of the item at index, or null. */
  public String getUri( final int index )
  {
    final AudioItem item = getItem( index );
    return ( item != null ? item.uri : null );
  }

  /** -1 when there is no current track. */
  public int getCurrentIndex()
  {
    return currentIndex;
  }

  /** An index outside the list clears the current track (-1). */
  public void setCurrentIndex( final int index )
  {
    currentIndex = ( isValidIndex( index ) ? index : -1 );
  }

  public AudioItem getCurrentItem()
  {
    return getItem( currentIndex );
  }

  public boolean isCurrentItem( final int index )
  {
    return isValidIndex( index ) && index == currentIndex;
  }

  /** The first index whose item has this address, or -1. */
  public int indexOfUri( final String uri )
  {
    if( uri != null )
    {
      for( int i = 0; i < items.size(); i++ )
      {
        if( uri.equals( items.get( i ).uri ) )
          return i;
      }
    }
    return -1;
  }

  /** The first index holding the same item (AudioItem.isSameItem), or -1. */
  public int indexOf( final AudioItem item )
  {
    if( item != null )
    {
      for( int i = 0; i < items.size(); i++ )
      {
        if( item.isSameItem( items.get( i ) ) )
          return i;
      }
    }
    return -1;
  }

  /**
   * Moves the cursor to the next track and tells whether there is one to play. A finished track
   * (COMPLETED) is played again under ONE_TRACK; otherwise, with manual advance and repeat off,
   * the list stops there. Past the last track the cursor wraps to the first only under
   * ALL_TRACKS. SHUFFLE picks another track at random. With no current track the first is taken.
   */
  public synchronized boolean advance( final AdvanceReason reason )
  {
    final int size = items.size();

    if( size == 0 )
      return false;

    if( reason == AdvanceReason.COMPLETED )
    {
      if( repeatMode == RepeatMode.ONE_TRACK && isValidIndex( currentIndex ) )
        return true;
      if( advanceMode == AdvanceType.MANUAL && repeatMode == RepeatMode.OFF )
        return false;
    }

    int next;

    if( playOrder == PlayOrder.SHUFFLE && size > 1 && currentIndex != -1 )
    {
      next = random.nextInt( size - 1 );
      if( next >= currentIndex )
        next++;
    }
    else
      next = currentIndex + 1;

    if( next >= size )
    {
      if( repeatMode != RepeatMode.ALL_TRACKS )
        return false;
      next = 0;
    }

    currentIndex = next;
    return true;
  }

  /**
   * Moves the cursor to the previous track and tells whether it moved. Before the first track it
   * wraps to the last only under ALL_TRACKS. With no current track the first is taken.
   */
  public synchronized boolean moveToPrevious()
  {
    final int size = items.size();

    if( size == 0 )
      return false;

    int previous = ( currentIndex == -1 ? 0 : currentIndex - 1 );

    if( previous < 0 )
    {
      if( repeatMode != RepeatMode.ALL_TRACKS )
        return false;
      previous = size - 1;
    }

    currentIndex = previous;
    return true;
  }

  /**
   * The same playlist, perhaps reloaded or refreshed with other tracks: the ids are equal. False
   * for null.
   */
  public boolean isSameAs( final Playlist other )
  {
    return other != null && id.equals( other.id );
  }

  /** This very instance. */
  public boolean sameAs( final Object other )
  {
    return this == other;
  }

  /** The part of a name like "Podcast35370/podcast_playlist_2" before the slash. */
  private static String classNameMatchFor( final String name, final String className )
  {
    if( name != null )
    {
      final int slash = name.indexOf( '/' );
      final String head = ( slash >= 0 ? name.substring( 0, slash ) : name ).trim();

      if( head.length() > 0 )
        return head;
    }
    // A class name never contains '/', so this matches no screen but className itself.
    return ( className != null ? className : "/" );
  }

  private JSONObject toJson() throws JSONException
  {
    final JSONObject json = new JSONObject();
    final JSONArray array = new JSONArray();

    json.put( "id", id );
    json.put( "name", name );
    json.put( "title", title );
    json.put( "folder", folder );
    json.put( "className", className );
    json.put( "classNameMatch", classNameMatch );
    json.put( "description", description );
    json.put( "author", author );
    json.put( "link", link );
    json.put( "artworkUrl", artworkUrl );
    json.put( "repeatMode", repeatMode.name() );
    json.put( "playOrder", playOrder.name() );
    json.put( "advanceMode", advanceMode.name() );

    for( final AudioItem item : items )
    {
      final JSONObject entry = new JSONObject();

      entry.put( "uri", item.uri );
      entry.put( "title", item.title );
      entry.put( "description", item.description );
      entry.put( "pubDate", item.pubDate );
      entry.put( "artist", item.artist );
      entry.put( "album", item.album );
      entry.put( "duration", item.duration );
      entry.put( "source", item.source.name() );
      array.put( entry );
    }
    json.put( "items", array );

    return json;
  }

  private static Playlist fromJson( final JSONObject json ) throws JSONException
  {
    final JSONArray array = json.getJSONArray( "items" );
    final List<AudioItem> items = new ArrayList<AudioItem>();

    for( int i = 0; i < array.length(); i++ )
    {
      final JSONObject entry = array.getJSONObject( i );
      final AudioItem item;

      try
      {
        item = new AudioItem( entry.getString( "uri" ), string( entry, "title" ), string( entry, "description" ), AudioItem.Source.valueOf( entry.getString( "source" ) ) );
      }
      catch( final IllegalArgumentException iae )
      {
        throw new JSONException( "unknown source in item " + i );
      }
      item.pubDate = string( entry, "pubDate" );
      item.artist = string( entry, "artist" );
      item.album = string( entry, "album" );
      item.duration = entry.optInt( "duration", 0 );
      items.add( item );
    }

    final Playlist playlist = new Playlist( json.getString( "id" ), items );

    playlist.name = string( json, "name" );
    playlist.title = string( json, "title" );
    playlist.folder = string( json, "folder" );
    playlist.className = string( json, "className" );
    playlist.classNameMatch = string( json, "classNameMatch" );
    playlist.description = string( json, "description" );
    playlist.author = string( json, "author" );
    playlist.link = string( json, "link" );
    playlist.artworkUrl = string( json, "artworkUrl" );
    try
    {
      playlist.repeatMode = RepeatMode.valueOf( json.optString( "repeatMode", RepeatMode.OFF.name() ) );
      playlist.playOrder = PlayOrder.valueOf( json.optString( "playOrder", PlayOrder.SEQUENTIAL.name() ) );
      playlist.advanceMode = AdvanceType.valueOf( json.optString( "advanceMode", AdvanceType.MANUAL.name() ) );
    }
    catch( final IllegalArgumentException iae )
    {
      throw new JSONException( "unknown mode" );
    }

    return playlist;
  }

  /** The string value, or null when the key is absent (JSONObject drops keys put with null). */
  private static String string( final JSONObject json, final String key )
  {
    return ( json.isNull( key ) ? null : json.optString( key ) );
  }


  /**
   * Builds a Playlist, either from the four resource arrays at once (setResources) or, on the
   * playlist manager's worker thread, by fetching the feeds the arrays name (addTracks). The
   * arrays are index-aligned: file (address), title, description and track type (file, stream,
   * asset or feed).
   */
  public static class PlaylistBuilder
  {
    private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";
    private static final int CONNECT_TIMEOUT_MILLISECS = 10000;
    private static final int READ_TIMEOUT_MILLISECS = 20000;

    private enum TaskState
    {
      PENDING, RUNNING, FINISHED
    }

    /** Like "Podcast35369/podcast_playlist_1": the id and the asset folder derive from it. */
    public String name;
    public String title;
    public String description;
    public String author;
    public String link;
    public String artworkUrl;
    public String episodeClassName;
    public AdvanceType advanceMode = AdvanceType.MANUAL;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    private final String id;
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private volatile TaskState taskState = TaskState.PENDING;
    private volatile boolean cancelled;
    private volatile boolean failed;

    public PlaylistBuilder( final Context context )
    {
      this.id = null;
    }

    /** For expanding: the new playlist keeps the id of the one it replaces. */
    public PlaylistBuilder( final String id, final String name )
    {
      this.id = id;
      this.name = name;
    }

    /**
     * Adds one item for each entry of the arrays, on the calling thread and without the network.
     * Feed entries are left out: their tracks are known only once addTracks fetched them.
     */
    public PlaylistBuilder setResources( final Context context, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId )
    {
      final Resources resources = context.getResources();
      final String[] files = resources.getStringArray( filesResId );
      final String[] titles = resources.getStringArray( titlesResId );
      final String[] descriptions = resources.getStringArray( descriptionsResId );
      final String[] trackTypes = resources.getStringArray( trackTypesResId );

      for( int i = 0; i < files.length; i++ )
      {
        final String trackType = at( trackTypes, i );

        if( ! isFeed( trackType ) )
          addItem( files[i], at( titles, i ), at( descriptions, i ), trackType );
      }

      return this;
    }

    /**
     * Adds the tracks of the arrays, fetching each feed entry over HTTP: every item of the feed
     * with an enclosure becomes a track. Other entries become one track each, as setResources
     * makes them. Never throws: a failed fetch or parse makes build() return null, and so does
     * cancel().
     */
    public PlaylistBuilder addTracks( final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes )
    {
      taskState = TaskState.RUNNING;
      try
      {
        for( int i = 0; files != null && i < files.length && ! cancelled && ! failed; i++ )
        {
          final String trackType = at( trackTypes, i );

          if( isFeed( trackType ) )
          {
            if( ! addFeed( files[i], at( titles, i ), at( descriptions, i ) ) )
              failed = true;
          }
          else
            addItem( files[i], at( titles, i ), at( descriptions, i ), trackType );
        }
      }
      catch( final RuntimeException re )
      {
        re.printStackTrace();
        failed = true;
      }
      finally
      {
        taskState = TaskState.FINISHED;
      }

      return this;
    }

    /** Null after a failed or cancelled addTracks. */
    public Playlist build()
    {
      if( failed || cancelled )
        return null;

      final Playlist playlist = new Playlist( id != null ? id : ( name != null ? name : "" ), items );

      playlist.name = name;
      playlist.title = ( title != null && title.length() > 0 ? title : name );
      playlist.folder = name;
      playlist.className = episodeClassName;
      playlist.classNameMatch = classNameMatchFor( name, episodeClassName );
      playlist.description = description;
      playlist.author = author;
      playlist.link = link;
      playlist.artworkUrl = artworkUrl;
      playlist.advanceMode = ( advanceMode != null ? advanceMode : AdvanceType.MANUAL );
      playlist.playOrder = ( playOrder != null ? playOrder : PlayOrder.SEQUENTIAL );
      playlist.repeatMode = ( repeatMode != null ? repeatMode : RepeatMode.OFF );

      return playlist;
    }

    /**
     * May be called from any thread and returns at once. addTracks stops at its next step: before
     * a fetch, after the server answers, or at the next element of the feed.
     */
    public void cancel()
    {
      cancelled = true;
    }

    public boolean isCancelled()
    {
      return cancelled;
    }

    /** addTracks has not started yet. */
    public boolean isPending()
    {
      return taskState == TaskState.PENDING && ! cancelled;
    }

    public boolean isRunning()
    {
      return taskState == TaskState.RUNNING;
    }

    private static String at( final String[] array, final int index )
    {
      return ( array != null && index < array.length ? array[index] : null );
    }

    private void addItem( final String file, final String title, final String description, final String trackType )
    {
      if( file == null || file.trim().length() == 0 )
        return;

      final String uri = file.trim();
      items.add( new AudioItem( uri, title, description, AudioItem.sourceFor( trackType, uri ) ) );
    }

    /** False when the feed could not be fetched or parsed (a cancel may also end up here). */
    private boolean addFeed( final String feedUrl, final String entryTitle, final String entryDescription )
    {
      HttpURLConnection http = null;
      InputStream in = null;

      try
      {
        if( cancelled )
          return false;

        http = (HttpURLConnection) new URL( feedUrl.trim() ).openConnection();
        http.setConnectTimeout( CONNECT_TIMEOUT_MILLISECS );
        http.setReadTimeout( READ_TIMEOUT_MILLISECS );
        http.setInstanceFollowRedirects( true );

        final int code = http.getResponseCode();
        if( cancelled || code < 200 || code > 299 )
          return false;

        in = http.getInputStream();

        final XmlPullParser parser = Xml.newPullParser();
        parser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, true );
        parser.setInput( in, null );

        return parseFeed( parser, entryTitle, entryDescription );
      }
      catch( final IOException ioe )
      {
        if( ! cancelled )
          ioe.printStackTrace();
        return false;
      }
      catch( final XmlPullParserException xppe )
      {
        xppe.printStackTrace();
        return false;
      }
      finally
      {
        if( in != null )
        {
          try
          {
            in.close();
          }
          catch( final IOException ignored )
          {
          }
        }
        if( http != null )
          http.disconnect();
      }
    }

    /**
     * Reads an RSS document. The channel's title, description, author, link and image fill the
     * builder's values that are still empty (the feed entry's own title and description come
     * after them). False when the document is no RSS channel.
     */
    private boolean parseFeed( final XmlPullParser parser, final String entryTitle, final String entryDescription ) throws IOException, XmlPullParserException
    {
      final List<AudioItem> feedItems = new ArrayList<AudioItem>();
      String channelTitle = null, channelDescription = null, channelAuthor = null, channelLink = null, channelImage = null;
      boolean sawChannel = false;
      boolean inImage = false;
      AudioItem item = null;
      String itemDescription = null, itemSummary = null;

      int event = parser.getEventType();
      while( event != XmlPullParser.END_DOCUMENT )
      {
        if( cancelled )
          return false;

        if( event == XmlPullParser.START_TAG )
        {
          final String tag = parser.getName();
          final boolean itunes = isItunes( parser );
          final boolean plain = "".equals( parser.getNamespace() );

          if( plain && "channel".equals( tag ) )
            sawChannel = true;
          else if( plain && "item".equals( tag ) )
          {
            item = new AudioItem( "", null, null, AudioItem.Source.REMOTE );
            itemDescription = null;
            itemSummary = null;
          }
          else if( item != null )
          {
            if( plain && "enclosure".equals( tag ) )
            {
              final String url = parser.getAttributeValue( null, "url" );
              if( url != null )
                item.uri = url.trim();
            }
            else if( plain && "title".equals( tag ) )
              item.title = readText( parser );
            else if( plain && "description".equals( tag ) )
              itemDescription = readText( parser );
            else if( plain && "pubDate".equals( tag ) )
              item.pubDate = readText( parser );
            else if( plain && "category".equals( tag ) && item.album == null )
              item.album = readText( parser );
            else if( itunes && "author".equals( tag ) )
              item.artist = readText( parser );
            else if( itunes && "duration".equals( tag ) )
              item.duration = parseDuration( readText( parser ) );
            else if( itunes && "summary".equals( tag ) )
              itemSummary = readText( parser );
          }
          else if( sawChannel )
          {
            if( plain && "image".equals( tag ) )
              inImage = true;
            else if( inImage && plain && "url".equals( tag ) )
              channelImage = first( channelImage, readText( parser ) );
            else if( inImage )
              readText( parser );
            else if( plain && "title".equals( tag ) )
              channelTitle = readText( parser );
            else if( plain && "description".equals( tag ) )
              channelDescription = readText( parser );
            else if( plain && "link".equals( tag ) )
              channelLink = readText( parser );
            else if( itunes && "author".equals( tag ) )
              channelAuthor = readText( parser );
            else if( itunes && "image".equals( tag ) )
              channelImage = first( channelImage, parser.getAttributeValue( null, "href" ) );
          }
        }
        else if( event == XmlPullParser.END_TAG )
        {
          final String tag = parser.getName();
          final boolean plain = "".equals( parser.getNamespace() );

          if( plain && "item".equals( tag ) && item != null )
          {
            if( item.uri.length() > 0 )
            {
              item.description = first( itemDescription, itemSummary );
              feedItems.add( item );
            }
            item = null;
          }
          else if( plain && "image".equals( tag ) )
            inImage = false;
        }

        event = parser.next();
      }

      if( ! sawChannel )
        return false;

      items.addAll( feedItems );
      title = first( title, first( channelTitle, entryTitle ) );
      description = first( description, first( channelDescription, entryDescription ) );
      author = first( author, channelAuthor );
      link = first( link, channelLink );
      artworkUrl = first( artworkUrl, channelImage );

      return true;
    }

    private static boolean isItunes( final XmlPullParser parser )
    {
      return ITUNES_NAMESPACE.equalsIgnoreCase( parser.getNamespace() ) || "itunes".equals( parser.getPrefix() );
    }

    /** The text of the current element, nested tags left out; the parser ends on its END_TAG. */
    private static String readText( final XmlPullParser parser ) throws IOException, XmlPullParserException
    {
      final StringBuilder text = new StringBuilder();
      int depth = 1;

      while( depth > 0 )
      {
        final int event = parser.next();

        if( event == XmlPullParser.START_TAG )
          depth++;
        else if( event == XmlPullParser.END_TAG )
          depth--;
        else if( event == XmlPullParser.TEXT )
          text.append( parser.getText() );
        else if( event == XmlPullParser.END_DOCUMENT )
          throw new XmlPullParserException( "unexpected end of feed" );
      }

      return text.toString().trim();
    }

    /** Seconds from "SS", "MM:SS" or "HH:MM:SS"; 0 when unreadable. */
    private static int parseDuration( final String text )
    {
      if( text == null || text.length() == 0 )
        return 0;

      int seconds = 0;
      try
      {
        for( final String part : text.split( ":" ) )
          seconds = seconds * 60 + (int) Double.parseDouble( part.trim() );
      }
      catch( final NumberFormatException nfe )
      {
        return 0;
      }
      return Math.max( seconds, 0 );
    }

    /** a, unless it is null or empty. */
    private static String first( final String a, final String b )
    {
      return ( a != null && a.length() > 0 ? a : b );
    }
  }


  /**
   * Reads or writes a playlist as JSON in a file of the app's files directory. The managers run it
   * on their worker thread; the main thread may set state to CANCELLED at any time, which stops a
   * read.
   */
  public static class PlaylistFile
  {
    public enum FileState
    {
      IDLE, READING, READ, WRITING, WRITTEN, FAILED, CANCELLED
    }

    public volatile FileState state = FileState.IDLE;
    /** The file's modification time in ms since the epoch, taken by read(). */
    public long lastModified;

    private final Playlist playlist;
    private JSONObject json;

    /** For reading. */
    public PlaylistFile()
    {
      this.playlist = null;
    }

    /** For writing this playlist. */
    public PlaylistFile( final Playlist playlist )
    {
      this.playlist = playlist;
    }

    /**
     * Reads the file. A missing file throws FileNotFoundException and another read error
     * IOException. A file that is no playlist JSON leaves the state FAILED instead of throwing.
     */
    public void read( final Context context, final String fileName ) throws IOException
    {
      if( state == FileState.CANCELLED )
        return;

      final File file = new File( context.getFilesDir(), fileName );
      final Reader reader = new InputStreamReader( new FileInputStream( file ), "UTF-8" );

      try
      {
        state = FileState.READING;
        lastModified = file.lastModified();

        final StringBuilder text = new StringBuilder();
        final char[] buffer = new char[8192];
        int count;

        while( ( count = reader.read( buffer ) ) != -1 )
        {
          if( state == FileState.CANCELLED )
            return;
          text.append( buffer, 0, count );
        }

        try
        {
          final JSONObject parsed = new JSONObject( text.toString() );

          parsed.getString( "id" );
          parsed.getJSONArray( "items" );
          json = parsed;
          if( state != FileState.CANCELLED )
            state = FileState.READ;
        }
        catch( final JSONException je )
        {
          if( state != FileState.CANCELLED )
            state = FileState.FAILED;
        }
      }
      finally
      {
        reader.close();
      }
    }

    /** The playlist read; IOException when nothing usable was read. */
    public Playlist toPlaylist( final Context context ) throws IOException
    {
      if( json == null )
        throw new IOException( "no playlist was read" );

      try
      {
        return fromJson( json );
      }
      catch( final JSONException je )
      {
        throw new IOException( "not a playlist: " + je.getMessage() );
      }
    }

    /**
     * Writes the playlist, replacing the file only once the whole text is on disk. A write once
     * begun is finished even if state turns CANCELLED meanwhile.
     */
    public void write( final Context context, final String fileName ) throws IOException
    {
      if( playlist == null )
        throw new IOException( "no playlist to write" );

      final String text;
      try
      {
        text = playlist.toJson().toString( 2 );
      }
      catch( final JSONException je )
      {
        throw new IOException( "cannot write the playlist: " + je.getMessage() );
      }

      final File file = new File( context.getFilesDir(), fileName );
      final File temporary = new File( context.getFilesDir(), fileName + ".tmp" );

      state = FileState.WRITING;
      try
      {
        final Writer writer = new OutputStreamWriter( new FileOutputStream( temporary ), "UTF-8" );
        try
        {
          writer.write( text );
        }
        finally
        {
          writer.close();
        }

        if( ! temporary.renameTo( file ) )
          throw new IOException( "cannot replace " + file );
      }
      catch( final IOException ioe )
      {
        temporary.delete();
        if( state != FileState.CANCELLED )
          state = FileState.FAILED;
        throw ioe;
      }

      if( state != FileState.CANCELLED )
        state = FileState.WRITTEN;
    }

    public boolean isReading()
    {
      return state == FileState.READING;
    }

    public boolean isWriting()
    {
      return state == FileState.WRITING;
    }

    public boolean isFailed()
    {
      return state == FileState.FAILED;
    }

    public boolean isCancelled()
    {
      return state == FileState.CANCELLED;
    }
  }
}
