/*
 * Implements Provider by passing the result of tb.j_2.b through ProvisionChecks.checkProvided.
 */
package ads.internal;

public final class TopicsProvider implements Provider {
    @Override
    public final Object get() {
        return ProvisionChecks.checkProvided(tb.j_2.b(0, null, null, 7, null));
    }
}
