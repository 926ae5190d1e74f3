/*
 * Base of one download request: it holds an http(s) URL and optional params. download tries the
 * FileCache first and, on a miss, fetches the URL and stores a valid result back. Subclasses parse
 * the body in readData, may read headers in readHeaders and map their result to the cache;
 * Downloader calls deliver to hand the result to a listener. isDone is true after every download
 * call, and isValid only after a cache hit or a readData that returned without throwing.
 */
package it.selretor.etc.downloader;

import android.os.Bundle;

import it.selretor.etc.cache.FileCache;
import it.selretor.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class AbstractData
{
	protected String	mUrlString	= null;
	protected Bundle	mParams		= null;
	protected boolean	mIsDone		= false;
	protected boolean	mIsValid	= false;




	/**
	 * Never cancels; Downloader passes one that reports its shutdown.
	 */
	public static class Canceler
	{
		public boolean isCanceled()
		{
			return false;
		}
	}




	public AbstractData(
						final String urlString,
						final Bundle params )
	{
		if( urlString == null )
			throw new IllegalArgumentException( "AbstractData: Null urlString" );
		if( !urlString.startsWith( "http" ) )
			throw new IllegalArgumentException( "AbstractData: Not an HPPT(S) urlString" );
		mUrlString = urlString;
		mParams = params;
		mIsDone = false;
		mIsValid = false;
	}




	public String getUrlString()
	{
		return mUrlString;
	}




	public Bundle getParams()
	{
		return mParams;
	}




	public boolean isDone()
	{
		return mIsDone;
	}




	public boolean isValid()
	{
		return mIsValid;
	}




	public void download(
							final FileCache cache,
							final Canceler canceler )
	{
		// A hit skips the network and the write-back.
		if( cache != null )
		{
			if( readFromCache( cache ) )
			{
				mIsDone = true;
				mIsValid = true;
				return;
			}
		}

		HttpURLConnection conn = null;
		InputStream istream = null;
		try
		{
			// GET
			final URL url = new URL( mUrlString );
			conn = ( HttpURLConnection )url.openConnection();

			// Headers
			readHeaders( conn );

			// Content
			istream = conn.getInputStream();
			readData( istream, canceler );
			// Reached only when readHeaders and readData return without throwing.
			mIsValid = true;
		}
		catch( final IOException ex )
		{
			Log.ee( "AbstractData: Failed downloading data from " + mUrlString + "; " + ex.getMessage() );
		}
		finally
		{
			if( istream != null )
			{
				try
				{
					istream.close();
				}
				catch( final IOException ex )
				{}
			}
			if( conn != null )
				conn.disconnect();
			mIsDone = true;
		}

		// Written back after the connection is closed, and only on success, so a failed fetch
		// leaves the cache untouched.
		if( cache != null )
			if( mIsValid )
				writeToCache( cache );
	}




	@Override
	public String toString()
	{
		return "Data{" + "url: " + mUrlString + ", " + "isDone: " + mIsDone + ", isValid: " + mIsValid + "}";
	}




	protected void readHeaders(
								final HttpURLConnection conn ) throws IOException
	{}




	protected abstract void readData(
										InputStream istream,
										Canceler canceler ) throws IOException;




	protected abstract boolean readFromCache(
												FileCache cache );




	protected abstract void writeToCache(
											FileCache cache );




	protected abstract void deliver();
}
