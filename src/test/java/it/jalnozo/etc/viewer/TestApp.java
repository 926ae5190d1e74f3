package it.jalnozo.etc.viewer;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Environment;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part, loaded by Robolectric in place of App (a Test-prefixed subclass): storage
 * mounted before App.onCreate looks for it, an accelerometer and a magnetometer, GPS and network
 * location on, a back camera with its view angles. The user's permissions are left to each test.
 */
public class TestApp extends App {

	@Override
	public void onCreate() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		final SensorManager sensors = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));

		final LocationManager location = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// Robolectric has location and GPS on already
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

		final Camera.CameraInfo camera = new Camera.CameraInfo();
		camera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, camera);
		// with the view angles a device's camera reports (Robolectric keeps its parameters per id)
		final Camera opened = Camera.open(0);
		opened.getParameters().set("horizontal-view-angle", "60");
		opened.getParameters().set("vertical-view-angle", "47");
		opened.release();

		super.onCreate();
	}
}
