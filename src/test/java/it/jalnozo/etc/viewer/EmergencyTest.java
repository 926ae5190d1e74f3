/*
 * Tests the emergency button of the main screen. With a number and a text in the default
 * preferences, the button first explains the location permission, then asks for it, and after a
 * GPS fix starts an SMS composed to that number with the position added. With no number saved it
 * offers the app's settings, and with the GPS provider off it offers the system's location
 * settings.
 */
package it.jalnozo.etc.viewer;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import it.selretor.etc.app.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EmergencyTest {

	@Test
	public void asksForLocationThenComposesTheSmsWithThePosition() {
		// Written before the activity is built, and with commit, so the values are stored when the
		// button is pressed.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("smsTo", "+39 112").putString("smsText", "Help, I am at").commit();
		final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		activity.findViewById(R.id.emergency).performClick();

		// The first press shows an explanation alert before the system permission request.
		assertEquals(activity.getString(R.string.emerg_permissions_please), Host.message());
		// Confirms the alert and checks that only fine location is requested, then grants it.
		Host.grant(activity, Manifest.permission.ACCESS_FINE_LOCATION);

		// The fix reaches the activity only when the main looper runs, which fix does.
		Host.fix(46.1060, 11.15);

		final Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:+39 112", sms.getData().toString());
		// The body is the text, a newline, then latitude and longitude with six decimals: 46.1060
		// gives 46.106000, 11.15 gives 11.150000.
		assertEquals("Help, I am at\n46.106000,11.150000", sms.getStringExtra("sms_body"));
	}

	@Test
	public void withoutANumberOffersTheSettings() {
		final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// The permission is granted before the press, so no permission alert comes first.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		activity.findViewById(R.id.emergency).performClick();
		Host.fix(46.1, 11.1);

		assertEquals(activity.getString(R.string.message_no_emerg_number), Host.message());
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		// The positive button opens the app's SettingsActivity.
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withLocationOffOffersTheLocationSettings() {
		final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		final LocationManager manager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
		// With the GPS provider disabled, the alert asks to turn location on.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		activity.findViewById(R.id.emergency).performClick();

		assertEquals(activity.getString(R.string.emerg_location_disabled), Host.message());
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		// The positive button opens the system's location source settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
