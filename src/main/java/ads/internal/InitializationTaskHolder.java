/*
 * An m01 subclass that only forwards its InitializationTaskProvider to the superclass constructor.
 */
package ads.internal;

import ads_mobile_sdk.m01;

public final class InitializationTaskHolder extends m01 {
    public InitializationTaskHolder(InitializationTaskProvider initializationTaskProvider) {
        super(initializationTaskProvider);
    }
}
