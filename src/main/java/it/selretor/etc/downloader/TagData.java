/*
 * A request with no payload: it reads nothing, never uses the cache, and its delivery only calls
 * the listener's onDone.
 */
package it.selretor.etc.downloader;

import it.selretor.etc.cache.FileCache;

import java.io.InputStream;

public class TagData extends AbstractData
{
	protected Downloader.TagListener	mListener	= null;




	public TagData(
					final Downloader.TagListener lsnr )
	{
		super( "", null );
		mListener = lsnr;
	}




	@Override
	public void readData(
			final InputStream istream,
			final Canceler canceler )
	{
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
		mListener.onDone();
	}




	@Override
	public String toString()
	{
		return "Tag";
	}
}
