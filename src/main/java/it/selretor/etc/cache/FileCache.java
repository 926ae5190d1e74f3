package it.selretor.etc.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import it.selretor.util.Files;
import it.selretor.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-URL image and text store that AbstractData.download consults before a fetch and fills after
 * a successful one.
 *
 * Each URL is one file under the local /cache dir, named by the URL's digest. The files hold at
 * most mCapacity bytes together; the least recently used go first. Without local storage nothing
 * is kept. Read on the Downloader thread and cleared from the main thread, hence synchronized.
 */
public class FileCache
{
	protected static final String	DIRNAME		= "/cache";
	protected int		mCapacity	= 0;
	/**
	 * File name to size, in access order; null until the dir is first read.
	 */
	private LinkedHashMap<String,Long>	mFiles		= null;
	private long		mSize		= 0;




	public FileCache(
						final int capacity )
	{
		mCapacity = capacity;
	}




	public synchronized void clear()
	{
		try
		{
			final File dir = Files.getLocalDir( DIRNAME );
			if( dir.isDirectory() )
				Files.removeTree( dir );
		}
		catch( final IOException ex )
		{
			Log.ee( "FileCache: Can not clear; " + ex.getMessage() );
		}
		mFiles = null;
		mSize = 0;
	}




	public synchronized Bitmap getImage(
							final String urlString )
	{
		final File file = getFile( urlString, ".png" );
		return file != null ? BitmapFactory.decodeFile( file.getPath() ) : null;
	}




	public synchronized void putImage(
							final String urlString,
							final Bitmap image )
	{
		final File file = newFile( urlString, ".png" );
		if( file == null )
			return;
		try
		{
			final OutputStream out = new FileOutputStream( file );
			try
			{
				image.compress( Bitmap.CompressFormat.PNG, 100, out );
			}
			finally
			{
				out.close();
			}
			added( file );
		}
		catch( final IOException ex )
		{
			Log.ee( "FileCache: Can not store image of " + urlString + "; " + ex.getMessage() );
		}
	}




	public synchronized String getText(
							final String urlString )
	{
		final File file = getFile( urlString, ".txt" );
		if( file == null )
			return null;
		try
		{
			// readText ends every line with "\n", as TextData reads the network.
			return Files.readText( file );
		}
		catch( final IOException ex )
		{
			return null;
		}
	}




	public synchronized void putText(
						final String urlString,
						final String text )
	{
		final File file = newFile( urlString, ".txt" );
		if( file == null )
			return;
		try
		{
			Files.writeText( text, file );
			added( file );
		}
		catch( final IOException ex )
		{
			Log.ee( "FileCache: Can not store text of " + urlString + "; " + ex.getMessage() );
		}
	}




	/**
	 * The cached file of the URL, marked as used, or null.
	 */
	private File getFile(
							final String urlString,
							final String extension )
	{
		final File dir = getDir();
		if( dir == null )
			return null;
		final String name = digest( urlString ) + extension;
		if( mFiles.get( name ) == null )
			return null;
		// The time of use orders the files again when the dir is next read.
		final File file = new File( dir, name );
		file.setLastModified( System.currentTimeMillis() );
		return file;
	}




	/**
	 * The file to write the URL to, its earlier copy dropped, or null without local storage.
	 */
	private File newFile(
							final String urlString,
							final String extension )
	{
		final File dir = getDir();
		if( dir == null )
			return null;
		final String name = digest( urlString ) + extension;
		final Long size = mFiles.remove( name );
		if( size != null )
			mSize -= size;
		return new File( dir, name );
	}




	private void added(
						final File file )
	{
		mFiles.put( file.getName(), file.length() );
		mSize += file.length();
		// The newest file stays even when it alone is over capacity.
		final Iterator<Map.Entry<String,Long>> it = mFiles.entrySet().iterator();
		while( mSize > mCapacity && mFiles.size() > 1 )
		{
			final Map.Entry<String,Long> eldest = it.next();
			new File( file.getParentFile(), eldest.getKey() ).delete();
			mSize -= eldest.getValue();
			it.remove();
		}
	}




	/**
	 * The cache dir, its files listed oldest first on the first call; null without local storage.
	 */
	private File getDir()
	{
		if( !Files.localDirExists() )
			return null;
		try
		{
			final File dir = Files.getLocalDir( DIRNAME, true );
			if( mFiles == null )
			{
				mFiles = new LinkedHashMap<String,Long>( 16, 0.75f, true );
				mSize = 0;
				final File[] files = dir.listFiles();
				Arrays.sort( files, new Comparator<File>()
				{
					@Override
					public int compare(
										final File f1,
										final File f2 )
					{
						return Long.compare( f1.lastModified(), f2.lastModified() );
					}
				} );
				for( final File f : files )
				{
					mFiles.put( f.getName(), f.length() );
					mSize += f.length();
				}
			}
			return dir;
		}
		catch( final IOException ex )
		{
			Log.ee( "FileCache: No cache dir; " + ex.getMessage() );
			return null;
		}
	}




	private static String digest(
									final String urlString )
	{
		try
		{
			final byte[] hash = MessageDigest.getInstance( "SHA-1" ).digest( urlString.getBytes( "UTF-8" ) );
			final StringBuilder sb = new StringBuilder();
			for( final byte b : hash )
				sb.append( String.format( "%02x", b ) );
			return sb.toString();
		}
		catch( final NoSuchAlgorithmException | IOException ex )
		{
			throw new IllegalStateException( ex );
		}
	}
}
