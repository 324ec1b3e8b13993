/*
 * Holds one AdInfoProvider, created at class initialization, in a static final field.
 */
package ads.internal;

public abstract class SharedInstanceHolder {
    public static final AdInfoProvider sharedInstance = new AdInfoProvider();
}
