/*
 * Drives the location sources end to end through the settings, the altimetry screen and the AR
 * screen. Robolectric's shadow LocationManager injects fixes and switches providers. The last test
 * calls InternalLocationReceiver's handlers directly and records the listener's calls in one list,
 * so state changes and fixes are checked in their exact order.
 */
package it.selretor.etc.location;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import it.jalnozo.etc.viewer.Host;
import it.jalnozo.etc.viewer.MainActivity;
import it.jalnozo.etc.viewer.R;
import it.selretor.etc.altimetry.ObjAltimetryActivity;
import it.selretor.etc.ar.ObjArActivity;
import it.selretor.etc.page.ObjPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Each location source, as the settings choose it, feeding the altimetry and AR screens; the
 * internal source's states. */
@RunWith(RobolectricTestRunner.class)
public class LocationSourcesTest {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The shadow lets tests push fixes and switch providers on and off for the whole application.
	 */
	final ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

	/**
	 * Takes key and value pairs and stores each value as a string; an odd count would index past
	 * the array's end.
	 */
	void settings(String... settings) {
		for (int i = 0; i < settings.length; i += 2)
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString(settings[i], settings[i + 1]).commit();
	}

	/**
	 * Opens the trek's page from the treks list, runs its altimetry action and returns the started
	 * altimetry activity.
	 */
	ObjAltimetryActivity openAltimetry(final MainActivity main) {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
		final ObjPageActivity page = Host.openRow(main, R.id.treks, "Trento Hills Trail");
		Host.act(page, R.id.action_altimetry);
		return Host.openStarted(page, ObjAltimetryActivity.class);
	}

	@Test
	public void internalSourceUsesTheNetworkTooUnlessGpsOnly() {
		// After the first start, which sets GPS only and a -45 m offset
		final MainActivity main = Host.openMain();
		// gpsOnly is a boolean preference, so it is written directly rather than through settings,
		// which only stores strings.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("gpsOnly", false).commit();
		settings("altitudeOffset", "10");
		final ObjAltimetryActivity altimetry = openAltimetry(main);
		assertEquals("Location: acquiring", Host.text(altimetry, R.id.state));

		final Location network = new Location(LocationManager.NETWORK_PROVIDER);
		network.setAltitude(300);
		locations.simulateLocation(network);
		// Idling the main looper delivers the simulated fix before the texts are read.
		shadowOf(Looper.getMainLooper()).idle();
		// The network fix's 300 m plus the 10 m offset shows as 310 m, so a network fix is used
		// once gpsOnly is off.
		assertEquals("Altitude: 310 m", Host.text(altimetry, R.id.altitude));
		assertEquals("Location: acquired", Host.text(altimetry, R.id.state));

		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		// With GPS off but the network still on, the state falls back to acquiring; only with both
		// off is it disabled.
		assertEquals("Location: acquiring", Host.text(altimetry, R.id.state));
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Location: disabled", Host.text(altimetry, R.id.state));
	}

	@Test
	public void fixedSourceGivesTheSetLocation() throws Exception {
		// Within 4 km of the trek's four POIs
		settings("locationSource", "3", "fixedLatitude", "46.09", "fixedLongitude", "11.135");
		final ObjArActivity ar = Host.openAr();
		// All four POIs count as within range, and the fixed source reports its state as acquired.
		assertEquals("Within range: 4", Host.text(ar, R.id.withinRange));
		assertEquals("Location: acquired", Host.text(ar, R.id.locationState));
	}

	@Test
	public void fakeSourceWalksFromTheSetLocation() {
		settings("locationSource", "4", "minTime", "1", "fixedLatitude", "46.095", "fixedLongitude", "11.135", "fixedAltitude", "512");
		final ObjAltimetryActivity altimetry = openAltimetry(Host.openMain());
		// One tick in eight, at random, gives no location: twenty ticks give some
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		// The walk keeps the set altitude, so 512 m is shown.
		assertEquals("Altitude: 512 m", Host.text(altimetry, R.id.altitude));
	}

	@Test
	public void internalReceiverStatesFollowTheProviders() {
		final List<Object> issued = new ArrayList<>();
		// One list holds both callbacks' values, a Boolean per fix and an Integer per state, so
		// their relative order is checked too.
		final LocationReceiver.Listener listener = new LocationReceiver.Listener() {
			@Override public void onLocationReceived(Location location) { issued.add(location.hasAltitude()); }
			@Override public void onLocationStateChanged(int state) { issued.add(state); }
		};
		final Bundle params = new Bundle();
		params.putBoolean("gpsOnly", true);
		params.putInt("altitudeOffset", -45);
		params.putInt("minTime", 3);
		params.putInt("minDistance", 10);
		final InternalLocationReceiver gpsOnly = new InternalLocationReceiver(app, params);
		gpsOnly.startReceiving(listener);
		gpsOnly.handleStatusChanged(LocationManager.NETWORK_PROVIDER, 1, null);
		gpsOnly.handleStatusChanged(LocationManager.GPS_PROVIDER, 1, null);
		gpsOnly.handleProviderDisabled(LocationManager.GPS_PROVIDER);
		assertEquals(false, gpsOnly.isEnabled());
		gpsOnly.handleProviderEnabled(LocationManager.GPS_PROVIDER);
		gpsOnly.handleStatusChanged(LocationManager.GPS_PROVIDER, 2, null);
		// A fix without altitude is passed on without one
		gpsOnly.handleLocationChanged(new Location(LocationManager.GPS_PROVIDER));
		// The trace runs as follows. Starting gives ACQUIRING, and the two status reports of 1,
		// Android's temporarily unavailable, give one NO_SERVICE between them. Losing GPS gives
		// DISABLED with isEnabled false, and re-enabling gives NO_SERVICE again. Status 2,
		// available, gives ACQUIRING, and the fix without altitude is passed on before ACQUIRED.
		assertEquals(Arrays.asList(LocationReceiver.STATE_ACQUIRING, LocationReceiver.STATE_NO_SERVICE, LocationReceiver.STATE_DISABLED,
				LocationReceiver.STATE_NO_SERVICE, LocationReceiver.STATE_ACQUIRING, false, LocationReceiver.STATE_ACQUIRED), issued);

		issued.clear();
		params.putBoolean("gpsOnly", false);
		final InternalLocationReceiver both = new InternalLocationReceiver(app, params);
		both.startReceiving(listener);
		both.handleStatusChanged(LocationManager.GPS_PROVIDER, 1, null);
		both.handleStatusChanged(LocationManager.NETWORK_PROVIDER, 1, null);
		both.handleProviderDisabled(LocationManager.GPS_PROVIDER);
		// With both providers used, losing GPS leaves the receiver enabled and issues no state;
		// losing the network as well gives DISABLED.
		assertEquals(true, both.isEnabled());
		both.handleProviderDisabled(LocationManager.NETWORK_PROVIDER);
		assertEquals(Arrays.asList(LocationReceiver.STATE_ACQUIRING, LocationReceiver.STATE_NO_SERVICE, LocationReceiver.STATE_DISABLED), issued);
	}
}
