// Stand-in for Google Play services (maps): how a polyline is made.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolylineOptions {

	final List<LatLng> points = new ArrayList<>();
	int color = 0xff000000;
	float width = 10.0f;
	float zIndex = 0.0f;

	public PolylineOptions add(LatLng... morePoints) {
		points.addAll(Arrays.asList(morePoints));
		return this;
	}

	public PolylineOptions color(int argb) {
		color = argb;
		return this;
	}

	public PolylineOptions width(float pixels) {
		width = pixels;
		return this;
	}

	public PolylineOptions zIndex(float z) {
		zIndex = z;
		return this;
	}
}
