/*
 * Provider that returns a new random UUID string, in the standard hyphenated form, on each get.
 */
package ads.internal;

import checks.RuntimeChecks;

import java.util.UUID;

public final class UuidProvider implements Provider {
    @Override
    public final Object get() {
        String string = UUID.randomUUID().toString();
        RuntimeChecks.checkExpressionNotNull(string, "toString(...)");
        return ProvisionChecks.requireProvided(string);
    }
}
