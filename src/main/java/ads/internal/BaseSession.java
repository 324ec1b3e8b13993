/*
 * Empty abstract class with no fields or methods.
 */
package ads.internal;

public abstract class BaseSession {}
