package it.selretor.util;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Slugs: the lower-case ASCII form of a text, its words joined by "-".
 */

public class Slug {
   /**
    * Slugify a string.
    */

   public static String slugifyString(
         String      string
   ) {
      // Accents are split off their letters and dropped, so "Città" gives "citta". Each run of
      // other characters becomes one "-", with none leading or trailing: " Rifugio, Lago!" gives
      // "rifugio-lago".
      String   folded   = Normalizer.normalize(string,Normalizer.Form.NFD).replaceAll("\\p{M}+","");
      return folded.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+","-").replaceAll("^-|-$","");
   }  // slugifyString
}
