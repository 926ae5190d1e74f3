/*
 * Tests the main screen: going offline and back, the ad banner and its tap, a downward swipe
 * clearing the caches, and the info page with its GPS license link.
 */
package it.jalnozo.etc.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import it.selretor.etc.page.ObjPageActivity;
import it.selretor.etc.page.WebPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Server base URL, from the same system property the app and the other tests use.
	 */
	static final String BASE = System.getProperty("etc.remoteBaseUrl");
	/**
	 * The ad image's URL, the key it has in the file cache.
	 */
	static final String AD_IMAGE_URL = BASE + "/etc-trekking/content/ads/hills-trail/image_720.jpg";

	@Test
	public void goingOfflineIsConfirmedSavedAndLeavesListsEmptyWithTheNotice() {
		final MainActivity main = Host.openMain();

		// The first press of the line button asks to go offline.
		main.findViewById(R.id.line).performClick();
		assertEquals(main.getString(R.string.notice_offline), Host.message());
		Host.answer(AlertDialog.BUTTON_POSITIVE);

		// The default true makes this pass only when false was actually stored.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("onlineMode", true));
		assertEquals(main.getString(R.string.label_viewer_offline), Host.text(main, R.id.label_viewer));
		assertEquals(View.GONE, main.findViewById(R.id.news).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.info).getVisibility());
		// The line button is selected only while online.
		assertFalse(main.findViewById(R.id.line).isSelected());

		main.findViewById(R.id.treks).performClick();
		// Offline with nothing installed, Treks shows a notice instead of starting the list.
		assertEquals(main.getString(R.string.notice_no_content), Host.message());
		assertNull(shadowOf(main).getNextStartedActivity());

		Host.toggleOnline(main);
		// Here the default is false, so the stored value must be true.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("onlineMode", false));
		assertEquals(View.VISIBLE, main.findViewById(R.id.news).getVisibility());
	}

	@Test
	public void adBannerShowsTheAdImageAndATapOpensItsObject() {
		final MainActivity main = Host.openMain();
		final App app = (App)main.getApplication();

		final ImageView ad = main.findViewById(R.id.ad_image);
		// assertSame: the banner shows the very bitmap held in the memory cache, whose key is the
		// image path with ":720:jpg" for the size and type.
		assertSame(app.mMemCache.getImage("/ads/hills-trail/image:720:jpg"), ((BitmapDrawable)ad.getDrawable()).getBitmap());

		ad.performClick();
		final ObjPageActivity page = Host.openStarted(main, ObjPageActivity.class);
		// The ad opens the trek's mobile page among the English pages.
		assertEquals(Host.PAGES + Host.TREK + "/mobile-v2.html", Host.loadedUrl(page));
	}

	@Test
	public void swipeDownClearsTheTemporaryData() {
		final MainActivity main = Host.openMain();
		final App app = (App)main.getApplication();
		// The image must be in the file cache first, so that its removal can be seen.
		assertNotNull(app.mFileCache.getImage(AD_IMAGE_URL));

		// a fling down from the label, where no button takes the touch
		final View label = main.findViewById(R.id.label_viewer);
		final int[] at = new int[2];
		label.getLocationInWindow(at);
		// The label's centre in window coordinates, the coordinates the activity's
		// dispatchTouchEvent takes.
		final float x = at[0] + label.getWidth() / 2f, y = at[1] + label.getHeight() / 2f;
		final long t = SystemClock.uptimeMillis();
		// Down, a move 150 px lower at 50 ms, then up 300 px lower at 100 ms: a fast downward
		// fling.
		main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		main.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + 150, 0));
		main.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + 300, 0));

		// The progress dialog is already showing, and both caches are already empty, before the
		// looper runs.
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals(main.getString(R.string.notice_clearing_tmp), shadowOf((AlertDialog)progress).getMessage());
		assertNull(app.mFileCache.getImage(AD_IMAGE_URL));
		assertNull(app.mMemCache.getImage("/ads/hills-trail/image:720:jpg"));
		// The dialog is dismissed later, once the work posted to the main looper has run.
		Host.idleUntil(() -> !progress.isShowing());
	}

	@Test
	public void infoPageShowsTheEmbeddedPageAndItsGpsLicenseLink() {
		final MainActivity main = Host.openMain();

		main.findViewById(R.id.info).performClick();
		final WebPageActivity info = Host.openStarted(main, WebPageActivity.class);
		// Any local path ending in the app's info page.
		assertTrue(Host.loadedUrl(info).matches("file:///.*/content/app/info/page_en\\.html"));

		// A string: link is taken by the app; its last part, GPS%20license, decoded, becomes the
		// new page's title.
		assertTrue(Host.tapLink(info, "string:gps-license:GPS%20license"));
		final WebPageActivity license = Host.openStarted(info, WebPageActivity.class);
		assertEquals("GPS license", license.getSupportActionBar().getTitle());
		// The license text is loaded as data with a base URL, not from a file.
		assertTrue(shadowOf((WebView)license.findViewById(R.id.page)).getLastLoadDataWithBaseURL().data.contains("Apache License"));
		// Its style sheet, linked relative to the page, is the one the first start put in local storage
		final String base = shadowOf((WebView)license.findViewById(R.id.page)).getLastLoadDataWithBaseURL().baseUrl;
		// Resolves the style sheet against that base URL and checks it is a file on disk.
		assertTrue(new File(URI.create(base).resolve("css/mobile-style.css").getPath()).isFile());
	}
}
