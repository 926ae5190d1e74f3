/*
 * Checks Slug.slugifyString. Accents fold to ASCII, each run of other characters becomes one
 * hyphen, the ends are trimmed, and input with no letters or digits yields nothing.
 */
package it.selretor.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SlugTest {

	@Test
	public void slugsAreLowerCaseAsciiWithOneHyphenForEachRunOfOtherCharactersNoneAtTheEnds() {
		assertEquals("citta-di-trento", Slug.slugifyString("Città di Trento"));
		assertEquals("rifugio-lago-2", Slug.slugifyString(" --Rifugio,  Lago!! 2-- "));
		assertEquals("aeiou-n-c", Slug.slugifyString("ÀÉÎÕÜ ñ_ç"));
		assertEquals("", Slug.slugifyString("¿ ?"));
	}
}
