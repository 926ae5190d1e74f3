/*
 * Draws an augmented-reality overlay of markers and a radar, built from the user's location,
 * orientation sensor values and a set of objects. Markers are made from the objects only once both
 * objects and a location are known. Each later location update recomputes the marker vectors
 * relative to the user. Every update that changes what is shown calls postInvalidate, so updates
 * can come from any thread. onDraw hands the current markers, sensor values and range to the
 * marker display and the radar, and touches are hit-tested against the same markers.
 */
package it.selretor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import it.jalnozo.etc.viewer.R;
import it.selretor.etc.db.IconBucket;
import it.selretor.etc.obj.Obj;
import it.selretor.util.Log;

public class ArView extends View {
	private Location	mUserLocation = null;
	private float		mSensorValues[]	= null;
	private Obj[]		mObjs = null;
	private ArMarker[]	mMarkers = null;
	private IconBucket	mIconBucket = null;
	private int			mRange = 0;
	private DisplayMetrics	mMetrics = null;
	private ArRadar			mRadar = null;
	private ArMarkersDisplay	mMarkersDisplay = null;
	private ArMainView.Listener	mListener = null;
	
	
	
	public ArView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	
	/**
	 * The radar gets half the horizontal view angle, as an angle on each side of the heading. The
	 * marker display gets the full horizontal and vertical angles, plus the bitmap drawn behind
	 * the focused marker.
	 */
	public ArView(Context context, IconBucket iconBucket, int range, float horizontalViewAngle, float verticalViewAngle, ArMainView.Listener listener) {
		super(context);
		
		mIconBucket = iconBucket;
		mRange	= range;
		mListener = listener;
		
		mMetrics = context.getResources().getDisplayMetrics();
		
		mRadar = new ArRadar();
		mRadar.init(mMetrics, 10, 10, horizontalViewAngle / 2);
		
		mMarkersDisplay = new ArMarkersDisplay();
		Bitmap focusedMarkerDecoration = BitmapFactory.decodeResource(getResources(), R.drawable.ar_icon_background_selected);
		mMarkersDisplay.init(mMetrics, horizontalViewAngle, verticalViewAngle, focusedMarkerDecoration);

		Log.vv("ArView: Created");
	}
	
	
	
	public void updateRange(int range) {
		Log.vv("ArView: Updating range; range: " + range);
		
		mRange = range;
		postInvalidate();
	}

	
	
	/**
	 * Objects that arrived before any location are turned into markers here. Without a location,
	 * no markers exist and nothing is drawn or counted.
	 */
	public void updateUserLocation(Location location, float userAltitude) {
		mUserLocation	= location;
		
		Log.vv("ArView: Updating user location; location: " + mUserLocation.getLatitude() + ", " + mUserLocation.getLongitude());
		
		if (mMarkers == null && mObjs != null) {
			mMarkers = ArMarker.objsToMarkers(mObjs);
		}
		
		if (mMarkers != null) {
			ArMarker.updateMarkerVectors(mMarkers, mUserLocation, userAltitude);
			postInvalidate();
		}
	}
	
	
	
	public void updateSensorValues(float[] values) {
		mSensorValues = values;
		postInvalidate();
	}



	/**
	 * Markers are cleared first so markers for the old objects are never drawn. If no location is
	 * known yet, building them is left to updateUserLocation.
	 */
	public void updateObjs(Obj[] objs, float userAltitude) {
		mObjs	= objs;
		mMarkers = null;
		
		if (mUserLocation != null) {
			mMarkers = ArMarker.objsToMarkers(mObjs);
			ArMarker.updateMarkerVectors(mMarkers, mUserLocation, userAltitude);
			postInvalidate();
		}
	}
	
	
	
	/**
	 * Returns 0 until markers exist, meaning both objects and a location have been received.
	 */
	public int getNumObjsWithinRange() {
		return (mMarkers != null ? ArMarker.numMarkersWithinRange(mMarkers, mRange): 0);
	}

	
	public void updateIcon(final String iconId) {
		postInvalidate();
	}
	

	
	public void updateFocusedObj(String objId) {
		mMarkersDisplay.setFocusedMarkerId(objId);
	}
	
	
	
	/*
	 * Events.
	 */
	protected void onDraw(Canvas canvas) {
		// Markers are drawn first so the radar is painted on top of them.
		if (mMarkersDisplay != null && mMarkers != null) {
			mMarkersDisplay.draw(canvas, mMarkers, mIconBucket, mSensorValues, mRange);
		}

		if (mSensorValues != null && mMarkers != null) {
			// Draw radar including current north view angle (azimuth converted from radians to degrees).
			
			float azimuth	= mSensorValues[0] * 57.29578f;
			mRadar.draw(canvas, mMarkers, azimuth, mRange);
		}
	}
	
	
	
	/**
	 * Only ACTION_DOWN is hit-tested, and a touch that misses every marker reports a null id.
	 * Returning true consumes the event, so this view keeps receiving the rest of the gesture.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (mMarkers != null) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ArMarker marker = ArMarker.hitMarker(mMarkers, event.getX(), event.getY());
			
				if (marker != null) {
					Log.vv("ArView: Hit POI: " + marker.toString());
					mListener.onPoiTouched(marker.getId());
				} else {
					mListener.onPoiTouched(null);
				}
			}
		}
		return true;
	}
}
