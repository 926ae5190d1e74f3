/*
 * Downloads a text body line by line and stores it in or reads it from the FileCache under its
 * URL.
 */
package it.selretor.etc.downloader;

import android.os.Bundle;

import it.selretor.etc.cache.FileCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TextData extends AbstractData
{
	protected String						mText		= null;
	protected Downloader.TextListener	mListener	= null;




	public TextData(
					final String urlString,
					final Bundle params,
					final Downloader.TextListener lsnr )
	{
		super( urlString, params );
		mListener = lsnr;
	}




	public String getText()
	{
		return mText;
	}




	@Override
	protected void readData(
								final InputStream istream,
								final Canceler canceler ) throws IOException
	{
		// No charset is given, so the platform default is used; on Android that is UTF-8.
		final BufferedReader br = new BufferedReader( new InputStreamReader( istream ) );
		final StringBuilder sb = new StringBuilder();
		String line;
		while( ( line = br.readLine() ) != null )
		{
			sb.append( line );
			// Line ends are normalized: "a\r\nb" becomes "a\nb\n", and a last line without a break
			// gains one.
			sb.append( "\n" );
		}
		mText = sb.toString();
	}




	@Override
	protected boolean readFromCache(
			final FileCache cache )
	{
		mText = cache.getText( mUrlString );
		return mText != null;
	}




	@Override
	protected void writeToCache(
			final FileCache cache )
	{
		cache.putText( mUrlString, mText );
	}




	@Override
	protected void deliver()
	{
		mListener.onDownloaded( this );
	}




	@Override
	public String toString()
	{
		// Includes the whole text, so log lines can be long.
		return "TextData{" + "url: " + mUrlString + ", " + "isDone: " + mIsDone + ", isValid: " + mIsValid + ", text: " + mText + "}";
	}
}
