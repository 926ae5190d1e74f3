/*
 * Checks that LocationPreferences.getLocationParams turns the stored settings into a Bundle that
 * holds only the values the chosen source's receiver reads. It also checks that
 * LocationReceiver.instantiate picks the receiver class from that Bundle's source.
 */
package it.selretor.etc.location;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocationPreferencesTest {

	@Test
	public void paramsPerSourceAreTheOnesItsReceiverNeeds() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Numbers are stored as strings and come out of the Bundle as ints.
		prefs.edit().putString("altitudeOffset", "-30").putBoolean("gpsOnly", false).putString("minTime", "5").putString("minDistance", "20")
				.putString("fixedLatitude", "46.1").putString("fixedLongitude", "11.2").putString("fixedAltitude", "600").commit();

		Bundle params = LocationPreferences.getLocationParams(prefs);
		// With no locationSource stored, the source is 1, the internal receiver. It gets the
		// offset, the GPS-only flag and the minimum time and distance, but no fixed location.
		assertEquals(1, params.getInt("locationSource"));
		assertEquals(-30, params.getInt("altitudeOffset"));
		assertFalse(params.getBoolean("gpsOnly"));
		assertEquals(5, params.getInt("minTime"));
		assertEquals(20, params.getInt("minDistance"));
		assertFalse(params.containsKey("fixedLocation"));
		assertTrue(LocationReceiver.instantiate(RuntimeEnvironment.getApplication(), params) instanceof InternalLocationReceiver);

		prefs.edit().putString("locationSource", "3").commit();
		params = LocationPreferences.getLocationParams(prefs);
		// Source 3 builds one Location from the three fixed strings and leaves out the altitude
		// offset.
		final Location fixed = params.getParcelable("fixedLocation");
		assertEquals("46.1 11.2 600.0", fixed.getLatitude() + " " + fixed.getLongitude() + " " + fixed.getAltitude());
		assertFalse(params.containsKey("altitudeOffset"));
		assertTrue(LocationReceiver.instantiate(RuntimeEnvironment.getApplication(), params) instanceof FixedLocationReceiver);

		prefs.edit().putString("locationSource", "4").commit();
		params = LocationPreferences.getLocationParams(prefs);
		// Source 4 also gets the fixed location, which the fake receiver walks from.
		assertEquals(46.1, ((Location)params.getParcelable("fixedLocation")).getLatitude(), 0);
		assertTrue(LocationReceiver.instantiate(RuntimeEnvironment.getApplication(), params) instanceof FakeLocationReceiver);
	}
}
