/*
 * Empty abstract base type with no state or methods.
 */
package my.download;

public abstract class AbstractState {}
