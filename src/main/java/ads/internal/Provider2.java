/*
 * Interface with one no-argument get method that returns an Object.
 */
package ads.internal;

public interface Provider2 {
    Object get();
}
