package it.selretor.etc.db;

import it.jalnozo.etc.viewer.App;
import it.selretor.etc.obj.Obj;
import it.selretor.etc.obj.TrekObj;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DbTest {

	static Db db() {
		return ((App)RuntimeEnvironment.getApplication()).mDb;
	}

	static String item(final String id, final String type, final String info) {
		return "{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"info\":" + info + "}";
	}

	static String list(final String... items) {
		return "{\"status\":\"OK\",\"items\":[" + String.join(",", items) + "]}";
	}

	static String failure(final String response) {
		try {
			db().parseObjs(response);
		}
		catch (final JSONException e) {
			return e.getMessage();
		}
		fail("parsed: " + response);
		return null;
	}

	@Test
	public void parseObjsKeepsKnownTypesAndRejectsErrorsAndMissingFields() throws Exception {
		final Obj[] objs = db().parseObjs(list(
				item("/t/trek", "trek", "{\"title\":\"Trek\",\"category\":\"hiking\",\"version\":3,\"sheet-id\":\"/t/trek/sheet\"}"),
				item("/t/photo", "photo", "{}"),
				item("/t/folder", "folder", "{\"title\":\"Folder\"}")));
		assertEquals(2, objs.length);
		assertEquals("/t/trek", objs[0].getId());
		assertEquals(3, ((TrekObj)objs[0]).getVersion());
		assertEquals("/t/trek/sheet", ((TrekObj)objs[0]).getSheetId());
		assertEquals("/cats/trek/hiking", objs[0].getIconId());
		assertEquals("folder", objs[1].getType());

		assertTrue(failure("{\"status\":\"error\",\"error\":\"unknown id /x\"}").contains("unknown id /x"));
		failure(list(item("/t/folder", "folder", "{}")));
		failure(list(item("/t/article", "article", "{\"title\":\"No category\"}")));
		failure(list("{\"id\":\"/t/trek\",\"type\":\"trek\"}"));
		failure("{\"status\":\"OK\"}");
	}

	@Test
	public void urlToObjIdTakesTheIdOfAnEtcLinkOnly() {
		assertEquals("/treks/europe/it/colline-trento", Db.urlToObjId("etc:obj:/treks/europe/it/colline-trento"));
		assertNull(Db.urlToObjId("etc:broken"));
		assertNull(Db.urlToObjId("etc:obj:/a:b"));
		assertNull(Db.urlToObjId("http://www.hiking-guide.example/etc:obj:/a"));
	}
}
