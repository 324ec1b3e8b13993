/*
 * Provider that returns a new ProvidedObject on every get call.
 */
package ads.internal;

public final class ProvidedObjectProvider implements Provider {
    @Override
    public final Object get() {
        return new ProvidedObject();
    }
}
