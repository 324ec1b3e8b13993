/*
 * Exposes an int flag set to 0 in a static initializer that also fetches the class loader.
 */
package ads.internal;

public abstract class ConstantsHolder {
    public static final int flag;

    static {
        flag = 0;
        ConstantsHolder.class.getClassLoader();
    }
}
