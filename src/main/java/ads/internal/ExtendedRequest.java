/*
 * A BaseRequest that also exposes its ModifiersHolder config.
 */
package ads.internal;

public interface ExtendedRequest extends BaseRequest {
  ModifiersHolder getConfig();
}
