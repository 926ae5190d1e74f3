package it.selretor.etc.db;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Icons are stored under "cat:id". Per-category defaults are kept in a separate map.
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
								final String cat,
								final Bitmap b )
	{
		mDefaultIcons.put( cat, b );
	}




	public Bitmap getDefaultIcon(
									final String cat )
	{
		return mDefaultIcons.get( cat );
	}




	public Bitmap getIcon(
							final String cat,
							final String id,
							final String default_cat )
	{
		final Bitmap b = get( cat + ":" + id );
		// The fallback uses default_cat, not cat. A miss on "poi:7" with default_cat "generic"
		// gives generic's default, or null.
		return b == null ? getDefaultIcon( default_cat ) : b;
	}




	public void putIcon(
						final String cat,
						final String id,
						final Bitmap b )
	{
		put( cat + ":" + id, b );
	}
}
