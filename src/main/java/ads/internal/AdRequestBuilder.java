/*
 * Fluent builder contract in which the format, size and listener setters return the builder and
 * build produces a BuiltAdRequest.
 */
package ads.internal;

import spec.ListenerSpec;
import spec.SizeSpec;

public interface AdRequestBuilder extends MessageLike {
    BuiltAdRequest build();

    AdRequestBuilder setFormat(int format);

    AdRequestBuilder setSize(SizeSpec size);

    AdRequestBuilder setListener(ListenerSpec listener);
}
