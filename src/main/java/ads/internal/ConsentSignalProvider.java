package ads.internal;

import ads_mobile_sdk.FlagBackedProvider;
import ads_mobile_sdk.ParameterValueType;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import sa.t_2;

/** Provides consent signal configurations, read from flags with built-in defaults. */
public final class ConsentSignalProvider extends FlagBackedProvider {

  /**
   * Default constructor for ConsentSignalProvider.
   *
   * @param flagValueProvider The [FlagValueProvider] for retrieving flag values.
   */
  public ConsentSignalProvider(FlagValueProvider flagValueProvider) {
    super(flagValueProvider);
  }

  /**
   * Builds a key entry for the signal map.
   *
   * @param key The key name.
   * @param type The [ParameterValueType] for the key.
   * @return A [JsonObject] representing the key entry.
   */
  public static JsonObject buildKeyEntry(String key, ParameterValueType type) {
    // The same name goes into both "bk" and "sk", so each entry maps a key to itself; "type"
    // carries the enum's value field.
    JsonObject keyEntry = new JsonObject();
    keyEntry.addProperty("bk", key);
    keyEntry.addProperty("sk", key);
    keyEntry.addProperty("type", type.value);
    return keyEntry;
  }

  /**
   * Gets the JSON string for consent check configurations, falling back to the built-in one.
   *
   * @return The consent check JSON string.
   */
  public final String getConsentCheckJson() {
    // Built-in default holds two checks, each matching a stored value given as a string, both with
    // value type 1.
    JsonArray consentCheckArray = new JsonArray();
    ParameterValueType stringType = ParameterValueType.STRING;
    JsonObject consentCheckGours = new JsonObject();
    consentCheckGours.addProperty("consent_key", "gad_has_consent_for_cookies");
    consentCheckGours.addProperty("consent_value_match", "0");
    // One boxed value type of 1 is shared by both consent check entries.
    Integer valueType = 1;
    consentCheckGours.addProperty("consent_value_type", valueType);
    consentCheckArray.add(consentCheckGours);
    JsonObject consentCheckEc = new JsonObject();
    // IABTCF_gdprApplies is also listed in the signal payload below, with a number type there.
    consentCheckEc.addProperty("consent_key", "IABTCF_gdprApplies");
    consentCheckEc.addProperty("consent_value_match", "1");
    consentCheckEc.addProperty("consent_value_type", valueType);
    consentCheckArray.add(consentCheckEc);
    t_2 unit = t_2.a;
    // The default JSON is serialized on every call, even when the flag supplies its own value.
    String json = consentCheckArray.toString();
    // The built-in JSON is the default for "gads:full_consent_check_map"; the cast expects a
    // String for the string flag type.
    return (String)
        getFlagValue("gads:full_consent_check_map", json, FlagBackedProvider.STRING_FLAG_TYPE);
  }

  /**
   * Gets the JSON string for all consent-related signal mapping keys, falling back to the built-in
   * one.
   *
   * @return The signal payload JSON string.
   */
  public final String getSignalPayloadJson() {
    // Entry order here fixes the order of the JSON array; each key is paired with its declared
    // value type.
    JsonArray signalArray = new JsonArray();
    ParameterValueType stringType = ParameterValueType.STRING;
    signalArray.add(buildKeyEntry("IABTCF_AddtlConsent", stringType));
    signalArray.add(buildKeyEntry("IABConsent_CMPPresent", ParameterValueType.BOOLEAN));
    ParameterValueType numberType = ParameterValueType.NUMBER;
    signalArray.add(buildKeyEntry("IABTCF_CmpSdkID", numberType));
    signalArray.add(buildKeyEntry("IABConsent_ConsentString", stringType));
    signalArray.add(buildKeyEntry("IABTCF_gdprApplies", numberType));
    signalArray.add(buildKeyEntry("IABGPP_HDR_GppString", stringType));
    signalArray.add(buildKeyEntry("IABGPP_GppSID", stringType));
    signalArray.add(buildKeyEntry("gad_has_consent_for_cookies", numberType));
    signalArray.add(buildKeyEntry("IABConsent_ParsedPurposeConsents", stringType));
    signalArray.add(buildKeyEntry("personalized_ad_status", stringType));
    signalArray.add(buildKeyEntry("IABTCF_PolicyVersion", numberType));
    signalArray.add(buildKeyEntry("IABUSPrivacy_String", stringType));
    signalArray.add(buildKeyEntry("IABTCF_PurposeConsents", stringType));
    signalArray.add(buildKeyEntry("gad_rdp", numberType));
    signalArray.add(buildKeyEntry("IABConsent_SubjectToGDPR", stringType));
    signalArray.add(buildKeyEntry("IABTCF_TCString", stringType));
    signalArray.add(buildKeyEntry("UPTC_UptcString", stringType));
    signalArray.add(buildKeyEntry("IABConsent_ParsedVendorConsents", stringType));
    signalArray.add(buildKeyEntry("UMP_eids", stringType));
    t_2 unit = t_2.a;
    // Rebuilt on every call, like the consent check default above.
    String json = signalArray.toString();
    // The built-in JSON is the default for "gads:sp:json_string"; the cast expects a String back.
    return (String)
        getFlagValue("gads:sp:json_string", json, FlagBackedProvider.STRING_FLAG_TYPE);
  }
}
