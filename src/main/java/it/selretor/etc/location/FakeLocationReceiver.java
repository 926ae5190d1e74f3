package it.selretor.etc.location;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

/** Fake location receiver provides simulated locations on demand */
public class FakeLocationReceiver extends LocationReceiver {

	private static final float FAKE_ACCURACY = 20;

	/**
	 * Degrees per meter: 1 m north is 9e-06 degrees of latitude. The longitude factor is a fixed
	 * constant and does not follow the current latitude.
	 */
	private static final double LATITUDE_DEGREES_PER_METER = 9e-06;	// about 1m
	private static final double LONGITUDE_DEGREES_PER_METER = 1.28e-05;	// about 1m

	private Location mFakeLocation = null;
	private int mMinTime = 0;
	private int mMinDistance = 0;

	private Handler mHandler = new Handler();
	private FakeRunnable mFakeRunnable = new FakeRunnable();



	/**
	 * Throws IllegalArgumentException unless fixedLocation, minTime and minDistance are present;
	 * getLocationParams adds all three for source 4.
	 */
	public FakeLocationReceiver(Bundle params) {
		super(SOURCE_FAKE);

		// Read params
		if (!params.containsKey("fixedLocation") ||
		    !params.containsKey("minTime") ||
		    !params.containsKey("minDistance"))
			throw new IllegalArgumentException("FakeLocationReceiver: Missing params");

		if (mFakeLocation == null) {
			mFakeLocation = params.getParcelable("fixedLocation");
			mFakeLocation.setAccuracy(randomAccuracy());
		}
		mMinTime = params.getInt("minTime");
		mMinDistance = params.getInt("minDistance");
	}


	// Starts receiving locations
	@Override
	public void startReceiving(Listener listener) {
		super.startReceiving(listener);

		// Remove all pending and issue fake location
		mHandler.removeCallbacks(mFakeRunnable);
		// Pending runs are removed first, so repeated starts never leave two posting chains.
		issueFakeLocation();
	}


	// Issue a fake location
	protected void issueFakeLocation() {

		// Issue location
		if (randomAcquired()) {
			// About one tick in eight reports state 1 with no location; the position still
			// advances below.
			mFakeLocation.setTime(System.currentTimeMillis());
			issueLocation(mFakeLocation);
			issueLocationState(STATE_ACQUIRED);
		} else {
			issueLocationState(STATE_NO_SERVICE);
		}

		// Prepare the next location
		double distance = randomDistance();
		// Distance is in [minDistance, 2·minDistance) meters and the angle in [-π/2, π/2), so cos
		// ≥ 0 and latitude never decreases. Example: minDistance 10, distance 15, angle 0 →
		// latitude +1.35e-4°, longitude unchanged.
		double angle = randomAngle();
		double latitude = mFakeLocation.getLatitude() + (distance * Math.cos(angle)) * LATITUDE_DEGREES_PER_METER;
		double longitude = mFakeLocation.getLongitude() + (distance * Math.sin(angle)) * LONGITUDE_DEGREES_PER_METER;
		// A new Location is built so the object already handed to listeners is not changed
		// afterwards.
		mFakeLocation = new Location(mFakeLocation);
		mFakeLocation.setLatitude(latitude);
		mFakeLocation.setLongitude(longitude);
		// The next tick follows after minTime seconds (3 → 3000 ms); minTime 0 reposts with no
		// delay.
		mFakeLocation.setAccuracy(randomAccuracy());

		// Set new runnable task
		mHandler.postDelayed(mFakeRunnable, mMinTime * 1000);
	}


	// Stops receiving locations
	@Override
	public void stopReceiving() {
		mHandler.removeCallbacks(mFakeRunnable);
		super.stopReceiving();
	}



	// Generate random accuracy value (0.5 - 1.5)x FAKE_ACCURACY
	protected float randomAccuracy() {
		// Example: random 0.25 → 0.75 × 20 = 15 m.
		return (float) (0.5 + Math.random()) * FAKE_ACCURACY;
	}


	// Generate random distance value (1 - 2)x min distance
	protected double randomDistance() {
		return (1.0 + (Math.random())) * mMinDistance;
	}


	// Random angle between -PI/2 and +PI/2
	protected double randomAngle() {
		return (Math.random() - 0.5) * Math.PI;
	}


	// Generate random true/false acquired with 87.5% probability
	protected boolean randomAcquired() {
		return (Math.random() >= 0.125);
	}




	/** Runnable handling a new fake location */
	private class FakeRunnable implements Runnable {
		@Override
		public void run() {
			issueFakeLocation();
		}
	}

}
