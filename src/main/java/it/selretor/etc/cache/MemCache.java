/*
 * Keeps object arrays and bitmaps in memory under string keys, in two LruCache maps with separate
 * entry-count capacities. Each entry carries the time it was stored or last read. A read older
 * than its aging limit, one hour for objects and one day for images, removes the entry and returns
 * null; a fresh read restarts the clock. All map access is synchronized on the instance.
 */
package it.selretor.etc.cache;

import android.graphics.Bitmap;

import it.selretor.etc.obj.Obj;

public class MemCache
{
	protected static final long		OBJ_AGING		= 1000 * 60 * 60;
	protected static final long		IMAGE_AGING		= 1000 * 60 * 60 * 24;
	private LruCache<ObjsItem>		mObjCache		= null;
	private LruCache<ImageItem>		mImageCache		= null;




	public MemCache(
					final int object_capacity,
					final int image_capacity )
	{
		mObjCache = new LruCache<ObjsItem>( object_capacity );
		mImageCache = new LruCache<ImageItem>( image_capacity );
	}




	public synchronized void clearObjs()
	{
		mObjCache.clear();
	}




	public synchronized void clearImages()
	{
		mImageCache.clear();
	}




	/**
	 * Not synchronized itself; each half takes the lock on its own, so another thread may run
	 * between the two clears.
	 */
	public void clear()
	{
		clearObjs();
		clearImages();
	}




	public synchronized Obj[] getObjs(
										final String key )
	{
		final ObjsItem item = mObjCache.get( key );
		if( item == null )
			return null;
		final long ms_now = System.currentTimeMillis();
		// An entry last used 61 minutes ago is past OBJ_AGING, so it is removed and the caller
		// sees a miss.
		if( ms_now > item.mTime + OBJ_AGING )
		{
			mObjCache.remove( key );
			return null;
		}
		// Each hit restarts the age, so an entry read at least once an hour stays.
		item.mTime = ms_now;
		return item.mObjs;
	}




	public synchronized void putObjs(
										final String key,
										final Obj[] objs )
	{
		// Replaces any entry for the same key and restarts its age.
		mObjCache.put( key, new ObjsItem( objs ) );
	}




	public synchronized Bitmap getImage(
										final String key )
	{
		final ImageItem item = mImageCache.get( key );
		if( item == null )
			return null;
		final long ms_now = System.currentTimeMillis();
		if( ms_now > item.mTime + IMAGE_AGING )
		{
			mImageCache.remove( key );
			return null;
		}
		item.mTime = ms_now;
		return item.mImage;
	}




	public synchronized void putImage(
										final String key,
										final Bitmap image )
	{
		mImageCache.put( key, new ImageItem( image ) );
	}

	private static class ImageItem
	{
		public Bitmap	mImage	= null;
		public long		mTime	= System.currentTimeMillis();




		public ImageItem(
							final Bitmap image )
		{
			mImage = image;
		}
	}

	private static class ObjsItem
	{
		public Obj[]	mObjs	= null;
		public long		mTime	= System.currentTimeMillis();




		public ObjsItem(
						final Obj[] objs )
		{
			mObjs = objs;
		}
	}
}
