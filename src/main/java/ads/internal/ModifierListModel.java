/*
 * Subclasses nd1, passing the given a0_2 modifiers straight to its constructor.
 */
package ads.internal;

import ads_mobile_sdk.nd1;

import z4.a0_2;

public final class ModifierListModel extends nd1 {
    public ModifierListModel(a0_2 modifiers) {
        super(modifiers);
    }
}
