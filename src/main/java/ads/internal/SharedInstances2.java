/*
 * Holds one SharedComponent instance, created when this class is initialized.
 */
package ads.internal;

public abstract class SharedInstances2 {
    public static final SharedComponent instance = new SharedComponent();
}
