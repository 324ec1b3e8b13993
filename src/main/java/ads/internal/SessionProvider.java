/*
 * Provider that creates a new Session on every get call.
 */
package ads.internal;

public final class SessionProvider implements Provider {
    @Override
    public final Object get() {
        return new Session();
    }
}
