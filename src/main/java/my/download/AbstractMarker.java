/*
 * Empty abstract class with no members, so subclasses inherit nothing from it.
 */
package my.download;

public abstract class AbstractMarker {}
