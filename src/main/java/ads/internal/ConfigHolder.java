/*
 * Holds one AppLogger, created at class initialization, in a static final field.
 */
package ads.internal;

public abstract class ConfigHolder {
    public static final AppLogger defaults = new AppLogger();
}
