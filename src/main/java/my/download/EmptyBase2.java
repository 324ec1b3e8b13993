/*
 * Declares an empty abstract class with no members.
 */
package my.download;

public abstract class EmptyBase2{}
