package com.melrolio.HCSBBibleFreeApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Fetches the status of a live stream from its Shoutcast v1 server: the page /7.html on the
 * stream's host and port, whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * A failure is reported with the stream url and one of the codes below: -1 and -3 mean the stream
 * has no status page, -2 that there was no answer this time.
 */
final class RemoteInfoTask extends TrackInfoTask<String>
{
  /** The answer is not a Shoutcast v1 status page. */
  private static final int ERROR_NOT_STATUS_PAGE = -1;
  /** No answer: the server could not be reached or the connection broke. */
  private static final int ERROR_NO_ANSWER = -2;
  /** The server answered with an HTTP error, or the stream url names no server. */
  private static final int ERROR_NO_STATUS_PAGE = -3;

  private static final int TIMEOUT_MILLIS = 15000;
  private static final int MAX_PAGE_BYTES = 64 * 1024;


  RemoteInfoTask( final Listener listener )
  {
    super( listener );
  }


  @Override
  protected TrackMetadata doInBackground( final String... params )
  {
    final String streamUrl = params[ 0 ];

    final URL statusUrl;
    try
    {
      final URL url = new URL( streamUrl );
      statusUrl = new URL( url.getProtocol(), url.getHost(), url.getPort(), "/7.html" );
    }
    catch( MalformedURLException e )
    {
      return fail( streamUrl, ERROR_NO_STATUS_PAGE );
    }

    final String page;
    HttpURLConnection connection = null;
    try
    {
      final URLConnection urlConnection = statusUrl.openConnection();
      if( !( urlConnection instanceof HttpURLConnection ) )
      {
        return fail( streamUrl, ERROR_NO_STATUS_PAGE );
      }
      connection = (HttpURLConnection) urlConnection;
      connection.setConnectTimeout( TIMEOUT_MILLIS );
      connection.setReadTimeout( TIMEOUT_MILLIS );
      // A Shoutcast v1 server sends the stream itself, not the page, to clients that are not
      // browsers.
      connection.setRequestProperty( "User-Agent", "Mozilla/5.0" );
      if( connection.getResponseCode() != HttpURLConnection.HTTP_OK )
      {
        return fail( streamUrl, ERROR_NO_STATUS_PAGE );
      }
      page = readPage( connection.getInputStream() );
    }
    catch( IOException e )
    {
      return fail( streamUrl, ERROR_NO_ANSWER );
    }
    finally
    {
      if( connection != null )
      {
        connection.disconnect();
      }
    }

    final TrackMetadata metadata = parse( page );
    return ( metadata != null ? metadata : fail( streamUrl, ERROR_NOT_STATUS_PAGE ) );
  }


  /** Reads at most MAX_PAGE_BYTES: a status page is short, a stream never ends. */
  private static String readPage( final InputStream in ) throws IOException
  {
    try
    {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      final byte[] buffer = new byte[ 4096 ];
      int count;
      while( out.size() < MAX_PAGE_BYTES && ( count = in.read( buffer ) ) != -1 )
      {
        out.write( buffer, 0, count );
      }
      return out.toString( "UTF-8" );
    }
    finally
    {
      in.close();
    }
  }


  /** The metadata in a /7.html page, or null when the page is not one. */
  private static TrackMetadata parse( final String page )
  {
    final String lower = page.toLowerCase( Locale.US );
    final int start = lower.indexOf( "<body>" );
    final int end = lower.indexOf( "</body>", start + 1 );
    if( start < 0 || end < 0 )
    {
      return null;
    }

    // The song title is last and may itself hold commas.
    final String[] fields = page.substring( start + "<body>".length(), end ).split( ",", 7 );
    if( fields.length != 7 )
    {
      return null;
    }
    try
    {
      return new TrackMetadata( Integer.parseInt( fields[ 0 ].trim() ),
                                Integer.parseInt( fields[ 1 ].trim() ),
                                Integer.parseInt( fields[ 2 ].trim() ),
                                Integer.parseInt( fields[ 3 ].trim() ),
                                Integer.parseInt( fields[ 4 ].trim() ),
                                Integer.parseInt( fields[ 5 ].trim() ),
                                fields[ 6 ].trim() );
    }
    catch( NumberFormatException e )
    {
      return null;
    }
  }
}
