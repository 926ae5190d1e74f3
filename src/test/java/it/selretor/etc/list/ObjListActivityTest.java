package it.selretor.etc.list;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.jalnozo.etc.viewer.App;
import it.jalnozo.etc.viewer.Host;
import it.jalnozo.etc.viewer.MainActivity;
import it.jalnozo.etc.viewer.MainScreenTest;
import it.jalnozo.etc.viewer.R;
import it.selretor.etc.map.ObjMapActivity;
import it.selretor.etc.obj.Obj;
import it.selretor.etc.page.ObjPageActivity;
import it.selretor.util.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ObjListActivityTest {

	static final String PAGES = System.getProperty("etc.remoteBaseUrl") + "/etc/trekking/en";

	/** Taps a main screen button and opens the list it starts. */
	static ObjListActivity openList(final int button) {
		final MainActivity main = MainScreenTest.openMain();
		main.findViewById(button).performClick();
		return Host.openStarted(main, ObjListActivity.class);
	}

	static RecyclerView rows(final ObjListActivity list) {
		final RecyclerView rows = list.findViewById(R.id.recycler);
		Host.idleUntil(() -> rows.getChildCount() == rows.getAdapter().getItemCount());
		return rows;
	}

	static List<String> texts(final RecyclerView rows, final int viewId) {
		final List<String> texts = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++)
			texts.add(((TextView)rows.getChildAt(i).findViewById(viewId)).getText().toString());
		return texts;
	}

	static String pageUrl(final ObjPageActivity page) {
		return shadowOf((WebView)page.findViewById(R.id.page)).getLastLoadedUrl();
	}

	@Test
	public void treksListShowsTheTreksWithTheirIcons() {
		final ObjListActivity list = openList(R.id.treks);
		final RecyclerView rows = rows(list);
		final App app = (App)list.getApplication();

		assertEquals("Treks", list.getSupportActionBar().getTitle());
		assertEquals(Arrays.asList("Lake Loop", "Trento Hills Trail"), texts(rows, R.id.obj_title));
		assertEquals(Arrays.asList("5 km, flat (Altitude: 450 m)", "2.4 km, 410 m up (Altitude: 210 m)"), texts(rows, R.id.obj_extra));
		// the row shows the category icon that the Downloader brought (kept in MemCache)
		Host.idleUntil(() -> {
			final ImageView icon = rows.getChildAt(1).findViewById(R.id.obj_icon);
			final Bitmap hiking = app.mMemCache.getImage("/cats/trek/hiking:xlarge");
			return hiking != null && ((BitmapDrawable)icon.getDrawable()).getBitmap() == hiking;
		});
	}

	@Test
	public void specialListOpensAnArticleAndFollowsARedirectToATrek() {
		final ObjListActivity list = openList(R.id.special);
		final RecyclerView rows = rows(list);
		assertEquals(Arrays.asList("Autumn colours", "Highlight: Trento Hills Trail"), texts(rows, R.id.obj_title));

		rows.getChildAt(0).performClick();
		assertEquals(PAGES + "/special/autumn-colours/mobile-v2.html", pageUrl(Host.openStarted(list, ObjPageActivity.class)));

		rows.getChildAt(1).performClick();
		final ObjPageActivity trek = Host.openStarted(list, ObjPageActivity.class);
		assertEquals(PAGES + "/treks/europe/it/colline-trento/mobile-v2.html", pageUrl(trek));
		assertEquals("Trento Hills Trail", trek.getSupportActionBar().getTitle());
	}

	@Test
	public void trekkingListOpensAFolderAsAList() {
		final ObjListActivity list = openList(R.id.trekking);
		final RecyclerView rows = rows(list);
		assertEquals(Arrays.asList("An easy loop for families", "Equipment"), texts(rows, R.id.obj_title));

		rows.getChildAt(1).performClick();
		final ObjListActivity folder = Host.openStarted(list, ObjListActivity.class);
		assertEquals("Equipment", folder.getSupportActionBar().getTitle());
		assertEquals(Arrays.asList("Choosing boots"), texts(rows(folder), R.id.obj_title));
	}

	@Test
	public void aTrekWithoutPageOpensTheActionChooserWhoseItemsRunTheirAction() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		final ObjListActivity list = openList(R.id.trekking);
		// "An easy loop for families" redirects to the Lake Loop trek, which has no page
		rows(list).getChildAt(0).performClick();
		Host.idleUntil(() -> list.getString(R.string.title_actions).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

		final AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		final ListView items = chooser.getListView();
		final List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getChildCount(); i++) {
			titles.add(((TextView)items.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
			assertNotNull(((ImageView)items.getChildAt(i).findViewById(R.id.item_icon)).getDrawable());
		}
		assertEquals(Arrays.asList("Map", "Augmented reality", "Download"), titles);

		shadowOf(items).performItemClick(0);
		Host.idleUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
		final Intent map = shadowOf(list).getNextStartedActivity();
		assertEquals(ObjMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("/treks/europe/it/giro-del-lago", map.<Obj>getParcelableExtra("parentObj").getId());
	}

	@Test
	public void newsListShowsTheNewestFirst() {
		final RecyclerView rows = rows(openList(R.id.news));
		assertEquals(Arrays.asList("The huts open for the season", "Lake Loop: path works"), texts(rows, R.id.obj_title));
		assertEquals("2026-05-01: The Ridge Hut opens on the first of May.", texts(rows, R.id.obj_extra).get(0));
	}

	@Test
	public void testListInTestModeShowsTheNoticeForAnEmptyFolder() throws Exception {
		Files.getLocalFile("test.txt").createNewFile();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("testMode", true).commit();

		final ObjListActivity list = openList(R.id.test);
		final RecyclerView rows = rows(list);
		assertEquals(Arrays.asList("Empty folder", "Test page"), texts(rows, R.id.obj_title));

		rows.getChildAt(0).performClick();
		Host.idleUntil(() -> list.getString(R.string.notice_no_content).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}
}
