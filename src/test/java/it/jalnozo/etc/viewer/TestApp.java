package it.jalnozo.etc.viewer;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The device's part, loaded by Robolectric in place of App (a Test-prefixed subclass): storage
 * mounted before App.onCreate looks for it.
 */
public class TestApp extends App {

	@Override
	public void onCreate() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		super.onCreate();
	}
}
