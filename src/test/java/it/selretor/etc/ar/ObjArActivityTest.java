package it.selretor.etc.ar;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import it.jalnozo.etc.viewer.Host;
import it.jalnozo.etc.viewer.R;
import it.selretor.etc.page.ObjPageActivity;
import it.selretor.util.Files;
import it.selretor.view.CameraPreview;
import it.selretor.view.StillPictureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import static it.selretor.etc.altimetry.ObjAltimetryActivityTest.drawFrame;
import static it.selretor.etc.altimetry.ObjAltimetryActivityTest.openTrekPage;
import static it.selretor.etc.altimetry.ObjAltimetryActivityTest.tapAction;
import static it.selretor.etc.altimetry.ObjAltimetryActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ObjArActivityTest {

	/** Opens the AR view from the trek's page (permissions granted). The display turns to the
	 * orientation that the activity's manifest entry asks, as Android does (Robolectric doesn't):
	 * landscape, ROTATION_90. Then the network stalls, so no POI icon arrives. */
	public static ObjArActivity openAr() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
		final ObjPageActivity page = openTrekPage();
		if (app.getPackageManager().getActivityInfo(new ComponentName(app, ObjArActivity.class), 0).screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			RuntimeEnvironment.setQualifiers("+land");
		tapAction(page, R.id.action_ar);
		Host.idleUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
		for (Looper looper : ShadowLooper.getAllLoopers())
			if (looper != Looper.getMainLooper())
				shadowOf(looper).pause();
		return Host.openStarted(page, ObjArActivity.class);
	}

	/** The user stands 556 m due south of the spring and as high (GPS altitude 375 m less the 45 m
	 * offset), the device upright in landscape, the camera facing true north: the magnetic field points
	 * down and ahead, its horizontal part turned east by the declination. */
	static void standSouthOfTheSpringFacingNorth() {
		final Context app = RuntimeEnvironment.getApplication();
		final Location gps = new Location(LocationManager.GPS_PROVIDER);
		gps.setLatitude(46.0900);
		gps.setLongitude(11.1350);
		gps.setAltitude(375);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(gps);
		shadowOf(Looper.getMainLooper()).idle();

		final double declination = Math.toRadians(new GeomagneticField(46.09f, 11.135f, 330, System.currentTimeMillis()).getDeclination());
		final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
				sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { 9.8f, 0, 0 }).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				new float[] { -40, -20 * (float) Math.sin(declination), -20 * (float) Math.cos(declination) }).build());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ObjArActivity.COMPASS_PERIOD));
	}

	/** The display draws a frame, then the user touches it dx pixels right of its centre. */
	static void tapRightOfCentre(ObjArActivity ar, float dx) {
		drawFrame(ar);
		final View screen = ar.getWindow().getDecorView();
		final float x = screen.getWidth() / 2f + dx, y = screen.getHeight() / 2f;
		final long t = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void cameraViewPlacesPoisByLocationAndSensors() throws Exception {
		final ObjArActivity ar = openAr();
		assertTrue(((ViewGroup) ar.findViewById(R.id.arMainView)).getChildAt(0) instanceof CameraPreview);
		assertEquals(View.GONE, ar.findViewById(R.id.ar_adjustment).getVisibility());
		assertEquals("Range: 4000 m", text(ar, R.id.poiRange));

		standSouthOfTheSpringFacingNorth();
		assertEquals("Within range: 4", text(ar, R.id.withinRange));
		// The spring, ahead, is drawn and shown in the banner with the default icon
		tapRightOfCentre(ar, 0);
		assertEquals("Chestnut spring", text(ar, R.id.obj_title));
		assertNotNull(((ImageView) ar.findViewById(R.id.obj_icon)).getDrawable());

		// The selector starts at the listed range at or above the trek's; 1 km keeps the spring and the car park
		ar.findViewById(R.id.ar_range).performClick();
		final SeekBar range = ar.findViewById(R.id.range);
		assertEquals(30, range.getProgress());
		assertEquals("Range = 10 Km", text(ar, R.id.range_label));
		range.setProgress(14);
		assertEquals("Range: 1 Km", text(ar, R.id.poiRange));
		assertEquals("Within range: 2", text(ar, R.id.withinRange));

		// The spring has no page: its actions are offered
		ar.findViewById(R.id.obj_banner).performClick();
		assertEquals(ar.getString(R.string.title_actions), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void stillPictureSettingReplacesTheCamera() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("useStillPicture", true).commit();
		final ObjArActivity ar = openAr();
		assertTrue(((ViewGroup) ar.findViewById(R.id.arMainView)).getChildAt(0) instanceof StillPictureView);
	}

	/** The device's camera takes a picture (Robolectric's answers only the three-callback form, with no data). */
	@Implements(Camera.class)
	public static class PictureTakingCamera extends ShadowCamera {
		@RealObject Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
			final ByteArrayOutputStream picture = new ByteArrayOutputStream();
			Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, picture);
			jpeg.onPictureTaken(picture.toByteArray(), camera);
		}
	}

	@Test
	@Config(shadows = PictureTakingCamera.class)
	public void testModeAdjustsTheViewAndSavesScreenshots() throws Exception {
		Files.writeText("test", Files.getLocalFile("test.txt"));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("testMode", true).commit();
		final ObjArActivity ar = openAr();
		standSouthOfTheSpringFacingNorth();

		// Two steps left of 3 degrees (470 px for 60 degrees) move the spring 47 px left
		ar.findViewById(R.id.ar_adjust_left).performClick();
		ar.findViewById(R.id.ar_adjust_left).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ObjArActivity.COMPASS_PERIOD));
		tapRightOfCentre(ar, -47);
		assertEquals("Chestnut spring", text(ar, R.id.obj_title));

		ar.findViewById(R.id.ar_screenshot).performClick();
		final String[] shots = Files.getLocalDir("/screenshots").list();
		assertEquals(1, shots.length);
		assertTrue(shots[0].matches("AR-\\d+\\.jpg"));
		assertEquals(View.VISIBLE, ar.findViewById(R.id.ar_screenshot).getVisibility());
	}
}
