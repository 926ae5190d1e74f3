// Stand-in for Google Play services (maps): how a tile overlay is made.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

	TileProvider tileProvider;
	float zIndex = 0.0f;

	public TileOverlayOptions tileProvider(TileProvider provider) {
		tileProvider = provider;
		return this;
	}

	public TileOverlayOptions zIndex(float z) {
		zIndex = z;
		return this;
	}
}
