// Stand-in for Google Play services (maps): keeps the map's UI settings, draws nothing.
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean mCompass = true;
	private boolean mMapToolbar = true;
	private boolean mMyLocationButton = true;
	private boolean mRotateGestures = true;
	private boolean mTiltGestures = true;
	private boolean mZoomControls = false;

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) { mCompass = enabled; }
	public void setMapToolbarEnabled(boolean enabled) { mMapToolbar = enabled; }
	public void setMyLocationButtonEnabled(boolean enabled) { mMyLocationButton = enabled; }
	public void setRotateGesturesEnabled(boolean enabled) { mRotateGestures = enabled; }
	public void setTiltGesturesEnabled(boolean enabled) { mTiltGestures = enabled; }
	public void setZoomControlsEnabled(boolean enabled) { mZoomControls = enabled; }

	public boolean isCompassEnabled() { return mCompass; }
	public boolean isMapToolbarEnabled() { return mMapToolbar; }
	public boolean isMyLocationButtonEnabled() { return mMyLocationButton; }
	public boolean isRotateGesturesEnabled() { return mRotateGestures; }
	public boolean isTiltGesturesEnabled() { return mTiltGestures; }
	public boolean isZoomControlsEnabled() { return mZoomControls; }
}
