package it.jalnozo.etc.viewer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.TextView;

import it.selretor.etc.ar.ObjArActivity;
import it.selretor.etc.list.ObjListActivity;
import it.selretor.etc.page.ObjPageActivity;
import it.selretor.util.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests do as the host and the user: let the main looper run while the Downloader
 * thread talks to the stand-in server, open the activity that a screen started, and the steps a
 * person takes and what they read on the screens.
 */
public class Host {

	/** The sample trek, the Trento Hills Trail. */
	public static final String TREK = "/treks/europe/it/colline-trento";
	/** Where the stand-in serves the English pages. */
	public static final String PAGES = System.getProperty("etc.remoteBaseUrl") + "/etc/trekking/en";

	/**
	 * Runs the main looper until the condition holds (for 10 s at least; the looper's clock is
	 * Robolectric's, so real time is counted in sleeps).
	 */
	public static void idleUntil(final Callable<Boolean> condition) {
		try {
			for (int i = 0; i < 1000; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				Thread.sleep(10);
			}
			fail("Timed out waiting");
		}
		catch (final Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Waits for the activity that `from` starts, checks its class and opens it.
	 */
	public static <T extends Activity> T openStarted(final Activity from, final Class<T> activityClass) {
		idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		final Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(activityClass.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/** The main screen once its ad has arrived, as a person sees it before touching it (the Db has one listener). */
	public static MainActivity openMain() {
		final MainActivity main = Robolectric.setupActivity(MainActivity.class);
		idleUntil(() -> main.findViewById(R.id.ad_box).getVisibility() == View.VISIBLE);
		return main;
	}

	/** The user taps a button of the latest alert (its listener runs from the main looper). */
	public static void answer(final int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the latest alert. */
	public static String message() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Runs the main looper until the latest alert's message starts with start. */
	public static void waitForMessage(final String start) {
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && message().startsWith(start));
	}

	/** The user taps the item with that title in the latest alert's list (the action chooser). */
	public static void choose(final String title) {
		final ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		final Adapter items = chooser.getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (title.equals(((Map<?, ?>)items.getItem(i)).get("title"))) {
				chooser.clickOnItem(i);
				return;
			}
		}
		fail("No item " + title);
	}

	/** The main screen's online/offline button, confirmed. */
	public static void toggleOnline(final MainActivity main) {
		main.findViewById(R.id.line).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	/** Copies an object's folder of the sample content into local content, as a download leaves it. */
	public static void install(final String id) throws Exception {
		Files.copyTree(new File(System.getProperty("stub.content"), id), Files.getLocalDir("/content" + id, true));
	}

	/** Turns the test mode on as a tester does: a test.txt in local storage and the setting. */
	public static void testMode() throws Exception {
		Files.writeText("test", Files.getLocalFile("test.txt"));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("testMode", true).commit();
	}

	/** Taps a main-screen button and opens the list it starts. */
	public static ObjListActivity openList(final MainActivity main, final int button) {
		main.findViewById(button).performClick();
		return openStarted(main, ObjListActivity.class);
	}

	/** The text of that view in each row of the list, once all its rows are shown. */
	public static List<String> texts(final ObjListActivity list, final int viewId) {
		final RecyclerView rows = list.findViewById(R.id.recycler);
		idleUntil(() -> rows.getChildCount() == rows.getAdapter().getItemCount());
		final List<String> texts = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			texts.add(((TextView)rows.getChildAt(i).findViewById(viewId)).getText().toString());
		}
		return texts;
	}

	/** The titles of the list's rows. */
	public static List<String> titles(final ObjListActivity list) {
		return texts(list, R.id.obj_title);
	}

	/** The list's row that shows that title. */
	public static View row(final ObjListActivity list, final String title) {
		final int i = titles(list).indexOf(title);
		assertTrue("No row " + title, i >= 0);
		return ((RecyclerView)list.findViewById(R.id.recycler)).getChildAt(i);
	}

	/** Taps the list's row with that title and opens the page it starts. */
	public static ObjPageActivity openPage(final ObjListActivity list, final String title) {
		row(list, title).performClick();
		return openStarted(list, ObjPageActivity.class);
	}

	/** Opens a main-screen list, then the page of its row with that title. */
	public static ObjPageActivity openRow(final MainActivity main, final int button, final String title) {
		return openPage(openList(main, button), title);
	}

	/** From the main screen: Treks, then the page of the Trento Hills Trail. */
	public static ObjPageActivity openTrekPage() {
		return openRow(openMain(), R.id.treks, "Trento Hills Trail");
	}

	/** An action of the page, from the bottom bar or the toolbar menu, wherever it is shown. */
	public static void act(final Activity page, final int actionId) {
		assertTrue(shown(page, actionId).performIdentifierAction(actionId, 0));
	}

	/** The bottom bar or the toolbar menu, whichever shows the action; fails when neither does. */
	public static Menu shown(final Activity page, final int actionId) {
		final Menu bottom = ((ActionMenuView)page.findViewById(R.id.bottom_toolbar)).getMenu();
		final MenuItem item = bottom.findItem(actionId);
		final Menu menu = item != null && item.isVisible() ? bottom : ((Toolbar)page.findViewById(R.id.page_toolbar)).getMenu();
		assertTrue(menu.findItem(actionId).isVisible());
		return menu;
	}

	/** The URL that the page's web view loaded last. */
	public static String loadedUrl(final Activity page) {
		return shadowOf((WebView)page.findViewById(R.id.page)).getLastLoadedUrl();
	}

	/** The user taps a link of the page: true if the app took it. */
	public static boolean tapLink(final Activity page, final String url) {
		final WebView web = page.findViewById(R.id.page);
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	/** The text that a view of the activity shows. */
	public static String text(final Activity activity, final int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	/** The display draws a frame of the activity's window. */
	public static void drawFrame(final Activity activity) {
		final View screen = activity.getWindow().getDecorView();
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** A finger touches the view at (x, y) and lifts 50 ms later. */
	public static void touch(final View view, final float x, final float y) {
		final long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The user reads the info alert (OK), then grants in the system's request the permissions it asks, which must be these. */
	public static void grant(final Activity activity, final String... permissions) {
		answer(DialogInterface.BUTTON_POSITIVE);
		final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(permissions, request.requestedPermissions);
		shadowOf(activity).getNextStartedActivity();  // the system's request screen
		shadowOf(activity.getApplication()).grantPermissions(permissions);
		activity.onRequestPermissionsResult(request.requestCode, permissions, new int[permissions.length]);  // all PERMISSION_GRANTED (0)
	}

	/** The GPS gives a fix there (time 1700000000000 ms), passed on by the main looper. */
	public static void fix(final double latitude, final double longitude) {
		fix(latitude, longitude, Double.NaN);
	}

	/** The GPS gives a fix there at that altitude (none if NaN), passed on by the main looper. */
	public static void fix(final double latitude, final double longitude, final double altitude) {
		final Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		if (!Double.isNaN(altitude)) {
			location.setAltitude(altitude);
		}
		location.setTime(1700000000000L);
		shadowOf((LocationManager)RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The accelerometer and the magnetometer read these values (on the device's axes). */
	public static void sense(final float[] acceleration, final float[] field) {
		final SensorManager sensors = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), acceleration).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), field).build());
	}

	/** The trek's AR view from its page, location and camera granted, offline with the trek installed but no category icon (so none can come). */
	public static ObjArActivity openAr() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
		install(TREK);
		final MainActivity main = openMain();
		toggleOnline(main);
		final ObjPageActivity page = openRow(main, R.id.treks, "Trento Hills Trail");
		// The display turns to the orientation that the activity's manifest entry asks, as Android does (Robolectric doesn't)
		if (app.getPackageManager().getActivityInfo(new ComponentName(app, ObjArActivity.class), 0).screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			RuntimeEnvironment.setQualifiers("+land");
		act(page, R.id.action_ar);
		return openStarted(page, ObjArActivity.class);
	}
}
