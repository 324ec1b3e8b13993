/*
 * Declares an empty abstract base type that has no members.
 */
package my.download;

public abstract class DialogBase
{
}
