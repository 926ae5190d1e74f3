/*
 * Checks the order that Arrays.sort gives Obj subclasses. parsed fills each object from a JSON
 * string, and sortedIds sorts the array in place and returns the ids in sorted order.
 */
package it.selretor.etc.obj;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ObjTest {

	static Obj parsed(final Obj obj, final String json) throws Exception {
		obj.parseJson(new JSONObject(json));
		return obj;
	}

	static List<String> sortedIds(final Obj... objs) {
		Arrays.sort(objs);
		final List<String> ids = new ArrayList<>();
		for (final Obj obj : objs)
			ids.add(obj.getId());
		return ids;
	}

	@Test
	public void listsSortArticlesByOrderThenNewestDateThenTitleAndFoldersByTitleThenId() throws Exception {
		// /later has order 1 and lands after every object without an order. /newer, dated March,
		// comes before the January pair despite its title Z. That pair ties on date, so title A
		// puts /a first.
		assertEquals(Arrays.asList("/newer", "/a", "/b", "/later"), sortedIds(
				parsed(new ArticleObj("/later"), "{\"title\":\"A\",\"category\":\"c\",\"order\":\"1\",\"date\":\"2026-09-01\"}"),
				parsed(new ArticleObj("/b"), "{\"title\":\"B\",\"category\":\"c\",\"date\":\"2026-01-01\"}"),
				parsed(new TrekObj("/newer"), "{\"title\":\"Z\",\"category\":\"c\",\"date\":\"2026-03-01\"}"),
				parsed(new ArticleObj("/a"), "{\"title\":\"A\",\"category\":\"c\",\"date\":\"2026-01-01\"}")));

		// The two folders have the same title, so their ids decide: /y goes before /z.
		assertEquals(Arrays.asList("/y", "/z", "/topic"), sortedIds(
				parsed(new FolderObj("/z"), "{\"title\":\"Same\"}"),
				parsed(new TopicObj("/topic"), "{\"title\":\"Topic\",\"category\":\"c\"}"),
				parsed(new FolderObj("/y"), "{\"title\":\"Same\"}")));
	}
}
