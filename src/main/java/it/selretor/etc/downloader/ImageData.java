/*
 * Downloads an image, decodes it scaled to the display density, and stores it in or reads it from
 * the FileCache as a PNG under its URL. A decode that yields null counts as a failed download.
 */
package it.selretor.etc.downloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;

import it.selretor.etc.cache.FileCache;

import java.io.IOException;
import java.io.InputStream;

public class ImageData extends AbstractData
{
	protected Bitmap						mImage		= null;
	protected Downloader.ImageListener	mListener	= null;
	protected DisplayMetrics				mMetrics	= null;




	public ImageData(
						final String urlString,
						final Bundle params,
						final DisplayMetrics metrics,
						final Downloader.ImageListener lsnr )
	{
		super( urlString, params );
		mMetrics = metrics;
		mListener = lsnr;
	}




	public Bitmap getImage()
	{
		return mImage;
	}




	@Override
	protected void readData(
								final InputStream istream,
								final Canceler canceler ) throws IOException
	{
		Bitmap image;
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScreenDensity = mMetrics.densityDpi;
		options.inTargetDensity = mMetrics.densityDpi;
		// The source counts as 320 dpi, so on a 480 dpi screen a 100 px wide image decodes to 150
		// px.
		options.inDensity = DisplayMetrics.DENSITY_XHIGH;
		image = BitmapFactory.decodeStream( istream, null, options );
		// Set before the null check, so a failed decode leaves mImage null.
		mImage = image;
		if( image == null )
			throw new IOException( "Could not decode downloaded stream into an image" );
	}




	@Override
	protected boolean readFromCache(
			final FileCache cache )
	{
		// The cached PNG is decoded without these options, so it keeps the size it was stored at.
		mImage = cache.getImage( mUrlString );
		return mImage != null;
	}




	@Override
	protected void writeToCache(
			final FileCache cache )
	{
		cache.putImage( mUrlString, mImage );
	}




	@Override
	protected void deliver()
	{
		mListener.onDownloaded( this );
	}




	@Override
	public String toString()
	{
		return "ImageData{" + "url: " + mUrlString + ", " + "isDone: " + mIsDone + ", isValid: " + mIsValid + "}";
	}
}
