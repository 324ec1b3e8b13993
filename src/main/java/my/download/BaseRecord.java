/*
 * Empty abstract base type that declares no members of its own.
 */
package my.download;

abstract public class BaseRecord {}
