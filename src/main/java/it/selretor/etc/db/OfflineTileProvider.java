/*
 * Serves map tiles from files under /tiles/<tileset>/<zoom>/<x>/<y> in local storage, trying .jpg
 * before .png. With no tileset set or no file found, it falls back to the dummy tile of
 * DummyTileProvider. A file that exists but can't be read gives NO_TILE.
 */
package it.selretor.etc.db;

import android.content.Context;

import com.google.android.gms.maps.model.Tile;

import it.selretor.util.Files;
import it.selretor.util.Log;

import java.io.File;
import java.io.IOException;

public class OfflineTileProvider extends DummyTileProvider
{
	protected String	mTilesetName	= null;




	public OfflineTileProvider(
								final Context context,
								final String tileset_name )
	{
		super( context );
		mTilesetName = tileset_name;
	}




	public String getTilesetName()
	{
		return mTilesetName;
	}




	/**
	 * Null turns offline tiles off, so each later call gives the dummy tile.
	 */
	public void setTilesetName(
								final String tileset_name )
	{
		mTilesetName = tileset_name;
	}




	@Override
	public Tile getTile(
						final int x,
						final int y,
						final int zoom )
	{
		if( mTilesetName == null )
			return super.getTile( x, y, zoom );

		// For tileset "alps", zoom 12, x 2170 and y 1460 this is /tiles/alps/12/2170/1460.jpg.
		String filename = "/tiles/" + mTilesetName + "/" + zoom + "/" + x + "/" + y + ".jpg";
		Log.vv( "OfflineTileProvider: Trying offline tile; filename = " + filename + " or .png" );
		if( Files.localFileExists( filename ) )
			return readLocalTile( filename );

		filename = "/tiles/" + mTilesetName + "/" + zoom + "/" + x + "/" + y + ".png";
		if( Files.localFileExists( filename ) )
			return readLocalTile( filename );
		return super.getTile( x, y, zoom );
	}




	protected Tile readLocalTile(
									final String filename )
	{
		try
		{
			final File file = Files.getLocalFile( filename );
			final byte[] data = Files.readBytes( file );
			Log.vv( "OfflineTileProvider: Providing local tile; filename = " + filename + "; size = " + data.length );
			// Declared 256 by 256 whatever the image's own size.
			return new Tile( 256, 256, data );
		}
		catch( final IOException ex )
		{
			Log.ee( "OfflineTileProvider: Error while reading tile from local file " + filename + "; error = " + ex.getMessage() );
			return NO_TILE;
		}
	}
}
