package it.selretor.etc.sensor;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Surface;

import it.jalnozo.etc.viewer.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SensorReaderTest {

	/** A vector given along the display's right, up and out-of-screen axes, on the device's axes
	 * when the display is turned by the rotation (the device turned the other way). */
	static float[] onDevice(int rotation, float right, float up, float out) {
		switch (rotation) {
			case Surface.ROTATION_90: return new float[] { up, -right, out };
			case Surface.ROTATION_180: return new float[] { -right, -up, out };
			case Surface.ROTATION_270: return new float[] { -up, right, out };
			default: return new float[] { right, up, out };
		}
	}

	@Test
	public void azimuthAndPitchHoldInEveryDisplayRotation() {
		final Context app = RuntimeEnvironment.getApplication();
		// The camera faces east, tilted 20 degrees up: the display's right points south. The field
		// points north (20) and down (40); the reaction to gravity points up.
		final double pitch = Math.toRadians(20);
		final float sin = (float) Math.sin(pitch), cos = (float) Math.cos(pitch);
		for (int rotation : new int[] { Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270 }) {
			final float[][] read = new float[1][];
			final SensorReader reader = new SensorReader(app, 100, new SensorReader.Listener() {
				@Override public void onSensorValues(float[] values) { read[0] = values.clone(); }
			});
			reader.startReading(rotation);
			Host.sense(onDevice(rotation, 0, 9.8f * cos, -9.8f * sin), onDevice(rotation, -20, -40 * cos, 40 * sin));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			reader.stopReading();

			// East, plus the default declination (no location given)
			assertEquals("azimuth " + rotation, Math.PI / 2 + 0.03927, read[0][0], 1e-4);
			assertEquals("pitch " + rotation, pitch, read[0][1], 1e-4);
			assertEquals("roll " + rotation, 0, read[0][2], 1e-4);
		}
	}

	/** The azimuth that the reader gives, display upright and level, for that field on the device's axes. */
	static float azimuth(float... field) {
		final float[] azimuth = new float[1];
		final SensorReader reader = new SensorReader(RuntimeEnvironment.getApplication(), 100, new SensorReader.Listener() {
			@Override public void onSensorValues(float[] values) { azimuth[0] = values[0]; }
		});
		reader.startReading(Surface.ROTATION_0);
		Host.sense(new float[] { 0, 9.8f, 0 }, field);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		reader.stopReading();
		return azimuth[0];
	}

	@Test
	public void theStoredCalibrationCorrectsTheMagnetometer() {
		final float azimuth = azimuth(-14, -30, 20);
		// A magnetometer that reads half along its X axis, calibrated by 2
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("calibrationX", "2").commit();
		assertEquals(azimuth, azimuth(-7, -30, 20), 1e-4);
	}
}
