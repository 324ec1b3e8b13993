/*
 * Marker interface that adds no members to Extensible.
 */
package ads.internal;

public interface ReportingListener extends Extensible {
}
