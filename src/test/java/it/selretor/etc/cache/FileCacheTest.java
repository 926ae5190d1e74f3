/*
 * Checks that FileCache keeps texts and images as files under a byte capacity and drops the least
 * recently used entry when full. A new instance over the same storage still finds what was stored,
 * and clear removes both kinds of entry.
 */
package it.selretor.etc.cache;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class FileCacheTest {

	@Test
	public void keepsAtMostCapacityBytesDroppingTheLeastRecentlyUsed() {
		// The capacity of 25 holds two of these texts but not three, so the third put has to evict
		// one.
		final FileCache cache = new FileCache(25);
		cache.putText("http://a", "aaaaaaaaa");
		cache.putText("http://b", "bbbbbbbbb");
		assertEquals("aaaaaaaaa\n", cache.getText("http://a"));

		// Reading a just before makes b the least recently used entry, so b is the one evicted.
		cache.putText("http://c", "ccccccccc");

		assertNull(cache.getText("http://b"));
		assertEquals("aaaaaaaaa\n", cache.getText("http://a"));
		assertEquals("ccccccccc\n", cache.getText("http://c"));
		// a new cache over the same files finds them
		assertEquals("ccccccccc\n", new FileCache(25).getText("http://c"));
	}

	@Test
	public void clearEmptiesTextsAndImages() {
		final FileCache cache = new FileCache(100000);
		final Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.RED);
		cache.putImage("http://i", image);
		cache.putText("http://t", "text");
		assertEquals(4, cache.getImage("http://i").getWidth());

		cache.clear();

		assertNull(cache.getImage("http://i"));
		assertNull(cache.getText("http://t"));
		assertNull(new FileCache(100000).getText("http://t"));
	}
}
