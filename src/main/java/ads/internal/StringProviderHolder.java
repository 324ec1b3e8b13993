/*
 * Holds one StringProvider instance, created when this class is initialized.
 */
package ads.internal;

public abstract class StringProviderHolder {
    public static final StringProvider provider = new StringProvider();
}
