/*
 * Holds one shared UuidProvider, which yields a new random UUID string on each get.
 */
package ads.internal;

public abstract class IdGeneratorHolder {
    public static final UuidProvider generator = new UuidProvider();
}
