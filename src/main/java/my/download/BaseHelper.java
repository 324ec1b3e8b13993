/*
 * Declares an empty abstract base type in the download package.
 */
package my.download;

public abstract class BaseHelper
{
}
