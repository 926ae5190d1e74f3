/*
 * Robolectric tests that open a trek's page from the main screen's treks list and check what the
 * page loads and offers. openTrekPage goes from the main screen to the treks list to the trail's
 * row, checking the row count on the way. bottomMenu and pageMenu fetch the two toolbars' menus,
 * and shown keeps the titles of the visible items in menu order. Online, a page's URL is the PAGES
 * base plus the object's id and mobile-v2.html. Offline, after Host.install, it is a local file
 * under content.
 */
package it.selretor.etc.page;

import android.content.Intent;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import it.jalnozo.etc.viewer.Host;
import it.jalnozo.etc.viewer.MainActivity;
import it.jalnozo.etc.viewer.R;
import it.selretor.etc.list.ObjListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static it.jalnozo.etc.viewer.Host.PAGES;
import static it.jalnozo.etc.viewer.Host.TREK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ObjPageActivityTest {

	/** Treks (of rowCount rows) -> the Trento Hills Trail row. */
	static ObjPageActivity openTrekPage(final MainActivity main, final int rowCount) {
		final ObjListActivity list = Host.openList(main, R.id.treks);
		// Online both treks are listed. The offline test expects 1, only the installed trek.
		assertEquals(rowCount, Host.titles(list).size());
		return Host.openPage(list, "Trento Hills Trail");
	}

	static Menu bottomMenu(final ObjPageActivity page) {
		return ((ActionMenuView)page.findViewById(R.id.bottom_toolbar)).getMenu();
	}

	static Menu pageMenu(final WebPageActivity page) {
		return ((Toolbar)page.findViewById(R.id.page_toolbar)).getMenu();
	}

	static List<String> shown(final Menu menu) {
		final List<String> titles = new ArrayList<>();
		// Hidden items are skipped, so the assertions compare only what a user would see.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).isVisible())
				titles.add(menu.getItem(i).getTitle().toString());
		return titles;
	}

	@Test
	public void trekPageLoadsTheRemotePageWithTheAllowedActionsRefreshAndHome() {
		final ObjPageActivity page = openTrekPage(Host.openMain(), 2);
		final WebView web = page.findViewById(R.id.page);

		assertEquals(PAGES + TREK + "/mobile-v2.html", Host.loadedUrl(page));
		assertEquals(Arrays.asList("List", "Map", "Altimetry", "Augmented reality", "Sheet"), shown(bottomMenu(page)));
		assertEquals(Arrays.asList("Download", "Weather", "Refresh", "Add star", "Home"), shown(pageMenu(page)));

		// The list of the trek's POIs
		Host.act(page, R.id.action_list);
		// The list action starts an ObjListActivity whose rows are the trek's POIs.
		assertEquals(Arrays.asList("Castle viewpoint", "Chestnut spring", "Ridge Hut", "Trailhead car park"), Host.titles(Host.openStarted(page, ObjListActivity.class)));

		Host.act(page, R.id.action_refresh);
		// Refresh must cause exactly one reload of the page's own WebView.
		assertEquals(1, shadowOf(web).getReloadInvocations());

		Host.act(page, R.id.action_home);
		final Intent home = shadowOf(page).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// The flags must be FLAG_ACTIVITY_CLEAR_TOP alone, so activities above an existing
		// MainActivity are cleared.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
	}

	@Test
	public void sheetAndWeatherActionsOfATrekOpenTheirPages() {
		final ObjPageActivity page = openTrekPage(Host.openMain(), 2);

		Host.act(page, R.id.action_sheet);
		final WebPageActivity sheet = Host.openStarted(page, WebPageActivity.class);
		assertEquals("Sheet", sheet.getSupportActionBar().getTitle());
		// Sheet and weather pages sit at sub-paths of the trek's id, each with its own
		// mobile-v2.html.
		assertEquals(PAGES + TREK + "/sheet/mobile-v2.html", Host.loadedUrl(sheet));
		// A plain web page opened from the trek hides the bottom toolbar that the trek page shows.
		assertEquals(View.GONE, sheet.findViewById(R.id.bottom_toolbar).getVisibility());

		Host.act(page, R.id.action_weather);
		final WebPageActivity weather = Host.openStarted(page, WebPageActivity.class);
		assertEquals("Weather", weather.getSupportActionBar().getTitle());
		assertEquals(PAGES + TREK + "/weather/mobile-v2.html", Host.loadedUrl(weather));
	}

	@Test
	public void etcLinksOpenTheirObjectsAndBrokenOnesNothing() {
		final ObjPageActivity page = openTrekPage(Host.openMain(), 2);

		// An unknown etc: link still returns true, meaning it was handled, yet opens nothing; the
		// null check at the end confirms this.
		assertTrue(Host.tapLink(page, "etc:broken"));
		assertTrue(Host.tapLink(page, "etc:obj:" + TREK + "/belvedere"));
		final ObjPageActivity poi = Host.openStarted(page, ObjPageActivity.class);
		assertEquals("Castle viewpoint", poi.getSupportActionBar().getTitle());
		assertEquals(PAGES + TREK + "/belvedere/mobile-v2.html", Host.loadedUrl(poi));
		// Only the POI page was started, so the broken link added no activity.
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	@Test
	public void offlineAnInstalledTrekIsListedAndItsLocalPageLoaded() throws Exception {
		Host.install(TREK);
		Host.install("/cats/trek/hiking");
		final MainActivity main = Host.openMain();
		// With the trek and its category installed, going offline leaves one row, the installed
		// trek.
		Host.toggleOnline(main);
		final ObjPageActivity page = openTrekPage(main, 1);

		// Offline, the page is a local page_en.html under the content folder, at the trek's id
		// path.
		assertTrue(Host.loadedUrl(page).matches("file:///.*/content" + TREK + "/page_en\\.html"));
		assertEquals(Arrays.asList("List", "Map", "Altimetry", "Augmented reality", "Sheet"), shown(bottomMenu(page)));

		assertTrue(Host.tapLink(page, "etc:obj:/news/new-season"));
		// A link to an object that isn't installed shows the no-offline-content message.
		assertEquals(page.getString(R.string.notice_no_offline_content), Host.message());
		assertTrue(Host.tapLink(page, "etc:obj:" + TREK + "/rifugio"));
		// An installed POI of the trek opens its own local page.
		assertTrue(Host.loadedUrl(Host.openStarted(page, ObjPageActivity.class)).matches("file:///.*/content" + TREK + "/rifugio/page_en\\.html"));
	}
}
