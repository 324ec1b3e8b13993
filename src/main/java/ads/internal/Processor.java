/*
 * Defines one method taking a value and an md1 predicate, returning an Object.
 */
package ads.internal;

import ads_mobile_sdk.md1;

public interface Processor {

    Object process(Object value, md1 predicate);
}
