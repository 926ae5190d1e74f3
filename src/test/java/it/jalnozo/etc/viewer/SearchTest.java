/*
 * Drives the main screen's search dialog along three paths: keywords online, keywords offline over
 * installed content, and around me, which needs the location permission. Each test fills the
 * dialog, presses find and reads the list that opens as "title | extra" rows.
 */
package it.jalnozo.etc.viewer;

import android.Manifest;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import it.selretor.etc.list.ObjListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static it.jalnozo.etc.viewer.Host.TREK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Test
	public void keywordsOnlineListTheServersMatchesAndNoKeywordsGiveTheNotice() {
		final MainActivity main = Host.openMain();

		// Blank keywords count as none, so a notice toast appears and no list activity starts.
		find(openSearch(main), "  ");
		assertEquals(main.getString(R.string.notice_no_keywords), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		// Online, the rows come in the order the server lists its matches for the two words.
		find(openSearch(main), "Loop hills");
		final ObjListActivity list = Host.openStarted(main, ObjListActivity.class);
		assertEquals(Arrays.asList("Trento Hills Trail | 2.4 km, 410 m up (Altitude: 210 m)", "Lake Loop | 5 km, flat (Altitude: 450 m)"), rows(list));
	}

	@Test
	public void keywordsOfflineScoreTheInstalledContentBestFirst() throws Exception {
		Host.install(TREK);
		Host.install("/treks/europe/it/giro-del-lago");
		final MainActivity main = Host.openMain();
		// Switched offline, the search reads only the two installed treks.
		Host.toggleOnline(main);

		// Lake Loop has "loop" in its title and keywords, Trento Hills Trail "forest" in its keywords
		find(openSearch(main), "forest loop");
		final ObjListActivity list = Host.openStarted(main, ObjListActivity.class);
		assertEquals(Arrays.asList("Lake Loop | 5 km, flat (Altitude: 450 m)", "Trento Hills Trail | 2.4 km, 410 m up (Altitude: 210 m)"), rows(list));
	}

	@Test
	public void aroundMeAsksForTheLocationAndListsTheTreksInRangeWithTheirDistance() {
		final MainActivity main = Host.openMain();
		final Dialog dialog = openSearch(main);
		dialog.findViewById(R.id.around_me).performClick();
		((SeekBar)dialog.findViewById(R.id.range)).setProgress(60);
		// A progress of 60 on the range bar reads as 3 Km.
		assertEquals("Range = 3 Km", ((TextView)dialog.findViewById(R.id.range_label)).getText().toString());
		// With around me chosen, empty keywords give no notice, and find asks for the location
		// permission instead.
		find(dialog, "");

		// the user reads why, then grants the permission
		assertEquals(main.getString(R.string.search_permissions_please), Host.message());
		Host.grant(main, Manifest.permission.ACCESS_FINE_LOCATION);
		// The list opens only after the grant and the fix; the distance shown for each row is
		// measured from this fix.
		Host.fix(46.08, 11.13);

		// Lake Loop is 8.6 km away, out of the chosen 3 km
		final ObjListActivity list = Host.openStarted(main, ObjListActivity.class);
		assertEquals(Arrays.asList("Trento Hills Trail | 2.4 km, 410 m up (Altitude: 210 m, Distance: 1.2 Km)"), rows(list));
	}

	private static Dialog openSearch(final MainActivity main) {
		main.findViewById(R.id.search).performClick();
		// The search button opens a dialog, not an activity, so it is taken as the latest dialog
		// Robolectric saw.
		return ShadowDialog.getLatestDialog();
	}

	/* "title | extra" of each row shown */
	private static List<String> rows(final ObjListActivity list) {
		// Titles and obj_extra texts are paired by index, so every row needs an extra text.
		final List<String> titles = Host.titles(list), extras = Host.texts(list, R.id.obj_extra);
		final List<String> rows = new ArrayList<String>();
		for (int i = 0; i < titles.size(); i++) {
			rows.add(titles.get(i) + " | " + extras.get(i));
		}
		return rows;
	}

	private static void find(final Dialog dialog, final String keywords) {
		((EditText)dialog.findViewById(R.id.keywords)).setText(keywords);
		// The keywords are set before the click, because find reads the field when pressed.
		dialog.findViewById(R.id.button_find).performClick();
	}
}
