/*
 * Abstract class declaring no members; extending it adds nothing.
 */
package my.download;

public abstract class EmptyBase {}
