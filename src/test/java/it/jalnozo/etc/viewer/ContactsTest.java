/*
 * Two tests of a point's contacts. The first goes from the trek page, through an etc:obj: link, to
 * the hut page, opens the contacts dialog five times, taps a different item each time and compares
 * the action and data of each started intent. The second parses a PoiObj from inline JSON and
 * checks which dialog items ActionManager.getContactItems builds online and offline, comparing
 * them as tag-and-title strings made by describe.
 */
package it.jalnozo.etc.viewer;

import android.content.Intent;
import android.os.Looper;
import android.widget.Adapter;

import it.selretor.dialog.IconizedDialogBuilder;
import it.selretor.etc.app.ActionManager;
import it.selretor.etc.obj.PoiObj;
import it.selretor.etc.page.ObjPageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	@Test
	public void thePoiContactsDialogStartsDialerSmsMailAndBrowser() {
		final ObjPageActivity trek = Host.openTrekPage();
		Host.tapLink(trek, "etc:obj:" + Host.TREK + "/rifugio");
		// The link only starts an intent; openStarted waits for it and builds the hut's page from
		// it.
		final ObjPageActivity hut = Host.openStarted(trek, ObjPageActivity.class);
		// Lets the work posted while the hut page was set up run before its menu actions are used.
		shadowOf(Looper.getMainLooper()).idle();

		final List<String> uris = new ArrayList<String>();
		// The dialog is reopened on each round, so each of the five items, indexes 0 to 4, is
		// tapped once from a dialog just as it is first shown.
		for (int i = 0; i < 5; i++) {
			Host.act(hut, R.id.action_contacts);
			final ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(hut.getString(R.string.title_contacts), dialog.getTitle());
			final Adapter items = dialog.getAdapter();
			assertEquals(5, items.getCount());
			// Items are maps with a "title" key; item 2, the SMS entry, is titled with the mobile
			// number itself.
			assertEquals("+39 333 0000000", ((Map<?, ?>)items.getItem(2)).get("title"));
			dialog.clickOnItem(i);
			final Intent intent = shadowOf(hut).getNextStartedActivity();
			uris.add(intent.getAction() + " " + intent.getData());
		}
		// The mobile number yields two items, a call and an SMS, so the five intents are: landline
		// dial, mobile dial, mobile SMS, mail, web page.
		assertEquals(Arrays.asList(
				Intent.ACTION_DIAL + " tel:+39 0461 000000",
				Intent.ACTION_DIAL + " tel:+39 333 0000000",
				Intent.ACTION_SENDTO + " smsto:+39 333 0000000",
				Intent.ACTION_SENDTO + " mailto:hut@hiking-guide.example",
				Intent.ACTION_VIEW + " http://www.hiking-guide.example/ridge-hut"), uris);
	}

	@Test
	public void contactItemsListMailAndWebOnlyOnline() throws Exception {
		final PoiObj poi = new PoiObj("/poi");
		poi.parseJson(new JSONObject("{title:'Hut', category:'hut', location:'46,11,600', contacts:["
				+ "{title:'telephone', contact:'1'}, {title:'mobile', contact:'2'}, {title:'email', contact:'a@b'}, {title:'web', contact:'http://w'}, {title:'fax', contact:'3'}]}"));

		// Tags run 0 to 4 over items, not over contacts: telephone gives 0, mobile gives 1 for the
		// call and 2 for the SMS, email 3, web 4, and the fax entry gives no item.
		assertEquals(Arrays.asList("0 1", "1 2", "2 2", "3 a@b", "4 http://w"), describe(ActionManager.getContactItems(poi, true)));
		// Offline the mail and web items, tags 3 and 4, are left out, and the phone items keep
		// their tags.
		assertEquals(Arrays.asList("0 1", "1 2", "2 2"), describe(ActionManager.getContactItems(poi, false)));
	}

	/**
	 * Joins each item's tag and title with a space, so one list comparison checks both and shows
	 * them in a failure message.
	 */
	static List<String> describe(final List<IconizedDialogBuilder.Item> items) {
		final List<String> described = new ArrayList<String>();
		for (final IconizedDialogBuilder.Item item : items) {
			described.add(item.getTag() + " " + item.getTitle());
		}
		return described;
	}
}
