/*
 * Provider that returns a new AdapterStatusRecorder on every get call.
 */
package ads.internal;

public final class ListFactory implements Provider {
    @Override
    public final Object get() {
        return new AdapterStatusRecorder();
    }
}
