/*
 * Empty abstract base type with no fields, constructors or methods.
 */
package my.download;

public abstract class FileOperationBase {
}
