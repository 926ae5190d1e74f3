/*
 * Drives ObjListActivity through the Host helpers. A main-screen button opens a list, rows are
 * found by title, and clicks start further activities or dialogs that the tests then open or
 * inspect. The tests cover titles, extra texts and icons, redirects from list rows to article and
 * trek pages, folders opened as nested lists, and the action chooser for a trek without a page.
 * They also cover newest-first news and the empty-folder notice. Several checks poll with
 * Host.idleUntil because icons, dialogs and started activities arrive asynchronously.
 */
package it.selretor.etc.list;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.jalnozo.etc.viewer.App;
import it.jalnozo.etc.viewer.Host;
import it.jalnozo.etc.viewer.R;
import it.selretor.etc.map.ObjMapActivity;
import it.selretor.etc.obj.Obj;
import it.selretor.etc.page.ObjPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static it.jalnozo.etc.viewer.Host.PAGES;
import static it.jalnozo.etc.viewer.Host.TREK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ObjListActivityTest {

	@Test
	public void treksListShowsTheTreksWithTheirIcons() {
		final ObjListActivity list = Host.openList(Host.openMain(), R.id.treks);
		final App app = (App)list.getApplication();

		assertEquals("Treks", list.getSupportActionBar().getTitle());
		assertEquals(Arrays.asList("Lake Loop", "Trento Hills Trail"), Host.titles(list));
		// Each extra line gives length and climb, then the altitude in parentheses.
		assertEquals(Arrays.asList("5 km, flat (Altitude: 450 m)", "2.4 km, 410 m up (Altitude: 210 m)"), Host.texts(list, R.id.obj_extra));
		// the row shows the category icon that the Downloader brought (kept in MemCache)
		Host.idleUntil(() -> {
			// The drawable must hold the very bitmap cached under the icon id plus :xlarge, so the
			// row shows the cached image itself.
			final ImageView icon = Host.row(list, "Trento Hills Trail").findViewById(R.id.obj_icon);
			final Bitmap hiking = app.mMemCache.getImage("/cats/trek/hiking:xlarge");
			return hiking != null && ((BitmapDrawable)icon.getDrawable()).getBitmap() == hiking;
		});
	}

	@Test
	public void specialListOpensAnArticleAndFollowsARedirectToATrek() {
		final ObjListActivity list = Host.openList(Host.openMain(), R.id.special);
		assertEquals(Arrays.asList("Autumn colours", "Highlight: Trento Hills Trail"), Host.titles(list));

		// An article opens the page under PAGES at its id followed by mobile-v2.html.
		assertEquals(PAGES + "/special/autumn-colours/mobile-v2.html", Host.loadedUrl(Host.openPage(list, "Autumn colours")));

		final ObjPageActivity trek = Host.openPage(list, "Highlight: Trento Hills Trail");
		assertEquals(PAGES + TREK + "/mobile-v2.html", Host.loadedUrl(trek));
		// The redirect lands on the trek's own page, and the title bar shows the trek's title, not
		// the highlight row's.
		assertEquals("Trento Hills Trail", trek.getSupportActionBar().getTitle());
	}

	@Test
	public void trekkingListOpensAFolderAsAList() {
		final ObjListActivity list = Host.openList(Host.openMain(), R.id.trekking);
		assertEquals(Arrays.asList("An easy loop for families", "Equipment"), Host.titles(list));

		Host.row(list, "Equipment").performClick();
		// A folder row starts another ObjListActivity titled after the folder and listing its
		// children.
		final ObjListActivity folder = Host.openStarted(list, ObjListActivity.class);
		assertEquals("Equipment", folder.getSupportActionBar().getTitle());
		assertEquals(Arrays.asList("Choosing boots"), Host.titles(folder));
	}

	@Test
	public void aTrekWithoutPageOpensTheActionChooserWhoseItemsRunTheirAction() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		final ObjListActivity list = Host.openList(Host.openMain(), R.id.trekking);
		// "An easy loop for families" redirects to the Lake Loop trek, which has no page
		Host.row(list, "An easy loop for families").performClick();
		// The chooser does not show at once, so the test polls until the latest dialog carries the
		// actions title.
		Host.idleUntil(() -> list.getString(R.string.title_actions).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

		final AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		final ListView items = chooser.getListView();
		final List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getChildCount(); i++) {
			titles.add(((TextView)items.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
			assertNotNull(((ImageView)items.getChildAt(i).findViewById(R.id.item_icon)).getDrawable());
		}
		// Four actions are offered in this order, each with a title and an icon; index 1 is Map.
		assertEquals(Arrays.asList("List", "Map", "Augmented reality", "Download"), titles);

		shadowOf(items).performItemClick(1);
		Host.idleUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
		final Intent map = shadowOf(list).getNextStartedActivity();
		assertEquals(ObjMapActivity.class.getName(), map.getComponent().getClassName());
		// The map receives the redirect's target trek as parentObj, not the row's own object.
		assertEquals("/treks/europe/it/giro-del-lago", map.<Obj>getParcelableExtra("parentObj").getId());
	}

	@Test
	public void newsListShowsTheNewestFirst() {
		final ObjListActivity list = Host.openList(Host.openMain(), R.id.news);
		// The newer item comes first.
		assertEquals(Arrays.asList("The huts open for the season", "Lake Loop: path works"), Host.titles(list));
		assertEquals("2026-05-01: The Ridge Hut opens on the first of May.", Host.texts(list, R.id.obj_extra).get(0));
	}

	@Test
	public void testListInTestModeShowsTheNoticeForAnEmptyFolder() throws Exception {
		Host.testMode();

		final ObjListActivity list = Host.openList(Host.openMain(), R.id.test);
		assertEquals(Arrays.asList("Empty folder", "Test page"), Host.titles(list));

		Host.row(list, "Empty folder").performClick();
		// An empty folder opens no list; it shows the no-content notice as a message instead.
		Host.waitForMessage(list.getString(R.string.notice_no_content));
		assertEquals(list.getString(R.string.notice_no_content), Host.message());
	}
}
