/*
 * Tests the offline download of treks. A download or update first asks for confirmation, with
 * sizes taken from what download-prepare.php reports for the same trek. Confirming installs the
 * content and tiles, stars the trek and opens a promo page; declining only shows a toast. An
 * update replaces an older install and removes its stale folders, and when the trek is already
 * current the app says so but still offers the update. Lake Loop has no page, tileset or promo, so
 * it is downloaded from the list's action chooser and ends with a toast alone.
 */
package it.jalnozo.etc.viewer;

import android.app.Dialog;
import android.support.v7.widget.Toolbar;

import it.selretor.etc.list.ObjListActivity;
import it.selretor.etc.page.ObjPageActivity;
import it.selretor.util.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import static it.jalnozo.etc.viewer.Host.TREK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * A second trek, Lake Loop, whose download has only the trek zip.
	 */
	private static final String LAKE = "/treks/europe/it/giro-del-lago";

	@Test
	public void downloadConfirmedWithTheSizesInstallsStarsOpensThePromoAndTheTrekWorksOffline() throws Exception {
		final MainActivity main = Host.openMain();
		final App app = (App)main.getApplication();
		final ObjPageActivity page = Host.openRow(main, R.id.treks, "Trento Hills Trail");

		Host.act(page, R.id.action_download);
		final JSONObject sizes = prepared(TREK);
		// Sizes are rounded to the nearest KB by (bytes + 512) / 1024: 1535 bytes give 1 KB, 1536
		// give 2 KB.
		Host.waitForMessage("Download \"Trento Hills Trail\" for offline use?"
				+ "\nTrek size: " + (sizes.getInt("obj-zip-size") + 512) / 1024 + " KB"
				+ "\nMap size: " + (sizes.getInt("tile-zip-size") + 512) / 1024 + " KB");
		// Declining leaves nothing installed, which the next assertion checks in the Db.
		Host.answer(Dialog.BUTTON_NEGATIVE);
		assertEquals(main.getString(R.string.download_canceled), ShadowToast.getTextOfLatestToast());
		assertFalse(app.mDb.isObjLocal(TREK));

		Host.act(page, R.id.action_download);
		// Only the start of the message is checked this time; the sizes were checked above.
		Host.waitForMessage("Download \"Trento Hills Trail\" for offline use?\nTrek size: ");
		Host.answer(Dialog.BUTTON_POSITIVE);
		// The download ends by starting a page, the promo, titled with the completion notice.
		final ObjPageActivity promo = Host.openStarted(page, ObjPageActivity.class);
		assertEquals(main.getString(R.string.download_complete), ((Toolbar)promo.findViewById(R.id.page_toolbar)).getTitle());
		assertTrue(Host.loadedUrl(promo).endsWith("/en/news/new-season/mobile-v2.html"));
		assertTrue(Files.localFileExists("content" + TREK + "/rifugio/page_en.html"));
		assertTrue(Files.localFileExists("tiles/trento-hills/14/8699/5822.png"));
		// The downloaded zip is removed once its content is unpacked.
		assertFalse(Files.localFileExists("download/objs.zip"));
		// Stars hold exactly the downloaded trek.
		assertEquals(Arrays.asList(TREK), app.mDb.loadStars());
		// Fails unless the page now shows the update action.
		Host.shown(page, R.id.action_update);

		// offline the Treks list holds the installed trek alone, and its page is the local one
		Host.toggleOnline(main);
		// Opened after toggleOnline, so the list shows only installed content.
		final ObjListActivity list = Host.openList(main, R.id.treks);
		assertEquals(Arrays.asList("Trento Hills Trail"), Host.titles(list));
		assertEquals("file:///" + Files.getLocalFile("content" + TREK + "/page_en.html").getAbsolutePath(),
				Host.loadedUrl(Host.openPage(list, "Trento Hills Trail")));
	}

	@Test
	public void updateReplacesAnOlderInstallAndWhenUpToDateStillOffersTheDownload() throws Exception {
		Host.install(TREK);
		final File info = Files.getLocalFile("content" + TREK + "/trek-info.json");
		// Marks the installed copy as version 1 by text replacement in its trek-info.json.
		Files.writeText(Files.readText(info).replace("\"version\": 3", "\"version\": 1"), info);
		// A folder that the server's trek does not have; the update must delete it, checked below.
		Files.writeText("{}", Files.getLocalFile("content" + TREK + "/old-poi", "poi-info.json", true));
		final MainActivity main = Host.openMain();
		final App app = (App)main.getApplication();
		final ObjPageActivity page = Host.openRow(main, R.id.treks, "Trento Hills Trail");

		// version 3 on the server is newer than the 1 installed, whatever an earlier check answered
		app.mFileCache.putText(System.getProperty("etc.remoteBaseUrl") + "/etc-cms/rest-v2/check-version.php?app=trekking&language=en&id=" + TREK, "{\"status\":\"OK\",\"version\":\"1\"}");
		Host.act(page, R.id.action_update);
		Host.waitForMessage("Update \"Trento Hills Trail\"?\nTrek size: ");
		Host.answer(Dialog.BUTTON_POSITIVE);
		final ObjPageActivity promo = Host.openStarted(page, ObjPageActivity.class);
		assertEquals(main.getString(R.string.update_complete), ((Toolbar)promo.findViewById(R.id.page_toolbar)).getTitle());
		// The Db records the server's version after the update.
		assertEquals(3, app.mDb.getLocalObjVersion(TREK));
		assertFalse(Files.localFileExists("content" + TREK + "/old-poi/poi-info.json"));

		// Now current: the up-to-date notice comes first, its OK still leads to the update dialog,
		// and declining that shows the update-canceled toast.
		Host.act(page, R.id.action_update);
		Host.waitForMessage(main.getString(R.string.notice_up_to_date));
		Host.answer(Dialog.BUTTON_POSITIVE);
		Host.waitForMessage("Update \"Trento Hills Trail\"?\nTrek size: ");
		Host.answer(Dialog.BUTTON_NEGATIVE);
		assertEquals(main.getString(R.string.update_canceled), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTrekWithoutPageTilesetAndPromoIsDownloadedFromItsActionsAndEndsWithTheToast() throws Exception {
		final MainActivity main = Host.openMain();
		// Tapping this row brings up a list of actions, from which the download is chosen.
		Host.row(Host.openList(main, R.id.treks), "Lake Loop").performClick();
		Host.choose(main.getString(R.string.action_download));

		// Only the trek size: with no tileset there is no map size line.
		final String message = "Download \"Lake Loop\" for offline use?\nTrek size: "
				+ (prepared(LAKE).getInt("obj-zip-size") + 512) / 1024 + " KB";
		Host.waitForMessage(message);
		// After waiting for the prefix, exact equality proves nothing follows the trek size.
		assertEquals(message, Host.message());
		Host.answer(Dialog.BUTTON_POSITIVE);
		// There is no promo page, so completion shows only as a toast, which arrives after the
		// download thread finishes.
		Host.idleUntil(() -> main.getString(R.string.download_complete).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Files.localFileExists("content" + LAKE + "/picnic/poi-info.json"));
		assertEquals(Arrays.asList(LAKE), ((App)main.getApplication()).mDb.loadStars());
	}

	/* what download-prepare.php computes for the trek */
	private static JSONObject prepared(final String id) throws Exception {
		// Asks the stub server directly for the JSON that the app fetches, so the expected sizes
		// follow the served content; try-with-resources closes the stream.
		final URL url = new URL(System.getProperty("etc.remoteBaseUrl") + "/etc-cms/rest-v2/download-prepare.php?app=trekking&id=" + id);
		try (InputStream in = url.openStream()) {
			return new JSONObject(Files.readText(in));
		}
	}
}
