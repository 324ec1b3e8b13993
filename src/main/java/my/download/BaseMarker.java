/*
 * Declares an empty abstract class in my.download that has no fields, methods or constructors.
 */
package my.download;

public abstract class BaseMarker {
}
