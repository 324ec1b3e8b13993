/*
 * Integer helpers that throw NullPointerException whenever the first argument is zero, before any
 * subtraction or comparison.
 */
package ads.internal;

public abstract class IntMath {
    // Zero is rejected by throwing a NullPointerException.
    public static int decrement(int value) {
        if (value == 0) {
            throw null;
        }
        return value - 1;
    }

    public static boolean isEqual(int left, int right) {
        // Even isEqual(0, 0) throws instead of returning true.
        if (left == 0) {
            throw null;
        }
        return left == right;
    }
}
