/*
 * Supplies one 256 by 256 tile for every x, y and zoom, read once at construction from a raw
 * resource. If the resource can't be read, it hands out TileProvider.NO_TILE instead.
 */
package it.selretor.etc.db;

import android.content.Context;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import it.jalnozo.etc.viewer.R;
import it.selretor.util.Files;
import it.selretor.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class DummyTileProvider implements TileProvider
{
	protected Tile	mDummyTile	= null;




	public DummyTileProvider(
								final Context context )
	{
		try
		{
			final InputStream istream = context.getResources().openRawResource( R.raw.dummy_map_tile );
			final byte[] data = Files.readBytes( istream );
			// The 256 by 256 size is declared here, not taken from the image bytes.
			mDummyTile = new Tile( 256, 256, data );
			Log.vv( "DummyTileProvider: Dummy tile constructed" + ( mDummyTile == null ? " (but is null)" : "; size = " + data.length ) );
		}
		catch( final IOException ex )
		{
			Log.ee( "DummyTileProvider: Can not contruct dummy tile; error = " + ex.getMessage() );
			mDummyTile = NO_TILE;
		}
	}




	@Override
	public Tile getTile(
						final int x,
						final int y,
						final int zoom )
	{
		Log.vv( "DummyTileProvider: Providing tile; x,y = " + x + "," + y + ", zoom = " + zoom );
		// Every call returns the same Tile instance.
		return mDummyTile;
	}
}
