package ads.internal;

import ads_mobile_sdk.ModifierMapBase;

import java.util.Map;

public final class ModifierHolder extends ModifierMapBase {

  /**
   * Default constructor for ModifierHolder.
   *
   * @param modifiers The map of modifiers.
   */
  public ModifierHolder(Map modifiers) {
    // The map goes straight to the base; it is not copied here.
    super(modifiers);
  }
}
