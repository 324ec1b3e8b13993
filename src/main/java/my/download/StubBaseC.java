/*
 * Empty abstract class with no members.
 */
package my.download;

public abstract class StubBaseC {
}
