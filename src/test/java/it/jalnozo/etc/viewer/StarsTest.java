/*
 * Tests stars from both ends. A star is added by confirming a page's star action and kept in the
 * Db, most recent first. StarListActivity lists the stars, and a star is removed either by long
 * press with confirmation or by a swipe. Offline, the list shows only installed content, and
 * removing a row leaves the uninstalled star saved. swipe fakes a finger drag on the recycler,
 * then idles the main looper so the removal settles.
 */
package it.jalnozo.etc.viewer;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import it.selretor.etc.list.StarListActivity;
import it.selretor.etc.page.ObjPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import static it.jalnozo.etc.viewer.Host.TREK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StarsTest {

	/**
	 * The Db id of the "Autumn colours" special page, which is never installed here.
	 */
	private static final String AUTUMN = "/special/autumn-colours";

	@Test
	public void starsAddedFromPagesAreListedMostRecentFirstAndRemovedByLongPressAndSwipe() {
		final MainActivity main = Host.openMain();
		final App app = (App)main.getApplication();
		addStar(Host.openRow(main, R.id.treks, "Trento Hills Trail"));
		addStar(Host.openRow(main, R.id.special, "Autumn colours"));
		// Autumn, starred second, comes first.
		assertEquals(Arrays.asList(AUTUMN, TREK), app.mDb.loadStars());

		main.findViewById(R.id.stars).performClick();
		final StarListActivity stars = Host.openStarted(main, StarListActivity.class);
		assertEquals(Arrays.asList("Autumn colours", "Trento Hills Trail"), Host.titles(stars));

		// A long press asks first, and the positive answer removes the star from the Db and from
		// the list.
		Host.row(stars, "Autumn colours").performLongClick();
		assertEquals(main.getString(R.string.message_confirm_remove_star), Host.message());
		Host.answer(Dialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList(TREK), app.mDb.loadStars());
		assertEquals(Arrays.asList("Trento Hills Trail"), Host.titles(stars));

		swipe(stars, Host.row(stars, "Trento Hills Trail"));
		assertEquals(Collections.emptyList(), app.mDb.loadStars());
		// Removing the last star finishes the list.
		assertTrue(stars.isFinishing());

		main.findViewById(R.id.stars).performClick();
		// With no stars left, the stars button shows a message instead of opening the list.
		assertEquals(main.getString(R.string.notice_no_stars), Host.message());
	}

	@Test
	public void offlineTheListLacksTheStarsNotInstalledAndRemovesTheRowOfTheStarRemoved() throws Exception {
		Host.install(TREK);
		final MainActivity main = Host.openMain();
		final App app = (App)main.getApplication();
		// Saved straight into the Db, both stars exist although only the trek is installed.
		app.mDb.saveStars(Arrays.asList(AUTUMN, TREK));
		Host.toggleOnline(main);

		main.findViewById(R.id.stars).performClick();
		final StarListActivity stars = Host.openStarted(main, StarListActivity.class);
		assertEquals(Arrays.asList("Trento Hills Trail"), Host.titles(stars));

		swipe(stars, Host.row(stars, "Trento Hills Trail"));
		// Only the swiped star goes; AUTUMN stays saved, and the list, now empty, finishes.
		assertEquals(Arrays.asList(AUTUMN), app.mDb.loadStars());
		assertTrue(stars.isFinishing());
	}

	/* the star action of the page, confirmed */
	private static void addStar(final ObjPageActivity page) {
		// The star is added only after the confirmation's positive answer.
		Host.act(page, R.id.action_star);
		assertEquals(page.getString(R.string.message_confirm_add_star), Host.message());
		Host.answer(Dialog.BUTTON_POSITIVE);
	}

	/* a finger drags the row to the right across most of the list, then the list settles */
	private static void swipe(final Activity activity, final View row) {
		final RecyclerView recycler = (RecyclerView)activity.findViewById(R.id.recycler);
		// The drag runs along the row's vertical middle, in the coordinates of the row's parent.
		final float y = row.getY() + row.getHeight() / 2f;
		final long t = SystemClock.uptimeMillis();
		// Down at x 10, then ten moves of 28 px every 20 ms reach 290 at 200 ms, and the up at 290
		// at 220 ms, a 280 px drag; every event shares the down time t.
		recycler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		for (int i = 1; i <= 10; i++) {
			recycler.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 10 + i * 28, y, 0));
		}
		recycler.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 290, y, 0));
		// Twenty idles of 100 ms give the swipe 2 s of looper time to animate and remove the row.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
