/*
 * Holds one static method that does nothing.
 */
package my.download;

public abstract class EmptyHelper
{
    public static void noop()
    {
    }
}
