package it.selretor.etc.altimetry;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;

import it.jalnozo.etc.viewer.Host;
import it.jalnozo.etc.viewer.R;
import it.selretor.etc.obj.Obj;
import it.selretor.etc.page.ObjPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ObjAltimetryActivityTest {

	/** Taps the marker of a profile point (the profile spans 0-2376 m and 100-700 m): the chart fills
	 * the display less its margins (left 64, top, right and bottom 32 dp), a marker's centre is 24 dp
	 * above its point. */
	static PointF markerCentre(View profile, int distance, int altitude) {
		final DisplayMetrics m = profile.getResources().getDisplayMetrics();
		final float x = 64 * m.density + (m.widthPixels - 96 * m.density) * distance / 2376f;
		final float y = m.heightPixels - 32 * m.density - (m.heightPixels - 64 * m.density) * (altitude - 100) / 600f - 24 * m.density;
		return new PointF(x, y);
	}

	static void tapMarker(View profile, int distance, int altitude) {
		final PointF centre = markerCentre(profile, distance, altitude);
		Host.touch(profile, centre.x, centre.y);
	}

	@Test
	public void profileFollowsTheLocationAndOpensTheTappedPoi() {
		final ObjPageActivity page = Host.openTrekPage();
		Host.act(page, R.id.action_altimetry);
		// The user reads the notice, then grants what the system asks
		Host.grant(page, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
		final ObjAltimetryActivity altimetry = Host.openStarted(page, ObjAltimetryActivity.class);

		// At the spring, GPS altitude 375 m less the 45 m offset
		Host.fix(46.0950, 11.1350, 375);
		assertEquals("Altitude: 330 m", Host.text(altimetry, R.id.altitude));
		assertEquals("Location: acquired", Host.text(altimetry, R.id.state));

		Host.drawFrame(altimetry);
		final View profile = altimetry.findViewById(R.id.altimetryView);
		// Once the spring's icon arrives (36 px on this display), after the profile was laid out
		// with the 32 px default, it and its background are drawn centred where a tap hits it
		final PointF spring = markerCentre(profile, 683, 330);
		final List<Bitmap> atSpring = new ArrayList<>();
		final Canvas recorder = new Canvas(Bitmap.createBitmap(profile.getWidth(), profile.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				if (Math.abs(left + bitmap.getWidth() / 2f - spring.x) < 1 && Math.abs(top + bitmap.getHeight() / 2f - spring.y) < 1)
					atSpring.add(bitmap);
			}
		};
		Host.idleUntil(() -> {
			atSpring.clear();
			profile.draw(recorder);
			return atSpring.stream().anyMatch(b -> b.getWidth() == 36);
		});
		assertEquals(2, atSpring.size());
		tapMarker(profile, 683, 330);
		assertEquals("Chestnut spring", Host.text(altimetry, R.id.obj_title));
		assertEquals("From start : 683 m, Altitude: 330 m", Host.text(altimetry, R.id.obj_extra));
		tapMarker(profile, 1383, 450);
		assertEquals("View over the town (From start : 1.4 Km, Altitude: 450 m)", Host.text(altimetry, R.id.obj_extra));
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
