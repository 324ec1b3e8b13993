/*
 * Typed flag accessors. Each getter asks the base class for one named key, giving a default and a
 * type tag, and casts what comes back. The defaults are used when the flag source supplies no
 * value.
 */
package ads.internal;

import ads_mobile_sdk.FlagsBase;

import java.util.List;

public final class FlagsConfig extends FlagsBase {
  public FlagsConfig(FlagValueProvider flagValueProvider) {
    super(flagValueProvider);
    gb.l_2.e(flagValueProvider, "flagValueProvider");
  }

  public final long getJsEngineLoadTimeoutMillis() {
    qb.a_2.a_3 companion = qb.a_2.b;
    // The default is 60 seconds, built by DurationFlags; the flag value is converted with T before
    // it is returned.
    return ((qb.a_2) getFlag("gads:js_eng_full_load:timeout_millis", DurationFlags.toDuration(60, qb.d_2.SECONDS, "gads:js_eng_full_load:timeout_millis", "key"), FlagsBase.DURATION_TYPE)).T();
  }

  public final List getIgnoredMissingGmsgHandlers() {
    // A new default list of handler paths is built on every call; the flag may replace the whole
    // list.
    List listOf = ta.o_2.m(new String[]{"/noop", "/updateActiveView", "/trackActiveViewUnit", "/jsLoaded", "/impressionRecorded", "/refresh", "/requestReload", "/navigation", "/closeStoreOverlay", "/instrument"});
    gb.l_2.e("gads:missing_gmsg_handlers_to_ignore", "key");
    gb.l_2.e(listOf, "defaultValue");
    return (List) getFlag("gads:missing_gmsg_handlers_to_ignore", listOf, FlagsBase.LIST_TYPE);
  }

  public final String getExperimentId() {
    gb.l_2.e("gads:sdk_core_constants:experiment_id", "key");
    gb.l_2.e("", "defaultValue");
    return (String) getFlag("gads:sdk_core_constants:experiment_id", "", FlagsBase.STRING_TYPE);
  }
}
