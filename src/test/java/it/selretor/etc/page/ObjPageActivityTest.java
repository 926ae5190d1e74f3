package it.selretor.etc.page;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.jalnozo.etc.viewer.Host;
import it.jalnozo.etc.viewer.MainActivity;
import it.jalnozo.etc.viewer.MainScreenTest;
import it.jalnozo.etc.viewer.R;
import it.selretor.etc.list.ObjListActivity;
import it.selretor.util.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ObjPageActivityTest {

	static final String PAGES = System.getProperty("etc.remoteBaseUrl") + "/etc/trekking/en";
	static final String TREK = "/treks/europe/it/colline-trento";

	/** The main screen, gone offline first when asked. */
	static MainActivity openMain(final boolean offline) {
		final MainActivity main = MainScreenTest.openMain();
		if (offline) {
			main.findViewById(R.id.line).performClick();
			MainScreenTest.answer(AlertDialog.BUTTON_POSITIVE);
		}
		return main;
	}

	/** Treks (of rowCount rows) -> the Trento Hills Trail row, the last one. */
	static ObjPageActivity openTrekPage(final MainActivity main, final int rowCount) {
		main.findViewById(R.id.treks).performClick();
		final ObjListActivity list = Host.openStarted(main, ObjListActivity.class);
		final RecyclerView rows = list.findViewById(R.id.recycler);
		Host.idleUntil(() -> rows.getChildCount() == rows.getAdapter().getItemCount());
		assertEquals(rowCount, rows.getChildCount());
		rows.getChildAt(rows.getChildCount() - 1).performClick();
		return Host.openStarted(list, ObjPageActivity.class);
	}

	static Menu bottomMenu(final ObjPageActivity page) {
		return ((ActionMenuView)page.findViewById(R.id.bottom_toolbar)).getMenu();
	}

	static Menu pageMenu(final WebPageActivity page) {
		return ((Toolbar)page.findViewById(R.id.page_toolbar)).getMenu();
	}

	static List<String> shown(final Menu menu) {
		final List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).isVisible())
				titles.add(menu.getItem(i).getTitle().toString());
		return titles;
	}

	static boolean tapLink(final WebPageActivity page, final String url) {
		final WebView web = page.findViewById(R.id.page);
		final WebViewClient client = shadowOf(web).getWebViewClient();
		return client.shouldOverrideUrlLoading(web, url);
	}

	/** Puts a part of the sample content into local storage, as an installed trek has it. */
	static void install(final String path) throws Exception {
		final Path from = new File(System.getProperty("stub.content"), path).toPath();
		final Path to = new File(Files.getLocalDir("/content", true), path).toPath();
		try (Stream<Path> files = java.nio.file.Files.walk(from)) {
			for (final Path file : (Iterable<Path>)files::iterator) {
				final Path target = to.resolve(from.relativize(file).toString());
				if (java.nio.file.Files.isDirectory(file))
					java.nio.file.Files.createDirectories(target);
				else
					java.nio.file.Files.copy(file, target);
			}
		}
	}

	@Test
	public void trekPageLoadsTheRemotePageWithTheAllowedActionsRefreshAndHome() {
		final ObjPageActivity page = openTrekPage(openMain(false), 2);
		final WebView web = page.findViewById(R.id.page);

		assertEquals(PAGES + TREK + "/mobile-v2.html", shadowOf(web).getLastLoadedUrl());
		assertEquals(Arrays.asList("Map", "Altimetry", "Augmented reality", "Sheet", "Download"), shown(bottomMenu(page)));
		assertEquals(Arrays.asList("Weather", "Refresh", "Add star", "Home"), shown(pageMenu(page)));

		pageMenu(page).performIdentifierAction(R.id.action_refresh, 0);
		assertEquals(1, shadowOf(web).getReloadInvocations());

		pageMenu(page).performIdentifierAction(R.id.action_home, 0);
		final Intent home = shadowOf(page).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
	}

	@Test
	public void sheetAndWeatherActionsOfATrekOpenTheirPages() {
		final ObjPageActivity page = openTrekPage(openMain(false), 2);

		bottomMenu(page).performIdentifierAction(R.id.action_sheet, 0);
		final WebPageActivity sheet = Host.openStarted(page, WebPageActivity.class);
		assertEquals("Sheet", sheet.getSupportActionBar().getTitle());
		assertEquals(PAGES + TREK + "/sheet/mobile-v2.html", shadowOf((WebView)sheet.findViewById(R.id.page)).getLastLoadedUrl());
		assertEquals(View.GONE, sheet.findViewById(R.id.bottom_toolbar).getVisibility());

		pageMenu(page).performIdentifierAction(R.id.action_weather, 0);
		final WebPageActivity weather = Host.openStarted(page, WebPageActivity.class);
		assertEquals("Weather", weather.getSupportActionBar().getTitle());
		assertEquals(PAGES + TREK + "/weather/mobile-v2.html", shadowOf((WebView)weather.findViewById(R.id.page)).getLastLoadedUrl());
	}

	@Test
	public void etcLinksOpenTheirObjectsAndBrokenOnesNothing() {
		final ObjPageActivity page = openTrekPage(openMain(false), 2);

		assertTrue(tapLink(page, "etc:broken"));
		assertTrue(tapLink(page, "etc:obj:" + TREK + "/belvedere"));
		final ObjPageActivity poi = Host.openStarted(page, ObjPageActivity.class);
		assertEquals("Castle viewpoint", poi.getSupportActionBar().getTitle());
		assertEquals(PAGES + TREK + "/belvedere/mobile-v2.html", shadowOf((WebView)poi.findViewById(R.id.page)).getLastLoadedUrl());
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	@Test
	public void offlineAnInstalledTrekIsListedAndItsLocalPageLoaded() throws Exception {
		install(TREK.substring(1));
		install("cats/trek/hiking");
		final ObjPageActivity page = openTrekPage(openMain(true), 1);

		assertTrue(shadowOf((WebView)page.findViewById(R.id.page)).getLastLoadedUrl()
				.matches("file:///.*/content" + TREK + "/page_en\\.html"));
		assertEquals(Arrays.asList("Map", "Altimetry", "Augmented reality", "Sheet", "Refresh"), shown(bottomMenu(page)));

		assertTrue(tapLink(page, "etc:obj:/news/new-season"));
		assertEquals(page.getString(R.string.notice_no_offline_content), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(tapLink(page, "etc:obj:" + TREK + "/rifugio"));
		assertTrue(shadowOf((WebView)Host.openStarted(page, ObjPageActivity.class).findViewById(R.id.page)).getLastLoadedUrl()
				.matches("file:///.*/content" + TREK + "/rifugio/page_en\\.html"));
	}
}
