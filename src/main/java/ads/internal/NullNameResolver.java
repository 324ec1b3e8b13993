/*
 * AdSize implementation whose resolve rejects a null name and returns null for every other name.
 */
package ads.internal;

import checks.RuntimeChecks;

public final class NullNameResolver implements AdSize {
    @Override
    public final NamedEntry resolve(String name) {
        RuntimeChecks.checkParameterNotNull(name, "name");
        return null;
    }
}
