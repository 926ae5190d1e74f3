/*
 * Robolectric tests of AR marker geometry, marker hit-testing, on-screen placement and the
 * altimetry grid step. marker wraps a PoiObj at a parsed location string in an ArMarker. user
 * gives a viewer at a fixed spot, with or without a 330 m altitude. updateVector then derives the
 * distance, azimuth and elevation from that viewer to the marker.
 */
package it.selretor.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.location.Location;
import android.util.DisplayMetrics;

import it.selretor.etc.db.IconBucket;
import it.selretor.etc.obj.ObjLocation;
import it.selretor.etc.obj.PoiObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ArAndAltimetryRulesTest {

	static ArMarker marker(String id, String location) {
		final PoiObj poi = new PoiObj(id);
		final ObjLocation objLocation = new ObjLocation();
		objLocation.parseLocation(location);
		poi.setLocation(objLocation);
		return new ArMarker(poi);
	}

	static Location user(boolean withAltitude) {
		final Location user = new Location("test");
		user.setLatitude(46.09);
		user.setLongitude(11.135);
		if (withAltitude)
			user.setAltitude(330);
		return user;
	}

	@Test
	public void markerVectorTakesAbsoluteThenRelativeAltitude() {
		// 556 m due north, 100 m higher
		final ArMarker high = marker("high", "46.095,11.135,430");
		// 0.005 degrees of latitude north of the user is about 556 m.
		high.updateVector(user(true), 1.75f);
		assertEquals(556, high.getDistance(), 1);
		assertEquals(0, high.getAzimuth(), 0.01);
		// The 100 m rise is the marker's altitude of 430 minus the user's 330.
		assertEquals(Math.toDegrees(Math.atan2(100, high.getDistance())), high.getElevation(), 0.01);
		// Without the user's altitude, the absolute one can't be used: level
		high.updateVector(user(false), 1.75f);
		assertEquals(0, high.getElevation(), 0);

		// Due east; 50 m above the ground, seen from eye level
		final ArMarker relative = marker("relative", "46.09,11.145,0,50");
		relative.updateVector(user(true), 1.75f);
		// 0.01 degrees of longitude at the same latitude puts the marker due east, at azimuth 90.
		assertEquals(90, relative.getAzimuth(), 0.1);
		// The 48.25 m rise is the relative altitude of 50 less the 1.75 passed as eye height. The
		// absolute 0 in the third field is ignored.
		assertEquals(Math.toDegrees(Math.atan2(48.25, relative.getDistance())), relative.getElevation(), 0.01);
	}

	@Test
	public void hitMarkerPicksTheNearestCentreAmongTheHit() {
		final ArMarker left = marker("left", "46.095,11.135"), right = marker("right", "46.095,11.135"), away = marker("away", "46.095,11.135");
		left.setBounds(new RectF(0, 0, 100, 100));
		right.setBounds(new RectF(60, 0, 160, 100));
		away.setBounds(new RectF(300, 300, 400, 400));
		final ArMarker[] markers = { left, right, away };
		// At x 70 both left and right are hit. Left's centre (50) is 20 px away and right's (110)
		// is 40 px away, so left wins.
		assertSame(left, ArMarker.hitMarker(markers, 70, 50));
		// At x 90 the distances swap: left is 40 px away and right is 20 px away.
		assertSame(right, ArMarker.hitMarker(markers, 90, 50));
		// Equally near: the first
		assertSame(left, ArMarker.hitMarker(markers, 80, 50));
		// No bounds contain 200,200, so nothing is hit.
		assertNull(ArMarker.hitMarker(markers, 200, 200));
	}

	@Test
	public void markersDisplayPlacesByAngleWithinViewAndRange() {
		final DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		final ArMarkersDisplay display = new ArMarkersDisplay();
		// 60 and 40 are the horizontal and vertical view angles, which match the 30 and 20 degree
		// halves used below.
		display.init(metrics, 60, 40, Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
		final IconBucket icons = new IconBucket();
		icons.setDefaultIcon("defaultArIcon", Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));

		// From the user (330 m) looking 10 degrees east of north and 5 degrees up:
		final ArMarker ahead = marker("ahead", "46.095,11.135,330");          // 0 deg east, level, 556 m
		final ArMarker aside = marker("aside", "46.09,11.145,330");           // 90 deg east: out of view
		final ArMarker far = marker("far", "46.2,11.135,330");                // 12 km: out of range
		final ArMarker[] markers = { ahead, aside, far };
		ArMarker.updateMarkerVectors(markers, user(true), 1.75f);
		// The orientation is azimuth 10, pitch 5 and roll 0, in radians. 4000 is the range in
		// metres, beyond which far falls.
		display.draw(new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)), markers, icons,
				new float[] { (float) Math.toRadians(10), (float) Math.toRadians(5), 0 }, 4000);

		// 30 degrees to each side of the 600 px, 20 up and down of the 400 px
		assertEquals(300 - 10 * 300 / 30f, ahead.getBounds().centerX(), 0.5);
		// The view is tilted 5 degrees above the level marker. 5 of the 20 degrees across the 200
		// px half-height puts its centre 50 px below 200, at 250.
		assertEquals(200 + 5 * 200 / 20f, ahead.getBounds().centerY(), 0.5);
		assertTrue(aside.getBounds().isEmpty());
		assertTrue(far.getBounds().isEmpty());
		// Range counting ignores the view angle: ahead and aside are within 4000 m, and far is
		// not.
		assertEquals(2, ArMarker.numMarkersWithinRange(markers, 4000));
	}

	@Test
	public void altimetryGridStepFitsAtLeastThreeTimes() {
		final AltimetryView view = new AltimetryView(RuntimeEnvironment.getApplication(), null);
		// In the cases that follow, the result is the largest step that fits into the height at
		// least three times. 4500 takes 1000, because 2000 would fit only 2.25 times. 600 takes
		// 200, which fits exactly 3 times. For 1200, 500 fits only 2.4 times, so 200 is taken.
		assertEquals(1000, view.calculateInterval(4500));
		assertEquals(500, view.calculateInterval(2376));
		assertEquals(200, view.calculateInterval(600));
		assertEquals(200, view.calculateInterval(1200));
		assertEquals(10, view.calculateInterval(50));
		// a nearly flat profile
		assertEquals(1, view.calculateInterval(2));
	}
}
