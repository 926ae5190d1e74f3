package it.selretor.etc.cache;

import android.graphics.Bitmap;

/**
 * Per-URL image and text store that AbstractData.download consults before a fetch and fills after
 * a successful one.
 */
public class FileCache
{
	protected int		mCapacity	= 0;




	public FileCache(
						final int capacity )
	{
		mCapacity = capacity;
	}




	public void clear()
	{
	}




	public Bitmap getImage(
							final String urlString )
	{
		return null;
	}




	public void putImage(
							final String urlString,
							final Bitmap image )
	{
	}




	public String getText(
							final String urlString )
	{
		return null;
	}




	public void putText(
						final String urlString,
						final String text )
	{
	}
}
