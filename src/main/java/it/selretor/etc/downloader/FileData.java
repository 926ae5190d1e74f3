/*
 * Downloads a response body byte for byte into a local file and records the file name the server
 * suggests in its Content-Disposition header. The FileCache is never used. A response without
 * filename= in that header fails before the body is read, so the data stays invalid.
 */
package it.selretor.etc.downloader;

import android.os.Bundle;

import it.selretor.etc.cache.FileCache;
import it.selretor.util.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class FileData extends AbstractData
{
	protected String						mLocalFilename		= null;
	/**
	 * Null until readHeaders succeeds.
	 */
	protected String						mRemoteFilename		= null;
	protected Downloader.FileListener	mListener			= null;




	public FileData(
						final String urlString,
						final String local_filename,
						final Bundle params,
						final Downloader.FileListener lsnr )
	{
		super( urlString, params );
		mLocalFilename = local_filename;
		mListener = lsnr;
	}




	public String getLocalFilename()
	{
		return mLocalFilename;
	}




	public String getRemoteFilename()
	{
		return mRemoteFilename;
	}




	@Override
	protected void readHeaders(
								final HttpURLConnection conn ) throws IOException
	{
		final String disposition = conn.getHeaderField( "Content-Disposition" );
		if( disposition == null || !disposition.contains( "filename=" ) )
			throw new IOException( "FileData: Could not read Content-Disposition header" );
		// For "attachment; filename=maps/area.zip" or filename="maps/area.zip"; size=1 getName
		// yields "area.zip". Quotes, later parameters and any directory part are dropped.
		final String[] tokens = disposition.split( "filename=" );
		mRemoteFilename = new File( tokens[1].split( ";" )[0].trim().replace( "\"", "" ) ).getName();
	}




	@Override
	protected void readData(
								final InputStream istream,
								final Canceler canceler ) throws IOException
	{
		// The local file is created or overwritten before the first byte arrives, so a failed
		// download leaves a partial file.
		final File file = Files.getLocalFile( mLocalFilename );
		final OutputStream ostream = new FileOutputStream( file );
		final byte[] block = new byte[4096];
		try
		{
			for( ;; )
			{
				final int len = istream.read( block );
				// Cancellation is checked after each read of up to 4096 bytes; the block just read
				// is not written, and readData returns normally.
				if( len < 0 || canceler.isCanceled() )
					break;
				ostream.write( block, 0, len );
			}
		}
		finally
		{
			ostream.close();
		}
	}




	@Override
	protected boolean readFromCache(
			final FileCache cache )
	{
		return false;
	}




	@Override
	protected void writeToCache(
			final FileCache cache )
	{
	}




	@Override
	protected void deliver()
	{
		// Called by Downloader on the thread that built it.
		mListener.onDownloaded( this );
	}




	@Override
	public String toString()
	{
		return "FileData{" + "url: " + mUrlString + ", " + "mLocalFilename: " + mLocalFilename + ", " + "mRemoteFilename: " + mRemoteFilename
				+ ", " + "isDone: " + mIsDone + ", isValid: " + mIsValid + "}";
	}
}
