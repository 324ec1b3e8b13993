/*
 * Maps an ad unit id to an effective id using the per-format rules in the app settings. The format
 * is looked up in lower case, and the rules are tried in order. A rule qualifies when one of its
 * including patterns accepts the lowercased id and none of its excluding patterns does. The first
 * rule that qualifies supplies the answer; otherwise the result is the empty string.
 */
package ads.internal;

import ads_mobile_sdk.AdUnitRule;
import ads_mobile_sdk.AppSettings;
import ads_mobile_sdk.FormatSettings;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public abstract class AdUnitMatcher {
  public static String resolveAdUnitId(AppSettings appSettings, String adUnitId, String format) {
    gb.l_2.e(appSettings, "currentAppSettings");
    gb.l_2.e(adUnitId, "adUnitId");
    gb.l_2.e(format, "format");
    // The format map is queried with the lowercased format, so "BANNER" and "banner" find the same
    // entry; a key stored with capitals would never be found.
    String lowerCaseFormat = format.toLowerCase(Locale.ROOT);
    gb.l_2.d(lowerCaseFormat, "toLowerCase(...)");
    FormatSettings formatSettings = (FormatSettings) appSettings.getFormatMap().get(lowerCaseFormat);
    // An unknown format gives the same empty result as a format whose rules all fail.
    if (formatSettings == null) {
      return "";
    }
    // List order matters: later rules are never reached once an earlier rule qualifies.
    for (AdUnitRule adUnitRule : (List<AdUnitRule>) formatSettings.getAdUnits()) {
      List<String> includingRegexes = adUnitRule.getIncludingRegexes();
      gb.l_2.d(includingRegexes, "getIncludingRegexesList(...)");
      boolean excluded = false;
      // A List is always a Collection, so this only skips rules whose including list is empty.
      // Such a rule can never qualify, even if it has excluding patterns.
      if (!(includingRegexes instanceof Collection) || !includingRegexes.isEmpty()) {
        Iterator<String> it = includingRegexes.iterator();
        boolean included = false;
        while (true) {
          if (!it.hasNext()) {
            break;
          }
          String includingRegex = it.next();
          gb.l_2.b(includingRegex);
          // A new pattern object is built and the id is lowercased again on each pass; the check
          // stops at the first pattern whose e call returns true.
          pb.l_2 regex = new pb.l_2(includingRegex);
          String lowerCase = adUnitId.toLowerCase(Locale.ROOT);
          gb.l_2.d(lowerCase, "toLowerCase(...)");
          if (regex.e(lowerCase)) {
            included = true;
            break;
          }
        }
        // Excluding patterns are checked only after an including pattern accepted the id. One
        // accepting excluding pattern drops this rule, and the loop moves on to the next rule.
        // Example: rule A has no including patterns and rule B accepts with no exclusions, so A is
        // skipped and B's id is returned.
        if (included) {
          List<String> excludingRegexes = adUnitRule.getExcludingRegexes();
          gb.l_2.d(excludingRegexes, "getExcludingRegexesList(...)");
          if (!(excludingRegexes instanceof Collection) || !excludingRegexes.isEmpty()) {
            for (String excludingRegex : excludingRegexes) {
              gb.l_2.b(excludingRegex);
              pb.l_2 regex2 = new pb.l_2(excludingRegex);
              String lowerCase2 = adUnitId.toLowerCase(Locale.ROOT);
              gb.l_2.d(lowerCase2, "toLowerCase(...)");
              if (regex2.e(lowerCase2)) {
                excluded = true;
                break;
              }
            }
          }
          // The value returned is the rule's effective id in lower case, not the caller's id.
          if (!excluded) {
            String effectiveAdUnitId = adUnitRule.getEffectiveAdUnitId();
            gb.l_2.d(effectiveAdUnitId, "getEffectiveAdUnitId(...)");
            String lowerCase3 = effectiveAdUnitId.toLowerCase(Locale.ROOT);
            gb.l_2.d(lowerCase3, "toLowerCase(...)");
            return lowerCase3;
          }
        }
      }
    }
    return "";
  }
}
