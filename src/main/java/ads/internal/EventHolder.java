/*
 * Holds one process-wide EventRegistry, created when this class is first initialised.
 */
package ads.internal;

public abstract class EventHolder {
	public static final EventRegistry instance = new EventRegistry();
}
