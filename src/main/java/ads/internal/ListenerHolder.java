/*
 * Holds one DefaultProviderSupplier, created when this class is initialized.
 */
package ads.internal;

public abstract class ListenerHolder {
    public static final DefaultProviderSupplier listener = new DefaultProviderSupplier();
}
