/*
 * Picks the content language from shared preferences and puts it into strings that hold
 * "${language}". init must run before any other call: it loads the preferences and the supported
 * languages, the first of which is the fallback.
 */
package it.selretor.etc.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

public class Language
{
	private static							SharedPreferences	mSharedPrefs	= null;
	private static HashSet<String>	mLanguages	= new HashSet<String>();
	private static String					mFallbackLanguage	= null;




	public static void init(
							final Context context,
							final String[] languages )
	{
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences( context );
		mLanguages.clear();
		mLanguages.addAll( Arrays.asList( languages ) );
		// languages needs at least one entry.
		mFallbackLanguage = languages[0];
	}




	public static String[] getSupportedLanguages()
	{
		// In hash-set order, not the order given to init.
		return mLanguages.toArray( new String[mLanguages.size()] );
	}




	public static String getLanguage()
	{
		// A stored value other than "auto" is returned as is, even if unsupported; with "auto", a
		// device language of "sv" and languages {"it","en"}, the result is "it".
		String lang = mSharedPrefs.getString( "language", "auto" );
		if( lang.equals( "auto" ) )
		{
			lang = Locale.getDefault().getLanguage();
			if( !mLanguages.contains( lang ) )
				lang = mFallbackLanguage;
		}
		return lang;
	}




	public static String localize(
									String s )
	{
		return s.replace( "${language}", getLanguage() );
	}
}
