/*
 * Exercises the application's Db in several ways: parsing server object lists into Obj arrays,
 * reading object ids from etc links, scoring objects for keyword and range searches, choosing
 * which objects to drill into, and reporting installed content with its version. Small helpers
 * build the server's JSON answers from strings. failure() runs a parse that must throw and returns
 * the exception message so a test can check it.
 */
package it.selretor.etc.db;

import android.location.Location;

import it.jalnozo.etc.viewer.App;
import it.jalnozo.etc.viewer.Host;
import it.selretor.etc.obj.Obj;
import it.selretor.etc.obj.ObjFactory;
import it.selretor.etc.obj.TopicObj;
import it.selretor.etc.obj.TrekObj;
import it.selretor.util.Files;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DbTest {

	/**
	 * The Db under test is the one the Robolectric application holds, so it reads whatever
	 * Host.install puts on local storage.
	 */
	static Db db() {
		return ((App)RuntimeEnvironment.getApplication()).mDb;
	}

	static String item(final String id, final String type, final String info) {
		// info is inserted raw, so callers pass a JSON object literal rather than a quoted string.
		return "{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"info\":" + info + "}";
	}

	static String list(final String... items) {
		return "{\"status\":\"OK\",\"items\":[" + String.join(",", items) + "]}";
	}

	/**
	 * fail throws, so the final null return only satisfies the compiler; a parse that succeeds
	 * fails the test with the response in its message.
	 */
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
		// Three items go in but the photo is dropped, leaving the trek first and the folder
		// second. The trek's icon id is built as /cats/trek/ plus its category.
		assertEquals(2, objs.length);
		assertEquals("/t/trek", objs[0].getId());
		assertEquals(3, ((TrekObj)objs[0]).getVersion());
		assertEquals("/t/trek/sheet", ((TrekObj)objs[0]).getSheetId());
		assertEquals("/cats/trek/hiking", objs[0].getIconId());
		assertEquals("folder", objs[1].getType());

		// A non-OK status throws with the server's error text. The other four throw on a folder
		// without title, an article without category, an item without info, and an answer without
		// items.
		assertTrue(failure("{\"status\":\"error\",\"error\":\"unknown id /x\"}").contains("unknown id /x"));
		failure(list(item("/t/folder", "folder", "{}")));
		failure(list(item("/t/article", "article", "{\"title\":\"No category\"}")));
		failure(list("{\"id\":\"/t/trek\",\"type\":\"trek\"}"));
		failure("{\"status\":\"OK\"}");
	}

	@Test
	public void urlToObjIdTakesTheIdOfAnEtcLinkOnly() {
		assertEquals("/treks/europe/it/colline-trento", Db.urlToObjId("etc:obj:/treks/europe/it/colline-trento"));
		// Only an id right after a leading etc:obj: counts; a malformed link, an id holding a
		// colon and the prefix inside an http URL all give null.
		assertNull(Db.urlToObjId("etc:broken"));
		assertNull(Db.urlToObjId("etc:obj:/a:b"));
		assertNull(Db.urlToObjId("http://www.hiking-guide.example/etc:obj:/a"));
	}

	@Test
	public void calculateScoreWeighsKeywordsFoundInTitlesAndKeywordsOfTheSearchedTypes() throws Exception {
		// "of" is too short to count, "Città" is "citta"; each keyword weighs its length squared (25)
		final Db.SearchParams params = new Db.SearchParams(null, "Città of hills", null, null);
		// two whole title words: 4 * 25 each
		assertEquals(200, params.calculateScore(obj("trek", "{title: 'Città Hills Trail'}")));
		// "hills" inside a title word: 2 * 25; "citta" a whole keyword: 2 * 25
		assertEquals(100, params.calculateScore(obj("trek", "{title: 'Hillside', keywords: 'old citta'}")));
		// "hill" ("hills" less its last letter) in the title: 25; "citta" inside a keyword: 25
		assertEquals(50, params.calculateScore(obj("trek", "{title: 'Hill walk', keywords: 'cittadella'}")));
		assertEquals(0, params.calculateScore(obj("trek", "{title: 'Lake Loop', keywords: 'of'}")));
		// no usable keyword: every trek counts
		assertTrue(new Db.SearchParams(null, "of", null, null).calculateScore(obj("trek", "{title: 'Lake Loop'}")) > 0);
		// treks only, unless other types are given
		assertEquals(0, params.calculateScore(obj("article", "{title: 'Città hills'}")));
		// With article among the searched types, the same title scores 200: two whole title words
		// at 100 each.
		assertEquals(200, new Db.SearchParams(null, "Città of hills", "trek,article", null).calculateScore(obj("article", "{title: 'Città hills'}")));
	}

	@Test
	public void calculateScoreInARangeKeepsTheSignificantObjectsWithinItScoredByMinusTheirDistance() throws Exception {
		final Location here = new Location("test");
		here.setLatitude(46.0);
		here.setLongitude(11.0);
		final Db.SearchParams params = new Db.SearchParams(null, null, "trek,poi", null, 1000, here);
		final Obj near = obj("trek", "{title: 'Near', location: '46.005,11.0'}");
		// 0.005 degrees of latitude is about 556 m, inside the 1000 m range, so the score is minus
		// that distance. 0.01 degrees, about 1112 m, is out of range and scores 0, as does an
		// object with no location.
		assertEquals(-556, params.calculateScore(near));
		assertEquals(0, params.calculateScore(obj("trek", "{title: 'Far', location: '46.01,11.0'}")));
		assertEquals(0, params.calculateScore(obj("trek", "{title: 'Nowhere'}")));
		// a POI counts with a page, or with an image and contacts
		assertEquals(0, params.calculateScore(obj("poi", "{title: 'Bench', 'has-image': true, location: '46.005,11.0'}")));
		// A page alone makes the POI count, while an image without contacts does not.
		assertEquals(-556, params.calculateScore(obj("poi", "{title: 'Hut', 'has-page': true, location: '46.005,11.0'}")));
		// with keywords, those in range that match
		assertEquals(0, new Db.SearchParams(null, "hut", "trek,poi", null, 1000, here).calculateScore(near));
		// With keywords, the range keeps only matching objects: hut misses Near's title while near
		// matches it, and the match still scores by negated distance, not by keyword weight.
		assertEquals(-556, new Db.SearchParams(null, "near", "trek,poi", null, 1000, here).calculateScore(near));
	}

	@Test
	public void shallDrillIntoTopicsOrIntoTheTypesGiven() {
		// Without drill types only topics are drilled into; a given list replaces that default, so
		// a topic missing from it is not drilled.
		assertTrue(new Db.SearchParams(null, "x", null, null).shallDrill(new TopicObj("/t")));
		assertFalse(new Db.SearchParams(null, "x", null, null).shallDrill(new TrekObj("/t")));
		assertTrue(new Db.SearchParams(null, "x", null, "folder,trek").shallDrill(new TrekObj("/t")));
		assertFalse(new Db.SearchParams(null, "x", null, "folder,trek").shallDrill(new TopicObj("/t")));
	}

	@Test
	public void anInstalledObjIsLocalWithItsVersionAndOneMissingOrUnreadableHasVersion0() throws Exception {
		final Db db = db();
		final String trek = "/treks/europe/it/colline-trento";
		assertFalse(db.isObjLocal(trek));
		assertEquals(0, db.getLocalObjVersion(trek));

		Host.install(trek);
		assertTrue(db.isObjLocal(trek));
		assertFalse(db.isObjLocal("/treks/europe/it/giro-del-lago"));
		assertEquals(3, db.getLocalObjVersion(trek));

		// Breaking trek-info.json drops the version back to 0, so the version is read from that
		// file.
		Files.writeText("{ broken", Files.getLocalFile("content" + trek + "/trek-info.json"));
		assertEquals(0, db.getLocalObjVersion(trek));
	}

	private static Obj obj(final String type, final String json) throws Exception {
		final Obj obj = new ObjFactory().newObj("/x", type);
		// Every object gets category c, because parsing refuses objects without one, as the
		// article case in the first test shows.
		obj.parseJson(new JSONObject(json).put("category", "c"));
		return obj;
	}
}
