/*
 * Checks two parsers. Db.parseGoogleRoute turns a directions answer into a GoogleRoute, and
 * TrackObj.parseGooglePolyline decodes an encoded polyline into track points. The answers are
 * built from nested helpers: answer wraps routes, route adds bounds and a polyline around legs,
 * and leg wraps steps. A route is accepted only with status OK, one route, one leg and steps that
 * carry end locations. Every other answer tried throws JSONException.
 */
package it.selretor.etc.db;

import android.graphics.RectF;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import it.jalnozo.etc.viewer.App;
import it.selretor.etc.obj.GoogleRoute;
import it.selretor.etc.obj.TrackObj;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class GoogleRouteParsingTest {

	static final String STEP = "{end_location:{lat:46.15,lng:11.2}}";

	static String answer(final String status, final String routes) {
		// The JSON is lenient, with unquoted keys and single-quoted strings, which org.json
		// accepts.
		return "{status:'" + status + "',routes:[" + routes + "]}";
	}

	static String route(final String legs) {
		return "{copyrights:'Map data',bounds:{northeast:{lat:46.2,lng:11.3},southwest:{lat:46.1,lng:11.1}},"
				+ "overview_polyline:{points:'_p~iF~ps|U'},legs:[" + legs + "]}";
	}

	static String leg(final String steps) {
		return "{duration:{value:600},distance:{value:1500},start_address:'Here',end_address:'There',steps:[" + steps + "]}";
	}

	static Location location(final double latitude, final double longitude) {
		final Location location = new Location("");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	@Test
	public void aDirectionsAnswerGivesOneRouteWithItsLegAndSteps() throws Exception {
		final Db db = ((App)RuntimeEnvironment.getApplication()).mDb;
		final Location from = location(46.1, 11.1), to = location(46.2, 11.3);
		final GoogleRoute route = db.parseGoogleRoute(answer("OK", route(leg(STEP + ",{end_location:{lat:46.2,lng:11.3}}"))), from, to);

		assertEquals("Map data", route.getCopyrights());
		// Bounds come back as a RectF with longitudes on x and latitudes on y: west 11.1 on the
		// left, north 46.2 on top, east 11.3 on the right and south 46.1 at the bottom.
		assertEquals(new RectF(11.1f, 46.2f, 11.3f, 46.1f), route.getBounds());
		assertEquals("_p~iF~ps|U", route.getOverviewPolyline());
		assertEquals(600, route.getDuration());
		assertEquals(1500, route.getDistance());
		assertEquals("Here", route.getStartAddress());
		assertEquals("There", route.getEndAddress());
		assertEquals(2, route.getSteps().length);
		assertEquals(46.15f, route.getSteps()[0].getEndLatitude(), 0.0f);
		assertEquals(11.3f, route.getSteps()[1].getEndLongitude(), 0.0f);
		// The from and to locations are the very objects passed in, not copies.
		assertSame(from, route.getFrom());
		assertSame(to, route.getTo());
	}

	@Test
	public void directionsAnswersThatAreNotOneRouteOfOneLegAreRefused() {
		final Db db = ((App)RuntimeEnvironment.getApplication()).mDb;
		// In order, these are: a non-OK status, no routes, two routes, a route without legs, two
		// legs, a leg without steps, a step without end location, and text that is not JSON.
		final String[] answers = {
				answer("ZERO_RESULTS", route(leg(STEP))),
				answer("OK", ""),
				answer("OK", route(leg(STEP)) + "," + route(leg(STEP))),
				answer("OK", route("")),
				answer("OK", route(leg(STEP) + "," + leg(STEP))),
				answer("OK", route(leg(""))),
				answer("OK", route(leg("{}"))),
				"Not found" };
		for (String answer : answers) {
			try {
				db.parseGoogleRoute(answer, location(46.1, 11.1), location(46.2, 11.3));
				fail(answer);
			}
			catch (final JSONException e) {
				// refused
			}
		}
	}

	@Test
	public void anEncodedPolylineDecodesBetweenTheStartAndTheFinish() {
		// Google's example: (38.5, -120.2), (40.7, -120.95), (43.252, -126.453)
		final TrackObj track = new TrackObj("/poi/route-to");
		// The decoded points sit between the start and finish passed in, so three decoded points
		// give five track points.
		track.parseGooglePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@", location(38.0, -120.0), location(44.0, -127.0), "Map data");

		final double[][] expected = { { 38.0, -120.0 }, { 38.5, -120.2 }, { 40.7, -120.95 }, { 43.252, -126.453 }, { 44.0, -127.0 } };
		final LatLng[] points = track.getTrackPoints();
		assertEquals(expected.length, points.length);
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i][0], points[i].latitude, 0.00001);
			assertEquals(expected[i][1], points[i].longitude, 0.00001);
		}
		assertEquals("Map data", track.getExtra());
		assertEquals("/poi/route-to/google-route.data", track.getTrackId());
	}
}
