// Stand-in for Google Play services (maps): a marker kept in its map's list, never drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final String mId;
	private final LatLng mPosition;
	private final BitmapDescriptor mIcon;
	private final List<Marker> mOwner;

	/** Made by GoogleMap.addMarker, which passes its list of markers. */
	public Marker(String id, MarkerOptions options, List<Marker> owner) {
		mId = id;
		mPosition = options.position;
		mIcon = options.icon;
		mOwner = owner;
	}

	public String getId() {
		return mId;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void remove() {
		mOwner.remove(this);
	}
}
