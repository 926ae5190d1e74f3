/*
 * Hands locations and location-state changes from one source to a single registered Listener. The
 * static instantiate reads the "locationSource" int from a Bundle and builds the matching
 * subclass, or returns null. startReceiving stores the listener and sets the receiving flag, and
 * stopReceiving clears both. Between those calls, issueLocation and issueLocationState forward to
 * the listener; with no listener they only log and drop the value. issueLocationState also drops a
 * state equal to the last one issued. Static helpers turn source and state codes into localized or
 * fixed English labels and give an approximate ground distance between two locations.
 */
package it.selretor.etc.location;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;

import it.jalnozo.etc.viewer.R;
import it.selretor.util.Log;

/**
 * Base location receiver. It owns a listener and forwards received locations
 * and location state changes to it.
 */

public class LocationReceiver {
    // Location constants

    protected static final float EARTH_RADIUS = 6371009;
    /**
     * Converts degrees to radians for flatDistance; multiplying by EARTH_RADIUS in metres turns
     * the radian result into metres.
     */
    protected static final float DEGREES_TO_RADIANS = (float) (Math.PI / 180.0);

    protected static final int DEFAULT_MIN_TIME = 3;
    protected static final int DEFAULT_MIN_DISTANCE = 10;

    // Location source constants
    public static final int SOURCE_INTERNAL = 1;
    public static final int SOURCE_NMEA = 2;
    public static final int SOURCE_FIXED = 3;
    public static final int SOURCE_FAKE = 4;

    // Location state constants
    public static final int STATE_DISABLED = 0;
    public static final int STATE_NO_SERVICE = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_ACQUIRING = 3;
    public static final int STATE_ACQUIRED = 4;

    // Members

    private int mSource = 0;

    private boolean mIsReceiving = false;
    /**
     * -1 matches no STATE_ constant, so the first state ever issued is never taken as a repeat.
     */
    private int mLastState = -1;
    
    protected Listener mListener = null;

    // Methods

    public LocationReceiver(int source) {
        mSource = source;
    }

    public int getSource() {
        return mSource;
    }

    public boolean isReceiving() {
        return mIsReceiving;
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * Bundle.getInt returns 0 for a missing key, and 0 is no source, so a missing key falls to the
     * default branch. SOURCE_NMEA also returns null here, so callers must handle null.
     */
    public static LocationReceiver instantiate(Context ctx, Bundle extras) {

        int locationSource = extras.getInt("locationSource");

        switch (locationSource) {

            case SOURCE_FIXED:
                Log.vv("LocationReceiver: Instantiating fixed location receiver");
                return new FixedLocationReceiver(extras);
    
            case SOURCE_FAKE:
                Log.vv("LocationReceiver: Instantiating fake location receiver");
                return new FakeLocationReceiver(extras);
    
            case SOURCE_INTERNAL:
                Log.vv("LocationReceiver: Instantiating internal location receiver");
                return new InternalLocationReceiver(ctx,extras);
    
            default:
                // SOURCE_NMEA is not instantiated here
                Log.ee("LocationReceiver: Invalid location source: " + locationSource);
                return null;
        }
    }

    /**
     * A second call replaces the stored listener without any stop step; the previous listener
     * simply stops getting callbacks.
     */
    public void startReceiving(Listener lsnr) {
        if (lsnr == null)
            throw new IllegalArgumentException("LocationReceiver: Null listener");

        mIsReceiving = true;
        mListener = lsnr;

        Log.vv(sourceToString(mSource) + "LocationReceiver: Start receiving");
    }

    /**
     * mLastState is kept, so after a restart a state equal to the one last issued is still
     * dropped.
     */
    public void stopReceiving() {
        Log.vv(sourceToString(mSource) + "LocationReceiver: Stop receiving");

        mListener = null;
        mIsReceiving = false;
    }

    /**
     * A concrete class with empty callbacks, so a caller overrides only the events it needs.
     */
    public static class Listener {
        public void onLocationReceived(Location location) {
            // Nothing to do
        }
        public void onLocationStateChanged(int state) {
            // Nothing to do
        }
    }

    /**
     * With no listener the location is not queued; it is lost.
     */
    public void issueLocation(Location location) {
        if (mListener != null) {
            Log.vv(sourceToString(mSource) + "LocationReceiver: Issuing new location");
            mListener.onLocationReceived(location);
        } else {
            Log.vv(sourceToString(mSource) + "LocationReceiver: Wasting new location");
        }
    }

    public void issueLocationState(int state) {
        // Repeats are dropped before the listener check, so each distinct state reaches the
        // listener at most once in a row.
        if (state == mLastState)
            return;

        if (mListener != null) {
            Log.vv(sourceToString(mSource) + "LocationReceiver: Issuing new location state "
                    + stateToString(state));
            mListener.onLocationStateChanged(state);
        } else {
            Log.vv(sourceToString(mSource) + "LocationReceiver: Wasting new location state");
        }

        // Recorded even when no listener was set, so a state issued before startReceiving is not
        // sent again when the same value is issued after it.
        mLastState = state;
    }

    /**
     * Gives localized labels for display. The overload without Resources gives fixed English text
     * for log lines. Both return "?" for an unknown code.
     */
    public static String sourceToString(Resources r, int source) {
        switch (source) {
            case SOURCE_INTERNAL:
                return r.getString(R.string.location_source_internal);
            case SOURCE_NMEA:
                return r.getString(R.string.location_source_nmea);
            case SOURCE_FIXED:
                return r.getString(R.string.location_source_fixed);
            case SOURCE_FAKE:
                return r.getString(R.string.location_source_fake);
        }

        return "?";
    }

    public static String stateToString(Resources r, int state) {
        switch (state) {
            case STATE_DISABLED:
                return r.getString(R.string.location_disabled);
            case STATE_NO_SERVICE:
                return r.getString(R.string.location_no_service);
            case STATE_CONNECTING:
                return r.getString(R.string.location_connecting);
            case STATE_ACQUIRING:
                return r.getString(R.string.location_acquiring);
            case STATE_ACQUIRED:
                return r.getString(R.string.location_acquired);
        }

        return "?";
    }

    // Static methods

    public static float flatDistance(Location loc1, Location loc2) {
        float x;
        float y;

        // Flat-earth approximation: the longitude difference is scaled by the cosine of the mean
        // latitude, then Pythagoras is applied. Example: two points on the equator 0.001 degrees
        // of longitude apart give y = 0 and cos(0) = 1. Then x = 0.001 * pi/180 ≈ 1.745e-5 rad,
        // and times 6371009 that is about 111 m.
        y = (float) (loc2.getLatitude() + loc1.getLatitude());
        y *= DEGREES_TO_RADIANS / 2;
        x = (float) (loc2.getLongitude() - loc1.getLongitude());
        x *= DEGREES_TO_RADIANS;
        x = (float) Math.cos(y) * x;
        // y is reused here: it held the mean latitude for the cosine above and now holds the
        // latitude difference.
        y = (float) (loc2.getLatitude() - loc1.getLatitude());

        y *= DEGREES_TO_RADIANS;

        return (float) Math.sqrt(x * x + y * y) * EARTH_RADIUS;
    }

    public static String sourceToString(int source) {
        switch (source) {
            case SOURCE_INTERNAL:
                return "Internal";
            case SOURCE_NMEA:
                return "NMEA bluetooth";
            case SOURCE_FIXED:
                return "Fixed";
            case SOURCE_FAKE:
                return "Fake";
        }

        return "?";
    }

    public static String stateToString(int state) {
        switch (state) {
            case STATE_DISABLED:
                return "Disabled";
            case STATE_NO_SERVICE:
                return "No service";
            case STATE_CONNECTING:
                return "Connecting...";
            case STATE_ACQUIRING:
                return "Acquiring...";
            case STATE_ACQUIRED:
                return "Acquired";
        }

        return "?";
    }
}
