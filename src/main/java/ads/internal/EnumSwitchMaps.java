/*
 * Builds three lookup tables that map each enum constant's ordinal to a small case number. They
 * cover the RIGHT/LEFT/UP/DOWN enum, the four-corner enum and the orientation enum. Each table is
 * sized to its enum's constant count, so any constant not listed keeps the value 0. Each
 * assignment sits in its own try block. If a constant is missing at run time, the NoSuchFieldError
 * is swallowed, that slot stays 0 and the remaining entries are still filled.
 */
package ads.internal;

/**
 * Ordinal lookup tables used by switches over enum values.
 */
public abstract class EnumSwitchMaps {
    /**
     * Maps RIGHT to 1, LEFT to 2, UP to 3 and DOWN to 4, indexed by ordinal. For example, if UP
     * has ordinal 2, entry [2] holds 3.
     */
    public static final int[] $SwitchMap$t4$c_2$c_3;
    /**
     * Maps TOP_LEFT to 1, TOP_RIGHT to 2, BOTTOM_RIGHT to 3 and BOTTOM_LEFT to 4, clockwise from
     * the top left.
     */
    public static final int[] $SwitchMap$com$google$android$libraries$ads$mobile$sdk$common$c_2;
    /**
     * Maps UNKNOWN to 1, ANY to 2, LANDSCAPE to 3, PORTRAIT to 4 and SQUARE to 5.
     */
    public static final int[] $SwitchMap$t4$c_2$b_2;

    static {
        // Sizing by values().length makes every ordinal a valid index, even when the enum gains
        // constants.
        int[] directions = new int[t4.c_2.c_3.values().length];
        try {
            directions[t4.c_2.c_3.RIGHT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            directions[t4.c_2.c_3.LEFT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            directions[t4.c_2.c_3.UP.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            directions[t4.c_2.c_3.DOWN.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$t4$c_2$c_3 = directions;
        int[] corners = new int[com.google.android.libraries.ads.mobile.sdk.common.c_2.values().length];
        try {
            corners[com.google.android.libraries.ads.mobile.sdk.common.c_2.TOP_LEFT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            corners[com.google.android.libraries.ads.mobile.sdk.common.c_2.TOP_RIGHT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            corners[com.google.android.libraries.ads.mobile.sdk.common.c_2.BOTTOM_RIGHT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            corners[com.google.android.libraries.ads.mobile.sdk.common.c_2.BOTTOM_LEFT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$google$android$libraries$ads$mobile$sdk$common$c_2 = corners;
        int[] orientations = new int[t4.c_2.b_2.values().length];
        try {
            orientations[t4.c_2.b_2.UNKNOWN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            orientations[t4.c_2.b_2.ANY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            orientations[t4.c_2.b_2.LANDSCAPE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            orientations[t4.c_2.b_2.PORTRAIT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            orientations[t4.c_2.b_2.SQUARE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$t4$c_2$b_2 = orientations;
    }
}
