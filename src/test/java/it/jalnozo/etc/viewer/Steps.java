package it.jalnozo.etc.viewer;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import it.selretor.etc.list.ObjListActivity;
import it.selretor.etc.page.ObjPageActivity;
import it.selretor.util.Files;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a person does and sees in the search, stars and download tests.
 */
class Steps {

	static final String TREK = "/treks/europe/it/colline-trento";

	/* the main screen once its ad banner has come, as a person sees it before touching it */
	static MainActivity startMain() {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.idleUntil(() -> main.findViewById(R.id.ad_box).getVisibility() == View.VISIBLE);
		return main;
	}

	/* copies an object's folder of the sample content into local content, as a download leaves it */
	static void install(final String id) throws Exception {
		Files.copyTree(new File(System.getProperty("stub.content"), id), Files.getLocalDir("/content" + id, true));
	}

	/* the main screen's online/offline button, confirmed */
	static void toggleOnline(final MainActivity main) {
		main.findViewById(R.id.line).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	/* opens a main-screen list, then the page of the row with that title */
	static ObjPageActivity openRow(final MainActivity main, final int button, final String title) {
		main.findViewById(button).performClick();
		final ObjListActivity list = Host.openStarted(main, ObjListActivity.class);
		row(list, title).performClick();
		return Host.openStarted(list, ObjPageActivity.class);
	}

	/* an action of the page, from the bottom bar or the toolbar menu, wherever it is shown */
	static void act(final ObjPageActivity page, final int actionId) {
		final Menu bottom = ((ActionMenuView)page.findViewById(R.id.bottom_toolbar)).getMenu();
		final Menu menu = bottom.findItem(actionId).isVisible() ? bottom : ((Toolbar)page.findViewById(R.id.page_toolbar)).getMenu();
		assertTrue(menu.findItem(actionId).isVisible());
		menu.performIdentifierAction(actionId, 0);
	}

	/* the user answers the latest alert (its listener runs from the main looper) */
	static void answer(final int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String latestMessage() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/* "title | extra" of each row shown */
	static List<String> rows(final ObjListActivity list) {
		final RecyclerView recycler = (RecyclerView)list.findViewById(R.id.recycler);
		final List<String> rows = new ArrayList<String>();
		for (int i = 0; i < recycler.getChildCount(); i++) {
			final View row = recycler.getChildAt(i);
			rows.add(((TextView)row.findViewById(R.id.obj_title)).getText() + " | " + ((TextView)row.findViewById(R.id.obj_extra)).getText());
		}
		return rows;
	}

	static List<String> titles(final ObjListActivity list) {
		final List<String> titles = new ArrayList<String>();
		for (String row : rows(list)) {
			titles.add(row.substring(0, row.indexOf(" | ")));
		}
		return titles;
	}

	static View row(final ObjListActivity list, final String title) {
		final int i = titles(list).indexOf(title);
		assertTrue(title, i >= 0);
		return ((RecyclerView)list.findViewById(R.id.recycler)).getChildAt(i);
	}
}
