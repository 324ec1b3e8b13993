/*
 * Provider that returns DefaultStrings.get() after the ProvisionChecks.requireProvided check.
 */
package ads.internal;

public final class StringProvider implements Provider {
    @Override
    public final Object get() {
        String it = DefaultStrings.get();
        return ProvisionChecks.requireProvided(it);
    }
}
