/*
 * Holds one SessionProvider instance, created when this class is initialized.
 */
package ads.internal;

public abstract class SessionProviderHolder {
    public static final SessionProvider provider = new SessionProvider();
}
