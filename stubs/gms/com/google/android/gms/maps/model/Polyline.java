// Stand-in for Google Play services (maps): a polyline kept by its map, never drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final PolylineOptions mOptions;

	/** Made by GoogleMap.addPolyline. */
	public Polyline(PolylineOptions options) {
		mOptions = options;
	}

	public List<LatLng> getPoints() {
		return new ArrayList<>(mOptions.points);
	}

	public int getColor() {
		return mOptions.color;
	}

	public float getWidth() {
		return mOptions.width;
	}

	public float getZIndex() {
		return mOptions.zIndex;
	}
}
