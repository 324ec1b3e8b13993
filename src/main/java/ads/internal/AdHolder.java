/*
 * Holds one process-wide AdRegistry, created when this class is first initialised.
 */
package ads.internal;

public abstract class AdHolder {
	public static final AdRegistry instance = new AdRegistry();
}
