package ads.internal;

import ads_mobile_sdk.ModifierBase;

import z4.a0_2;

public final class ModifiersHolder extends ModifierBase {
  /**
   * Modifiers must be non-null; they are checked once the base class has received them.
   */
  public ModifiersHolder(a0_2 modifiers) {
    super(modifiers);
    gb.l_2.e(modifiers, "modifiers");
  }
}
