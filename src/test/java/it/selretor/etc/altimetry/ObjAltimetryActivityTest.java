package it.selretor.etc.altimetry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.ActionMenuView;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import it.jalnozo.etc.viewer.App;
import it.jalnozo.etc.viewer.Host;
import it.jalnozo.etc.viewer.R;
import it.selretor.etc.db.Db;
import it.selretor.etc.obj.Obj;
import it.selretor.etc.page.ObjPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ObjAltimetryActivityTest {

	/** The page of the trek "Trento Hills Trail", opened as its list row opens it. */
	public static ObjPageActivity openTrekPage() {
		final App app = (App) RuntimeEnvironment.getApplication();
		final Obj[] trek = new Obj[1];
		app.mDb.listObjs(new String[] { "/treks/europe/it/colline-trento" }, null, new Db.Listener() {
			@Override public void onObjs(String target, Obj[] objs) { trek[0] = objs[0]; }
		});
		Host.idleUntil(() -> trek[0] != null);
		final Intent intent = new Intent(app, ObjPageActivity.class).putExtra("obj", trek[0]);
		return Robolectric.buildActivity(ObjPageActivity.class, intent).setup().get();
	}

	/** Taps an action of the page's bottom bar. */
	public static Activity tapAction(Activity page, int actionId) {
		((ActionMenuView) page.findViewById(R.id.bottom_toolbar)).getMenu().performIdentifierAction(actionId, 0);
		return page;
	}

	/** The display draws a frame of the activity's window. */
	public static void drawFrame(Activity activity) {
		final View screen = activity.getWindow().getDecorView();
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps the marker of a profile point (the profile spans 0-2376 m and 100-700 m): the chart fills
	 * the display less its margins (left 64, top, right and bottom 32 dp), a marker's centre is 24 dp
	 * above its point. */
	static void tapMarker(View profile, int distance, int altitude) {
		final DisplayMetrics m = profile.getResources().getDisplayMetrics();
		final float x = 64 * m.density + (m.widthPixels - 96 * m.density) * distance / 2376f;
		final float y = m.heightPixels - 32 * m.density - (m.heightPixels - 64 * m.density) * (altitude - 100) / 600f - 24 * m.density;
		final long t = SystemClock.uptimeMillis();
		profile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		profile.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void profileFollowsTheLocationAndOpensTheTappedPoi() {
		final Context app = RuntimeEnvironment.getApplication();
		final ObjPageActivity page = openTrekPage();
		tapAction(page, R.id.action_altimetry);
		// The user reads the notice, then grants what the system asks
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		final ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		final ObjAltimetryActivity altimetry = Host.openStarted(page, ObjAltimetryActivity.class);

		// At the spring, GPS altitude 375 m less the 45 m offset
		final Location gps = new Location(LocationManager.GPS_PROVIDER);
		gps.setLatitude(46.0950);
		gps.setLongitude(11.1350);
		gps.setAltitude(375);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(gps);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Altitude: 330 m", text(altimetry, R.id.altitude));
		assertEquals("Location: acquired", text(altimetry, R.id.state));

		drawFrame(altimetry);
		final View profile = altimetry.findViewById(R.id.altimetryView);
		tapMarker(profile, 683, 330);
		assertEquals("Chestnut spring", text(altimetry, R.id.obj_title));
		assertEquals("From start : 683 m, Altitude: 330 m", text(altimetry, R.id.obj_extra));
		tapMarker(profile, 1383, 450);
		assertEquals("View over the town (From start : 1.4 Km, Altitude: 450 m)", text(altimetry, R.id.obj_extra));
		altimetry.findViewById(R.id.obj_banner).performClick();
		final Intent opened = shadowOf(altimetry).getNextStartedActivity();
		assertEquals(ObjPageActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("/treks/europe/it/colline-trento/belvedere", ((Obj) opened.getParcelableExtra("obj")).getId());

		// Back closes the banner first
		altimetry.onBackPressed();
		assertEquals(View.INVISIBLE, altimetry.findViewById(R.id.obj_banner).getVisibility());
		assertFalse(altimetry.isFinishing());
		altimetry.onBackPressed();
		assertTrue(altimetry.isFinishing());
	}
}
