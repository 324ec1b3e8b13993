/*
 * Abstract class with no fields or methods; extending it adds no behavior.
 */
package my.download;

public abstract class AbstractPlaceholder {}
