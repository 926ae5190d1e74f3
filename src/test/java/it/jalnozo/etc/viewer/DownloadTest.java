package it.jalnozo.etc.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import it.selretor.etc.list.ObjListActivity;
import it.selretor.etc.page.ObjPageActivity;
import it.selretor.util.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import static it.jalnozo.etc.viewer.Steps.TREK;
import static it.jalnozo.etc.viewer.Steps.act;
import static it.jalnozo.etc.viewer.Steps.answer;
import static it.jalnozo.etc.viewer.Steps.install;
import static it.jalnozo.etc.viewer.Steps.latestMessage;
import static it.jalnozo.etc.viewer.Steps.openRow;
import static it.jalnozo.etc.viewer.Steps.row;
import static it.jalnozo.etc.viewer.Steps.startMain;
import static it.jalnozo.etc.viewer.Steps.titles;
import static it.jalnozo.etc.viewer.Steps.toggleOnline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private static final String LAKE = "/treks/europe/it/giro-del-lago";

	@Test
	public void downloadConfirmedWithTheSizesInstallsStarsOpensThePromoAndTheTrekWorksOffline() throws Exception {
		final MainActivity main = startMain();
		final App app = (App)main.getApplication();
		final ObjPageActivity page = openRow(main, R.id.treks, "Trento Hills Trail");

		act(page, R.id.action_download);
		final JSONObject sizes = prepared(TREK);
		waitForMessage("Download \"Trento Hills Trail\" for offline use?"
				+ "\nTrek size: " + (sizes.getInt("obj-zip-size") + 512) / 1024 + " KB"
				+ "\nMap size: " + (sizes.getInt("tile-zip-size") + 512) / 1024 + " KB");
		answer(Dialog.BUTTON_NEGATIVE);
		assertEquals(main.getString(R.string.download_canceled), ShadowToast.getTextOfLatestToast());
		assertFalse(app.mDb.isObjLocal(TREK));

		act(page, R.id.action_download);
		waitForMessage("Download \"Trento Hills Trail\" for offline use?\nTrek size: ");
		answer(Dialog.BUTTON_POSITIVE);
		final ObjPageActivity promo = Host.openStarted(page, ObjPageActivity.class);
		assertEquals(main.getString(R.string.download_complete), ((Toolbar)promo.findViewById(R.id.page_toolbar)).getTitle());
		assertTrue(loadedUrl(promo).endsWith("/en/news/new-season/mobile-v2.html"));
		assertTrue(Files.localFileExists("content" + TREK + "/rifugio/page_en.html"));
		assertTrue(Files.localFileExists("tiles/trento-hills/14/8699/5822.png"));
		assertFalse(Files.localFileExists("download/objs.zip"));
		assertEquals(Arrays.asList(TREK), app.mDb.loadStars());

		// offline the Treks list holds the installed trek alone, and its page is the local one
		toggleOnline(main);
		main.findViewById(R.id.treks).performClick();
		final ObjListActivity list = Host.openStarted(main, ObjListActivity.class);
		assertEquals(Arrays.asList("Trento Hills Trail"), titles(list));
		row(list, "Trento Hills Trail").performClick();
		assertEquals("file:///" + Files.getLocalFile("content" + TREK + "/page_en.html").getAbsolutePath(),
				loadedUrl(Host.openStarted(list, ObjPageActivity.class)));
	}

	@Test
	public void updateReplacesAnOlderInstallAndWhenUpToDateStillOffersTheDownload() throws Exception {
		install(TREK);
		final File info = Files.getLocalFile("content" + TREK + "/trek-info.json");
		Files.writeText(Files.readText(info).replace("\"version\": 3", "\"version\": 1"), info);
		Files.writeText("{}", Files.getLocalFile("content" + TREK + "/old-poi", "poi-info.json", true));
		final MainActivity main = startMain();
		final App app = (App)main.getApplication();
		final ObjPageActivity page = openRow(main, R.id.treks, "Trento Hills Trail");

		// version 3 on the server is newer than the 1 installed
		act(page, R.id.action_update);
		waitForMessage("Update \"Trento Hills Trail\"?\nTrek size: ");
		answer(Dialog.BUTTON_POSITIVE);
		final ObjPageActivity promo = Host.openStarted(page, ObjPageActivity.class);
		assertEquals(main.getString(R.string.update_complete), ((Toolbar)promo.findViewById(R.id.page_toolbar)).getTitle());
		assertEquals(3, app.mDb.getLocalObjVersion(TREK));
		assertFalse(Files.localFileExists("content" + TREK + "/old-poi/poi-info.json"));

		act(page, R.id.action_update);
		waitForMessage(main.getString(R.string.notice_up_to_date));
		answer(Dialog.BUTTON_POSITIVE);
		waitForMessage("Update \"Trento Hills Trail\"?\nTrek size: ");
		answer(Dialog.BUTTON_NEGATIVE);
		assertEquals(main.getString(R.string.update_canceled), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTrekWithoutPageTilesetAndPromoIsDownloadedFromItsActionsAndEndsWithTheToast() throws Exception {
		final MainActivity main = startMain();
		main.findViewById(R.id.treks).performClick();
		final ObjListActivity list = Host.openStarted(main, ObjListActivity.class);
		row(list, "Lake Loop").performClick();
		final AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < actions.getListView().getCount(); i++) {
			if (main.getString(R.string.action_download).equals(((Map<?, ?>)actions.getListView().getItemAtPosition(i)).get("title"))) {
				shadowOf(actions).clickOnItem(i);
			}
		}

		final String message = "Download \"Lake Loop\" for offline use?\nTrek size: "
				+ (prepared(LAKE).getInt("obj-zip-size") + 512) / 1024 + " KB";
		waitForMessage(message);
		assertEquals(message, latestMessage());
		answer(Dialog.BUTTON_POSITIVE);
		Host.idleUntil(() -> main.getString(R.string.download_complete).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Files.localFileExists("content" + LAKE + "/picnic/poi-info.json"));
		assertEquals(Arrays.asList(LAKE), ((App)main.getApplication()).mDb.loadStars());
	}

	/* what download-prepare.php computes for the trek */
	private static JSONObject prepared(final String id) throws Exception {
		final URL url = new URL(System.getProperty("etc.remoteBaseUrl") + "/etc-cms/rest-v2/download-prepare.php?app=trekking&id=" + id);
		try (InputStream in = url.openStream()) {
			return new JSONObject(Files.readText(in));
		}
	}

	private static void waitForMessage(final String start) {
		Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && latestMessage().startsWith(start));
	}

	private static String loadedUrl(final ObjPageActivity page) {
		return shadowOf((WebView)page.findViewById(R.id.page)).getLastLoadedUrl();
	}
}
