/*
 * A string-keyed map kept in access order that drops its least recently used entry whenever a put
 * pushes the entry count past the capacity given at construction.
 */
package it.selretor.etc.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache<E> extends LinkedHashMap<String,E>
{
	private static final long	serialVersionUID	= 1L;

	private int					mCapacity			= 0;




	public LruCache(
					final int capacity )
	{
		super( capacity, 0.75f, true );
		mCapacity = capacity;
	}




	@Override
	protected boolean removeEldestEntry(
										final Map.Entry<String,E> eldest )
	{
		return size() > mCapacity;
	}
}
