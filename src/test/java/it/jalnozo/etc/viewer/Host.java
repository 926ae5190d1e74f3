package it.jalnozo.etc.viewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests do as the host and the user: let the main looper run while the Downloader
 * thread talks to the stand-in server, and open the activity that a screen started.
 */
public class Host {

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
}
