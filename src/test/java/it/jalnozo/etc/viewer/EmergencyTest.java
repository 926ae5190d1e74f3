package it.jalnozo.etc.viewer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import it.selretor.etc.app.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EmergencyTest {

	static String message(final AlertDialog dialog) {
		return ((TextView)dialog.findViewById(android.R.id.message)).getText().toString();
	}

	static void ok(final AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Grants the location permission as a user who asked for it. */
	static void grantLocation(final MainActivity activity) {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	static void fix(final double latitude, final double longitude) {
		final Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		final LocationManager manager = (LocationManager)RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void asksForLocationThenComposesTheSmsWithThePosition() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("smsTo", "+39 112").putString("smsText", "Help, I am at").commit();
		final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		activity.findViewById(R.id.emergency).performClick();

		final AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.emerg_permissions_please), message(info));
		ok(info);

		final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
		grantLocation(activity);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		shadowOf(activity).getNextStartedActivity(); // the system's request

		fix(46.1060, 11.15);

		final Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:+39 112", sms.getData().toString());
		assertEquals("Help, I am at\n46.106000,11.150000", sms.getStringExtra("sms_body"));
	}

	@Test
	public void withoutANumberOffersTheSettings() {
		final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		grantLocation(activity);
		activity.findViewById(R.id.emergency).performClick();
		fix(46.1, 11.1);

		final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.message_no_emerg_number), message(confirm));
		ok(confirm);
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withLocationOffOffersTheLocationSettings() {
		final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		grantLocation(activity);
		final LocationManager manager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		activity.findViewById(R.id.emergency).performClick();

		final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.emerg_location_disabled), message(confirm));
		ok(confirm);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
