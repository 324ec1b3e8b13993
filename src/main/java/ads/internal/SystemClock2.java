/*
 * Final class implementing Clock that declares no members of its own.
 */
package ads.internal;

public final class SystemClock2 implements Clock {

}
