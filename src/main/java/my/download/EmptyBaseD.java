/*
 * An abstract class declaring nothing; subclasses inherit no members from it.
 */
package my.download;

public abstract class EmptyBaseD {
}
