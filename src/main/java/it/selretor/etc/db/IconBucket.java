package it.selretor.etc.db;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Icons are stored under "icon_id:size". Named defaults are kept in a separate map.
 */
public class IconBucket extends HashMap<String,Bitmap>
{
	private static final long					serialVersionUID	= 1L;

	private HashMap<String,Bitmap>	mDefaultIcons		= new HashMap<String,Bitmap>();




	@Override
	public void clear()
	{
		// Also drops the defaults, so they must be set again after a clear.
		mDefaultIcons.clear();
		super.clear();
	}




	public void setDefaultIcon(
								final String name,
								final Bitmap b )
	{
		mDefaultIcons.put( name, b );
	}




	public Bitmap getDefaultIcon(
									final String name )
	{
		return mDefaultIcons.get( name );
	}




	public Bitmap getIcon(
							final String icon_id,
							final String size,
							final String default_name )
	{
		final Bitmap b = get( icon_id + ":" + size );
		// The fallback uses default_name, not icon_id. A miss on "/cats/poi/hut:large" with
		// default_name "defaultMapIcon" gives that default, or null.
		return b == null ? getDefaultIcon( default_name ) : b;
	}




	public void putIcon(
						final String icon_id,
						final String size,
						final Bitmap b )
	{
		put( icon_id + ":" + size, b );
	}
}
