/*
 * Holds one ProvidedObjectProvider, which builds a new ProvidedObject on each get.
 */
package ads.internal;

public abstract class ObjectProviderHolder {
    public static final ProvidedObjectProvider factory = new ProvidedObjectProvider();
}
