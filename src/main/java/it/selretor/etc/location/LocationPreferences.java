package it.selretor.etc.location;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;

import it.selretor.util.Text;

/** Location Preferences provides utility methods for handling location tracking preferences */
public class LocationPreferences {


	// Possible sources
	public static int getLocationSource(SharedPreferences prefs) {
		// Default "1". getLocationParams uses this number to choose which receiver params to add.
		String source = prefs.getString("locationSource", "1");
		return Text.looseParseInt(source);
	}

	public static int getAltitudeOffset(SharedPreferences prefs) {
		// Default -45 meters, added to each internal fix that has an altitude.
		String offset = prefs.getString("altitudeOffset", "-45");
		return Text.looseParseInt(offset);
	}


	public static boolean useGpsOnly(SharedPreferences prefs) {
		return prefs.getBoolean("gpsOnly", true);
	}


	public static int getNmeaAltitudeOffset(SharedPreferences prefs) {
		String offset = prefs.getString("nmeaAltitudeOffset", "0");
		return Text.looseParseInt(offset);
	}


	public static String getBluetoothDeviceName(SharedPreferences prefs) {
		// null when no device was chosen.
		return prefs.getString("bluetoothDevice", null);
	}


	public static Location getFixedLocation(SharedPreferences prefs) {
		// Unset values default to "0", so missing preferences give latitude, longitude and
		// altitude 0.
		double latitude = Text.looseParseDouble(prefs.getString("fixedLatitude", "0"));
		double longitude = Text.looseParseDouble(prefs.getString("fixedLongitude", "0"));
		double altitude = Text.looseParseDouble(prefs.getString("fixedAltitude", "0"));

		Location location = new Location("Fixed");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAltitude(altitude);
		return location;
	}


	public static int getMinTime(SharedPreferences prefs) {
		// Seconds; receivers multiply by 1000 for milliseconds.
		String seconds = prefs.getString("minTime", "3");
		return Text.looseParseInt(seconds);
	}


	public static int getMinDistance(SharedPreferences prefs) {
		// Meters.
		String meters = prefs.getString("minDistance", "10");
		return Text.looseParseInt(meters);
	}


	/**
	 * Utility method to extract various location receivers' params from preferences
	 *
	 * This method will extract an extra source param indicating location source used
	 */
	public static Bundle getLocationParams(SharedPreferences prefs) {
		Bundle params = new Bundle();

		// Extract source
		int source = getLocationSource(prefs);
		params.putInt("locationSource", source);

		// Extract internal params
		params.putBoolean("gpsOnly", useGpsOnly(prefs));
		// The internal source alone gets altitudeOffset, which InternalLocationReceiver requires;
		// the fixed and fake sources get fixedLocation, which those receivers require.
		if (source == LocationReceiver.SOURCE_INTERNAL)
			params.putInt("altitudeOffset", getAltitudeOffset(prefs));

		// Extract NMEA params
		if (source == LocationReceiver.SOURCE_NMEA) {
			params.putInt("nmeaAltitudeOffset", getNmeaAltitudeOffset(prefs));
			params.putString("bluetoothDevice", getBluetoothDeviceName(prefs));
		}

		// Extract fixed and fake params
		if (source == LocationReceiver.SOURCE_FIXED || source == LocationReceiver.SOURCE_FAKE)
			params.putParcelable("fixedLocation", getFixedLocation(prefs));

		// Extract common params
		params.putInt("minTime", getMinTime(prefs));
		// minTime and minDistance are added for every source: the internal and fake receivers
		// require both, the fixed one only minTime.
		params.putInt("minDistance", getMinDistance(prefs));
		return params;
	}
}
