/*
 * Checks how ObjLocation.parseLocation reads a comma-separated location string. Two fields give
 * latitude and longitude only, three add an absolute altitude, and four skip the third and give a
 * relative altitude. Any other field count, or a field that is not a number, throws
 * NumberFormatException.
 */
package it.selretor.etc.obj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ObjLocationTest {

	@Test
	public void parseLocationReadsTwoThreeOrFourFields() {
		final ObjLocation flat = new ObjLocation();
		flat.parseLocation("46.095,11.135");
		// A delta of 0 means the parsed double must equal the literal exactly.
		assertEquals(46.095, flat.getLatitude(), 0);
		assertEquals(11.135, flat.getLongitude(), 0);
		assertFalse(flat.hasAltitude() || flat.hasRelAltitude());

		final ObjLocation high = new ObjLocation();
		high.parseLocation("46.095,11.135,330");
		assertEquals(330, high.getAltitude(), 0);
		assertFalse(high.hasRelAltitude());

		// With four fields the third is skipped and the fourth is the relative altitude
		final ObjLocation relative = new ObjLocation();
		relative.parseLocation("46.095,11.135,330,12");
		assertFalse(relative.hasAltitude());
		assertTrue(relative.hasRelAltitude());
		assertEquals(12, relative.getRelAltitude(), 0);

		// Each string must throw: one field, five fields, and a word where the latitude goes.
		// fail(bad) names the string that was wrongly accepted.
		for (String bad : new String[] { "46.095", "46.095,11.135,1,2,3", "north,11.135" }) {
			try {
				new ObjLocation().parseLocation(bad);
				fail(bad);
			} catch (NumberFormatException expected) {
			}
		}
	}
}
