/*
 * Declares an empty abstract class with no fields or methods.
 */
package my.download;

public abstract class MarkerBaseThree
{

}
