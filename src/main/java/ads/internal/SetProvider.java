/*
 * Provider that returns the set from SignalKeyProvider.createSignalConfig after passing it through
 * ProvisionChecks.requireProvided.
 */
package ads.internal;

import java.util.Set;

public final class SetProvider implements Provider {
    @Override
    public final Object get() {
        Set set = SignalKeyProvider.createSignalConfig();
        return ProvisionChecks.requireProvided(set);
    }
}
