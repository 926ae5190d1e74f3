/*
 * Exercises ObjMapActivity under Robolectric, reading back the GoogleMap's markers, polylines,
 * camera, projection and tile overlays directly. Maps are reached in three ways: from a trek or
 * POI page action, through ActionManager, or by buildActivity when the lifecycle must be driven.
 * Helpers tap a LatLng by projecting it to screen pixels, read the texts a view drew from the
 * shadow canvas, and take the scale bar's length from the canvas description. The tests cover
 * markers and the track, camera fitting, the compass, the location panel, map-type choice and its
 * saving, banners, downloaded tiles, routes and the scale bar.
 */
package it.selretor.etc.map;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileOverlay;

import it.jalnozo.etc.viewer.App;
import it.jalnozo.etc.viewer.Host;
import it.jalnozo.etc.viewer.MainActivity;
import it.jalnozo.etc.viewer.R;
import it.selretor.etc.app.ActionManager;
import it.selretor.etc.location.LocationUtil;
import it.selretor.etc.obj.Obj;
import it.selretor.etc.obj.PoiObj;
import it.selretor.etc.obj.TopicObj;
import it.selretor.etc.page.ObjPageActivity;
import it.selretor.util.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static it.jalnozo.etc.viewer.Host.TREK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ObjMapActivityTest {

	/**
	 * Positions of the trek's four POIs, where the map places their markers.
	 */
	static final LatLng PARKING = new LatLng(46.0905, 11.1290);
	static final LatLng SPRING = new LatLng(46.0950, 11.1350);
	static final LatLng VIEWPOINT = new LatLng(46.0990, 11.1420);
	static final LatLng HUT = new LatLng(46.1060, 11.1500);

	static ObjMapActivity openMap(final Activity from) {
		final ObjMapActivity map = Host.openStarted(from, ObjMapActivity.class);
		// mMap is only set once the map is ready after the activity starts, so callers wait for it
		// before touching the map.
		Host.idleUntil(() -> map.mMap != null);
		return map;
	}

	static void tap(final ObjMapActivity map, final LatLng at) {
		// The tap goes to the map fragment's view at the pixel the current projection gives for
		// the point, so it depends on the camera at that moment.
		final View view = ((SupportMapFragment)map.getSupportFragmentManager().findFragmentById(R.id.map)).getView();
		final Point p = map.mMap.getProjection().toScreenLocation(at);
		Host.touch(view, p.x, p.y);
	}

	// What a view shows: the texts it draws
	static List<String> drawnTexts(final View view) {
		final Canvas canvas = new Canvas(Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		final ShadowCanvas shadow = shadowOf(canvas);
		final List<String> texts = new ArrayList<>();
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) texts.add(shadow.getDrawnTextEvent(i).text);
		return texts;
	}

	// The scale's label and the length of its bar, as drawn
	static String scaleShown(final ObjMapActivity map) {
		final Canvas canvas = new Canvas(Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888));
		map.findViewById(R.id.map_scale).draw(canvas);
		// The regex takes the x of the first and third points of the first drawn path; their
		// difference, rounded, is the bar's length in pixels.
		final Matcher bar = Pattern.compile("Path \\[Point\\(([0-9.]+),[^)]*\\), Point[^)]*\\), Point\\(([0-9.]+),").matcher(shadowOf(canvas).getDescription());
		assertTrue(bar.find());
		// The label is the first text drawn, so the result reads like 1 Km 150.
		return shadowOf(canvas).getDrawnTextEvent(0).text + " " + Math.round(Float.parseFloat(bar.group(2)) - Float.parseFloat(bar.group(1)));
	}

	static List<LatLng> positions(final GoogleMap map) {
		final List<LatLng> positions = new ArrayList<>();
		for (Marker marker : map.getMarkers()) positions.add(marker.getPosition());
		return positions;
	}

	static void assertNear(final LatLng expected, final LatLng actual) {
		assertEquals(expected.latitude, actual.latitude, 0.000001);
		assertEquals(expected.longitude, actual.longitude, 0.000001);
	}

	@Test
	public void mapOfATrekFromItsPage() {
		final ObjPageActivity page = Host.openTrekPage();
		Host.act(page, R.id.action_map);
		Host.grant(page, Manifest.permission.ACCESS_FINE_LOCATION);
		Host.idleUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
		// Built through a controller rather than Host.openStarted, so the test can pause, stop and
		// resume the same activity later.
		final ActivityController<ObjMapActivity> controller = Robolectric.buildActivity(ObjMapActivity.class, shadowOf(page).getNextStartedActivity()).setup();
		final ObjMapActivity map = controller.get();
		ShadowLooper.idleMainLooper();
		final GoogleMap m = map.mMap;

		// The located POIs, once their map icons arrived from the server
		Host.idleUntil(() -> map.mIconBucket.containsKey("/cats/poi/hut:large") && map.mIconBucket.containsKey("/cats/poi/parking:large")
				&& map.mIconBucket.containsKey("/cats/poi/spring:large") && map.mIconBucket.containsKey("/cats/poi/viewpoint:large"));
		// Once all four icons are in mIconBucket, the map holds exactly the four POI markers.
		assertEquals(4, m.getMarkers().size());
		assertTrue(positions(m).containsAll(Arrays.asList(PARKING, SPRING, VIEWPOINT, HUT)));
		// The track over its wider grey shadow
		final Polyline shadow = m.getPolylines().get(0), track = m.getPolylines().get(1);
		assertEquals(0xC0808080, shadow.getColor());
		assertEquals(8.0f, shadow.getWidth(), 0.0f);
		assertEquals(0xE0D03020, track.getColor());
		assertEquals(5.0f, track.getWidth(), 0.0f);
		assertTrue(track.getZIndex() > shadow.getZIndex());
		// The track has ten points and starts at the parking.
		assertEquals(10, track.getPoints().size());
		assertNear(PARKING, track.getPoints().get(0));
		assertEquals(track.getPoints(), shadow.getPoints());
		// Fitted to the POIs, on the trek's own map type
		assertEquals((46.0905 + 46.1060) / 2, m.getCameraPosition().target.latitude, 0.0005);
		assertEquals((11.1290 + 11.1500) / 2, m.getCameraPosition().target.longitude, 0.0001);
		final View view = map.findViewById(R.id.map);
		for (LatLng poi : positions(m)) {
			final Point p = m.getProjection().toScreenLocation(poi);
			assertTrue(p.x > 0 && p.x < view.getWidth() && p.y > 0 && p.y < view.getHeight());
		}
		// The trek's map type here is terrain, and at this zoom the scale reads 1 Km.
		assertEquals(GoogleMap.MAP_TYPE_TERRAIN, m.getMapType());
		assertEquals(Arrays.asList("1 Km"), drawnTexts(map.findViewById(R.id.map_scale)));

		// Compass: a device lying flat, heading 45 degrees west of magnetic north (plus the default declination)
		Host.sense(new float[] { 0, 0, 9.8f }, new float[] { 30, 30, -40 });
		// Idling 100 ms lets the sensor readings reach the compass before it draws; the check then
		// searches the canvas description for the rotation.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		final Canvas compass = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
		map.findViewById(R.id.compass).draw(compass);
		assertTrue(shadowOf(compass).getDescription(), shadowOf(compass).getDescription().contains("rotate 42.75"));

		// A fix: the location panel, then the my-location button
		Host.fix(46.08, 11.12);
		// The fix time shown is the fix's own timestamp formatted by LocationUtil, and the state
		// turns to acquired.
		assertEquals("Fix time: " + LocationUtil.formatTime(1700000000000L), Host.text(map, R.id.fix_time));
		assertEquals("Location: acquired", Host.text(map, R.id.state));
		// The my-location button centres on the fix at a zoom of about 15.996, where the scale
		// drops to 200 m.
		map.findViewById(R.id.my_location).performClick();
		assertEquals(new LatLng(46.08, 11.12), m.getCameraPosition().target);
		assertEquals(15.996, m.getCameraPosition().zoom, 0.001);
		assertEquals(Arrays.asList("200 m"), drawnTexts(map.findViewById(R.id.map_scale)));

		// The map type and camera are saved on pause and shown again on resume
		map.findViewById(R.id.map_type).performClick();
		// Item 1 of the map-type chooser is hybrid. Pausing and then resuming must restore it,
		// along with the camera and all four markers.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		controller.pause().stop().restart().start().resume();
		ShadowLooper.idleMainLooper();
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, m.getMapType());
		assertEquals(46.08, m.getCameraPosition().target.latitude, 0.00001);
		assertEquals(15.996, m.getCameraPosition().zoom, 0.001);
		assertEquals(4, m.getMarkers().size());
	}

	@Test
	public void markerTapShowsTheBannerThatOpensTheObject() {
		final ObjPageActivity page = Host.openTrekPage();
		Host.act(page, R.id.action_map);
		Host.grant(page, Manifest.permission.ACCESS_FINE_LOCATION);
		final ObjMapActivity map = openMap(page);
		final View banner = map.findViewById(R.id.obj_banner);

		tap(map, HUT);
		// Tapping the hut's marker shows the banner with the POI's title and extra text.
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("Ridge Hut", Host.text(map, R.id.obj_title));
		assertEquals("Open May to October (Altitude: 620 m)", Host.text(map, R.id.obj_extra));
		// Back closes the banner first
		map.onBackPressed();
		// The first back only hides the banner; the activity does not finish.
		assertEquals(View.INVISIBLE, banner.getVisibility());
		assertFalse(map.isFinishing());

		tap(map, HUT);
		banner.performClick();
		final ObjPageActivity hut = Host.openStarted(map, ObjPageActivity.class);
		// A banner click opens the POI's page, with the hut as the obj extra.
		assertEquals(TREK + "/rifugio", ((Obj)hut.getIntent().getParcelableExtra("obj")).getId());
	}

	@Test
	public void mapTypeChooserShowsTheInstalledTilesetFromLocalTiles() throws Exception {
		// Download the trek from its page: the stand-in's zips, installed by the app
		final ObjPageActivity page = Host.openTrekPage();
		// The download asks for confirmation, which is answered with the positive button. The test
		// then waits for the next started activity before opening the map.
		Host.act(page, R.id.action_download);
		Host.waitForMessage("Download");
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		Host.idleUntil(() -> shadowOf(page).getNextStartedActivity() != null);

		Host.act(page, R.id.action_map);
		Host.grant(page, Manifest.permission.ACCESS_FINE_LOCATION);
		final ObjMapActivity map = openMap(page);
		final GoogleMap m = map.mMap;
		map.findViewById(R.id.map_type).performClick();
		final AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// After the download the chooser offers three types; item 0 is the plain road map, with no
		// tile overlay.
		assertEquals(3, chooser.getListView().getAdapter().getCount());
		shadowOf(chooser).clickOnItem(0);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, m.getMapType());
		assertTrue(m.getTileOverlays().isEmpty());

		map.findViewById(R.id.map_type).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ShadowLooper.idleMainLooper();
		// Item 2, the installed tileset, sets map type NONE and limits zoom to 13 through 14.9. It
		// adds an overlay that serves the two stored tiles keyed by zoom/x/y, with each tile's
		// bytes equal to its local PNG file.
		assertEquals(GoogleMap.MAP_TYPE_NONE, m.getMapType());
		assertEquals(13.0f, m.getMinZoomLevel(), 0.0f);
		assertEquals(14.9f, m.getMaxZoomLevel(), 0.0f);
		final TileOverlay overlay = m.getTileOverlays().get(0);
		assertEquals(Arrays.asList("13/4349/2910", "13/4349/2911"), new ArrayList<>(overlay.getServedTiles().keySet()));
		assertArrayEquals(Files.readBytes(Files.getLocalFile("/tiles/trento-hills/13/4349/2911.png")), overlay.getServedTiles().get("13/4349/2911").data);
		// The tileset's notice is drawn after the scale's label.
		assertEquals(Arrays.asList("1 Km", "Sample placeholder tiles, no map data"), drawnTexts(map.findViewById(R.id.map_scale)));

		// Back to a road map: the tileset's notice goes with it
		map.findViewById(R.id.map_type).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		m.moveCamera(CameraUpdateFactory.newLatLngZoom(m.getCameraPosition().target, 14));
		// After switching back and moving the camera, the scale shows only its label.
		assertEquals(Arrays.asList("1 Km"), drawnTexts(map.findViewById(R.id.map_scale)));
	}

	@Test
	public void routeOnFootFromAPoiPage() {
		// The trek page's link to the hut opens the hut's page
		final ObjPageActivity trek = Host.openTrekPage();
		// Tapping the etc:obj link to the hut opens the hut's page as a new ObjPageActivity.
		assertTrue(Host.tapLink(trek, "etc:obj:" + TREK + "/rifugio"));
		final ObjPageActivity hut = Host.openStarted(trek, ObjPageActivity.class);

		Host.act(hut, R.id.action_route_walk);
		Host.grant(hut, Manifest.permission.ACCESS_FINE_LOCATION);
		Host.fix(46.08, 11.12);
		// The fix given just before is the route's start, as the markers and path below show.
		final ObjMapActivity route = openMap(hut);
		final GoogleMap m = route.mMap;
		assertEquals("Route to Ridge Hut", route.getTitle().toString());
		// A route map has two markers, the fix and the hut, and two polylines, the route over its
		// shadow.
		assertEquals(2, m.getMarkers().size());
		assertTrue(positions(m).containsAll(Arrays.asList(new LatLng(46.08, 11.12), HUT)));
		// The route from the fix to the hut, over its shadow
		final List<LatLng> path = m.getPolylines().get(1).getPoints();
		assertEquals(2, m.getPolylines().size());
		assertEquals(new LatLng(46.08, 11.12), path.get(0));
		assertEquals(HUT, path.get(path.size() - 1));
		assertTrue(path.size() > 2);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, m.getMapType());
		// Route maps stay on the normal type and hide the map-type button.
		assertEquals(View.GONE, route.findViewById(R.id.map_type).getVisibility());
		// The route's copyrights under the scale
		assertEquals(Arrays.asList("2 Km", "Stand-in directions: a straight line"), drawnTexts(route.findViewById(R.id.map_scale)));

		route.findViewById(R.id.start_navigation).performClick();
		final Intent navigation = shadowOf(route).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, navigation.getAction());
		assertEquals("com.google.android.apps.maps", navigation.getPackage());
		// Start navigation hands the hut's coordinates to the maps app, with mode w for walking.
		assertEquals("google.navigation:q=46.106,11.15&mode=w", navigation.getDataString());
	}

	static PoiObj poi(final String id, final String location, final String flags) throws Exception {
		final PoiObj poi = new PoiObj(id);
		// flags is appended inside the object, so a non-empty value must start with a comma.
		poi.parseJson(new JSONObject("{title:'" + id + "',category:'poi',location:'" + location + "'" + flags + "}"));
		return poi;
	}

	@Test
	public void routeActionsFollowThePoiFlagsAndAskForTheirModes() throws Exception {
		final MainActivity main = Robolectric.setupActivity(MainActivity.class);
		final App app = (App)main.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		final ActionManager actions = new ActionManager(app, main);
		final PoiObj parking = poi(TREK + "/parcheggio", "46.0905,11.1290", ",'is-driveable':true,'is-transitable':true,'is-walkable':true");
		final PoiObj spring = poi(TREK + "/fontana", "46.0950,11.1350", ",'is-walkable':true");
		final int[] routes = { R.id.action_route_car, R.id.action_route_transit, R.id.action_route_walk };
		final String[] modes = { "driving", "transit", "walking" };
		for (int i = 0; i < routes.length; i++) {
			assertTrue(actions.isActionAllowed(parking, routes[i]));
			// The parking allows all three route modes and the spring only walking, as their is-
			// flags say.
			assertEquals(routes[i] == R.id.action_route_walk, actions.isActionAllowed(spring, routes[i]));

			assertTrue(actions.doAction(parking, routes[i]));
			// Each action is followed by a fix before the test waits for the started map, which
			// carries the mode as routeMode.
			Host.fix(46.08, 11.12);
			Host.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
			final Intent route = shadowOf(main).getNextStartedActivity();
			assertEquals(ObjMapActivity.class.getName(), route.getComponent().getClassName());
			assertEquals(modes[i], route.getStringExtra("routeMode"));
		}
		app.setAndSaveOnlineMode(false);
		// Once offline mode is set, no route action is allowed, even for the parking.
		for (int route : routes) assertFalse(actions.isActionAllowed(parking, route));
	}

	@Test
	public void initialBoundsCoverTheLocatedObjsOnly() throws Exception {
		final Obj[] objs = {
				poi("/a", "46.10,11.15", ""),
				new TopicObj("/no-location"),
				poi("/b", "46.05,11.20", ""),
				poi("/c", "46.08,11.10", "") };
		// The topic without a location is skipped. The bounds span the lowest and highest latitude
		// and longitude of the three POIs: 46.05 to 46.10 and 11.10 to 11.20.
		final LatLngBounds bounds = ObjMapActivity.getInitialBounds(objs);
		assertEquals(new LatLng(46.05, 11.10), bounds.southwest);
		assertEquals(new LatLng(46.10, 11.20), bounds.northeast);
	}

	@Test
	public void scaleBarShowsARoundDistanceAndItsLength() throws Exception {
		final MainActivity main = Robolectric.setupActivity(MainActivity.class);
		final Obj[] objs = { poi("/a", "46.1,11.1", "") };
		// A single located POI is enough to open a map whose camera the loop then sets.
		new ActionManager((App)main.getApplication(), main).startMap(new TopicObj("/t"), objs, new Obj[0], new Obj[0], "A", false, "");
		final ObjMapActivity map = openMap(main);
		// The bar is 2/3 of the 320 px screen (213 px, about 1411 m at zoom 14 here), shortened to a round distance
		final float[] zooms = { 14, 12.5f, 11.5f, 15.5f };
		// At zoom 14 the bar's 1411 m rounds down to 1000 m, about 213 × 1000 / 1411 ≈ 150 px.
		// Each zoom level down doubles the metres per pixel. At 12.5 that gives about 3990 m,
		// shown as 2 Km at 106 px, and at 11.5 about 7980 m, shown as 5 Km at 133 px. At 15.5 it
		// is just under 500 m, shown as 200 m at 85 px.
		final String[] shown = { "1 Km 150", "2 Km 106", "5 Km 133", "200 m 85" };
		for (int i = 0; i < zooms.length; i++) {
			map.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(46.1, 11.1), zooms[i]));
			assertEquals(shown[i], scaleShown(map));
		}
	}
}
