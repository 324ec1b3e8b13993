/*
 * Reward event hooks: onReward must be implemented, while onComplete and onSkip default to
 * returning t_2.a.
 */
package ads.internal;

import sa.t_2;

public interface RewardCallback {
    default Object onComplete(wa.e_2 continuation) {
        return t_2.a;
    }

    default Object onSkip(wa.e_2 continuation) {
        return t_2.a;
    }

    t_2 onReward(u4.c_2 reward, wa.e_2 continuation);
}
