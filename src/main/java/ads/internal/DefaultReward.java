/*
 * A fixed reward: getType returns an empty string and getAmount always returns 1.
 */
package ads.internal;

public final class DefaultReward implements u4.c_2 {
    @Override
    public final String getType() {
        return "";
    }

    @Override
    public final int getAmount() {
        return 1;
    }
}
