/*
 * Holds one shared ExecutorSource, created when this class is initialized.
 */
package ads.internal;

public abstract class ExecutorHolder {
    public static final ExecutorSource executor = new ExecutorSource();
}
