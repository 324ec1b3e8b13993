/*
 * Declares an empty abstract base type with no fields or methods.
 */
package my.download;

public abstract class ListItemBase {}
