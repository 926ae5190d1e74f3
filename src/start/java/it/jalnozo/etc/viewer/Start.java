/*
 * Starts StubServer on the port and content folder named by the system properties stub.port and
 * stub.content, then runs the Screen test through JUnitCore, so the real App and MainActivity are
 * hosted by the Robolectric runner outside a normal test build. Screen builds the main activity,
 * waits for the ad banner, prints the texts and images of the window's visible views and draws the
 * whole window into a PNG file. Each failure's trace goes to standard error.
 */
package it.jalnozo.etc.viewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stub.StubServer;

/**
 * The start: runs the real App and MainActivity in their host, Robolectric (with the device's
 * part done by TestApp) against the content server stand-in, prints what the main screen shows and saves a PNG of it.
 */
public class Start {

	public static void main(final String[] args) throws Exception {
		// The server has to be listening before the test runs, because the main screen fetches its
		// ad from it as soon as it starts.
		StubServer.start(Integer.getInteger("stub.port"), new File(System.getProperty("stub.content")));
		// Running Screen through JUnitCore, not calling show() directly, lets
		// RobolectricTestRunner set up the Android environment and the native graphics mode first.
		final org.junit.runner.Result result = JUnitCore.runClasses(Screen.class);
		for (final Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// The exit code is 0 only when the run succeeded; System.exit also ends the process when
		// threads the app started are still running.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Screen {

		@Test
		public void show() throws Exception {
			// visible() attaches the window, so the decor view is laid out and has the nonzero
			// width and height that the bitmap below needs.
			final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
			// the ad banner arrives from the server on the Downloader thread
			Host.idleUntil(() -> activity.findViewById(R.id.ad_box).getVisibility() == View.VISIBLE);
			System.out.println("Main screen of " + activity.getTitle() + ":");
			print(activity.getWindow().getDecorView());
			// getTextOfLatestToast gives null when no toast was shown, so a toast line is printed
			// only if one was.
			if (ShadowToast.getTextOfLatestToast() != null) {
				System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
			}

			final View root = activity.getWindow().getDecorView();
			final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The output path can be set with the start.png property; the default is relative to
			// the working directory.
			final String png = System.getProperty("start.png", "target/main-screen.png");
			final FileOutputStream out = new FileOutputStream(png);
			// PNG is lossless, so the quality argument of 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Saved " + png);
		}

		/**
		 * Walks the tree depth first in child order; an invisible or gone view returns before the
		 * recursion, so its whole subtree is skipped.
		 */
		private static void print(final View view) {
			if (view.getVisibility() != View.VISIBLE) {
				return;
			}
			// Buttons are TextViews too, so a selected button labelled Treks prints as "  Button:
			// Treks (selected)"; views with empty text print nothing.
			if (view instanceof TextView && ((TextView)view).getText().length() > 0) {
				System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView)view).getText()
						+ (view.isSelected() ? " (selected)" : ""));
			}
			if (view instanceof ImageView && ((ImageView)view).getDrawable() != null) {
				System.out.println("  ImageView: " + view.getResources().getResourceEntryName(view.getId()));
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
					print(((ViewGroup)view).getChildAt(i));
				}
			}
		}
	}
}
