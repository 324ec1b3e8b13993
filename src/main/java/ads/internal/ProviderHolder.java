/*
 * Holds one SingletonProvider, created when this class is initialized.
 */
package ads.internal;

public abstract class ProviderHolder {
    public static final SingletonProvider provider = new SingletonProvider();
}
