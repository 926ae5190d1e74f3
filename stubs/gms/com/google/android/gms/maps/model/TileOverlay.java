// Stand-in for Google Play services (maps): a tile overlay kept in its map's list; it keeps the
// tiles its provider served, by "zoom/x/y", as the renderer's cache would.
package com.google.android.gms.maps.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TileOverlay {

	private final TileProvider mProvider;
	private final List<TileOverlay> mOwner;
	private final Map<String, Tile> mServedTiles = new LinkedHashMap<>();

	/** Made by GoogleMap.addTileOverlay, which passes its list of overlays. */
	public TileOverlay(TileOverlayOptions options, List<TileOverlay> owner) {
		mProvider = options.tileProvider;
		mOwner = owner;
	}

	public void remove() {
		mOwner.remove(this);
	}

	/** Called by GoogleMap for each tile of the view; asks the provider unless already served. */
	public void serveTile(int x, int y, int zoom) {
		String key = zoom + "/" + x + "/" + y;
		if (mServedTiles.get(key) == null) {
			mServedTiles.put(key, mProvider.getTile(x, y, zoom));
		}
	}

	/** The tiles served so far, by "zoom/x/y", in the order asked. */
	public Map<String, Tile> getServedTiles() {
		return Collections.unmodifiableMap(mServedTiles);
	}
}
