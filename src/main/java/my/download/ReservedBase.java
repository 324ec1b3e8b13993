/*
 * Declares an abstract class with no members, so it adds no state or behaviour to subclasses.
 */
package my.download;

public abstract class ReservedBase {
}
