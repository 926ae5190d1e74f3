package it.selretor.etc.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import it.selretor.util.Log;

/**
 * Phone internal location manager. Calls a listener with new locations read from device, and also sends MSL location
 *
 */
public class InternalLocationReceiver extends LocationReceiver {

	// Context
	private Context mContext = null;

	// Internal location
	private LocationManager mLocationManager = null;

	// Providers (status values as reported by Android providers, 2 = available)
	private boolean mUseGpsOnly = true;
	private boolean mGpsProviderEnabled = false;
	private int mGpsProviderStatus = 0;
	private boolean mNetworkProviderEnabled = false;
	private int mNetworkProviderStatus = 0;

	// Listener
	private InternalLocationListener mLocationListener = null;

	// Pref time, tracking distance, altitude offset
	private int mAltitudeOffset = 0;
	private int mMinTime = 0;
	private int mMinDistance = 0;


	/** Constructor */
	public InternalLocationReceiver(Context context, Bundle params) {
		super(SOURCE_INTERNAL);

		if (context == null)
			throw new IllegalArgumentException("InternalLocationReceiver: Null context");
		mContext = context;

		// Read params
		if (!params.containsKey("altitudeOffset") ||
             !params.containsKey("minTime") ||
		    !params.containsKey("minDistance"))
			throw new IllegalArgumentException("InternalLocationReceiver: Missing params");

		// gpsOnly is not among the required keys; when missing, getBoolean gives false and the
		// network provider is used too. getLocationParams adds altitudeOffset only for source 1,
		// so other sources' params are rejected here.
		mUseGpsOnly = params.getBoolean("gpsOnly");
		mAltitudeOffset = params.getInt("altitudeOffset");
		mMinTime = params.getInt("minTime");
		mMinDistance = params.getInt("minDistance");

		// Read internal location manager
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

		// Check if GPS provider is available
		mGpsProviderEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		Log.vv("InternalLocationReceiver: GPS provider is " +
			          (mGpsProviderEnabled ? "enabled" : "disabled"));

		// Enable network, if asked
		if (!mUseGpsOnly) {

			// Check if NETWORK provider is available
			mNetworkProviderEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			Log.vv("InternalLocationReceiver: Network provider is " +
				          (mNetworkProviderEnabled ? "enabled" : "disabled"));
		}
	}


	/** Returns true if this location is enabled: has provider not disabled */
	@Override
	public boolean isEnabled() {

		// Check depending on provider
		if (mUseGpsOnly)
			return mGpsProviderEnabled;
		else
			return mGpsProviderEnabled || mNetworkProviderEnabled;
	}


	/** Starts receiving internal location events */
	@Override
	public void startReceiving(Listener listener) {
		// Providers are checked again here, since their state may have changed after construction
		// and the manager is cleared on stop.
		super.startReceiving(listener);

		// Enable GPS listening
		Log.vv("InternalLocationReceiver: Enabling GPS provider");

		// Read internal location manager
		if (mLocationManager == null)
			mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

		// Check if GPS provider is available
		mGpsProviderEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// Statuses are assumed available at start until a provider reports otherwise.
		mGpsProviderStatus = LocationProvider.AVAILABLE;

		// Enable network, if asked
		if (!mUseGpsOnly) {
			Log.vv("InternalLocationReceiver: Enabling network provider");

			// Check if NETWORK provider is available
			mNetworkProviderEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			mNetworkProviderStatus = LocationProvider.AVAILABLE;
		}

		// Determine location status
		determineLocationStatus();

		// Register listener
		mLocationListener = new InternalLocationListener();
		// The state is issued before this point, so listeners get one even if no fix arrives.
		// Without fine-location permission nothing is registered and no error is raised. minTime
		// is multiplied as long: as int, values over about 2.1 million seconds would overflow.
		if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
				PackageManager.PERMISSION_GRANTED) {

			// Enable GPS provider
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
			                                        mMinTime * (long) 1000,
			                                        mMinDistance, mLocationListener);

			// Enable Network provider
			if (!mUseGpsOnly)
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
					                                       mMinTime * (long) 1000,
					                                       mMinDistance, mLocationListener);
		}
	}


	/** Stops receiving location events from internal provider */
	@Override
	public void stopReceiving() {

		// Check we can remove the provider as we have permissions
		if (mLocationManager != null &&
		    mLocationListener != null &&
		    ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
				    PackageManager.PERMISSION_GRANTED) {

			// Remove updates and set stopped status
			mLocationManager.removeUpdates(mLocationListener);
		}
		// Cleared even when updates could not be removed; startReceiving fetches the manager
		// again.
		mLocationManager = null;

		// Propagate for issuing location state change
		super.stopReceiving();
	}


	// Handle a location changed event
	protected void handleLocationChanged(Location location) {

		// Send this location forward after applying altimetric offset
		if (location.hasAltitude())
			location.setAltitude(location.getAltitude() + mAltitudeOffset);
		// The offset is added only to fixes that carry an altitude, directly on the received
		// Location. Example: 300 m with offset -45 → 255 m.
		issueLocation(location);

		// Issue the current status
		issueLocationState(STATE_ACQUIRED);
	}


	// Handle a provider disabled/enabled/stat-changed events
	protected void handleProviderDisabled(String provider) {
		// Providers other than GPS and network leave the flags unchanged but still re-issue the
		// state.
		if (LocationManager.GPS_PROVIDER.equals(provider))
			mGpsProviderEnabled = false;
		else if (LocationManager.NETWORK_PROVIDER.equals(provider))
			mNetworkProviderEnabled = false;

		// Update status
		determineLocationStatus();
	}

	protected void handleProviderEnabled(String provider) {
		if (LocationManager.GPS_PROVIDER.equals(provider))
			mGpsProviderEnabled = true;
		else if (LocationManager.NETWORK_PROVIDER.equals(provider))
			mNetworkProviderEnabled = true;

		// Update status
		determineLocationStatus();
	}

	/**
	 * extras are not used.
	 */
	protected void handleStatusChanged(String provider, int status, Bundle extras) {
		if (LocationManager.GPS_PROVIDER.equals(provider))
			mGpsProviderStatus = status;
		else if (LocationManager.NETWORK_PROVIDER.equals(provider))
			mNetworkProviderStatus = status;

		// Update status
		determineLocationStatus();
	}

	// Given current status gathered, notify a proper location state
	protected void determineLocationStatus() {

		// Check depending on provider
		if (mUseGpsOnly) {

			// If not even GPS provider, out of service
			if (!mGpsProviderEnabled) {
				issueLocationState(STATE_DISABLED);
			}

			// If temporarily unavailable
			else if (mGpsProviderStatus != LocationProvider.AVAILABLE) {
				issueLocationState(STATE_NO_SERVICE);
			}

			// As last resort, available
			else {
				issueLocationState(STATE_ACQUIRING);
			}

		} else {

			// If not even a provider, out of service
			if (!mGpsProviderEnabled && !mNetworkProviderEnabled) {
				// In combined mode one available provider is enough for STATE_ACQUIRING.
				issueLocationState(STATE_DISABLED);
			}

			// If no enabled provider is available
			else if ((!mGpsProviderEnabled || mGpsProviderStatus != LocationProvider.AVAILABLE) &&
			         (!mNetworkProviderEnabled || mNetworkProviderStatus != LocationProvider.AVAILABLE)) {
				issueLocationState(STATE_NO_SERVICE);
			}

			// As last resort, available
			else {
				issueLocationState(STATE_ACQUIRING);
			}
		}
	}




	/** Location Listener handles internal locations and issues them to location receiver listeners */
	private class InternalLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			handleLocationChanged(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
			handleProviderDisabled(provider);
		}

		@Override
		public void onProviderEnabled(String provider) {
			handleProviderEnabled(provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			handleStatusChanged(provider, status, extras);
		}
	}

}
