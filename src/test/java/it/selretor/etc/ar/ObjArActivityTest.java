package it.selretor.etc.ar;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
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
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ObjArActivityTest {

	/** The user stands 556 m due south of the spring and as high (GPS altitude 375 m less the 45 m
	 * offset), the device upright in landscape, the camera facing that bearing (degrees east of true
	 * north): the magnetic field points down and ahead, its horizontal part turned by the declination
	 * less the bearing. */
	static void standSouthOfTheSpringFacing(final float bearing) {
		Host.fix(46.0900, 11.1350, 375);
		final double turn = Math.toRadians(new GeomagneticField(46.09f, 11.135f, 330, System.currentTimeMillis()).getDeclination() - bearing);
		// held still while the sensors' moving averages (of 10 readings) settle
		for (int i = 0; i < 10; i++) {
			Host.sense(new float[] { 9.8f, 0, 0 }, new float[] { -40, -20 * (float) Math.sin(turn), -20 * (float) Math.cos(turn) });
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ObjArActivity.COMPASS_PERIOD));
	}

	/** The display draws a frame, then the user touches it dx pixels right of and dy below its centre. */
	static void tapFromCentre(ObjArActivity ar, float dx, float dy) {
		Host.drawFrame(ar);
		final View screen = ar.getWindow().getDecorView();
		Host.touch(screen, screen.getWidth() / 2f + dx, screen.getHeight() / 2f + dy);
	}

	@Test
	public void cameraViewPlacesPoisByLocationAndSensors() throws Exception {
		final ObjArActivity ar = Host.openAr();
		assertTrue(((ViewGroup) ar.findViewById(R.id.arMainView)).getChildAt(0) instanceof CameraPreview);
		assertEquals(View.GONE, ar.findViewById(R.id.ar_adjustment).getVisibility());
		assertEquals("Range: 4000 m", Host.text(ar, R.id.poiRange));
		// The status panel stands right of the radar, drawn 10 dp from the corner with a radius of 40 dp
		assertTrue(ar.findViewById(R.id.status_panel).getLeft() >= 90 * ar.getResources().getDisplayMetrics().density);

		standSouthOfTheSpringFacing(0);
		assertEquals("Within range: 4", Host.text(ar, R.id.withinRange));
		// The spring, ahead, is drawn and shown in the banner with the default icon
		tapFromCentre(ar, 0, 0);
		assertEquals("Chestnut spring", Host.text(ar, R.id.obj_title));
		assertNotNull(((ImageView) ar.findViewById(R.id.obj_icon)).getDrawable());

		// Turned to the viewpoint, the user taps it, then its banner: its page opens
		final Location user = new Location("user");
		user.setLatitude(46.0900);
		user.setLongitude(11.1350);
		final Location viewpoint = new Location("viewpoint");
		viewpoint.setLatitude(46.0990);
		viewpoint.setLongitude(11.1420);
		standSouthOfTheSpringFacing(user.bearingTo(viewpoint));
		// 120 m higher at 1137 m: 6 degrees up, 41 of the 160 px for the half view angle of 23.5 degrees
		tapFromCentre(ar, 0, -41);
		assertEquals("Castle viewpoint", Host.text(ar, R.id.obj_title));
		ar.findViewById(R.id.obj_banner).performClick();
		assertTrue(Host.loadedUrl(Host.openStarted(ar, ObjPageActivity.class)).endsWith(Host.TREK + "/belvedere/page_en.html"));

		// The selector starts at the listed range at or above the trek's; 1 km keeps the spring and the car park
		ar.findViewById(R.id.ar_range).performClick();
		final SeekBar range = ar.findViewById(R.id.range);
		assertEquals(30, range.getProgress());
		assertEquals("Range = 10 Km", Host.text(ar, R.id.range_label));
		range.setProgress(14);
		assertEquals("Range: 1 Km", Host.text(ar, R.id.poiRange));
		assertEquals("Within range: 2", Host.text(ar, R.id.withinRange));
		// The viewpoint, 1.1 km away, is no longer drawn: a tap where it was hits nothing
		tapFromCentre(ar, 0, -41);
		assertEquals(View.INVISIBLE, ar.findViewById(R.id.obj_banner).getVisibility());
	}

	@Test
	public void stillPictureSettingReplacesTheCamera() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("useStillPicture", true).commit();
		final ObjArActivity ar = Host.openAr();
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

	/** The camera is in use by another app. */
	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void aBusyCameraIsReportedAndTakesNoScreenshot() throws Exception {
		Host.testMode();
		final ObjArActivity ar = Host.openAr();
		assertEquals(ar.getString(R.string.message_camera_unavailable), Host.message());

		ar.findViewById(R.id.ar_screenshot).performClick();
		assertNotEquals(ar.getString(R.string.notice_screenshot_saved), ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(shadows = PictureTakingCamera.class)
	public void testModeAdjustsTheViewAndSavesScreenshots() throws Exception {
		Host.testMode();
		final ObjArActivity ar = Host.openAr();
		standSouthOfTheSpringFacing(0);

		// Two steps left of 3 degrees (470 px for 60 degrees) move the spring 47 px left
		ar.findViewById(R.id.ar_adjust_left).performClick();
		ar.findViewById(R.id.ar_adjust_left).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ObjArActivity.COMPASS_PERIOD));
		tapFromCentre(ar, -47, 0);
		assertEquals("Chestnut spring", Host.text(ar, R.id.obj_title));

		ar.findViewById(R.id.ar_screenshot).performClick();
		final String[] shots = Files.getLocalDir("/screenshots").list();
		assertEquals(1, shots.length);
		assertTrue(shots[0].matches("AR-\\d+\\.jpg"));
		assertEquals(View.VISIBLE, ar.findViewById(R.id.ar_screenshot).getVisibility());
		assertEquals(ar.getString(R.string.notice_screenshot_saved), ShadowToast.getTextOfLatestToast());
	}
}
