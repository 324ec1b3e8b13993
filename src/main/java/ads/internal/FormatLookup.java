/*
 * Looks up an ij2 by format name in the shared ij2.c map, ignoring case.
 */
package ads.internal;

import ads_mobile_sdk.ij2;

import java.util.LinkedHashMap;
import java.util.Locale;

public final class FormatLookup {
  public static ij2 fromFormat(final String format) {
    final LinkedHashMap linkedHashMap = ij2.c;
    // Locale.ROOT keeps the lowercasing independent of the device locale. An unknown name returns
    // null, and a null format throws NullPointerException here.
    final String lowerCase = format.toLowerCase(Locale.ROOT);
    return (ij2) linkedHashMap.get(lowerCase);
  }
}
