/*
 * Holds one shared SharedFactory instance, created when this class is initialized.
 */
package ads.internal;

public abstract class FactoryHolder {
    public static final SharedFactory factory = new SharedFactory();
}
