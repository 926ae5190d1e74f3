package it.selretor.util;

import java.util.HashSet;

/**
 * Loose string manipulation.
 *
 * The parsing helpers return 0 instead of throwing on malformed numbers; concatenation tolerates
 * null or empty strings.
 */

public class Text {
   /**
    * Get the first n chars in a string.
    */

   public static String stringHead(
         String      string,
         int         n
   ) {
      // string must not be null. The ellipsis is added after the cut, so the result can be n + 3
      // chars: ("abcdef", 3) gives "abc...".
      if (string.length() <= n)
         return  string;

      return string.substring(0,n) + "...";
   }  // stringHead


   /**
    * Get the last n chars in a string.
    */

   public static String stringTail(
         String      string,
         int         n
   ) {
      if (string.length() <= n)
         return  string;

      // Same rule at the other end: ("abcdef", 2) gives "...ef".
      return  "..." + string.substring(string.length() - n);
   }  // stringTail


   /**
    * Managed string concatenation.
    */

   public static String looseStringConcat(
         String      s1,
         String      separator,
         String      s2
   ) {
      // Null and empty count alike, and the separator appears only when both parts are non-empty:
      // ("a", ", ", null) gives "a". Never returns null.
      if (s1 == null  ||  s1.length() == 0) {
         if (s2 == null  ||  s2.length() == 0)
            return "";

         return s2;
      }

      else if (s2 == null  ||  s2.length() == 0) {
         return s1;
      }

      else {
         return s1 + separator + s2;
      }
   }  // looseStringConcat


   /**
    * Managed integer parsing.
    */

   public static int looseParseInt(
         String   string
   ) {
      int   value = 0;

      try {
         // A null argument throws NullPointerException from trim, and it is not caught. A
         // malformed or out-of-range number yields 0, which looks the same as a real 0.
         value = Integer.parseInt(string.trim());
      }
      catch (NumberFormatException exception) {
         // NOP
      }

      return  value;
   }  // looseParseInt


   /**
    * Managed integer parsing.
    */

   public static int looseParseInt(
         String   string,
         int      radix
   ) {
      int   value = 0;

      try {
         // An invalid radix also raises NumberFormatException, so it yields 0 too.
         value = Integer.parseInt(string.trim(),radix);
      }
      catch (NumberFormatException exception) {
         // NOP
      }

      return  value;
   }  // looseParseInt


   /**
    * Managed double parsing.
    */

   public static double looseParseDouble(
         String   string
   ) {
      double   value = 0;

      try {
         // Accepts forms such as "NaN" and "1e3". Values too large parse to infinity, not 0.
         value = Double.parseDouble(string.trim());
      }
      catch (NumberFormatException exception) {
         // NOP
      }

      return  value;
   }  // looseParseDouble


   /**
    * Given a comma-separated string, build an equivalent Set.
    */

   public static HashSet<String> csvStringToSet(
         String         string
   ) {
      // Tokens are not trimmed, and inner empty tokens are kept while trailing ones are dropped:
      // "a, b,,c," gives {"a", " b", "", "c"}. An empty string gives {""}.
      String[]             tokens   = string.split(",");
      HashSet<String>   result   = new HashSet<String>();
      for (String token : tokens)
         result.add(token);

      return  result;
   }  // csvStringToSet


   /**
    * Join an array of strings.
    */

   public static String joinStrings(
         String[]    strings,
         String      separator
   ) {
      if (strings == null)
         return  "";

      // A null array yields "". Null elements are appended as "null".
      return   joinStrings(strings,separator,0,strings.length);
   }  // joinStrings


   /**
    * Join an array of strings; however, not all strings are joined but only a subset, starting at
    * the given position for a sequence of the given length
    */

   public static String joinStrings(
         String[]    strings,
         String      separator,
         int         start,
         int         length
   ) {
      StringBuilder     builder  = new StringBuilder();
      boolean           first    = true;
      // There is no bounds check: start + length past the array end throws. A length of 0 gives
      // "".
      for (int N = start ; N < start + length ; N++) {
         if (first)
            first = false;

         else
            builder.append(separator);

         builder.append(strings[N]);
      }

      return  builder.toString();
   }  // joinStrings


   /**
    * Simultaneously replace a set of substrings.
    */

   public static String replaceStrings(
         String      string,
         String[]    oldStrings,
         String[]    newStrings
   ) {
      // Pairs are applied in order, each on the previous result, so replacements can chain: with
      // "a"→"b" then "b"→"c", "a" becomes "c". newStrings must be at least as long as oldStrings.
      for (int N = 0 ; N < oldStrings.length ; N++) {
         if (string.contains(oldStrings[N])) {
            string = string.replace(oldStrings[N],newStrings[N]);
         }
      }

      return  string;
   }  // replaceStrings


   /**
    * Escape a string according to CSV rules.
    */

   public static String escapeCsvString(
         String      string
   ) {
      // Only doubles embedded quotes. Enclosing the field in quotes is left to the caller.
      return string.replace("\"","\"\"");
   }  // escapeCsvString

}  // Text class
