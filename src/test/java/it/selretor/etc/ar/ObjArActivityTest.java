package it.selretor.etc.ar;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import it.jalnozo.etc.viewer.Host;
import it.jalnozo.etc.viewer.R;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ObjArActivityTest {

	/** The user stands 556 m due south of the spring and as high (GPS altitude 375 m less the 45 m
	 * offset), the device upright in landscape, the camera facing true north: the magnetic field points
	 * down and ahead, its horizontal part turned east by the declination. */
	static void standSouthOfTheSpringFacingNorth() {
		Host.fix(46.0900, 11.1350, 375);
		final double declination = Math.toRadians(new GeomagneticField(46.09f, 11.135f, 330, System.currentTimeMillis()).getDeclination());
		Host.sense(new float[] { 9.8f, 0, 0 }, new float[] { -40, -20 * (float) Math.sin(declination), -20 * (float) Math.cos(declination) });
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ObjArActivity.COMPASS_PERIOD));
	}

	/** The display draws a frame, then the user touches it dx pixels right of its centre. */
	static void tapRightOfCentre(ObjArActivity ar, float dx) {
		Host.drawFrame(ar);
		final View screen = ar.getWindow().getDecorView();
		Host.touch(screen, screen.getWidth() / 2f + dx, screen.getHeight() / 2f);
	}

	@Test
	public void cameraViewPlacesPoisByLocationAndSensors() throws Exception {
		final ObjArActivity ar = Host.openAr();
		assertTrue(((ViewGroup) ar.findViewById(R.id.arMainView)).getChildAt(0) instanceof CameraPreview);
		assertEquals(View.GONE, ar.findViewById(R.id.ar_adjustment).getVisibility());
		assertEquals("Range: 4000 m", Host.text(ar, R.id.poiRange));

		standSouthOfTheSpringFacingNorth();
		assertEquals("Within range: 4", Host.text(ar, R.id.withinRange));
		// The spring, ahead, is drawn and shown in the banner with the default icon
		tapRightOfCentre(ar, 0);
		assertEquals("Chestnut spring", Host.text(ar, R.id.obj_title));
		assertNotNull(((ImageView) ar.findViewById(R.id.obj_icon)).getDrawable());

		// The selector starts at the listed range at or above the trek's; 1 km keeps the spring and the car park
		ar.findViewById(R.id.ar_range).performClick();
		final SeekBar range = ar.findViewById(R.id.range);
		assertEquals(30, range.getProgress());
		assertEquals("Range = 10 Km", Host.text(ar, R.id.range_label));
		range.setProgress(14);
		assertEquals("Range: 1 Km", Host.text(ar, R.id.poiRange));
		assertEquals("Within range: 2", Host.text(ar, R.id.withinRange));

		// The spring has no page and, offline, no action (its walking route needs the network): the
		// banner shows no disclosure and its tap offers nothing
		assertEquals(View.INVISIBLE, ar.findViewById(R.id.banner_disclosure).getVisibility());
		final AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		ar.findViewById(R.id.obj_banner).performClick();
		assertSame(latest, ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(ar).getNextStartedActivity());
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

	@Test
	@Config(shadows = PictureTakingCamera.class)
	public void testModeAdjustsTheViewAndSavesScreenshots() throws Exception {
		Host.testMode();
		final ObjArActivity ar = Host.openAr();
		standSouthOfTheSpringFacingNorth();

		// Two steps left of 3 degrees (470 px for 60 degrees) move the spring 47 px left
		ar.findViewById(R.id.ar_adjust_left).performClick();
		ar.findViewById(R.id.ar_adjust_left).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ObjArActivity.COMPASS_PERIOD));
		tapRightOfCentre(ar, -47);
		assertEquals("Chestnut spring", Host.text(ar, R.id.obj_title));

		ar.findViewById(R.id.ar_screenshot).performClick();
		final String[] shots = Files.getLocalDir("/screenshots").list();
		assertEquals(1, shots.length);
		assertTrue(shots[0].matches("AR-\\d+\\.jpg"));
		assertEquals(View.VISIBLE, ar.findViewById(R.id.ar_screenshot).getVisibility());
	}
}
