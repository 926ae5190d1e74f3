package it.selretor.etc.location;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

/** Simple location receiver providing one fixed location always */
public class FixedLocationReceiver extends LocationReceiver {


	private Location mFixedLocation = null;
	/**
	 * Starts at 100 and halves on every issue: 100, 50, 25, …; never reset, so a restart continues
	 * from the last value.
	 */
	private float mAccuracy = 100;

	private int mMinTime = 0;

	private Handler mHandler = new Handler();
	private FixedRunnable mFixedRunnable = new FixedRunnable();


	/**
	 * Throws IllegalArgumentException unless fixedLocation and minTime are present;
	 * getLocationParams adds both for source 3.
	 */
	public FixedLocationReceiver(Bundle params) {
		super(SOURCE_FIXED);

		// Read params
		if (!params.containsKey("fixedLocation") ||
		    !params.containsKey("minTime"))
			throw new IllegalArgumentException("FixedLocationReceiver: Missing params");

		// This one Location is reissued and mutated in place, so listeners holding it see its time
		// and accuracy change.
		mFixedLocation = params.getParcelable("fixedLocation");
		mMinTime = params.getInt("minTime");
	}


	// Starts receiving locations
	@Override
	public void startReceiving(Listener listener) {
		super.startReceiving(listener);

		// Remove all pending and issue fixed location
		mHandler.removeCallbacks(mFixedRunnable);
		// Pending runs are removed first, so repeated starts keep a single chain.
		issueFixedLocation();
	}


	// Issue the fixed location
	protected void issueFixedLocation() {

		// Issue the fixed location, halving the accuracy value each time
		mFixedLocation.setTime(System.currentTimeMillis());
		mFixedLocation.setAccuracy(mAccuracy);
		mAccuracy /= 2.0f;
		issueLocation(mFixedLocation);
		// The next issue follows after minTime seconds; minTime 0 repeats with no delay.
		issueLocationState(STATE_ACQUIRED);

		// Set new runnable task
		mHandler.postDelayed(mFixedRunnable, mMinTime * 1000);
	}


	// Stops receiving locations
	@Override
	public void stopReceiving() {
		mHandler.removeCallbacks(mFixedRunnable);
		super.stopReceiving();
	}




	/** Runnable issuing the fixed location again */
	private class FixedRunnable implements Runnable {
		@Override
		public void run() {
			issueFixedLocation();
		}
	}

}
