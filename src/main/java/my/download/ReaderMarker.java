/*
 * Declares an empty abstract class, which has no members and cannot itself be instantiated.
 */
package my.download;

public abstract class ReaderMarker {
}
