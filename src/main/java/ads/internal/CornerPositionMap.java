/*
 * Declares an empty abstract class with no fields or methods.
 */
package ads.internal;

public abstract class CornerPositionMap {
}
