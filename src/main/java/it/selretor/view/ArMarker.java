/*
 * Wraps one Obj as an on-screen marker, caching its distance, azimuth and elevation from the user
 * and the screen rectangle it was last drawn in. updateVector fills the vector from the user's
 * location, and ArMarkersDisplay sets the bounds while drawing. The static helpers build marker
 * arrays, refresh all vectors, count markers within a range and find the marker under a touch
 * point.
 */
package it.selretor.view;

import android.graphics.RectF;
import android.location.Location;

import it.selretor.etc.obj.Obj;
import it.selretor.etc.obj.ObjLocation;
import it.selretor.util.Log;

public class ArMarker {

	private Obj mObj = null;
	private boolean mHasVector = false;
	private float mDistance = 0.0f;
	private float mAzimuth = 0.0f;
	private float mElevation = 0.0f;
	public double mPseudoDistance = 0.0;
	/**
	 * setBounds copies the caller's values into this rectangle, so the caller can reuse its own
	 * RectF; an empty rectangle contains no point and so cannot be hit.
	 */
	private RectF mBounds = new RectF();

	public ArMarker(Obj obj) {
		mObj = obj;
	}

	/*
	 * Getters
	 */

	public String getId() {
		return mObj.getId();
	}

	public String getTitle() {
		return mObj.getTitle();
	}

	public String getIconId() {
		return mObj.getIconId();
	}

	public boolean hasVector() {
		return mHasVector;
	}

	public float getDistance() {
		return mDistance;
	}

	public float getAzimuth() {
		return mAzimuth;
	}

	public float getElevation() {
		return mElevation;
	}

	public RectF getBounds() {
		return mBounds;
	}

	public void setBounds(RectF bounds) {
		mBounds.set(bounds);
	}

	/*
	 * Public methods
	 */

	public boolean isHit(float x, float y) {
		return (mBounds != null) && mBounds.contains(x, y);
	}

	public void resetVector() {
		mDistance = 0.0f;
		mAzimuth = 0.0f;
		mElevation = 0.0f;

		mHasVector = false;
	}

	public void updateVector(Location userLocation, float userAltitude) {
		ObjLocation location = mObj.getLocation();

		float[] results = new float[2];
		// results[0] is taken as the ground distance and results[1] as the azimuth.
		ObjLocation.distanceBetween(userLocation.getLatitude(), userLocation
				.getLongitude(), location.getLatitude(), location.getLongitude(),
				results);

		mDistance = results[0];
		mAzimuth = results[1];

		// Elevation prefers two absolute altitudes, then the object's relative altitude against
		// userAltitude, else 0. It is atan2 of the height difference over the ground distance, in
		// degrees: 100 m higher and 100 m away gives 45.
		if (location.hasAltitude() && userLocation.hasAltitude()) {
			mElevation = (float) Math.toDegrees(Math.atan2(location.getAltitude()
					- userLocation.getAltitude(), mDistance));
		} else if (location.hasRelAltitude()) {
			mElevation = (float) Math.toDegrees(Math.atan2(location.getRelAltitude()
					- userAltitude, mDistance));
		} else {
			mElevation = 0.0f;
		}

		mHasVector = true;
	}

	/*
	 * Static methods
	 */

	public static void updateMarkerVectors(ArMarker[] markers,
			Location userLocation, float userAltitude) {
		int i;

		for (i = 0; i < markers.length; ++i) {
			markers[i].updateVector(userLocation, userAltitude);
		}
	}

	public static ArMarker[] objsToMarkers(Obj[] objs) {
		ArMarker[] markers = new ArMarker[objs.length];
		int i;

		for (i = 0; i < markers.length; ++i) {
			markers[i] = new ArMarker(objs[i]);
		}

		return markers;
	}

	public static int numMarkersWithinRange(ArMarker[] markers, int range) {
		int i;
		int numMarkers = 0;
		ArMarker marker;

		for (i = 0; i < markers.length; ++i) {
			marker = markers[i];

			// Only markers that have a vector count, and the range limit is inclusive.
			if (marker.hasVector() && (marker.getDistance() <= range)) {
				++numMarkers;
			}
		}

		return numMarkers;
	}

	public static ArMarker hitMarker(ArMarker[] markers, float x, float y) {
		Log.vv("ArMarker: Checking whether a marker has been hit; x: "
				+ x + ", y: " + y);

		ArMarker hitMarker = null;
		// Among all markers whose bounds contain the point, the one whose bounds centre is nearest
		// wins. On equal distance the earlier marker is kept because the comparison is strict.
		float minHitDistance = 1000000.0f;
		ArMarker marker;
		float cx;
		float cy;
		float dx;
		float dy;
		float distance;
		int i;

		for (i = 0; i < markers.length; ++i) {
			marker = markers[i];

			if (marker.isHit(x, y)) {
				cx = marker.mBounds.centerX();
				cy = marker.mBounds.centerY();
				dx = cx - x;
				dy = cy - y;
				distance = (float) Math.sqrt(dx * dx + dy * dy);

				if (distance < minHitDistance) {
					hitMarker = marker;
					minHitDistance = distance;
				}
			}
		}

		return hitMarker;
	}

}
