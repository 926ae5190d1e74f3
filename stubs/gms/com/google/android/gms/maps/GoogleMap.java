// Stand-in for Google Play services (maps): keeps the map's state, draws nothing; a camera move
// calls the camera-change listener and asks the tile overlays for the tiles in view.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	private static final float LOWEST_ZOOM = 2.0f;
	private static final float HIGHEST_ZOOM = 21.0f;
	private static final double TAP_RADIUS = 24.0;  // pixels

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);
		View getInfoContents(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<Marker> mMarkers = new ArrayList<>();
	private final List<Polyline> mPolylines = new ArrayList<>();
	private final List<TileOverlay> mTileOverlays = new ArrayList<>();
	private final UiSettings mUiSettings = new UiSettings();
	private int mMarkerCount = 0;
	private int mMapType = MAP_TYPE_NORMAL;
	private LatLng mTarget = new LatLng(0.0, 0.0);
	private float mZoom = LOWEST_ZOOM;
	private float mMinZoom = LOWEST_ZOOM;
	private float mMaxZoom = HIGHEST_ZOOM;
	private InfoWindowAdapter mInfoWindowAdapter = null;  // kept; no info window is ever shown
	private OnMapClickListener mMapClickListener = null;
	private OnMarkerClickListener mMarkerClickListener = null;
	private OnCameraChangeListener mCameraChangeListener = null;
	private LocationSource mLocationSource = null;
	private boolean mMyLocationEnabled = false;
	private boolean mSourceActive = false;
	private boolean mResumed = false;
	private Location mMyLocation = null;

	/** The map's view, set by SupportMapFragment; its size is the view's size once laid out. */
	View mView = null;

	GoogleMap() {
	}

	// Content

	public void clear() {
		mMarkers.clear();
		mPolylines.clear();
		mTileOverlays.clear();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + mMarkerCount++, options, mMarkers);
		mMarkers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		mPolylines.add(polyline);
		return polyline;
	}

	public TileOverlay addTileOverlay(TileOverlayOptions options) {
		TileOverlay overlay = new TileOverlay(options, mTileOverlays);
		mTileOverlays.add(overlay);
		// The renderer fetches the new overlay's tiles when it next draws
		mHandler.post(this::fetchTiles);
		return overlay;
	}

	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<>(mMarkers));
	}

	public List<Polyline> getPolylines() {
		return Collections.unmodifiableList(new ArrayList<>(mPolylines));
	}

	public List<TileOverlay> getTileOverlays() {
		return Collections.unmodifiableList(new ArrayList<>(mTileOverlays));
	}

	// Map type, settings, listeners

	public void setMapType(int type) {
		mMapType = type;
	}

	public int getMapType() {
		return mMapType;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mMapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mCameraChangeListener = listener;
	}

	// Camera

	public CameraPosition getCameraPosition() {
		return CameraPosition.fromLatLngZoom(mTarget, mZoom);
	}

	public float getMinZoomLevel() {
		return mMinZoom;
	}

	public float getMaxZoomLevel() {
		return mMaxZoom;
	}

	public void setMinZoomPreference(float zoom) {
		mMinZoom = Math.max(LOWEST_ZOOM, Math.min(HIGHEST_ZOOM, zoom));
		if (mMaxZoom < mMinZoom) mMaxZoom = mMinZoom;
		mZoom = clampZoom(mZoom);
	}

	public void setMaxZoomPreference(float zoom) {
		mMaxZoom = Math.max(LOWEST_ZOOM, Math.min(HIGHEST_ZOOM, zoom));
		if (mMinZoom > mMaxZoom) mMinZoom = mMaxZoom;
		mZoom = clampZoom(mZoom);
	}

	public void moveCamera(CameraUpdate update) {
		if (update.bounds != null) {
			fitBounds(update.bounds, update.width, update.height, update.padding);
		} else {
			if (update.target != null) mTarget = update.target;
			if (!Float.isNaN(update.zoom)) mZoom = clampZoom(update.zoom);
		}
		cameraChanged();
	}

	/** No animation here: the update is applied at once, as by moveCamera. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public Projection getProjection() {
		int[] size = viewSize();
		return new Projection(mTarget, mZoom, size[0], size[1]);
	}

	// My location

	public void setLocationSource(LocationSource source) {
		if (source == mLocationSource) return;
		if (mSourceActive) {
			mLocationSource.deactivate();
			mSourceActive = false;
		}
		mLocationSource = source;
		updateLocationSource();
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
		updateLocationSource();
	}

	public boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	/** The last location the location source reported, or null. */
	public Location getMyLocation() {
		return mMyLocation;
	}

	// Called by SupportMapFragment

	/** As a map view does, the location source is active only while the map is resumed. */
	void setResumed(boolean resumed) {
		mResumed = resumed;
		updateLocationSource();
	}

	/** The view got its size: the renderer shows the camera anew. */
	void viewResized() {
		mHandler.post(this::cameraChanged);
	}

	/** A short tap at view pixels x, y: the nearest marker within TAP_RADIUS, else the map. */
	void tap(float x, float y) {
		Projection projection = getProjection();
		Marker nearest = null;
		double nearestDistance = TAP_RADIUS;
		for (Marker marker : mMarkers) {
			Point point = projection.toScreenLocation(marker.getPosition());
			double distance = Math.hypot(point.x - x, point.y - y);
			// Ties go to the later marker, which is drawn on top
			if (distance <= nearestDistance) {
				nearest = marker;
				nearestDistance = distance;
			}
		}
		if (nearest != null) {
			// When the listener returns false a device shows the info window; here nothing shows
			if (mMarkerClickListener != null) mMarkerClickListener.onMarkerClick(nearest);
		} else if (mMapClickListener != null) {
			mMapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
		}
	}

	// Internals

	private void updateLocationSource() {
		boolean active = mMyLocationEnabled && mResumed && mLocationSource != null;
		if (active && !mSourceActive) {
			mSourceActive = true;
			mLocationSource.activate(new LocationSource.OnLocationChangedListener() {
				@Override
				public void onLocationChanged(Location location) {
					mMyLocation = location;
				}
			});
		} else if (!active && mSourceActive) {
			mSourceActive = false;
			mLocationSource.deactivate();
		}
	}

	private float clampZoom(float zoom) {
		return Math.max(mMinZoom, Math.min(mMaxZoom, zoom));
	}

	/** Centres on the bounds, at the largest zoom at which they fit in width x height less padding. */
	private void fitBounds(LatLngBounds bounds, int width, int height, int padding) {
		double span = bounds.northeast.longitude - bounds.southwest.longitude;
		if (span < 0) span += 360.0;
		double north = Projection.latToY(bounds.northeast.latitude);
		double south = Projection.latToY(bounds.southwest.latitude);
		double boundsWidth = span / 360.0 * 256.0;    // pixels at zoom 0
		double boundsHeight = (south - north) * 256.0;
		double roomWidth = Math.max(1, width - 2 * padding);
		double roomHeight = Math.max(1, height - 2 * padding);
		double zoom = HIGHEST_ZOOM;
		if (boundsWidth > 0) zoom = Math.min(zoom, Math.log(roomWidth / boundsWidth) / Math.log(2));
		if (boundsHeight > 0) zoom = Math.min(zoom, Math.log(roomHeight / boundsHeight) / Math.log(2));
		mTarget = new LatLng(Projection.yToLat((north + south) / 2), bounds.southwest.longitude + span / 2);
		mZoom = clampZoom((float) zoom);
	}

	private void cameraChanged() {
		if (mCameraChangeListener != null) mCameraChangeListener.onCameraChange(getCameraPosition());
		fetchTiles();
	}

	/** Asks each tile overlay for the Web Mercator tiles covering the view at the integer zoom. */
	private void fetchTiles() {
		if (mTileOverlays.isEmpty()) return;
		int zoom = (int) Math.floor(mZoom);
		int n = 1 << zoom;
		// View pixels at the camera's zoom, as pixels at the integer zoom
		double scale = Math.pow(2.0, zoom - mZoom);
		int[] size = viewSize();
		double halfWidth = size[0] * scale / 2;
		double halfHeight = size[1] * scale / 2;
		double centerX = Projection.lngToX(mTarget.longitude) * 256.0 * n;
		double centerY = Projection.latToY(mTarget.latitude) * 256.0 * n;
		int x0 = (int) Math.floor((centerX - halfWidth) / 256.0);
		int x1 = (int) Math.ceil((centerX + halfWidth) / 256.0) - 1;
		if (x1 - x0 >= n) {
			x0 = 0;
			x1 = n - 1;
		}
		int y0 = Math.max(0, (int) Math.floor((centerY - halfHeight) / 256.0));
		int y1 = Math.min(n - 1, (int) Math.ceil((centerY + halfHeight) / 256.0) - 1);
		for (TileOverlay overlay : new ArrayList<>(mTileOverlays)) {
			for (int y = y0; y <= y1; y++) {
				for (int x = x0; x <= x1; x++) {
					overlay.serveTile(((x % n) + n) % n, y, zoom);
				}
			}
		}
	}

	/** The view's size once laid out, else the display's. */
	private int[] viewSize() {
		if (mView != null && mView.getWidth() > 0 && mView.getHeight() > 0) {
			return new int[] { mView.getWidth(), mView.getHeight() };
		}
		DisplayMetrics metrics = (mView != null ? mView.getResources() : Resources.getSystem()).getDisplayMetrics();
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}
}
