/*
 * Interface adding no methods of its own to Extensible.
 */
package ads.internal;

public interface ConnectionHandle extends Extensible {

}
