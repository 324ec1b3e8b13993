package ads.internal;

/**
 * Ordinal lookup table used by switches over ad type values.
 */
public abstract class AdTypeSwitchMaps {
    public static final int[] $SwitchMap$t4$c_2$a_2;

    static {
        // CUSTOM_NATIVE maps to case 1 and NATIVE to case 2. Other ordinals stay 0 and take the
        // default branch.
        int[] adTypes = new int[t4.c_2.a_2.values().length];
        try {
            adTypes[t4.c_2.a_2.CUSTOM_NATIVE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            adTypes[t4.c_2.a_2.NATIVE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$t4$c_2$a_2 = adTypes;
    }
}
